// Stand-in for the image editor's (com.priromex.imageedit) pen colour choice: a round swatch of its android:buttonTint.
package com.priromex.imageedit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class ImageColorRadio extends RadioButton {
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageColorRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = getButtonTintList() != null ? getButtonTintList().getDefaultColor() : Color.WHITE;
        setButtonDrawable(null);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // A checked swatch is bigger.
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * (isChecked() ? 0.9f : 0.6f), paint);
    }
}
