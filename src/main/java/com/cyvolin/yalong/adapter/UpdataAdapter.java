/*
 * Shows one change note of the new app version in each recycled row, with text only.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.UpdataBean;

import java.util.List;

/**
 * The change notes of the latest app version, one line a row.
 */
public class UpdataAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<UpdataBean> mList;

	public UpdataAdapter(Context context, List<UpdataBean> data) {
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
			convertView = mInflater.inflate(R.layout.updata_item, null);
		}
		((TextView) convertView.findViewById(R.id.updata_text)).setText(mList.get(position).news);
		return convertView;
	}
}
