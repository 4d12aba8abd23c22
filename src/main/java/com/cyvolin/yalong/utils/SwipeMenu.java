package com.cyvolin.yalong.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of one row's swipe menu, in the order a SwipeMenuCreator added them. That order is
 * the index given to SwipeMenuListView.OnMenuItemClickListener.
 */
public class SwipeMenu {

    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
