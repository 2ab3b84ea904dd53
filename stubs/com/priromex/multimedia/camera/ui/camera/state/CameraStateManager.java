// Stand-in for the camera library's (com.priromex.multimedia) state of the camera screen.
package com.priromex.multimedia.camera.ui.camera.state;

import android.view.View;

import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment;

public class CameraStateManager {
    /** One state of the camera screen. */
    public static final class State {
        public final String name;

        State(String name) {
            this.name = name;
        }
    }

    public final State preview = new State("preview");
    /** Recording a video. */
    public final State videoMultipleIn = new State("videoMultipleIn");
    /** A recorded video waits to be confirmed. */
    public final State videoMultiple = new State("videoMultiple");

    private final BaseCameraFragment<?, ?, ?> fragment;
    private State state = preview;

    public CameraStateManager(BaseCameraFragment<?, ?, ?> fragment) {
        this.fragment = fragment;
    }

    public State getState() {
        return state;
    }

    /** The top menu hides while recording and shows again in every other state. */
    public void setState(State state) {
        this.state = state;
        fragment.setMenuVisibility(state == videoMultipleIn ? View.INVISIBLE : View.VISIBLE);
    }
}
