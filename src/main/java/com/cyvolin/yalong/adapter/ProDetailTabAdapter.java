/*
 * Feeds a fixed list of ready-made views to a ViewPager, adding a page's view on instantiate and
 * removing it on destroy.
 */
package com.cyvolin.yalong.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a ViewPager, one view each, as the order lists build them.
 */
public class ProDetailTabAdapter extends PagerAdapter {
	private List<View> mList;

	public ProDetailTabAdapter(List<View> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key is its view itself, so identity is the whole check.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mList.get(position));
		return mList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view has to leave the container here, since adding a view that still has a parent
		// fails when the page is created again.
		container.removeView(mList.get(position));
	}
}
