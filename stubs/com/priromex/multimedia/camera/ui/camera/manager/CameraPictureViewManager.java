// Stand-in for the camera library's (com.priromex.multimedia) picture taking of the camera screen.
package com.priromex.multimedia.camera.ui.camera.manager;

import com.priromex.multimedia.camera.entity.BitmapData;
import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment;

import java.io.File;

public class CameraPictureViewManager {
    private final BaseCameraFragment<?, ?, ?> fragment;

    public CameraPictureViewManager(BaseCameraFragment<?, ?, ?> fragment) {
        this.fragment = fragment;
    }

    /** Takes one picture and shows it; the screen takes no other touch until it is reset. */
    public void takePhoto() {
        fragment.getChildClickableLayout().setChildClickable(false);
        fragment.getPhotoVideoLayout().setEnabled(false);
        BitmapData data = fragment.getCameraManage().takePictures();
        if (data == null) {
            fragment.cancelOnResetBySinglePicture();
            return;
        }
        fragment.showSinglePicture(data, new File(data.path), data.path);
    }
}
