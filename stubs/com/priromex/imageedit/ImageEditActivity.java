// Stand-in for the image editor's (com.priromex.imageedit) screen: doodle, mosaic and clip over the image of extra IMAGE_URI.
package com.priromex.imageedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.priromex.imageedit.core.ImageMode;
import com.priromex.imageedit.view.ImageColorGroup;
import com.priromex.imageedit.view.ImageViewCustom;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageEditActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_IMAGE_URI = "IMAGE_URI";
    public static final String EXTRA_IMAGE_SAVE_PATH = "IMAGE_SAVE_PATH";

    protected ImageViewCustom mImageViewCustom;
    private RadioGroup mModeGroup;
    private ImageColorGroup mColorGroup;
    /** The options layer (0) and, in clip mode, the clip layer (1) over it. */
    private ViewGroup mOpLayers;
    /** Under the options: the colours (0) or the mosaic tip (1). */
    private ViewSwitcher mOpSubSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_activity_zjh);
        mImageViewCustom = findViewById(R.id.image_canvas);
        mModeGroup = findViewById(R.id.rg_modes);
        mColorGroup = findViewById(R.id.cg_colors);
        mOpLayers = findViewById(R.id.vs_op);
        mOpSubSwitcher = findViewById(R.id.vs_op_sub);
        for (int id : new int[]{R.id.rb_doodle, R.id.rb_mosaic, R.id.btn_clip, R.id.btn_undo, R.id.iBtnBack,
                R.id.iBtnDone, R.id.ib_clip_cancel, R.id.ib_clip_done, R.id.ib_clip_rotate, R.id.tv_clip_reset}) {
            findViewById(id).setOnClickListener(this);
        }
        mColorGroup.setOnCheckedChangeListener((group, checkedId) -> mImageViewCustom.setPenColor(mColorGroup.getCheckColor()));
        mColorGroup.check(R.id.cr_red);
        updateModeViews();
        Bitmap image = loadImage();
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mImageViewCustom.setImageBitmap(image);
    }

    private Bitmap loadImage() {
        String uri = getIntent().getStringExtra(EXTRA_IMAGE_URI);
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rb_doodle) {
            onModeClick(ImageMode.DOODLE);
        } else if (id == R.id.rb_mosaic) {
            onModeClick(ImageMode.MOSAIC);
        } else if (id == R.id.btn_clip) {
            onModeClick(ImageMode.CLIP);
        } else if (id == R.id.btn_undo) {
            onUndoClick();
        } else if (id == R.id.iBtnBack) {
            onCancelClick();
        } else if (id == R.id.iBtnDone) {
            onDoneClick();
        } else if (id == R.id.ib_clip_cancel) {
            onCancelClipClick();
        } else if (id == R.id.ib_clip_done) {
            onDoneClipClick();
        } else if (id == R.id.ib_clip_rotate) {
            onRotateClipClick();
        } else if (id == R.id.tv_clip_reset) {
            onResetClipClick();
        }
    }

    /** Tapping the mode in use leaves it. */
    protected void onModeClick(ImageMode mode) {
        mImageViewCustom.setMode(mode == mImageViewCustom.getMode() ? ImageMode.NONE : mode);
        updateModeViews();
    }

    private void updateModeViews() {
        ImageMode mode = mImageViewCustom.getMode();
        if (mode == ImageMode.DOODLE) {
            mModeGroup.check(R.id.rb_doodle);
        } else if (mode == ImageMode.MOSAIC) {
            mModeGroup.check(R.id.rb_mosaic);
        } else {
            mModeGroup.clearCheck();
        }
        mOpSubSwitcher.setVisibility(mode == ImageMode.DOODLE || mode == ImageMode.MOSAIC ? View.VISIBLE : View.GONE);
        mOpSubSwitcher.setDisplayedChild(mode == ImageMode.MOSAIC ? 1 : 0);
        // Clip mode keeps the options' top actions (undo among them) and puts the clip tools in place of the modes.
        mModeGroup.setVisibility(mode == ImageMode.CLIP ? View.GONE : View.VISIBLE);
        mOpLayers.getChildAt(1).setVisibility(mode == ImageMode.CLIP ? View.VISIBLE : View.GONE);
    }

    /** Takes back the last stroke of the current mode. */
    protected void onUndoClick() {
        if (mImageViewCustom.getMode() == ImageMode.DOODLE) {
            mImageViewCustom.undoDoodle();
        } else if (mImageViewCustom.getMode() == ImageMode.MOSAIC) {
            mImageViewCustom.undoMosaic();
        }
    }

    /** Leaves clip mode, dropping the clip set in it. */
    protected void onCancelClipClick() {
        mImageViewCustom.setMode(ImageMode.NONE);
        updateModeViews();
    }

    protected void onDoneClipClick() {
        mImageViewCustom.doneClip();
        mImageViewCustom.setMode(ImageMode.NONE);
        updateModeViews();
    }

    protected void onResetClipClick() {
        mImageViewCustom.resetClip();
    }

    protected void onRotateClipClick() {
        mImageViewCustom.rotateClip();
    }

    protected void onCancelClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Writes the edited image as a JPEG to the file of extra IMAGE_SAVE_PATH. */
    protected void onDoneClick() {
        String path = getIntent().getStringExtra(EXTRA_IMAGE_SAVE_PATH);
        if (path == null) {
            onCancelClick();
            return;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            mImageViewCustom.saveBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
