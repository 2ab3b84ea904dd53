// Stand-in for the camera library's (com.priromex.multimedia) layout that can block its children's touches.
package com.priromex.multimedia.widget.childclickable;

public interface IChildClickableLayout {
    void setChildClickable(boolean clickable);
}
