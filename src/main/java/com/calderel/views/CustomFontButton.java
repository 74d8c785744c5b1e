/*
 * Adds no behaviour to Button and offers only the two-argument constructor, the one that layout
 * inflation calls.
 */
package com.calderel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button the layouts inflate. No caller names a font, so the theme's font is used.
 */
public class CustomFontButton extends Button {
    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
