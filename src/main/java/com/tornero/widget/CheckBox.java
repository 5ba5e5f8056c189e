package com.tornero.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The check indicator of a settings row. The row takes the taps and sets it.
 */
public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
