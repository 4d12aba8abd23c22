package com.cyvolin.yalong.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView whose rows can be swiped left to uncover a menu of buttons at their right edge. The
 * menu of each row is built by the SwipeMenuCreator. A row released more than half open stays
 * open, otherwise it closes; only one row is open at a time, and a touch anywhere else closes it.
 * Tapping a button calls the OnMenuItemClickListener with the button's view, the row position and
 * the button's index in the menu, then closes the row.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View view, int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Row under the finger since the last down event, or null.
     */
    private MenuLayout mTouchView;
    /**
     * Row whose menu is open, or null.
     */
    private MenuLayout mOpenView;
    /**
     * Menu offset of mTouchView when the finger went down.
     */
    private int mStartOffset;
    /**
     * Set while a sideways drag moves mTouchView.
     */
    private boolean mSwiping;
    /**
     * Set when the down event only closed an open menu; the rest of that gesture is ignored.
     */
    private boolean mSwallow;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenView = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mSwallow = false;
            mTouchView = null;
            int position = pointToPosition((int) mDownX, (int) mDownY);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (row instanceof MenuLayout) {
                    mTouchView = (MenuLayout) row;
                    mStartOffset = mTouchView.mOffset;
                }
            }
            if (mOpenView != null && !(mOpenView == mTouchView
                    && mDownX >= mOpenView.getRight() - mOpenView.mOffset)) {
                mOpenView.setOffset(0);
                mOpenView = null;
                mSwallow = true;
                return true;
            }
        } else if (startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (mSwallow) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwallow = false;
            }
            return true;
        }
        // When no row view took the down event, moves come here without passing the intercept.
        if (!mSwiping && action == MotionEvent.ACTION_MOVE) {
            startSwipe(ev);
        }
        if (!mSwiping) {
            return super.onTouchEvent(ev);
        }
        int menuWidth = mTouchView.getMenuWidth();
        if (action == MotionEvent.ACTION_MOVE) {
            int offset = mStartOffset + (int) (mDownX - ev.getX());
            mTouchView.setOffset(Math.max(0, Math.min(offset, menuWidth)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSwiping = false;
            if (mTouchView.mOffset > menuWidth / 2) {
                mTouchView.setOffset(menuWidth);
                mOpenView = mTouchView;
            } else {
                mTouchView.setOffset(0);
                if (mOpenView == mTouchView) {
                    mOpenView = null;
                }
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeEnd(mTouchView.mPosition);
            }
        }
        return true;
    }

    /**
     * Starts a swipe when the finger has moved sideways past the touch slop, more than up or down,
     * over a row that has a menu.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (mSwiping || mTouchView == null || mTouchView.getMenuWidth() == 0
                || ev.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dx <= mTouchSlop || dx <= dy) {
            return false;
        }
        mSwiping = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        // Ends the list's own tap, long-press and scroll handling of this gesture.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchView.mPosition);
        }
        return true;
    }

    private void onMenuItemClick(MenuLayout row, View view, int index) {
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(view, row.mPosition, row.mMenu, index);
        }
        row.setOffset(0);
        if (mOpenView == row) {
            mOpenView = null;
        }
    }

    /**
     * One row: the adapter's view, and its menu laid out just past the right edge. Swiping moves
     * both left by the offset.
     */
    private class MenuLayout extends ViewGroup {
        private View mContent;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        private int mPosition;
        private int mOffset;

        MenuLayout(Context context) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            addView(mMenuView);
            mMenu = new SwipeMenu();
            if (mMenuCreator != null) {
                mMenuCreator.create(mMenu);
            }
            for (int i = 0; i < mMenu.getMenuItems().size(); i++) {
                mMenuView.addView(createItemView(mMenu.getMenuItems().get(i), i));
            }
        }

        private View createItemView(SwipeMenuItem item, final int index) {
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackgroundDrawable(item.getBackground());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
                    LinearLayout.LayoutParams.MATCH_PARENT));
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(item.getIcon());
                itemView.addView(icon);
            }
            if (item.getTitle() != null) {
                TextView title = new TextView(getContext());
                title.setText(item.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                title.setTextColor(item.getTitleColor());
                title.setGravity(Gravity.CENTER);
                itemView.addView(title);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClick(MenuLayout.this, v, index);
                }
            });
            return itemView;
        }

        void setContent(View content) {
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                mContent = content;
                addView(mContent, 0);
            }
        }

        int getMenuWidth() {
            return mMenuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            mOffset = offset;
            mContent.setTranslationX(-offset);
            mMenuView.setTranslationX(-offset);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A fixed row height given by the adapter's view wins over the list's spec.
            ViewGroup.LayoutParams params = mContent.getLayoutParams();
            int contentHeightSpec = params != null && params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : heightMeasureSpec;
            mContent.measure(widthMeasureSpec, contentHeightSpec);
            int height = mContent.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(mContent.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            mContent.layout(0, 0, width, mContent.getMeasuredHeight());
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), mMenuView.getMeasuredHeight());
        }
    }

    /**
     * Wraps each view of the caller's adapter in a MenuLayout; everything else is passed through.
     */
    private class MenuAdapter extends BaseAdapter {
        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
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
            return mAdapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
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
            MenuLayout row = (MenuLayout) convertView;
            if (row == null) {
                row = new MenuLayout(parent.getContext());
            }
            row.setContent(mAdapter.getView(position, row.mContent, parent));
            // A row bound again (recycled or refreshed) starts closed.
            if (mOpenView == row) {
                mOpenView = null;
            }
            row.setOffset(0);
            row.mPosition = position;
            return row;
        }
    }
}
