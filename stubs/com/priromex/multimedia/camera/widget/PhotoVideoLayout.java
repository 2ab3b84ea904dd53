// Stand-in for the camera library's (com.priromex.multimedia) capture bar: the shutter button and its tip.
package com.priromex.multimedia.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priromex.multimedia.camera.listener.ClickOrLongListener;

public class PhotoVideoLayout extends FrameLayout {
    public static final int BUTTON_STATE_ONLY_CAPTURE = 1;
    public static final int BUTTON_STATE_ONLY_RECORDER = 2;
    public static final int BUTTON_STATE_BOTH = 3;

    private final ViewHolder viewHolder;

    public PhotoVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewHolder = new ViewHolder(context);
        // The button takes the whole bar, so a touch anywhere on it is a shutter press.
        addView(viewHolder.btnClickOrLong, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewHolder.tvTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public ViewHolder getPhotoVideoLayoutViewHolder() {
        return viewHolder;
    }

    public void setPhotoVideoListener(ClickOrLongListener listener) {
        viewHolder.btnClickOrLong.setListener(listener);
    }

    public void setButtonFeatures(int buttonState) {
        viewHolder.btnClickOrLong.setButtonFeatures(buttonState);
    }

    /** The longest recording, in ms. */
    public void setDuration(int millis) {
        viewHolder.btnClickOrLong.setDuration(millis);
    }

    public void reset() {
        viewHolder.btnClickOrLong.reset();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        viewHolder.btnClickOrLong.setEnabled(enabled);
    }

    public static class ViewHolder {
        public final TextView tvTip;
        public final ClickOrLongButton btnClickOrLong;

        ViewHolder(Context context) {
            tvTip = new TextView(context);
            btnClickOrLong = new ClickOrLongButton(context);
        }
    }
}
