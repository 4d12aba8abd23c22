/*
 * Binds each goods awaiting a comment into a recycled goods_row_item row and wires its button to
 * the review screen, passing the goods id and title as extras. The button listener is replaced on
 * every bind, so a recycled row always opens its own goods.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.EvaluateBean;
import com.cyvolin.yalong.ui.EvaluateWrite;
import com.cyvolin.yalong.utils.WrapListView;

import java.util.List;

/**
 * The goods of an order that still await a comment. A row's 評價 opens the review-writing
 * screen for request 3, which EvaluateShowList reloads on (result 4).
 */
public class EvaluateAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<EvaluateBean> mList;

	/**
	 * The list is the caller's, kept by reference.
	 */
	public EvaluateAdapter(Context context, List<EvaluateBean> data, WrapListView listView) {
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
		// Final so the click listener below can capture the goods of this bind.
		final EvaluateBean bean = mList.get(position);
		Picasso.with(context).load(bean.trade_img).placeholder(R.drawable.zheng_zhangwei)
				.into((ImageView) convertView.findViewById(R.id.goods_row_img));
		((TextView) convertView.findViewById(R.id.goods_row_title)).setText(bean.trade_title);
		((TextView) convertView.findViewById(R.id.goods_row_price)).setText("￥" + bean.goodPrice);
		((TextView) convertView.findViewById(R.id.goods_row_num)).setText("x" + bean.quantity);
		// These goods carry no warehouse, so the line is always hidden.
		convertView.findViewById(R.id.goods_row_warehouse).setVisibility(View.GONE);
		convertView.findViewById(R.id.goods_row_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EvaluateWrite.class);
				intent.putExtra("goodinfoId", bean.goodinfoId);
				intent.putExtra("title", bean.trade_title);
				((Activity) context).startActivityForResult(intent, 3);
			}
		});
		return convertView;
	}
}
