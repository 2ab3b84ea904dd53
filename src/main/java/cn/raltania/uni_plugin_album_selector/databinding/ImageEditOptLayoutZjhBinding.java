/*
 * Binds the image editing toolbar layout: back and done text views in a top action bar, a radio
 * group switching between doodle and mosaic, six color radios in a color group, clip, text and
 * undo buttons, and a view switcher with a sub-panel. Both inflate overloads end in bind, which
 * looks up all eighteen child views by ID in the same order as the fields. It either returns an
 * instance with every field set or throws an exception naming the first view it could not find.
 */
package cn.raltania.uni_plugin_album_selector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.raltania.uni_plugin_album_selector.R;

import com.priromex.imageedit.view.ImageColorGroup;
import com.priromex.imageedit.view.ImageColorRadio;

public final class ImageEditOptLayoutZjhBinding implements ViewBinding {
    /**
     * Root of the layout; bind casts the passed view to LinearLayout without a check, so any other
     * root type throws ClassCastException.
     */
    private final LinearLayout rootView;

    public final ImageButton btnClip;

    public final ImageButton btnText;

    public final ImageButton btnUndo;

    public final ImageColorGroup cgColors;

    /**
     * The six color radios are looked up from the root, not from cgColors; each lookup searches
     * the whole tree under the root, so they are found at any depth below it.
     */
    public final ImageColorRadio crBlack;

    public final ImageColorRadio crBlue;

    public final ImageColorRadio crCyan;

    public final ImageColorRadio crRed;

    public final ImageColorRadio crWhite;

    public final ImageColorRadio crYellow;

    public final TextView iBtnBack;

    public final TextView iBtnDone;

    public final LinearLayout layoutOpSub;

    public final ConstraintLayout layoutTopActions;

    public final RadioButton rbDoodle;

    public final RadioButton rbMosaic;

    public final RadioGroup rgModes;

    /**
     * bind checks only that this switcher exists; which of its children is showing is left to
     * whoever uses the binding.
     */
    public final ViewSwitcher vsOpSub;

    private ImageEditOptLayoutZjhBinding(LinearLayout rootView, ImageButton btnClip,
            ImageButton btnText, ImageButton btnUndo, ImageColorGroup cgColors,
            ImageColorRadio crBlack, ImageColorRadio crBlue, ImageColorRadio crCyan,
            ImageColorRadio crRed, ImageColorRadio crWhite, ImageColorRadio crYellow,
            TextView iBtnBack, TextView iBtnDone, LinearLayout layoutOpSub,
            ConstraintLayout layoutTopActions, RadioButton rbDoodle, RadioButton rbMosaic,
            RadioGroup rgModes, ViewSwitcher vsOpSub) {
        this.rootView = rootView;
        this.btnClip = btnClip;
        this.btnText = btnText;
        this.btnUndo = btnUndo;
        this.cgColors = cgColors;
        this.crBlack = crBlack;
        this.crBlue = crBlue;
        this.crCyan = crCyan;
        this.crRed = crRed;
        this.crWhite = crWhite;
        this.crYellow = crYellow;
        this.iBtnBack = iBtnBack;
        this.iBtnDone = iBtnDone;
        this.layoutOpSub = layoutOpSub;
        this.layoutTopActions = layoutTopActions;
        this.rbDoodle = rbDoodle;
        this.rbMosaic = rbMosaic;
        this.rgModes = rgModes;
        this.vsOpSub = vsOpSub;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the inflater drops the root's layout_* attributes and attaches nothing,
     * so the caller supplies layout params when adding the view.
     */
    public static ImageEditOptLayoutZjhBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ImageEditOptLayoutZjhBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the call returns the toolbar root itself, which bind needs; a
        // non-null parent only supplies layout params, and the view is added by hand when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.image_edit_opt_layout_zjh, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ImageEditOptLayoutZjhBinding bind(View rootView) {
        int id;
        // id is reassigned before each lookup, so a null result breaks out of the labeled block
        // with id naming the view that failed, and the exception below reports it.
        missingId: {
            // The R.id names are snake_case (btn_clip) while the fields are camelCase (btnClip);
            // renaming an ID in the layout means changing the R.id reference here, not the field.
            id = R.id.btn_clip;
            ImageButton btnClip = ViewBindings.findChildViewById(rootView, id);
            if (btnClip == null) {
                break missingId;
            }

            id = R.id.btn_text;
            ImageButton btnText = ViewBindings.findChildViewById(rootView, id);
            if (btnText == null) {
                break missingId;
            }

            id = R.id.btn_undo;
            ImageButton btnUndo = ViewBindings.findChildViewById(rootView, id);
            if (btnUndo == null) {
                break missingId;
            }

            id = R.id.cg_colors;
            ImageColorGroup cgColors = ViewBindings.findChildViewById(rootView, id);
            if (cgColors == null) {
                break missingId;
            }

            id = R.id.cr_black;
            ImageColorRadio crBlack = ViewBindings.findChildViewById(rootView, id);
            if (crBlack == null) {
                break missingId;
            }

            id = R.id.cr_blue;
            ImageColorRadio crBlue = ViewBindings.findChildViewById(rootView, id);
            if (crBlue == null) {
                break missingId;
            }

            id = R.id.cr_cyan;
            ImageColorRadio crCyan = ViewBindings.findChildViewById(rootView, id);
            if (crCyan == null) {
                break missingId;
            }

            id = R.id.cr_red;
            ImageColorRadio crRed = ViewBindings.findChildViewById(rootView, id);
            if (crRed == null) {
                break missingId;
            }

            id = R.id.cr_white;
            ImageColorRadio crWhite = ViewBindings.findChildViewById(rootView, id);
            if (crWhite == null) {
                break missingId;
            }

            id = R.id.cr_yellow;
            ImageColorRadio crYellow = ViewBindings.findChildViewById(rootView, id);
            if (crYellow == null) {
                break missingId;
            }

            id = R.id.iBtnBack;
            TextView iBtnBack = ViewBindings.findChildViewById(rootView, id);
            if (iBtnBack == null) {
                break missingId;
            }

            id = R.id.iBtnDone;
            TextView iBtnDone = ViewBindings.findChildViewById(rootView, id);
            if (iBtnDone == null) {
                break missingId;
            }

            id = R.id.layout_op_sub;
            LinearLayout layoutOpSub = ViewBindings.findChildViewById(rootView, id);
            if (layoutOpSub == null) {
                break missingId;
            }

            id = R.id.layout_top_actions;
            ConstraintLayout layoutTopActions = ViewBindings.findChildViewById(rootView, id);
            if (layoutTopActions == null) {
                break missingId;
            }

            id = R.id.rb_doodle;
            RadioButton rbDoodle = ViewBindings.findChildViewById(rootView, id);
            if (rbDoodle == null) {
                break missingId;
            }

            id = R.id.rb_mosaic;
            RadioButton rbMosaic = ViewBindings.findChildViewById(rootView, id);
            if (rbMosaic == null) {
                break missingId;
            }

            id = R.id.rg_modes;
            RadioGroup rgModes = ViewBindings.findChildViewById(rootView, id);
            if (rgModes == null) {
                break missingId;
            }

            id = R.id.vs_op_sub;
            ViewSwitcher vsOpSub = ViewBindings.findChildViewById(rootView, id);
            if (vsOpSub == null) {
                break missingId;
            }

            // Reached only when all eighteen lookups succeeded, so no field of the new instance is
            // null.
            return new ImageEditOptLayoutZjhBinding((LinearLayout) rootView, btnClip, btnText,
                    btnUndo, cgColors, crBlack, crBlue, crCyan, crRed, crWhite, crYellow, iBtnBack,
                    iBtnDone, layoutOpSub, layoutTopActions, rbDoodle, rbMosaic, rgModes, vsOpSub);
        }
        // Reached only through a break; id then holds the first absent view's ID, so a layout
        // missing both rb_mosaic and vs_op_sub reports rb_mosaic.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
