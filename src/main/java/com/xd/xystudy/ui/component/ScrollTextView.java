/*
 * A TextView that always reports itself as focused, so text behaviour gated on focus, such as a
 * marquee, keeps running while another view holds the real focus.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollTextView extends TextView {
    public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextView(Context context) {
        super(context);
    }

    // Always report focus so the text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }
}
