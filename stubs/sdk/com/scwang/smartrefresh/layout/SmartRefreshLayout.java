/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout); that
 * 1.x line is not served by any package registry. A small working replacement built on the support
 * library's SwipeRefreshLayout, holding the one content child declared in XML:
 * - pulling down past SwipeRefreshLayout's threshold (on release), or autoRefresh(), calls
 *   onRefresh; the layout stays refreshing until finishRefresh();
 * - dragging up while the content (or any visible view inside it) cannot scroll further down calls
 *   onLoadMore, once per gesture, when load-more is enabled, there is more data and nothing is
 *   refreshing or loading; it stays loading until finishLoadMore();
 * - with setDisableContentWhenLoading(true), gestures that start while refreshing or loading do
 *   not reach the content;
 * - the refresh header is not drawn; its primary colours colour the pull-down indicator.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

// The refresh listener is written out in full: inside this class the simple name OnRefreshListener
// means SwipeRefreshLayout's own nested interface.
public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
    private final int touchSlop;
    /** The spinner SwipeRefreshLayout adds as its own child; every other child is content. */
    private final View indicator;

    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private RefreshHeader header;
    private boolean enableLoadMore;
    private boolean disableContentWhenLoading;
    private boolean noMoreData;
    private boolean loadingMore;

    private float downY;
    private boolean loadMoreArmed;
    private boolean gestureBlocked;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        indicator = getChildCount() > 0 ? getChildAt(0) : null;
        setOnChildScrollUpCallback(new OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                View content = getContent();
                return content != null && canScroll(content, -1);
            }
        });
    }

    @Override
    public void setRefreshHeader(RefreshHeader header) {
        this.header = header;
        int[] colors = header.getPrimaryColors();
        if (colors.length > 0) {
            setColorSchemeColors(colors);
        }
    }

    @Override
    public boolean autoRefresh() {
        if (isRefreshing() || loadingMore) {
            return false;
        }
        setRefreshing(true);
        // Posted, so that a listener set right after this call still hears the refresh.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isRefreshing()) {
                    notifyRefresh();
                }
            }
        });
        return true;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    @Override
    public void setDisableContentWhenLoading(boolean disable) {
        disableContentWhenLoading = disable;
    }

    @Override
    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public void finishRefresh() {
        setRefreshing(false);
    }

    @Override
    public void finishLoadMore() {
        loadingMore = false;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gestureBlocked = disableContentWhenLoading && (isRefreshing() || loadingMore);
            downY = ev.getY();
            loadMoreArmed = true;
        }
        if (gestureBlocked) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                gestureBlocked = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && loadMoreArmed && downY - ev.getY() > touchSlop
                && canLoadMore()) {
            loadMoreArmed = false;
            loadingMore = true;
            loadMoreListener.onLoadMore(this);
        }
        // A pull released past the threshold (by touch or by nested scrolling) leaves
        // SwipeRefreshLayout refreshing; onRefresh is called here rather than from its own listener,
        // which waits for the indicator animation to end.
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.dispatchTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && !wasRefreshing && isRefreshing()) {
            notifyRefresh();
        }
        return handled;
    }

    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private boolean canLoadMore() {
        View content = getContent();
        return enableLoadMore && !noMoreData && !loadingMore && !isRefreshing()
                && loadMoreListener != null && content != null && !canScroll(content, 1);
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator) {
                return child;
            }
        }
        return null;
    }

    /** Whether view, or a visible view inside it, can still scroll in direction (-1 up, 1 down). */
    private static boolean canScroll(View view, int direction) {
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && canScroll(child, direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
