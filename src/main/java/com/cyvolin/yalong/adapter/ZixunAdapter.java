/*
 * Builds the rows of a news list from ZiXunBean items, each row showing an image, title, subtitle
 * and time. getView reuses rows through a ViewHolder, loads the image from the item's imgUrl with
 * Picasso, and sets a click listener that opens ZiXunDetail with the item's id as the "zixun_id"
 * extra.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.ZiXunBean;
import com.cyvolin.yalong.ui.ZiXunDetail;

import java.util.List;

/*
 * 
 * 咨询中心listView
 */
public class ZixunAdapter extends BaseAdapter{
	// 填充数据的list
		private List<ZiXunBean> mList;
		// 上下文
		Context context;
		// 用来导入布局
		private LayoutInflater mInflater;
		private String baseUrl;
		private String appkey;
		// 构造器
		public ZixunAdapter(Context context, List<ZiXunBean> data) {
			this.context = context;
			this.mList = data;
			
			mInflater = LayoutInflater.from(context);
			 baseUrl=context.getResources().getString(R.string.baseurl);
			 appkey = context.getResources().getString(R.string.appkey);
			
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
			// Final copy of the position so the click listener reads the item for this row at tap
			// time.
			final int index=position;
			ViewHolder viewHolder;
			// Inflate and cache the child views only when no recycled row is offered; otherwise
			// the cached ViewHolder from the tag is reused.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.zixun_item, null);
				viewHolder.zixunImg = (ImageView) convertView
						.findViewById(R.id.zixunImg);
				viewHolder.zixunTitle = (TextView) convertView.findViewById(R.id.zixunTitle);
				viewHolder.zixunSubTitle = (TextView) convertView.findViewById(R.id.zixunSubTitle);
				viewHolder.zixunTime = (TextView) convertView.findViewById(R.id.zixunTime);
				viewHolder.zixun_list_item = (RelativeLayout) convertView.findViewById(R.id.zixun_list_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			//图片链接
			String url = mList.get(position).imgUrl;
			//加载图片
			Picasso.with(context)
			.load(url)
			.placeholder(R.drawable.zheng_zhangwei)
			.into(viewHolder.zixunImg);
			viewHolder.zixunSubTitle.setText(mList.get(position).subTitle);
			viewHolder.zixunTitle.setText(mList.get(position).title);
			viewHolder.zixunTime.setText(mList.get(position).time);
			// Reset on every bind so a recycled row opens the item now at its position, not the
			// one it showed before.
			viewHolder.zixun_list_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				Intent intent = new Intent(context,ZiXunDetail.class);
				// Reads the id from mList at tap time, so it reflects the list's contents then
				// rather than at bind.
				intent.putExtra("zixun_id", mList.get(index).id);
				context.startActivity(intent);
				}
			});

			return convertView;
		}

		private static class ViewHolder {
			public ImageView zixunImg;
			public TextView zixunTitle;
			public TextView zixunSubTitle;
			public TextView zixunTime;
			public RelativeLayout zixun_list_item;
		}
}
