// Stand-in for the camera library's (com.priromex.multimedia) zoomable image view: a plain ImageView.
package com.priromex.multimedia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
