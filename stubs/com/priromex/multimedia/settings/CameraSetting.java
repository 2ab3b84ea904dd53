// Stand-in for the camera library's (com.priromex.multimedia) camera options.
package com.priromex.multimedia.settings;

import com.priromex.common.enums.MimeType;
import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment;

import java.util.Set;

public class CameraSetting {
    Set<MimeType> mimeTypeSet;
    boolean flashMemory;
    int maxDuration = 10_000;
    BaseCameraFragment<?, ?, ?> cameraFragment;

    public CameraSetting mimeTypeSet(Set<MimeType> mimeTypes) {
        mimeTypeSet = mimeTypes;
        return this;
    }

    /** Keeps the flash on or off as the last camera session left it. */
    public CameraSetting enableFlashMemoryModel(boolean enable) {
        flashMemory = enable;
        return this;
    }

    /** The longest recording, in ms. */
    public CameraSetting maxDuration(int millis) {
        maxDuration = millis;
        return this;
    }

    public CameraSetting cameraFragment(BaseCameraFragment<?, ?, ?> fragment) {
        cameraFragment = fragment;
        return this;
    }

    public Set<MimeType> getMimeTypeSet() {
        return mimeTypeSet != null ? mimeTypeSet : GlobalSpec.INSTANCE.getMimeTypeSet();
    }

    public boolean isFlashMemory() {
        return flashMemory;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public BaseCameraFragment<?, ?, ?> getCameraFragment() {
        return cameraFragment;
    }
}
