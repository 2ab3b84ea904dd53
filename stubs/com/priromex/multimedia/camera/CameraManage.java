// Stand-in for the camera library's (com.priromex.multimedia) camera control, over the device's plain camera stand-in:
// a picture is a plain image of the preview's size, a recording writes plain frames to a file while it runs.
package com.priromex.multimedia.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.priromex.multimedia.camera.entity.BitmapData;
import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CameraManage {
    private static final long FRAME_MS = 100;
    private static boolean rememberedFlash;

    private final BaseCameraFragment<?, ?, ?> fragment;
    private final boolean flashMemory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lensFacing = CameraMetadata.LENS_FACING_BACK;
    private boolean flashOn;
    private File recordingFile;
    private FileOutputStream recordingStream;

    private final Runnable frameWriter = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] frame = new byte[1024];
                Arrays.fill(frame, (byte) (flashOn ? 0xC0 : 0x80));
                recordingStream.write(frame);
            } catch (IOException ignored) {
                // a lost frame leaves the rest of the recording as it is
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public CameraManage(BaseCameraFragment<?, ?, ?> fragment, boolean flashMemory) {
        this.fragment = fragment;
        this.flashMemory = flashMemory;
        flashOn = flashMemory && rememberedFlash;
    }

    public void switchCamera() {
        lensFacing = lensFacing == CameraMetadata.LENS_FACING_BACK
                ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
    }

    /** Turns the flash on or off and answers whether it is on now. */
    public boolean toggleFlash() {
        flashOn = !flashOn;
        if (flashMemory) {
            rememberedFlash = flashOn;
        }
        return flashOn;
    }

    /** Writes a picture of the preview's size to a new JPEG file; null when it cannot be written. */
    public BitmapData takePictures() {
        View preview = fragment.getPreviewView();
        int width = preview.getWidth() > 0 ? preview.getWidth() : preview.getResources().getDisplayMetrics().widthPixels;
        int height = preview.getHeight() > 0 ? preview.getHeight() : preview.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(flashOn ? Color.LTGRAY : lensFacing == CameraMetadata.LENS_FACING_FRONT ? Color.DKGRAY : Color.GRAY);
        File file = newFile(Environment.DIRECTORY_PICTURES, "IMAGE_", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return new BitmapData(file.getPath(), Uri.fromFile(file).toString(), width, height);
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    public void recordVideo() {
        File file = newFile(Environment.DIRECTORY_MOVIES, "VIDEO_", ".mp4");
        try {
            recordingStream = new FileOutputStream(file);
        } catch (IOException e) {
            return;
        }
        recordingFile = file;
        handler.post(frameWriter);
    }

    /** Ends the recording and hands its file to the fragment's video manager. */
    public void stopVideo() {
        handler.removeCallbacks(frameWriter);
        File file = recordingFile;
        if (file == null) {
            return;
        }
        recordingFile = null;
        try {
            recordingStream.close();
        } catch (IOException ignored) {
            // the frames written so far stay in the file
        }
        fragment.getCameraVideoViewManager().onRecordSuccess(file.getPath(), Uri.fromFile(file).toString());
    }

    private File newFile(String type, String prefix, String suffix) {
        File dir = fragment.requireContext().getExternalFilesDir(type);
        if (dir == null) {
            dir = fragment.requireContext().getFilesDir();
        }
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }
}
