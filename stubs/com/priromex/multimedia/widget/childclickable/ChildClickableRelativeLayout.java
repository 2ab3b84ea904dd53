// Stand-in for the camera library's (com.priromex.multimedia) RelativeLayout that can block its children's touches.
package com.priromex.multimedia.widget.childclickable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ChildClickableRelativeLayout extends RelativeLayout implements IChildClickableLayout {
    private boolean childClickable = true;

    public ChildClickableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChildClickable(boolean clickable) {
        childClickable = clickable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !childClickable || super.onInterceptTouchEvent(ev);
    }
}
