// Stand-in for the image editor's (com.priromex.imageedit) canvas: the image, doodle and mosaic strokes drawn by touch
// and undone one by one, and a clip (a dragged frame and quarter turns).
package com.priromex.imageedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.priromex.imageedit.core.ImageMode;

import java.util.ArrayList;
import java.util.List;

public class ImageViewCustom extends View {
    private static final class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> doodles = new ArrayList<>();
    private final List<Stroke> mosaics = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint framePaint = new Paint();
    private Bitmap image;
    private Bitmap mosaicImage;
    private ImageMode mode = ImageMode.NONE;
    private int penColor = Color.RED;
    private Stroke stroke;
    /** The clip in image coordinates (null: the whole image) and its quarter turns, in degrees. */
    private RectF clip;
    private int rotation;
    /** The clip being set in clip mode; it becomes the clip on doneClip. */
    private RectF pendingClip;
    private int pendingRotation;
    private float[] clipStart;

    public ImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        // The mosaic shows the image in blocks of 1/32 of its longer side.
        int block = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 32);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / block),
                Math.max(1, bitmap.getHeight() / block), false);
        mosaicImage = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        invalidate();
    }

    public ImageMode getMode() {
        return mode;
    }

    public void setMode(ImageMode mode) {
        if (mode == ImageMode.CLIP && this.mode != ImageMode.CLIP) {
            pendingClip = clip;
            pendingRotation = rotation;
        }
        this.mode = mode;
        invalidate();
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public boolean isDoodleEmpty() {
        return doodles.isEmpty();
    }

    public boolean isMosaicEmpty() {
        return mosaics.isEmpty();
    }

    public void undoDoodle() {
        undo(doodles);
    }

    public void undoMosaic() {
        undo(mosaics);
    }

    private void undo(List<Stroke> strokes) {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void rotateClip() {
        pendingRotation = (pendingRotation + 90) % 360;
        invalidate();
    }

    public void resetClip() {
        pendingClip = null;
        pendingRotation = 0;
        invalidate();
    }

    public void doneClip() {
        clip = pendingClip;
        rotation = pendingRotation;
    }

    /** The edited image at the image's resolution: strokes drawn in, then clipped and turned. */
    public Bitmap saveBitmap() {
        Bitmap edited = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        drawImage(new Canvas(edited));
        Rect area = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (clip != null) {
            clip.round(area);
        }
        Matrix turn = new Matrix();
        turn.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(edited, area.left, area.top, area.width(), area.height(), turn, true);
        if (result != edited) {
            edited.recycle();
        }
        return result;
    }

    private void drawImage(Canvas canvas) {
        canvas.drawBitmap(image, 0, 0, null);
        for (Stroke s : mosaics) {
            canvas.drawPath(s.path, s.paint);
        }
        for (Stroke s : doodles) {
            canvas.drawPath(s.path, s.paint);
        }
    }

    /** Fits the image (clip mode: all of it; else its clip), turned, into the middle of the view. */
    private void updateMatrix() {
        boolean clipping = mode == ImageMode.CLIP;
        RectF area = !clipping && clip != null ? clip : new RectF(0, 0, image.getWidth(), image.getHeight());
        int degrees = clipping ? pendingRotation : rotation;
        boolean turned = degrees % 180 != 0;
        float scale = Math.min(getWidth() / (turned ? area.height() : area.width()),
                getHeight() / (turned ? area.width() : area.height()));
        matrix.setTranslate(-area.centerX(), -area.centerY());
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(matrix);
        if (mode != ImageMode.CLIP && clip != null) {
            canvas.clipRect(clip);
        }
        drawImage(canvas);
        if (mode == ImageMode.CLIP && pendingClip != null) {
            canvas.drawRect(pendingClip, framePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null || mode == ImageMode.NONE) {
            return super.onTouchEvent(event);
        }
        updateMatrix();
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        int action = event.getActionMasked();
        if (mode == ImageMode.CLIP) {
            if (action == MotionEvent.ACTION_DOWN) {
                clipStart = point;
            } else if (clipStart != null) {
                RectF frame = new RectF(Math.min(clipStart[0], point[0]), Math.min(clipStart[1], point[1]),
                        Math.max(clipStart[0], point[0]), Math.max(clipStart[1], point[1]));
                if (frame.intersect(0, 0, image.getWidth(), image.getHeight())) {
                    pendingClip = frame;
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            stroke = new Stroke(newStrokePaint());
            stroke.path.moveTo(point[0], point[1]);
            (mode == ImageMode.DOODLE ? doodles : mosaics).add(stroke);
        }
        if (stroke != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            stroke.path.lineTo(point[0], point[1]);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stroke = null;
            clipStart = null;
        }
        invalidate();
        return true;
    }

    private Paint newStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The pen is 6dp wide on screen (the mosaic brush 24dp), whatever the image's scale.
        float dp = getResources().getDisplayMetrics().density / matrix.mapRadius(1f);
        if (mode == ImageMode.MOSAIC) {
            paint.setShader(new BitmapShader(mosaicImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setStrokeWidth(24 * dp);
        } else {
            paint.setColor(penColor);
            paint.setStrokeWidth(6 * dp);
        }
        return paint;
    }
}
