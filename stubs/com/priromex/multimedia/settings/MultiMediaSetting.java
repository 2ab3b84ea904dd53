// Stand-in for the camera library's (com.priromex.multimedia) entry point: opens its camera screen and reads its result.
package com.priromex.multimedia.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.priromex.common.entity.LocalMedia;
import com.priromex.common.enums.MimeType;
import com.priromex.multimedia.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MultiMediaSetting {
    public static final String EXTRA_RESULT_SELECTION_LOCAL_MEDIA = "extra_result_selection_local_media";

    private final Activity activity;

    private MultiMediaSetting(Activity activity) {
        this.activity = activity;
    }

    public static MultiMediaSetting from(Activity activity) {
        return new MultiMediaSetting(activity);
    }

    public MultiMediaSetting choose(Set<MimeType> mimeTypes) {
        GlobalSpec.INSTANCE.setMimeTypeSet(mimeTypes);
        return this;
    }

    /**
     * Limits of an album selection (images, videos, audios, all, then three more kinds). The
     * camera hands back each capture as soon as it is taken, so they bound nothing here.
     */
    public MultiMediaSetting maxSelectablePerMediaType(int maxImage, int maxVideo, int maxAudio, int maxAll,
                                                       int alreadyImage, int alreadyVideo, int alreadyAudio) {
        return this;
    }

    public MultiMediaSetting cameraSetting(CameraSetting setting) {
        GlobalSpec.INSTANCE.setCameraSetting(setting);
        return this;
    }

    public void forResult(ActivityResultLauncher<Intent> launcher) {
        launcher.launch(new Intent(activity, MainActivity.class));
    }

    @SuppressWarnings("deprecation")
    public static List<LocalMedia> obtainLocalMediaResult(Intent data) {
        ArrayList<LocalMedia> result = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION_LOCAL_MEDIA);
        return result != null ? result : new ArrayList<>();
    }
}
