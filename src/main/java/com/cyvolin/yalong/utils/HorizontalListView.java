/*
 * AdapterView that measures every view of its adapter, places them left to right in one row and
 * scrolls that row sideways by dragging. setAdapter registers an observer, and any data change
 * makes fillViews throw all children away and ask the adapter for fresh ones. Touches never reach
 * the children: a GestureDetector turns drags into clamped scrolls and taps into
 * OnItemClickListener calls. onLayout records the total content width, which bounds every scroll.
 */
package com.cyvolin.yalong.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * AdapterView that lays all of its adapter's views out in one row and scrolls them sideways by
 * dragging. A tap on a view calls the OnItemClickListener with that view's position. All views
 * are built again whenever the adapter reports a change; there is no selection.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * The adapter being shown, or null; the observer is registered only on this one.
     */
    private ListAdapter mAdapter;
    private GestureDetector mGestureDetector;
    /**
     * Width of all views side by side, including the padding; set on each layout.
     */
    private int mContentWidth;

    /**
     * Changes and invalidations are handled the same way: every view is built again.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Must return true to claim the down event; otherwise no later events of the
                // gesture arrive and neither drags nor taps are seen.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps a scrolling parent from taking the drag away once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value and moves towards later views.
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content coordinates: a tap at 50 with scrollX 300 becomes
                // 350 and hits the child laid out from 300 to 400.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // A child's index is its adapter position, because fillViews adds one
                        // child per item in order.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        // Resets the scroll, then builds the new adapter's views.
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        scrollTo(0, 0);
        fillViews();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // No selection.
    }

    private void fillViews() {
        // The InLayout variants add and remove without a layout pass for each child; one
        // requestLayout follows at the end.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Views without layout params take their own width and the row's full height.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    private int clampScroll(int x) {
        // Keeps x between 0 and the content width minus the view width; with 900 of content in a
        // 400-wide view that is 0 to 500, and content narrower than the view gives 0.
        return Math.max(0, Math.min(x, mContentWidth - getWidth()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Any width the view asks for fits, since the row scrolls.
            int widthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Height follows the parent's spec, less the vertical padding.
            int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), params.height);
            child.measure(widthSpec, heightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Width comes only from the parent's spec, as the children scroll; height is the tallest
        // child plus padding, within the parent's limit.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit side by side with no gaps, each at its measured size.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x + getPaddingRight();
        // Re-clamps the scroll, as the content or the view may have shrunk since the last layout.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The row handles every touch itself: drags scroll it and taps pick an item.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, which reports it handled because onDown returns true.
        return mGestureDetector.onTouchEvent(event);
    }
}
