// Stand-in for the image editor's (com.priromex.imageedit) row of pen colours.
package com.priromex.imageedit.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ImageColorGroup extends RadioGroup {
    public ImageColorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colour of the checked swatch; white while none is checked. */
    public int getCheckColor() {
        ImageColorRadio radio = findViewById(getCheckedRadioButtonId());
        return radio != null ? radio.getColor() : Color.WHITE;
    }
}
