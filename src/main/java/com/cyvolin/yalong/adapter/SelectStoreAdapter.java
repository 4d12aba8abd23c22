/*
 * Lists stores with an image, name, address and phone, reusing row views through a holder kept in
 * each view's tag. The constructor also copies every store's image address into the static URLS
 * array. That array is shared by all instances and replaced each time one is constructed.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.SelectStoreBean;

import java.util.List;

public class SelectStoreAdapter extends BaseAdapter {
	Context context;
	/**
	 * Static, so it holds the image addresses of whichever adapter was built last. Its length
	 * equals that list's size at construction and does not follow later changes to the list.
	 */
	public static String[] URLS;

	private int mStart, mEnd;

	private Boolean mFirstIn;
	private List<SelectStoreBean> mList;
	private LayoutInflater mInflater;

	public SelectStoreAdapter(Context context, List<SelectStoreBean> list,
			ListView listView) {
		this.context = context;
		this.mList = list;
		mInflater = LayoutInflater.from(context);
		URLS = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			URLS[i] = list.get(i).store_img;
		}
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
		ViewHolder viewHolder;
		// A new row is inflated once and its child views are cached in the tag; recycled rows
		// reuse them.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.store_item, null);
			viewHolder.store_img = (ImageView) convertView
					.findViewById(R.id.store_img);
			viewHolder.store_detail_address = (ImageView) convertView
					.findViewById(R.id.store_address_img);
			viewHolder.store_name = (TextView) convertView
					.findViewById(R.id.store_name);
			viewHolder.store_address = (TextView) convertView
					.findViewById(R.id.store_address);
			viewHolder.store_phone = (TextView) convertView
					.findViewById(R.id.store_phone);
			viewHolder.select_btn = (TextView) convertView
					.findViewById(R.id.store_select_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Picasso's into() replaces this image straight away with the placeholder, then with the
		// downloaded image once it loads. It also cancels any earlier load still aimed at this
		// recycled ImageView.
		viewHolder.store_img.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).store_img;
		Picasso.with(context).load(url)
				.placeholder(R.drawable.banner_zhangwei)
				.into(viewHolder.store_img);
		// Text fields are set on every bind so a recycled row never keeps another store's details.
		viewHolder.store_name.setText(mList.get(position).store_name);
		viewHolder.store_address.setText(mList.get(position).store_address);
		viewHolder.store_phone.setText(mList.get(position).store_phone);
		return convertView;
	}

	/**
	 * Child views of one store row, cached in the row's tag.
	 */
	private static class ViewHolder {
		public TextView store_address; // 门店地址
		public TextView store_phone; // 门店电话
		public ImageView store_img; // 门店图片
		public ImageView store_detail_address; // 门店详细地址
		public TextView store_name; // 门店名字
		public TextView select_btn;
	}

}
