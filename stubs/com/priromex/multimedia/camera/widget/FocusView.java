// Stand-in for the camera library's (com.priromex.multimedia) focus marker: a plain view.
package com.priromex.multimedia.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {
    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
