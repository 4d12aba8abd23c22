/*
 * Binds LuckBean entries to rows of a ListView as a list of drawn results, reusing inflated rows
 * through a tagged ViewHolder. Every row gets the same drawn status label and tag drawable
 * whatever the entry's status field holds. The time view shows the entry's openTime unchanged.
 * Each bind loads the image, sets the number and title, and attaches a click that opens LuckDetail
 * with the entry's id as a string extra.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.LuckBean;
import com.cyvolin.yalong.ui.LuckDetail;

import java.util.List;

public class LuckMsgListAdapter extends BaseAdapter{
	
	Context context;
	private Activity activity;
	private List<LuckBean> mList;
	private LayoutInflater mInflater;

	/**
	 * The context is cast to Activity, so a non-Activity context throws a ClassCastException here.
	 */
	public LuckMsgListAdapter(
			Context context, List<LuckBean> data) {
		this.context = context;
		activity=(Activity)context;
		mList = data;
		mInflater = LayoutInflater.from(context);
	}

    public int getCount() {
        return mList.size();
    }
    public Object getItem(int position) {
        return mList.get(position);
    }
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final int index = position;
        ViewHolder viewHolder;
		// Views are looked up once per inflated row, and the holder is stored as the row's tag for
		// later recycling.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.luck_msg_item, null);
			viewHolder.luck_list_img = (ImageView) convertView.findViewById(R.id.luck_list_img);
			viewHolder.luck_number = (TextView) convertView.findViewById(R.id.luck_number);
			
			viewHolder.luck_status = (TextView) convertView.findViewById(R.id.luck_status);
			viewHolder.luck_title = (TextView) convertView.findViewById(R.id.luck_title);
			viewHolder.luck_item_box = (LinearLayout) convertView.findViewById(R.id.luck_item_box);
			viewHolder.luck_tag = (ImageView) convertView.findViewById(R.id.luck_tag);
			
			
			viewHolder.luck_time = (TextView) convertView
					.findViewById(R.id.luck_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String imgPath=mList.get(position).imgpath;
		Picasso.with(context).load(imgPath).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.luck_list_img);
		viewHolder.luck_number.setText(mList.get(position).number);
		
		// The listener is reattached on each bind so a recycled row reports its current position's
		// id.
		viewHolder.luck_item_box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, LuckDetail.class);
		 		Bundle bundle=new Bundle();
		 		bundle.putString("luckId", mList.get(index).id+"");
		 		intent.putExtras(bundle);
		 		context.startActivity(intent);
			}
		});
		
		// The status text and tag drawable are constant, so no per-status reset is needed on
		// recycled rows.
		String status = "已开奖";
		String time = mList.get(position).openTime;
		int resId=R.drawable.luck_tag_ykj;
		
		viewHolder.luck_tag.setImageResource(resId);
		viewHolder.luck_status.setText(status);
		viewHolder.luck_title.setText(mList.get(position).title);
		viewHolder.luck_time.setText(time);
		
		return convertView;
    }
    
    private static class ViewHolder {
		private ImageView luck_list_img;
		private TextView luck_number;
		private TextView luck_status;
		private TextView luck_title;
		private TextView luck_time;
		private LinearLayout luck_item_box;
		private ImageView luck_tag;
	}
}
