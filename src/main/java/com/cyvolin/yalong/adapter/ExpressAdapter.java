package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.ExpressBean;
import com.cyvolin.yalong.utils.WrapListView;

import java.util.List;

/**
 * The tracking steps of a waybill, newest first. It keeps the caller's list, which the caller
 * clears and refills to expand or collapse the steps.
 */
public class ExpressAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ExpressBean> mList;

	public ExpressAdapter(Context context, List<ExpressBean> data, WrapListView listView) {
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
			convertView = mInflater.inflate(R.layout.express_item, null);
		}
		TextView message = (TextView) convertView.findViewById(R.id.express_message);
		TextView time = (TextView) convertView.findViewById(R.id.express_time);
		message.setText(mList.get(position).message);
		time.setText(mList.get(position).time);
		// The newest step stands out.
		message.setTextColor(position == 0 ? 0xffe4393c : 0xff333333);
		return convertView;
	}
}
