// Stand-in for the camera library's (com.priromex.multimedia) video recording of the camera screen.
package com.priromex.multimedia.camera.ui.camera.manager;

import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment;

public abstract class CameraVideoViewManager {
    private final BaseCameraFragment<?, ?, ?> fragment;

    public CameraVideoViewManager(BaseCameraFragment<?, ?, ?> fragment) {
        this.fragment = fragment;
    }

    public void recordVideo() {
        fragment.getCameraManage().recordVideo();
    }

    /** A recording ended with its file at [path] ([uri] is its file: Uri). */
    public abstract void onRecordSuccess(String path, String uri);
}
