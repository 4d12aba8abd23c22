/*
 * Shows each detail photo of a product in a recycled row, loading its URL with Picasso. The
 * adapter keeps no other state.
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
import com.cyvolin.yalong.bean.ProDetailImgBean;

import java.util.List;

/**
 * The detail photos of a product, one under the other. It keeps the caller's list.
 */
public class ProDetailImgAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<ProDetailImgBean> mList;

	public ProDetailImgAdapter(Context context, List<ProDetailImgBean> data) {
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
			convertView = mInflater.inflate(R.layout.pro_detail_img_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.pro_detail_img);
		// While a photo loads, zhanweitu2 is shown; a recycled ImageView gets a new request that
		// replaces the one for the photo it showed before.
		Picasso.with(context).load(mList.get(position).imgUrl).placeholder(R.drawable.zhanweitu2).into(img);
		return convertView;
	}
}
