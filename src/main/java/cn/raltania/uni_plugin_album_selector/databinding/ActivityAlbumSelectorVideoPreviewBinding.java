/*
 * Wraps the video preview screen's layout and exposes its confirm button, top bar, close text and
 * video view as typed fields. Both inflate overloads create the layout and then pass its root to
 * bind, and callers holding an already inflated root can call bind directly. bind looks up every
 * child by ID and throws if any is absent, so a returned instance never holds a null view.
 */
package cn.raltania.uni_plugin_album_selector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.raltania.uni_plugin_album_selector.R;

public final class ActivityAlbumSelectorVideoPreviewBinding implements ViewBinding {
    /**
     * Root of the layout; bind casts the passed view to FrameLayout without a check, so a layout
     * with a different root type fails there with ClassCastException.
     */
    private final FrameLayout rootView;

    public final Button btnConfirm;

    public final LinearLayout topBar;

    public final TextView tvClose;

    public final VideoView videoView;

    private ActivityAlbumSelectorVideoPreviewBinding(FrameLayout rootView, Button btnConfirm,
            LinearLayout topBar, TextView tvClose, VideoView videoView) {
        this.rootView = rootView;
        this.btnConfirm = btnConfirm;
        this.topBar = topBar;
        this.tvClose = tvClose;
        this.videoView = videoView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityAlbumSelectorVideoPreviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityAlbumSelectorVideoPreviewBinding inflate(LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when attaching, so inflate returns the layout's own root,
        // which bind needs, while a non-null parent still supplies layout params; the view is
        // added by hand only when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_album_selector_video_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAlbumSelectorVideoPreviewBinding bind(View rootView) {
        // id always holds the ID being looked up, so a null lookup breaks out of the labeled block
        // with that ID still set, and the message names the first absent view in this order; a
        // layout lacking both topBar and videoView reports topBar.
        int id;
        missingId: {
            id = R.id.btnConfirm;
            Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.tvClose;
            TextView tvClose = ViewBindings.findChildViewById(rootView, id);
            if (tvClose == null) {
                break missingId;
            }

            id = R.id.videoView;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            return new ActivityAlbumSelectorVideoPreviewBinding((FrameLayout) rootView, btnConfirm,
                    topBar, tvClose, videoView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
