/*
 * A plain FrameLayout with only the inflating constructor, so it is built from layouts rather than
 * from code.
 */
package com.tornero.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A clickable settings row that holds its label and state indicator.
 */
public class MaterialRippleLayout extends FrameLayout {
    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
