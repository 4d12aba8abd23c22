/*
 * Binds second-level categories into recycled rows and marks the selected index. setSelectIndex
 * only stores the index, so the caller must notify the adapter before the new selection is drawn.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.SecondClassBean;

import java.util.List;

/**
 * Second-level categories in the left column of the category tab. It keeps the caller's list,
 * which the caller clears and refills before notifying.
 */
public class SecondClassAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<SecondClassBean> mList;
	/**
	 * Starts at 0, so the first row is highlighted until the caller picks another.
	 */
	private int selectIndex = 0;
	private int pressedColor;

	public SecondClassAdapter(Context context, List<SecondClassBean> data, ListView listView) {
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

	// The category id of a row; -2 stands for the brand wall.
	public int returnClickItemId(int position) {
		// Reads from the list the adapter currently holds, so positions must come from the list as
		// it is now shown.
		return mList.get(position).second_class_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.second_class_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.second_class_name);
		name.setText(mList.get(position).second_class_name);
		// Both the colour and the background are set on each bind, so a recycled row drops an old
		// highlight: white with the pressed colour when selected, grey with dark text otherwise.
		name.setTextColor(position == selectIndex ? pressedColor : 0xff333333);
		convertView.setBackgroundColor(position == selectIndex ? 0xffffffff : 0xfff5f5f5);
		return convertView;
	}
}
