/*
 * Builds the rows of a list widget from ExtractBean items, choosing one of three row layouts by
 * each item's status. Status 1 or 2 gives a pickup row, and status 8 gives a notice that the
 * pickup store changed. Any other status gives an after-sale row whose extra parts depend on the
 * status. Clicking a row writes the item's orderId into the "userInfo" preferences under
 * "orderStoreId" and then starts OrderStoreDetail, with no intent extras. The click handlers read
 * mList at click time, so that position must still exist when the row is tapped.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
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
import com.cyvolin.yalong.bean.ExtractBean;
import com.cyvolin.yalong.ui.OrderStoreDetail;

import java.util.List;

public class ExtractAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	/**
	 * The caller's list is kept by reference, so getCount, getItem and getView all index the same
	 * list the caller holds.
	 */
	private List<ExtractBean> mList;
	/**
	 * Used for Picasso, for preferences and for starting OrderStoreDetail.
	 */
	private Context mContext;

	public ExtractAdapter(Context context, List<ExtractBean> list) {
		this.mList = list;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	// 獲得資料中的數目
	public int getCount() {
		return mList.size();
	}

	// 獲得某個位置的資料
	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The row id is the position itself.
		return position;
	}

	// 獲得資料顯示在螢幕上面
	public View getView(final int cartId, View convertView, ViewGroup parent) {
		// A new holder and a newly inflated view are made on every call and the passed convertView
		// is overwritten, so a row always gets the layout that matches its own status.
		ViewHolder holder = new ViewHolder();
		// Statuses 1 and 2 share the pickup layout and its click behaviour.
		if (mList.get(cartId).status == 1 || mList.get(cartId).status == 2) {
			convertView = mInflater.inflate(R.layout.extract_item, null);
			holder.time = (TextView) convertView.findViewById(R.id.order_time);
			holder.statue = (TextView) convertView
					.findViewById(R.id.order_statue);
			holder.payWay = (TextView) convertView
					.findViewById(R.id.order_payWay);
			holder.tradeTitle = (TextView) convertView
					.findViewById(R.id.order_tradeTitle);
			holder.validity = (TextView) convertView
					.findViewById(R.id.order_validity);
			holder.tradeImg = (ImageView) convertView
					.findViewById(R.id.order_tradeImg);
			holder.extract_box = (LinearLayout) convertView
					.findViewById(R.id.extract_box);
			String url = mList.get(cartId).tradeImg;
			// Picasso shows the placeholder drawable until the image at url has loaded.
			Picasso.with(mContext).load(url)
					.placeholder(R.drawable.zheng_zhangwei).into(holder.tradeImg);
			holder.time.setText(mList.get(cartId).time);
			holder.statue.setText(mList.get(cartId).statue);
			holder.payWay.setText(mList.get(cartId).payWay);
			holder.tradeTitle.setText(mList.get(cartId).tradeTitle);
			holder.validity.setText(mList.get(cartId).validity);
			// The handler captures the position and looks the item up again when clicked.
			holder.extract_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 偏好設定
					SharedPreferences myPre = mContext.getSharedPreferences(
							"userInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = myPre.edit();
					editor.putInt("orderStoreId", mList.get(cartId).orderId);
					// commit writes synchronously, so the id is stored before OrderStoreDetail
					// starts and reads it.
					editor.commit();
					Intent intent = new Intent(mContext,
							OrderStoreDetail.class);
					mContext.startActivity(intent);
				}
			});
		} else if (mList.get(cartId).status == 8) {
			convertView = mInflater.inflate(R.layout.change_store_item, null);
			
			holder.time = (TextView) convertView.findViewById(R.id.order_time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.extract_box = (LinearLayout) convertView
					.findViewById(R.id.extract_box);
			holder.time.setText(mList.get(cartId).time);
			// The font tag is applied by Html.fromHtml, so only the bracketed store name is red;
			// with outOrderNo "A1" and remark "X" the text reads 您的訂單A1提貨門店已改為 【X】 請留意提貨信息~ with "
			// 【X】 " in red.
			holder.content.setText(Html.fromHtml("您的訂單"+mList.get(cartId).outOrderNo+"提貨門店已改為"+"<font color='#e31436'>"+" 【" + mList.get(cartId).remark + "】 </font>請留意提貨信息~"));

			holder.extract_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 偏好設定
					SharedPreferences myPre = mContext.getSharedPreferences(
							"userInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = myPre.edit();
					editor.putInt("orderStoreId", mList.get(cartId).orderId);
					editor.commit();
					Intent intent = new Intent(mContext,
							OrderStoreDetail.class);
					mContext.startActivity(intent);
				}
			});

		}
		else {
			// Every status not handled above lands here, including 3, 4, 5 and 7.
			convertView = mInflater.inflate(R.layout.logistics_news_item, null);
			holder.tradeImg = (ImageView) convertView
					.findViewById(R.id.logistic_news_img);
			holder.statue = (TextView) convertView
					.findViewById(R.id.logistic_news_state);
			holder.item_bottom = (LinearLayout) convertView
					.findViewById(R.id.item_bottom);
			holder.logistic_name = (TextView) convertView
					.findViewById(R.id.logistic_name);
			holder.deal_way = (TextView) convertView.findViewById(R.id.deal_way);
			holder.deal_time = (TextView) convertView
					.findViewById(R.id.deal_time);
			holder.tradeTitle = (TextView) convertView
					.findViewById(R.id.logistic_news_title);
			holder.logisticNum = (TextView) convertView
					.findViewById(R.id.logistic_num);
			holder.time = (TextView) convertView
					.findViewById(R.id.logistic_news_time);
			holder.logistic_news_box = (RelativeLayout) convertView
					.findViewById(R.id.logistic_news_box);
			// The status text is made opaque red, and the logistics number, logistics name and
			// bottom bar start hidden; the switch below reveals only what each status needs.
			holder.statue.setTextColor(0xffe31416);
			holder.logisticNum.setVisibility(View.GONE);
			holder.logistic_name.setVisibility(View.GONE);
			holder.item_bottom.setVisibility(View.GONE);
			switch (mList.get(cartId).status) {
			// Status 3 shows the refund amount in red, a fixed refund note and the completion
			// time.
			case 3:
				holder.logistic_name.setTextColor(0xffe31416);
				holder.logistic_name.setVisibility(View.VISIBLE);
				holder.logistic_name.setText("退款金額：￥"
						+ mList.get(cartId).refundMoney);
				holder.item_bottom.setVisibility(View.VISIBLE);
				holder.deal_way.setText("款項已原路返還(如銀行處理需1-3個工作日)");
				holder.deal_time.setText("完成時間：" + mList.get(cartId).time);
				holder.deal_way.setTextColor(0xff848484);
				break;
			// Status 4 keeps the hidden defaults, showing only image, title, status and time.
			case 4:
				break;
			// Status 5 shows a red prompt to fill in the logistics number and hides the time line.
			case 5:
				holder.deal_way.setTextColor(0xffe31416);
				holder.item_bottom.setVisibility(View.VISIBLE);
				holder.deal_way.setText("請盡快填寫物流單號");
				holder.deal_time.setVisibility(View.GONE);
				break;
			case 7:
				// dealType 1 shows the handling as a refund plus the refund amount; any other
				// dealType shows remark as the handling text instead.
				if (mList.get(cartId).dealType == 1) {
					holder.item_bottom.setVisibility(View.VISIBLE);
					holder.deal_way.setTextColor(0xff848484);
					holder.deal_way.setText("處理方式：退款");
					holder.deal_time.setText("完成時間：" + mList.get(cartId).time);
					holder.logistic_name.setTextColor(0xffe31416);
					holder.logistic_name.setVisibility(View.VISIBLE);
					holder.logistic_name.setText("退款金額：￥"
							+ mList.get(cartId).refundMoney);
				} else {
					holder.item_bottom.setVisibility(View.VISIBLE);
					holder.deal_way.setTextColor(0xff848484);
					holder.deal_way.setText("處理方式：" + mList.get(cartId).remark);
					holder.deal_time.setText("完成時間：" + mList.get(cartId).time);
				}
				break;

			default:
				break;
			}

			// The local drawable is set first, then the Picasso load replaces it with its
			// placeholder and then the loaded image.
			holder.tradeImg.setImageResource(R.drawable.testtrade);
			String url = mList.get(cartId).tradeImg;
			Picasso.with(mContext).load(url)
					.placeholder(R.drawable.zheng_zhangwei).into(holder.tradeImg);
			holder.statue.setText(mList.get(cartId).statue);
			holder.tradeTitle.setText(mList.get(cartId).tradeTitle);
			holder.time.setText(mList.get(cartId).time);
			holder.logistic_news_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only statuses 3 and 4 open the order detail; clicks on other rows in this
					// layout do nothing.
					switch (mList.get(cartId).status) {
					case 3:
						toOrderDetail(mList.get(cartId).orderId + "");
						break;
					case 4:
						toOrderDetail(mList.get(cartId).orderId + "");
						break;
					default:
						break;
					}
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {
		public TextView time;
		public TextView statue;
		public TextView payWay;
		public TextView tradeTitle;
		public TextView validity;
		public ImageView tradeImg;
		public LinearLayout extract_box;
		public TextView deal_way;
		public TextView deal_time;
		public LinearLayout item_bottom;
		public TextView logistic_name;
		public RelativeLayout logistic_news_box;
		public TextView logisticNum;
		public TextView content;
	}

	/**
	 * Takes the id as a string and parses it back to int; both callers pass orderId + "", so the
	 * parse always gets a decimal integer string.
	 */
	private void toOrderDetail(String orderId) {
		// 偏好設定
		SharedPreferences myPre = mContext.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = myPre.edit();
		editor.putInt("orderStoreId", Integer.parseInt(orderId));
		editor.commit();
		Intent intent = new Intent(mContext, OrderStoreDetail.class);
		mContext.startActivity(intent);
	}
}
