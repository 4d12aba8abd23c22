/*
 * Binds each goods of an order being confirmed into a goods_row_item row, recycling the row view
 * it is given. Every field of a row is set on each bind, so a recycled row never shows the
 * previous goods' picture, text or warehouse. The list is the caller's, kept by reference.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.ConfirmOrderByselfBean;

import java.util.List;

/**
 * The goods of an order being placed: picture, title, price, quantity and, for direct mail,
 * the warehouse they ship from.
 */
public class ConfirmOrderByselfAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<ConfirmOrderByselfBean> mList;

	public ConfirmOrderByselfAdapter(Context context, List<ConfirmOrderByselfBean> data) {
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
			convertView = mInflater.inflate(R.layout.goods_row_item, null);
		}
		ConfirmOrderByselfBean bean = mList.get(position);
		// Picasso shows the placeholder until the picture loads; a recycled ImageView gets a new
		// request that replaces the one for the goods it showed before.
		Picasso.with(context).load(bean.trade_img).placeholder(R.drawable.zheng_zhangwei)
				.into((ImageView) convertView.findViewById(R.id.goods_row_img));
		((TextView) convertView.findViewById(R.id.goods_row_title)).setText(bean.trade_title);
		((TextView) convertView.findViewById(R.id.goods_row_price)).setText("￥" + bean.trade_price);
		((TextView) convertView.findViewById(R.id.goods_row_num)).setText("x" + bean.trade_num);
		TextView warehouse = (TextView) convertView.findViewById(R.id.goods_row_warehouse);
		// Store pickup goods carry no warehouse.
		warehouse.setVisibility(bean.warehouseName == null ? View.GONE : View.VISIBLE);
		warehouse.setText(bean.warehouseName);
		// goods_row_item is the row the comment and order-detail lists use as well, where the
		// button is live; here it is always hidden.
		convertView.findViewById(R.id.goods_row_btn).setVisibility(View.GONE);
		return convertView;
	}
}
