/*
 * Binds each product line of an order to a row showing its title, its price with a ￥ prefix, its
 * quantity with an X prefix and an image loaded by Picasso. Rows are recycled through a ViewHolder
 * kept in the view's tag. Tapping either the title or the image opens ProDetail with the item's
 * goodinfoId as the "proData" string extra.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.utils.OrderStoreBeanIn;
import com.cyvolin.yalong.utils.WrapListView;

import java.util.List;

public  class OrderStoreAdapterIn extends BaseAdapter {
	private List<OrderStoreBeanIn> mList; // 生活馆的数据集
	private LayoutInflater mInflater; // 视图容器
	private int mStart, mEnd;
	Context context;
	private Boolean mFirstIn;// 是否是第一次进入
	/**
	 * Static, so each construction overwrites it with the trade_img values of the newest list, in
	 * list order, replacing those of any earlier adapter.
	 */
	public static String[] URLS;// 存储图片的url
	public OrderStoreAdapterIn(Context context, List<OrderStoreBeanIn> data,WrapListView listView) {
		this.context = context;
		mList = data;
		mInflater = LayoutInflater.from(context);
		URLS = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			URLS[i] = data.get(i).trade_img;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Captured as a final copy so the click listeners below look up the item at this row's
		// position when they are tapped.
		final int cartId = position;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with a null parent, so the item root gets no layout parameters from a
			// parent; the four child views are found once here and reused through the holder.
			convertView = mInflater.inflate(R.layout.order_item_item, null);
			viewHolder.trade_title = (TextView) convertView
					.findViewById(R.id.order_good_title);
			viewHolder.trade_price = (TextView) convertView
					.findViewById(R.id.order_good_price);
			viewHolder.trade_num = (TextView) convertView.findViewById(R.id.order_good_num);
			viewHolder.trade_img = (ImageView) convertView.findViewById(R.id.order_good_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.trade_title.setText(mList.get(position).trade_title);
		viewHolder.trade_price.setText("￥" + mList.get(position).trade_price);
		viewHolder.trade_num.setText("X" + mList.get(position).trade_num);
		String url = mList.get(position).trade_img;
		// Picasso shows the placeholder until the image arrives and cancels any earlier request
		// into the same ImageView, so a recycled row does not end up with the previous item's
		// picture.
		Picasso.with(context)
			.load(url)
			.placeholder(R.drawable.zheng_zhangwei)
			.into(viewHolder.trade_img);
		viewHolder.trade_title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ProDetail.class);
				Bundle bundle = new Bundle();
				// goodinfoId is turned into text by string concatenation, so ProDetail always
				// receives it as a String under "proData".
				bundle.putString("proData", mList.get(cartId).goodinfoId+"");
				intent.putExtras(bundle);
				//启动
				context.startActivity(intent);
				
			}
		});
		
		viewHolder.trade_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ProDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("proData", mList.get(cartId).goodinfoId+"");
				intent.putExtras(bundle);
				//启动
				context.startActivity(intent);
				
			}
		});
        
				
		return convertView;
	}


	
	private static class ViewHolder {
		public TextView trade_title;
		public TextView trade_price;
		public TextView trade_num;
		public ImageView trade_img;
	}


}
