// Stand-in for the camera library's (com.priromex.multimedia) camera screen; its subclass supplies the views and managers.
package com.priromex.multimedia.camera.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.priromex.common.entity.LocalMedia;
import com.priromex.common.enums.MimeType;
import com.priromex.multimedia.camera.CameraManage;
import com.priromex.multimedia.camera.entity.BitmapData;
import com.priromex.multimedia.camera.ui.camera.manager.CameraPictureViewManager;
import com.priromex.multimedia.camera.ui.camera.manager.CameraVideoViewManager;
import com.priromex.multimedia.camera.ui.camera.state.CameraStateManager;
import com.priromex.multimedia.camera.widget.FocusView;
import com.priromex.multimedia.camera.widget.PhotoVideoLayout;
import com.priromex.multimedia.settings.CameraSetting;
import com.priromex.multimedia.settings.GlobalSpec;
import com.priromex.multimedia.settings.MultiMediaSetting;
import com.priromex.multimedia.ui.MainActivity;
import com.priromex.multimedia.widget.ImageViewTouch;
import com.priromex.multimedia.widget.childclickable.IChildClickableLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public abstract class BaseCameraFragment<StateManagement extends CameraStateManager,
        CameraPicture extends CameraPictureViewManager,
        CameraVideo extends CameraVideoViewManager> extends Fragment {

    private CameraManage cameraManage;

    public abstract StateManagement getCameraStateManager();

    public abstract CameraPicture getCameraPictureViewManager();

    public abstract CameraVideo getCameraVideoViewManager();

    protected abstract View setContentView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initView(View view, Bundle savedInstanceState);

    public abstract IChildClickableLayout getChildClickableLayout();

    public abstract View getTopView();

    public abstract PreviewView getPreviewView();

    public abstract FocusView getFocusView();

    public abstract RecyclerView getRecyclerViewPhoto();

    public abstract View[] getMultiplePhotoView();

    public abstract PhotoVideoLayout getPhotoVideoLayout();

    public abstract ImageViewTouch getSinglePhotoView();

    public abstract View getCloseView();

    public abstract ImageView getFlashView();

    public abstract ImageView getSwitchView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CameraSetting setting = GlobalSpec.INSTANCE.getCameraSetting();
        if (setting == null) {
            setting = new CameraSetting();
        }
        View view = setContentView(inflater, container);
        cameraManage = new CameraManage(this, setting.isFlashMemory());
        initView(view, savedInstanceState);
        Set<MimeType> mimeTypes = setting.getMimeTypeSet();
        getPhotoVideoLayout().setButtonFeatures(MimeType.ofImage().containsAll(mimeTypes)
                ? PhotoVideoLayout.BUTTON_STATE_ONLY_CAPTURE
                : MimeType.ofVideo().containsAll(mimeTypes)
                ? PhotoVideoLayout.BUTTON_STATE_ONLY_RECORDER : PhotoVideoLayout.BUTTON_STATE_BOTH);
        getPhotoVideoLayout().setDuration(setting.getMaxDuration());
        initListener();
        return view;
    }

    protected void initListener() {
        // Closing hands back no result, which the caller reads as cancelled.
        getCloseView().setOnClickListener(v -> requireActivity().finish());
        getFlashView().setOnClickListener(v -> getFlashView().setAlpha(cameraManage.toggleFlash() ? 1f : 0.5f));
        getSwitchView().setOnClickListener(v -> cameraManage.switchCamera());
    }

    public CameraManage getCameraManage() {
        return cameraManage;
    }

    public MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    /** Shows or hides the top menu: close, flash and switch. */
    public void setMenuVisibility(int visibility) {
        getTopView().setVisibility(visibility);
        getFlashView().setVisibility(visibility);
        getSwitchView().setVisibility(visibility);
    }

    public void showSinglePicture(BitmapData bitmapData, File file, String path) {
        getSinglePhotoView().setImageURI(Uri.fromFile(file));
        getSinglePhotoView().setVisibility(View.VISIBLE);
    }

    /** Drops the picture on show and makes the camera ready for the next one. */
    public void cancelOnResetBySinglePicture() {
        getSinglePhotoView().setVisibility(View.GONE);
        getPhotoVideoLayout().reset();
        getPhotoVideoLayout().setEnabled(true);
        getChildClickableLayout().setChildClickable(true);
    }

    public void commitPictureSuccess(ArrayList<LocalMedia> media) {
        Activity activity = requireActivity();
        activity.setResult(Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(MultiMediaSetting.EXTRA_RESULT_SELECTION_LOCAL_MEDIA, media));
        activity.finish();
    }

    /** Hands back the video that [data] carries under "LOCAL_FILE". */
    @SuppressWarnings("deprecation")
    public void commitVideoSuccess(Intent data) {
        ArrayList<LocalMedia> media = new ArrayList<>();
        LocalMedia video = data.getParcelableExtra("LOCAL_FILE");
        if (video != null) {
            media.add(video);
        }
        commitPictureSuccess(media);
    }
}
