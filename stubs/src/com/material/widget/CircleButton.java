// Stand-in for the round button of the Material widgets library (com.material.widget), which no
// registry serves: a plain button whose layout gives it a round background and a word.
package com.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircleButton extends Button {

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
