// Stand-in for the check box of the Material widgets library (com.material.widget), which no
// registry serves: the platform's check box.
package com.material.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
