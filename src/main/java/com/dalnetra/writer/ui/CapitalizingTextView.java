/*
 * Subclass of the ActionBarSherlock capitalizing text view that only forwards its two inflation
 * constructors and adds no behavior of its own.
 */
package com.dalnetra.writer.ui;

import android.content.Context;
import android.util.AttributeSet;

public class CapitalizingTextView extends com.actionbarsherlock.internal.widget.CapitalizingTextView {

    public CapitalizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapitalizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
