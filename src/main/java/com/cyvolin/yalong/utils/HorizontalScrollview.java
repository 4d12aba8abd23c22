package com.cyvolin.yalong.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Sideways scrolling row that shows every view of an adapter next to each other. The rows are
 * built once per setAdapter call; later changes to the adapter's data are not followed.
 */
public class HorizontalScrollview extends HorizontalScrollView {

    /**
     * HorizontalScrollView holds one direct child, so the adapter's views go into this row.
     */
    private LinearLayout mContainer;

    public HorizontalScrollview(Context context) {
        this(context, null);
    }

    public HorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setHorizontalScrollBarEnabled(false);
    }

    public void setAdapter(ListAdapter adapter) {
        mContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            mContainer.addView(adapter.getView(i, null, mContainer));
        }
        scrollTo(0, 0);
    }
}
