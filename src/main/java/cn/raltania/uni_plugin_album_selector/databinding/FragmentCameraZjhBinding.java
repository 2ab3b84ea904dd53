/*
 * Binds the camera screen layout: a preview surface and its frame, a focus view, close, flash and
 * switch icons, a touch photo view, a photo/video control layout, a photo list, a capture tip and
 * two line views. inflate creates the layout and passes its root to bind, which resolves each
 * child by ID in a fixed order and throws on the first one not found. The rlMain field is not
 * searched for but taken from the root itself, so it and rootView are one object.
 */
package cn.raltania.uni_plugin_album_selector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.raltania.uni_plugin_album_selector.R;

import com.priromex.multimedia.camera.widget.FocusView;
import com.priromex.multimedia.camera.widget.PhotoVideoLayout;
import com.priromex.multimedia.widget.ImageViewTouch;
import com.priromex.multimedia.widget.childclickable.ChildClickableRelativeLayout;

public final class FragmentCameraZjhBinding implements ViewBinding {
    /**
     * Passed to the constructor twice, as rootView and as rlMain; both fields reference this same
     * view.
     */
    private final ChildClickableRelativeLayout rootView;

    public final RelativeLayout cameraPreviewFrame;

    public final FocusView focusView;

    public final ImageView imgClose;

    public final ImageView imgFlash;

    public final ImageViewTouch imgPhoto;

    public final ImageView imgSwitch;

    public final PreviewView previewView;

    public final PhotoVideoLayout pvLayout;

    /**
     * Same instance as rootView and getRoot(), never a separate child, so changes made through
     * either field affect the one root view.
     */
    public final ChildClickableRelativeLayout rlMain;

    public final RecyclerView rlPhoto;

    public final TextView tvCaptureTip;

    public final View vLine1;

    public final View vLine2;

    private FragmentCameraZjhBinding(ChildClickableRelativeLayout rootView,
            RelativeLayout cameraPreviewFrame, FocusView focusView, ImageView imgClose,
            ImageView imgFlash, ImageViewTouch imgPhoto, ImageView imgSwitch,
            PreviewView previewView, PhotoVideoLayout pvLayout, ChildClickableRelativeLayout rlMain,
            RecyclerView rlPhoto, TextView tvCaptureTip, View vLine1, View vLine2) {
        this.rootView = rootView;
        this.cameraPreviewFrame = cameraPreviewFrame;
        this.focusView = focusView;
        this.imgClose = imgClose;
        this.imgFlash = imgFlash;
        this.imgPhoto = imgPhoto;
        this.imgSwitch = imgSwitch;
        this.previewView = previewView;
        this.pvLayout = pvLayout;
        this.rlMain = rlMain;
        this.rlPhoto = rlPhoto;
        this.tvCaptureTip = tvCaptureTip;
        this.vLine1 = vLine1;
        this.vLine2 = vLine2;
    }

    @Override
    public ChildClickableRelativeLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the inflater ignores the root's layout_* attributes and attaches
     * nothing; the caller must supply layout params when adding the view.
     */
    public static FragmentCameraZjhBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentCameraZjhBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the call returns the inflated root rather than the parent; a
        // non-null parent only provides layout params, and addView below attaches the view when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_camera_zjh, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentCameraZjhBinding bind(View rootView) {
        int id;
        // Labeled block: each null lookup breaks out with id still set to the ID that failed,
        // skipping the constructor and falling through to the exception below.
        missingId: {
            id = R.id.cameraPreviewFrame;
            RelativeLayout cameraPreviewFrame = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreviewFrame == null) {
                break missingId;
            }

            id = R.id.focusView;
            FocusView focusView = ViewBindings.findChildViewById(rootView, id);
            if (focusView == null) {
                break missingId;
            }

            id = R.id.imgClose;
            ImageView imgClose = ViewBindings.findChildViewById(rootView, id);
            if (imgClose == null) {
                break missingId;
            }

            id = R.id.imgFlash;
            ImageView imgFlash = ViewBindings.findChildViewById(rootView, id);
            if (imgFlash == null) {
                break missingId;
            }

            id = R.id.imgPhoto;
            ImageViewTouch imgPhoto = ViewBindings.findChildViewById(rootView, id);
            if (imgPhoto == null) {
                break missingId;
            }

            id = R.id.imgSwitch;
            ImageView imgSwitch = ViewBindings.findChildViewById(rootView, id);
            if (imgSwitch == null) {
                break missingId;
            }

            id = R.id.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.pvLayout;
            PhotoVideoLayout pvLayout = ViewBindings.findChildViewById(rootView, id);
            if (pvLayout == null) {
                break missingId;
            }

            // No lookup here: ViewBindings.findChildViewById searches only the root's descendants,
            // never the root itself, so the root is cast directly; a root that is not a
            // ChildClickableRelativeLayout throws ClassCastException.
            ChildClickableRelativeLayout rlMain = (ChildClickableRelativeLayout) rootView;

            id = R.id.rlPhoto;
            RecyclerView rlPhoto = ViewBindings.findChildViewById(rootView, id);
            if (rlPhoto == null) {
                break missingId;
            }

            id = R.id.tvCaptureTip;
            TextView tvCaptureTip = ViewBindings.findChildViewById(rootView, id);
            if (tvCaptureTip == null) {
                break missingId;
            }

            id = R.id.vLine1;
            View vLine1 = ViewBindings.findChildViewById(rootView, id);
            if (vLine1 == null) {
                break missingId;
            }

            id = R.id.vLine2;
            View vLine2 = ViewBindings.findChildViewById(rootView, id);
            if (vLine2 == null) {
                break missingId;
            }

            return new FragmentCameraZjhBinding((ChildClickableRelativeLayout) rootView,
                    cameraPreviewFrame, focusView, imgClose, imgFlash, imgPhoto, imgSwitch,
                    previewView, pvLayout, rlMain, rlPhoto, tvCaptureTip, vLine1, vLine2);
        }
        // getResourceName turns the failed ID into its package:type/entry form; for example, a
        // layout holding every earlier view but no vLine2 yields a message ending in id/vLine2.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
