/*
 * Binds LuckBean entries to rows of a ListView, reusing inflated rows through a tagged ViewHolder.
 * Each bind loads the image, sets the number and title, and attaches a click that opens LuckDetail
 * with the entry's id. The status code then picks the status label, tag drawable, time wording and
 * a participation or prize line. For drawn entries, the first element of luckDrawInfos decides
 * between showing a join count and a prize-claim state. Claim expiry is judged by comparing
 * nowTime with lastObtainTime converted through UiUtils.dateToStamp.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.LuckBean;
import com.cyvolin.yalong.ui.LuckDetail;
import com.cyvolin.yalong.utils.UiUtils;

import java.text.ParseException;
import java.util.List;

public class LuckListAdapter extends BaseAdapter{
	
	Context context;
	private Activity activity;
	private List<LuckBean> mList;
	private LayoutInflater mInflater;

	/**
	 * The context is cast to Activity, so passing a non-Activity context throws a
	 * ClassCastException at construction.
	 */
	public LuckListAdapter(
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
		// A new row is inflated and its views looked up only when no row is offered for recycling;
		// recycled rows get their holder back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.luck_list_item, null);
			viewHolder.luck_list_img = (ImageView) convertView.findViewById(R.id.luck_list_img);
			viewHolder.luck_number = (TextView) convertView.findViewById(R.id.luck_number);
			viewHolder.luck_subTitle_box = (RelativeLayout) convertView.findViewById(R.id.luck_subTitle_box);
			viewHolder.luck_status = (TextView) convertView.findViewById(R.id.luck_status);
			viewHolder.luck_title = (TextView) convertView.findViewById(R.id.luck_title);
			viewHolder.luck_item_box = (LinearLayout) convertView.findViewById(R.id.luck_item_box);
			viewHolder.luck_tag = (ImageView) convertView.findViewById(R.id.luck_tag);
			
			
			viewHolder.luck_subTitle = (TextView) convertView.findViewById(R.id.luck_subTitle);
			viewHolder.luck_line = (View) convertView.findViewById(R.id.luck_line);
			viewHolder.luck_time = (TextView) convertView
					.findViewById(R.id.luck_time);
			viewHolder.luck_joinCount = (TextView) convertView
					.findViewById(R.id.luck_joinCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String imgPath=mList.get(position).imgpath;
		Picasso.with(context).load(imgPath).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.luck_list_img);
		viewHolder.luck_number.setText(mList.get(position).number);
		
		// The listener is replaced on every bind, so a recycled row opens the entry now at this
		// position, not the one it showed before.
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
		
		// These stay empty, and resId stays 0, unless a status case fills them; so a status
		// outside 1 to 4 shows blank status, time and count texts.
		String status = "";
		int resId=0;
		String time = "";
		String joinCount = "";
		
		
		// Recycled rows keep their previous colours, so the count colour is reset here before the
		// status cases. Statuses 3 and 4, and the pending-prize branch, may then override it.
		viewHolder.luck_joinCount.setTextColor(0xff1fb6fd);
		
		switch (mList.get(position).status) {
		// Statuses 1 and 2 are shown the same way: not started, with openTime followed by a start
		// suffix, and the separator line hidden.
		case 1:
			status="未開始";
			viewHolder.luck_time.setTextColor(0xff1fb6fd);
			time=mList.get(position).openTime+"活動開始";
			resId=R.drawable.luck_tag_wks;
			viewHolder.luck_line.setVisibility(View.GONE);
			break;
		case 2:
			status="未開始";
			viewHolder.luck_time.setTextColor(0xff1fb6fd);
			time=mList.get(position).openTime+"活動開始";
			resId=R.drawable.luck_tag_wks;
			viewHolder.luck_line.setVisibility(View.GONE);
			break;
		case 3:
			status="進行中";
			viewHolder.luck_time.setTextColor(0xffe31436);
			viewHolder.luck_joinCount.setTextColor(0xffe31436);
			time=mList.get(position).openTime+"自動開獎";
			resId=R.drawable.luck_tag_ks;
			joinCount="已參與"+mList.get(position).joinCount+"次";
			viewHolder.luck_line.setVisibility(View.VISIBLE);
			break;
		case 4:
			status="已開獎";
			viewHolder.luck_time.setTextColor(0xff999999);
			time=mList.get(position).openTime+"已開獎";
			resId=R.drawable.luck_tag_ykj;
			viewHolder.luck_joinCount.setTextColor(0xff999999);
			
			// Drawn entries look only at the first luckDrawInfos element. If luckdrawPrizeId > 0,
			// receiveFlag 1 shows the claimed text. Otherwise the expiry check below decides
			// between expired and pending. An empty array or a prize id of 0 falls back to the
			// join count, e.g. joinCount 3 gives "已參與3次".
			if (mList.get(position).luckDrawInfos.length()>0) {
				int luckdrawPrizeId=mList.get(position).luckDrawInfos.optJSONObject(0).optInt("luckdrawPrizeId");
				if (luckdrawPrizeId>0) {
					if (mList.get(position).luckDrawInfos.optJSONObject(0).optInt("receiveFlag")==1) {
						joinCount="獎品已領取";
					} else {
						try {
							// If nowTime is 1000 and lastObtainTime converts to 900, then 1000 >
							// 900 and the row shows expired. Equal or smaller values show the
							// pending text in the highlight colour.
							if (mList.get(position).nowTime>UiUtils.dateToStamp(mList.get(position).lastObtainTime)) {
								
								joinCount="過期未領取";
							} else {
								
								viewHolder.luck_joinCount.setTextColor(0xffe31436);
								joinCount="獎品待領取";
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				} else {
					joinCount="已參與"+mList.get(position).joinCount+"次";
				}
				
			} else {
				joinCount="已參與"+mList.get(position).joinCount+"次";
			}
			
			viewHolder.luck_line.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		
		viewHolder.luck_tag.setImageResource(resId);
		viewHolder.luck_status.setText(status);
		viewHolder.luck_title.setText(mList.get(position).title);
		
		// An empty subTitle hides its whole box; any other value is shown and the box made visible
		// again, which matters for recycled rows.
		if (mList.get(position).subTitle.equals("")) {
			viewHolder.luck_subTitle_box.setVisibility(View.GONE);
		} else {
			viewHolder.luck_subTitle.setText(mList.get(position).subTitle);
			viewHolder.luck_subTitle_box.setVisibility(View.VISIBLE);
		}
		
		viewHolder.luck_time.setText(time);
		viewHolder.luck_joinCount.setText(joinCount);
		return convertView;
    }
    
    private static class ViewHolder {
		private ImageView luck_list_img;
		private TextView luck_number;
		private TextView luck_status;
		private TextView luck_title;
		private TextView luck_subTitle;
		private TextView luck_time;
		private TextView luck_joinCount;
		private LinearLayout luck_item_box;
		private ImageView luck_tag;
		private RelativeLayout luck_subTitle_box;
		private View luck_line;
	}
}
