/*
 * Lists provinces, one text cell per ProvinceBean. A tap stores the chosen province's code and
 * name in the userInfo preferences and then opens SelectCity. getView reuses cells through
 * ViewHolder and sets a new click listener on every bind, so the listener always matches the item
 * now shown.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.ProvinceBean;
import com.cyvolin.yalong.ui.SelectCity;

import java.util.List;

public class ProvinceAdapter extends BaseAdapter {
	Context context;
	private LayoutInflater mInflater;
	private List<ProvinceBean> mList;
	private int userId = -1;
	private String token = "";
	private StringBuilder response;
	private int wait_change_num;
	private int change_num;
	private boolean isFirstTime;
	private final int default_realname_num = 1;
	private String baseUrl;
	
	public ProvinceAdapter(Context context, List<ProvinceBean> data,
			ListView cartListViewCur) {
		this.context = context;
		baseUrl = context.getResources().getString(R.string.baseurl);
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

	private static class ViewHolder {
		public TextView province_text;
		public RelativeLayout province_item;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// Final copy of the position, which the listener reads from mList at tap time.
		final int cartId = position;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.province_item, null);
			viewHolder.province_text = (TextView) convertView
					.findViewById(R.id.province_text);
			viewHolder.province_item = (RelativeLayout) convertView
					.findViewById(R.id.province_item_id);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.province_text.setText(mList.get(position).province);

		// Replaces the listener from the cell's previous item, so a recycled cell opens the city
		// list for the province it now shows.
		viewHolder.province_item
				.setOnClickListener(new RelativeLayout.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						SharedPreferences carManage = context
								.getSharedPreferences("userInfo", 0);
						SharedPreferences.Editor editor = carManage.edit();
						// provinceCode and province are written together, so the two stored values
						// always belong to the same entry.
						editor.putString("provinceCode",
								mList.get(cartId).code);
						editor.putString("province", mList.get(cartId).province);
						// commit writes synchronously, so both values are stored before SelectCity
						// is started.
						editor.commit();
						Intent intent = new Intent(context, SelectCity.class);
						context.startActivity(intent);
					}
				});
		
		return convertView;
	}
}
