package com.quavidex.btsmartlight.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The on/off switch of the layouts: a plain CheckBox, so setChecked notifies the listener.
 */
public class CheckBoxButton extends CheckBox {

    public CheckBoxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
