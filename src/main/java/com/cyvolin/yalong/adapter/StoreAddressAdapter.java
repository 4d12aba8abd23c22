/*
 * Lists pickup stores with an image, name, address and phone, and labels each row's button by
 * whether that store is the default. Rows use the same layout as the store picker and are recycled
 * through a holder kept in the view tag. getView refills every field on each bind, so recycled
 * rows carry nothing over.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.StoreAddressBean;

import java.util.List;

/**
 * 自提门店适配器
 * 
 */

public class StoreAddressAdapter extends BaseAdapter {
	Context context;
	public static String[] URLS;

	private int mStart, mEnd;

	private Boolean mFirstIn;
	private List<StoreAddressBean> mList;
	private LayoutInflater mInflater;

    public StoreAddressAdapter(Context context, List<StoreAddressBean> list,ListView listView) {
        this.context = context;
        // The list is kept by reference, so changes made to it appear after notifyDataSetChanged.
        this.mList = list;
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
		ViewHolder viewHolder;
		// A row is inflated and its views are looked up once, then its holder rides in the tag for
		// reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.store_item, null);
			viewHolder.store_img = (ImageView) convertView.findViewById(R.id.store_img);
			viewHolder.store_detail_address = (ImageView) convertView.findViewById(R.id.store_address_img);
			viewHolder.store_name = (TextView) convertView.findViewById(R.id.store_name);
			viewHolder.store_address = (TextView) convertView.findViewById(R.id.store_address);
			viewHolder.store_phone = (TextView) convertView.findViewById(R.id.store_phone);
			viewHolder.select_btn = (TextView) convertView.findViewById(R.id.store_select_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String url = mList.get(position).store_img;
		// Picasso shows the placeholder until the store image loads, and drops any earlier request
		// aimed at this recycled view.
		Picasso.with(context).load(url).placeholder(R.drawable.banner_zhangwei).into(viewHolder.store_img);
		viewHolder.store_name.setText(mList.get(position).store_name);
		viewHolder.store_address.setText(mList.get(position).store_address);
		viewHolder.store_phone.setText(mList.get(position).store_phone);
		//判断是否为默认门店，是就显示灰色按钮，否则显示红色按钮
		if(mList.get(position).is_default==1){
			// Only an is_default of exactly 1 counts as the default. Any other value, e.g. 0 or 2,
			// gets the red button and the set-as-default label.
			viewHolder.select_btn.setText("默認提貨門店");
			viewHolder.select_btn.setBackgroundResource(R.drawable.gray_radius_btn_bg);
        }else{
        	viewHolder.select_btn.setText("設爲默認提貨門店");
        	viewHolder.select_btn.setBackgroundResource(R.drawable.red_btn_bg);
        }
		return convertView;
	}

	/**
	 * Child views of one store row.
	 */
	private static class ViewHolder {
		public TextView store_address;//门店地址
        public TextView store_phone;//门店电话
		public ImageView store_img;//门店图片
		public ImageView store_detail_address;//门店详细地址
		public TextView store_name;//门店名字 
		public TextView select_btn;
	}

}
