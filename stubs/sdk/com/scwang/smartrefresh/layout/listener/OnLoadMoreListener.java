/*
 * Stand-in for SmartRefreshLayout 1.x's load-more listener
 * (com.scwang.smartrefresh.layout.listener); that 1.x line is not served by any package registry.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
