/*
 * Stand-in for SmartRefreshLayout 1.x's layout interface (com.scwang.smartrefresh.layout.api);
 * that 1.x line is not served by any package registry. It names what the app calls on the layout;
 * listeners receive the layout as this type.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    void setRefreshHeader(RefreshHeader header);

    boolean autoRefresh();

    void setEnableLoadMore(boolean enabled);

    void setDisableContentWhenLoading(boolean disable);

    void setOnRefreshListener(OnRefreshListener listener);

    void setOnLoadMoreListener(OnLoadMoreListener listener);

    void finishRefresh();

    void finishLoadMore();

    void setNoMoreData(boolean noMoreData);
}
