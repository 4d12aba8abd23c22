/*
 * Binds each promotion of a product into a recycled row with its tag name and text, colouring the
 * chosen one. The chosen id is fixed at construction, with no setter, so marking another promotion
 * takes a new adapter.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.ProDetailBean;

import java.util.List;

/**
 * The promotions of a product; the row whose promotionId equals selectPromotionId (which may be
 * null) is marked as chosen. Row taps are handled by the activity.
 */
public class ProDetailPromotionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ProDetailBean> mList;
	/**
	 * Compared by equals, so it must match promotionId exactly as a string.
	 */
	private String selectPromotionId;
	private int pressedColor;

	public ProDetailPromotionAdapter(Context context, List<ProDetailBean> data, String selectPromotionId) {
		mList = data;
		this.selectPromotionId = selectPromotionId;
		mInflater = LayoutInflater.from(context);
		pressedColor = context.getResources().getColor(R.color.text_pressed);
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
			convertView = mInflater.inflate(R.layout.pro_detail_promotion_item, null);
		}
		ProDetailBean bean = mList.get(position);
		TextView tagName = (TextView) convertView.findViewById(R.id.tag_name);
		TextView tagDesc = (TextView) convertView.findViewById(R.id.tag_desc);
		tagName.setText(bean.saleTagName);
		tagDesc.setText(bean.tagName);
		// A row with a null promotionId is never selected; when selectPromotionId is null no row
		// matches, since equals(null) is false.
		boolean selected = bean.promotionId != null && bean.promotionId.equals(selectPromotionId);
		// The colour is set on every bind so a recycled row that was selected goes back to grey.
		tagDesc.setTextColor(selected ? pressedColor : 0xff333333);
		return convertView;
	}
}
