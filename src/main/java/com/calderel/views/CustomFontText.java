/*
 * Adds no behaviour to TextView and offers only the two-argument constructor, the one that layout
 * inflation calls.
 */
package com.calderel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the layouts inflate. No caller names a font, so the theme's font is used.
 */
public class CustomFontText extends TextView {
    public CustomFontText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
