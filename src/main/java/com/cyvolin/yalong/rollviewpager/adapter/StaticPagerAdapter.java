package com.cyvolin.yalong.rollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter for RollPagerView whose pages are plain views: getView builds the page for a
 * position when the pager needs it, and the page is dropped when the pager lets it go.
 */
public abstract class StaticPagerAdapter extends PagerAdapter {

    public abstract View getView(ViewGroup container, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
