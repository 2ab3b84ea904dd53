// Stand-in for the camera library's (com.priromex.multimedia) shutter button: a tap takes a picture, a hold records.
package com.priromex.multimedia.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.priromex.multimedia.camera.listener.ClickOrLongListener;

public class ClickOrLongButton extends View {
    private static final int IDLE = 0, PRESSED = 1, RECORDING = 2, FINISHED = 3;

    /** How long a press is held before it becomes a recording; the current press uses the second. */
    private int mMinDurationAnimation = 1500;
    private int mMinDurationAnimationCurrent = mMinDurationAnimation;
    private int duration = 10_000;
    private int buttonState = PhotoVideoLayout.BUTTON_STATE_BOTH;
    private int state = IDLE;
    private long recordStart;
    private ClickOrLongListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable finishRecording = () -> {
        state = FINISHED;
        listener.onLongClickFinish();
    };

    private final Runnable startRecording = () -> {
        state = RECORDING;
        recordStart = SystemClock.uptimeMillis();
        listener.onLongClick();
        postDelayed(finishRecording, duration);
    };

    public ClickOrLongButton(Context context) {
        super(context);
    }

    void setListener(ClickOrLongListener listener) {
        this.listener = listener;
    }

    void setButtonFeatures(int buttonState) {
        this.buttonState = buttonState;
    }

    void setDuration(int duration) {
        this.duration = duration;
    }

    void reset() {
        removeCallbacks(startRecording);
        removeCallbacks(finishRecording);
        state = IDLE;
        mMinDurationAnimationCurrent = mMinDurationAnimation;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = PRESSED;
                listener.actionDown();
                if (buttonState != PhotoVideoLayout.BUTTON_STATE_ONLY_CAPTURE) {
                    postDelayed(startRecording, mMinDurationAnimationCurrent);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startRecording);
                removeCallbacks(finishRecording);
                int was = state;
                state = IDLE;
                if (was == RECORDING) {
                    listener.onLongClickEnd(SystemClock.uptimeMillis() - recordStart);
                } else if (was == PRESSED) {
                    if (buttonState == PhotoVideoLayout.BUTTON_STATE_ONLY_RECORDER) {
                        listener.onBanClickTips();
                    } else {
                        listener.onClick();
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(state == RECORDING ? Color.RED : Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) * 0.35f, paint);
    }
}
