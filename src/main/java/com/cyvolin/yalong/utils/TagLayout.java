package com.cyvolin.yalong.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Flow container for tag views (TagTextView). Tags are added with ZLayout.LayoutParams and wrap
 * onto new lines.
 */
public class TagLayout extends ZLayout {

    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
