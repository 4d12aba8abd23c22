/*
 * Holds the values a SwipeMenuCreator sets. SwipeMenuListView reads them when it builds a row's
 * buttons: the width becomes the button's layout width at full row height, and the icon is stacked
 * above the title.
 */
package com.cyvolin.yalong.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels, and an icon and/or a title.
 */
public class SwipeMenuItem {

    /**
     * Kept only so setIcon can resolve a resource id.
     */
    private Context mContext;
    private Drawable background;
    /**
     * Defaults to 0. If every button is 0 wide, the menu measures 0 and no swipe starts.
     */
    private int width;
    private Drawable icon;
    private String title;
    /**
     * Title size in sp.
     */
    private int titleSize = 14;
    /**
     * Opaque white (ARGB).
     */
    private int titleColor = 0xffffffff;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The drawable is loaded at once, so a bad id throws Resources.NotFoundException here.
     */
    public void setIcon(int resId) {
        this.icon = mContext.getResources().getDrawable(resId);
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null title, like a null icon, means no view is added for it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
