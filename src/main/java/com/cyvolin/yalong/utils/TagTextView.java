package com.cyvolin.yalong.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Tag shown in a TagLayout, with a checked state that the text colour and background state lists
 * follow (state_checked). Checking one tag unchecks the other tags of its TagLayout, so at most
 * one is checked.
 */
public class TagTextView extends TextView {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private TagLayout mTagLayout;
    private boolean mChecked = false;

    public TagTextView(Context context, TagLayout tagLayout) {
        super(context);
        mTagLayout = tagLayout;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (checked) {
            for (int i = 0; i < mTagLayout.getChildCount(); i++) {
                View child = mTagLayout.getChildAt(i);
                if (child != this && child instanceof TagTextView) {
                    ((TagTextView) child).setChecked(false);
                }
            }
        }
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
