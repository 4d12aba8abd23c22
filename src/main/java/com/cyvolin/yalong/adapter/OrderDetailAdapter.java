/*
 * Binds each goods of an order into a recycled goods_row_item row, with its warehouse and an
 * optional after-sales button. The listeners on the row and on its button are replaced on every
 * bind, so a recycled row acts for its current goods. The order id is fixed for the whole adapter.
 */
package com.cyvolin.yalong.adapter;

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
import com.cyvolin.yalong.bean.OrderDetailBean;
import com.cyvolin.yalong.ui.AfterBuyDetail;
import com.cyvolin.yalong.ui.ProDetail;

import java.util.List;

/**
 * The goods of a direct-mail order on its detail page. Tapping a row opens the product; a goods
 * that can have after-sales offers 申請售後, which opens the order's AfterBuyDetail.
 */
public class OrderDetailAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<OrderDetailBean> mList;
	/**
	 * Passed unchanged to AfterBuyDetail from every row's button, so each goods opens the same
	 * after-sales page of the order.
	 */
	private String orderId;

	public OrderDetailAdapter(Context context, List<OrderDetailBean> data, String orderId) {
		this.context = context;
		mList = data;
		this.orderId = orderId;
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
		final OrderDetailBean bean = mList.get(position);
		Picasso.with(context).load(bean.proUrl).placeholder(R.drawable.zheng_zhangwei)
				.into((ImageView) convertView.findViewById(R.id.goods_row_img));
		((TextView) convertView.findViewById(R.id.goods_row_title)).setText(bean.proTitle);
		((TextView) convertView.findViewById(R.id.goods_row_price)).setText("￥" + bean.proPrice);
		((TextView) convertView.findViewById(R.id.goods_row_num)).setText("x" + bean.proQuantity);
		((TextView) convertView.findViewById(R.id.goods_row_warehouse)).setText(bean.warehouseName);
		TextView btn = (TextView) convertView.findViewById(R.id.goods_row_btn);
		btn.setText("申請售後");
		// Set on each bind so a recycled row does not keep the button of a goods that allowed
		// after-sales.
		btn.setVisibility(bean.canSaleAfter ? View.VISIBLE : View.GONE);
		// The button handles its own tap, so tapping it opens AfterBuyDetail and not the product.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AfterBuyDetail.class);
				intent.putExtra("orderId", orderId);
				context.startActivity(intent);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProDetail.class);
				// ProDetail takes the goods id as a string extra, so 1234 is sent as "1234".
				intent.putExtra("proData", bean.goodinfoId + "");
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
