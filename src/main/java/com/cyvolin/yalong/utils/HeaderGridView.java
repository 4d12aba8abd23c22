package com.cyvolin.yalong.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with full-width header views above the items. addHeaderView must be called before
 * setAdapter. Each header takes a whole grid row: its first cell holds the header, stretched to
 * the grid's width, and the other cells of that row are empty spacers of the same height. So item
 * positions seen by the grid's listeners are shifted by the header cells. The number of columns is
 * read when the adapter is set, so the grid should have been laid out (or have a fixed column
 * count) by then.
 */
public class HeaderGridView extends GridView {

    /**
     * One container per header, created once and handed out for every row it is shown in.
     */
    private List<View> mHeaderContainers = new ArrayList<View>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View view) {
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        mHeaderContainers.add(container);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeaderContainers.isEmpty() || adapter == null) {
            super.setAdapter(adapter);
        } else {
            super.setAdapter(new HeaderAdapter(adapter));
        }
    }

    private int getColumns() {
        // getNumColumns gives AUTO_FIT until the grid has been measured.
        return Math.max(1, getNumColumns());
    }

    /**
     * Measures its header at the grid's full inner width, whatever the column width is.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell beside a header. It copies the header's height, because the grid starts the next
     * row below the last cell of a row.
     */
    private static class Spacer extends View {
        private View mHeader;

        Spacer(Context context, View header) {
            super(context);
            mHeader = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    /**
     * Puts a row of header cells before the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int headerCells() {
            return mHeaderContainers.size() * getColumns();
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled into item cells.
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE
                    : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                View header = mHeaderContainers.get(position / getColumns());
                if (position % getColumns() == 0) {
                    return header;
                }
                return new Spacer(parent.getContext(), header);
            }
            return mAdapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
