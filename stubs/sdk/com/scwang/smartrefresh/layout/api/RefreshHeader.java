/*
 * Stand-in for SmartRefreshLayout 1.x's header interface (com.scwang.smartrefresh.layout.api);
 * that 1.x line is not served by any package registry. The app only sets the header's colours.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
    void setPrimaryColors(int... colors);

    /** The colours last set; the layout shows its refresh indicator in them. */
    int[] getPrimaryColors();
}
