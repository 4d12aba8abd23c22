/*
 * Shows a product photo in each recycled grid cell, loading the goods' proDetailRealImgUrl with
 * Picasso. The grid shows as many cells as the caller's list holds.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.HomeNewsBean;
import com.cyvolin.yalong.utils.WrapGridView;

import java.util.List;

/**
 * The product photos on a goods poster, at most four in a grid.
 */
public class SharePicAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<HomeNewsBean> mList;

	public SharePicAdapter(Context context, List<HomeNewsBean> data, WrapGridView gridView) {
		this.context = context;
		mList = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.share_pic_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.share_pic_img);
		// zheng_zhangwei is shown while the picture loads; a recycled cell's ImageView gets a new
		// request that replaces its earlier one.
		Picasso.with(context).load(mList.get(position).proDetailRealImgUrl).placeholder(R.drawable.zheng_zhangwei).into(img);
		return convertView;
	}
}
