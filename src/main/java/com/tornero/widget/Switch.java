package com.tornero.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off indicator of a settings row. The row takes the taps and sets it.
 */
public class Switch extends android.widget.Switch {
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
