package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.FirstClassBean;

import java.util.List;

/**
 * First-level categories in the horizontal row of the category tab. The selected one is drawn
 * in the pressed colour.
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<FirstClassBean> mList;
	private int selectIndex = 0;
	private int pressedColor;

	public HorizontalListViewAdapter(Context context, List<FirstClassBean> data) {
		mList = data;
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

	public void setSelectIndex(int position) {
		selectIndex = position;
	}

	// The category id of a row, used as the parent id of the second-level request.
	public int returnClickItemId(int position) {
		return mList.get(position).first_class_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.first_class_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.first_class_name);
		name.setText(mList.get(position).first_class_name);
		name.setTextColor(position == selectIndex ? pressedColor : 0xff333333);
		return convertView;
	}
}
