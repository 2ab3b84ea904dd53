// Stand-in for the camera library's (com.priromex.multimedia) state of the camera screen.
package com.priromex.multimedia.camera.ui.camera.state;

import android.view.View;

import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment;

public class CameraStateManager {
    /** One state of the camera screen. */
    public static final class State {
    }

    /** Recording a video. */
    public final State videoMultipleIn = new State();
    /** A recorded video waits to be confirmed. */
    public final State videoMultiple = new State();

    private final BaseCameraFragment<?, ?, ?> fragment;

    public CameraStateManager(BaseCameraFragment<?, ?, ?> fragment) {
        this.fragment = fragment;
    }

    /** The top menu hides while recording and shows again in every other state. */
    public void setState(State state) {
        fragment.setMenuVisibility(state == videoMultipleIn ? View.INVISIBLE : View.VISIBLE);
    }
}
