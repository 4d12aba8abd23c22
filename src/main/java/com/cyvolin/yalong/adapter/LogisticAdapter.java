/*
 * Binds a list of LogisticBean records to rows of a ListView, one row per entry, choosing which
 * labels, colours and bottom strip to show from each entry's status code. getView inflates a fresh
 * row, resets the row to a default look, applies the status-specific changes, and then fills the
 * shared fields: title, image, status text and time. Tapping a row uses the same status code to
 * open one of three screens. The express-detail route passes its data through SharedPreferences;
 * the order-detail and after-sale routes pass an orderId extra.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.LogisticBean;
import com.cyvolin.yalong.ui.AfterBuyDetail;
import com.cyvolin.yalong.ui.ExpressDetail;
import com.cyvolin.yalong.ui.OrderDetail;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogisticAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<LogisticBean> mList;
	private LayoutInflater mInflater;

	/**
	 * The caller's list is kept by reference, so getCount, getView and the click handlers all read
	 * whatever it holds at the moment they run.
	 */
	public LogisticAdapter(Context context,List<LogisticBean> data, ListView listView) {
		mList = data;
		mInflater = LayoutInflater.from(context);
		mContext = context;
    }

    public int getCount() {
        return mList.size();
    }
    public Object getItem(int position) {
        return mList.get(position);
    }
    /**
     * The row position doubles as the item id, so ids are not stable if the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// The click listener below reads this final copy, so each row's click acts on the entry it
    	// was bound to.
    	final int index = position;
        ViewHolder viewHolder = new ViewHolder();

		// a fresh item view is inflated every time, so the default states below always apply
		convertView = mInflater.inflate(R.layout.logistics_news_item, null);
		viewHolder.tradeImg = (ImageView) convertView.findViewById(R.id.logistic_news_img);
		viewHolder.statue = (TextView) convertView.findViewById(R.id.logistic_news_state);
		viewHolder.item_bottom = (LinearLayout) convertView.findViewById(R.id.item_bottom);
		viewHolder.logistic_name = (TextView) convertView.findViewById(R.id.logistic_name);
		viewHolder.deal_way = (TextView) convertView.findViewById(R.id.deal_way);
		viewHolder.deal_time = (TextView) convertView.findViewById(R.id.deal_time);
		viewHolder.tradeTitle = (TextView) convertView
				.findViewById(R.id.logistic_news_title);
		viewHolder.logisticNum = (TextView) convertView
				.findViewById(R.id.logistic_num);
		viewHolder.time = (TextView) convertView
				.findViewById(R.id.logistic_news_time);
		viewHolder.logistic_news_box = (RelativeLayout)convertView.findViewById(R.id.logistic_news_box);
		
		// Baseline look: the status text uses the highlight colour, and the waybill label, waybill
		// number and bottom strip are hidden. Each status case below only turns on or recolours
		// what it needs on top of this.
		viewHolder.statue.setTextColor(0xffe31416);
		viewHolder.logisticNum.setVisibility(View.GONE);
		viewHolder.logistic_name.setVisibility(View.GONE);
		viewHolder.item_bottom.setVisibility(View.GONE);
		
		// Statuses 1, 2, 3, 5 and 7 change the look; any other status, including 4 and 6, keeps
		// the baseline.
		switch (mList.get(position).status) {
		// Statuses 1 and 2 show the waybill label "運單編號：" followed by the entry's logisticNum, and
		// switch the status text to the neutral colour.
		case 1:
			viewHolder.logistic_name.setTextColor(0xff333333);
			viewHolder.logistic_name.setText("運單編號：");
			viewHolder.logisticNum.setText(mList.get(position).logisticNum);
			viewHolder.logisticNum.setVisibility(View.VISIBLE);
			viewHolder.logistic_name.setVisibility(View.VISIBLE);
			viewHolder.statue.setTextColor(0xff333333);
			break;
		case 2:
			viewHolder.logistic_name.setTextColor(0xff333333);
			viewHolder.logistic_name.setText("運單編號：");
			viewHolder.logisticNum.setText(mList.get(position).logisticNum);
			viewHolder.logisticNum.setVisibility(View.VISIBLE);
			viewHolder.logistic_name.setVisibility(View.VISIBLE);
			viewHolder.statue.setTextColor(0xff333333);
			break;
		// Status 3 reuses the waybill label row to show the refund amount in the highlight colour,
		// and opens the bottom strip with a fixed refund note and the completion time.
		case 3:
			viewHolder.logistic_name.setTextColor(0xffe31416);
			viewHolder.logistic_name.setVisibility(View.VISIBLE);
			viewHolder.logistic_name.setText("退款金額：￥"+mList.get(position).refundMoney);
			
			viewHolder.item_bottom.setVisibility(View.VISIBLE);
			viewHolder.deal_way.setText("款項已原路返還(如銀行處理需1-3個工作日)");
			viewHolder.deal_time.setText("完成時間："+mList.get(position).time);
			viewHolder.deal_way.setTextColor(0xff848484);
			break;
		
		// Status 5 shows only a highlighted prompt to fill in the logistics number; the
		// completion-time view is hidden here because this state has no completion time.
		case 5:
			viewHolder.deal_way.setTextColor(0xffe31416);
			viewHolder.item_bottom.setVisibility(View.VISIBLE);
			viewHolder.deal_way.setText("請盡快填寫物流單號");
			viewHolder.deal_time.setVisibility(View.GONE);
			break;
		case 7:
			// dealType 1 shows the refund wording plus the refund amount in the label row; any
			// other dealType shows the entry's remark as the handling method, with no amount.
			if (mList.get(position).dealType==1) {
				viewHolder.item_bottom.setVisibility(View.VISIBLE);
				viewHolder.deal_way.setTextColor(0xff848484);
				viewHolder.deal_way.setText("處理方式：退款");
				viewHolder.deal_time.setText("完成時間："+mList.get(position).time);
				viewHolder.logistic_name.setTextColor(0xffe31416);
				viewHolder.logistic_name.setVisibility(View.VISIBLE);
				viewHolder.logistic_name.setText("退款金額：￥"+mList.get(position).refundMoney);
			} else {
				viewHolder.item_bottom.setVisibility(View.VISIBLE);
				viewHolder.deal_way.setTextColor(0xff848484);
				viewHolder.deal_way.setText("處理方式："+mList.get(position).remark);
				viewHolder.deal_time.setText("完成時間："+mList.get(position).time);
			}
			break;

		default:
			break;
		}
		
		// The bundled drawable is set first, and then Picasso loads tradeImg into the same view
		// with its own placeholder, so what finally shows is either the placeholder or the loaded
		// image.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		
		String url=mList.get(position).tradeImg;
		
		Picasso.with(mContext).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);

		viewHolder.statue.setText(mList.get(position).statue);
		viewHolder.tradeTitle.setText(mList.get(position).tradeTitle);
		viewHolder.time.setText(mList.get(position).time);
		
		viewHolder.logistic_news_box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Click routing by status: 1 and 2 open the express detail, 3 and 4 open the order
				// detail, 5 to 7 open the after-sale detail, and any other status does nothing.
				switch (mList.get(index).status) {
				case 1:
					toWuliu(index);
					break;
				case 2:
					toWuliu(index);
					break;
				case 3:
					toOrderDetail(mList.get(index).orderId);
					break;
				case 4:
					toOrderDetail(mList.get(index).orderId);
					break;
				case 5:
					toSaleAfter(mList.get(index).orderId);
					break;
				case 6:
					toSaleAfter(mList.get(index).orderId);
					break;
				case 7:
					toSaleAfter(mList.get(index).orderId);
					break;

				default:
					break;
				}
			}
		});
		
		return convertView;
    }
    
    private static class ViewHolder {
		public ImageView tradeImg;
		public TextView tradeTitle;
		public TextView statue;
		public TextView logisticNum;
		public TextView logistic_name;
		public TextView time;
		public LinearLayout item_bottom;
		public TextView deal_way;
		public TextView deal_time;
		private RelativeLayout logistic_news_box;
	}
    
    /**
     * The argument is a list position, not an id. Builds a JSON object {id, carrier, waybillNo}
     * from that entry. A JSONException only prints a trace, and the object is still stored with
     * whatever keys were put before the failure.
     */
    private void toWuliu(int cartId) {
		//前往查看物流信息
		JSONObject orderData=new JSONObject();
		try {
			orderData.put("id",mList.get(cartId).orderId);
			orderData.put("carrier",mList.get(cartId).carrier);
			orderData.put("waybillNo",mList.get(cartId).logisticNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SharedPreferences myPrePay1 = mContext.getSharedPreferences(
				"orderPayInfo", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editorPay1 = myPrePay1.edit();
	    
        // commit() writes synchronously, so the "orderInfo" value in the "orderPayInfo"
        // preferences is already saved when ExpressDetail is started on the next line.
        editorPay1.putString("orderInfo", orderData.toString());
        editorPay1.commit();
		Intent intent1=new Intent(mContext, ExpressDetail.class);
		mContext.startActivity(intent1);
		
	}
	
	/**
	 * Passes the order id and an empty "nowType" string in the extras bundle.
	 */
	private void toOrderDetail(String orderId) {
		//订单详情
		Intent intent=new Intent(mContext, OrderDetail.class);
    	Bundle bundle=new Bundle();
    	bundle.putString("orderId", orderId);
    	bundle.putString("nowType", "");
    	intent.putExtras(bundle);
    	mContext.startActivity(intent);
		
	}
    
    /**
     * Passes only the order id to AfterBuyDetail.
     */
    private void toSaleAfter(String orderId) {
		//前往售后详情
		Intent intent=new Intent(mContext, AfterBuyDetail.class);
    	Bundle bundle=new Bundle();
    	bundle.putString("orderId", orderId);
    	intent.putExtras(bundle);
    	mContext.startActivity(intent);
	}
}
