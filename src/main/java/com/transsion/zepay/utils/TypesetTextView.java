/*
 * Adds setMText, which only passes its text to setText, to an otherwise plain TextView.
 */
package com.transsion.zepay.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for long ids; setMText sets its text.
 */
public class TypesetTextView extends TextView {

    public TypesetTextView(Context context) {
        super(context);
    }

    public TypesetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMText(CharSequence text) {
        setText(text);
    }
}
