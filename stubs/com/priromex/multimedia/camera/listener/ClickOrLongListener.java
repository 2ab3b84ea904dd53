// Stand-in for the camera library's (com.priromex.multimedia) listener of the shutter button: tap or hold.
package com.priromex.multimedia.camera.listener;

public interface ClickOrLongListener {
    void actionDown();

    void onClick();

    void onLongClick();

    /** The finger left the button while recording; [time] is how long it recorded, in ms. */
    void onLongClickEnd(long time);

    /** The recording reached its longest duration while still held. */
    void onLongClickFinish();

    void onLongClickError();

    /** A tap while only recording is allowed. */
    void onBanClickTips();

    void onClickStopTips();
}
