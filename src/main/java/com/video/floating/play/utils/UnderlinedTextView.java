/*
 * Sets the underline paint flag in every constructor, so the text is underlined whether the view
 * is created in code or inflated from XML.
 */
package com.video.floating.play.utils;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view whose text is always drawn underlined.
 */
public class UnderlinedTextView extends AppCompatTextView {

    public UnderlinedTextView(Context context) {
        super(context);
        underline();
    }

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        underline();
    }

    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        underline();
    }

    private void underline() {
        // OR-ing into the current flags keeps anti-aliasing and any other flags already set.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
