/*
 * Binds a list of store-pickup order beans to list rows and wires each row's buttons to other
 * screens or to server calls. getView fills a reused row through ViewHolder, hands the row's goods
 * to a nested OrderStoreAdapterIn, and picks the labels, amounts and visible button boxes from the
 * order's status, store type and refund state. Taps that open screens first write the order id or
 * order JSON to shared preferences. Delete, cancel and buy-again go through sendHttpRequest on a
 * worker thread, and myHandler applies each reply to the list and to the host activity's dialog
 * and hint views. Delete and cancel share one confirm dialog: a row tap stores the operation, row
 * index and order id in fields, and the confirm button reads them.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.Order;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.EvaluateShowList;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MoneyBackTip;
import com.cyvolin.yalong.ui.OrderStoreDetail;
import com.cyvolin.yalong.ui.PayCenter;
import com.cyvolin.yalong.ui.TwoDimensionCode;
import com.cyvolin.yalong.utils.OrderStoreBeanOut;
import com.cyvolin.yalong.utils.TwoZero;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs an Activity context whose current layout contains the confirm-dialog and hint views looked
 * up in the constructor, because every row's handlers write to those shared views.
 */
public class OrderStoreAdapterOut extends BaseAdapter{
	
	/**
	 * Stays -1 when the stored "user" string does not parse as JSON with an int "id".
	 */
	private int userId = -1;
	private String token = "";
	Context context;
	private String appkey;
	private String baseUrl;	
	private MyApplication app;
	private Activity activity;
	private TextView alert_title,err_con;
	private LinearLayout log_err_hint,delete_order_alert,alert_box;
	private ImageView toast_icon;
	/**
	 * Parsed from the "tuikuanSet" preference; its "storeRefundSwitch" value decides whether the
	 * refund button can appear on packing orders.
	 */
	private JSONObject tuikuanSetObj;
	private String tuikuanSet;
	SharedPreferences mySystemPre;
	private TextView ensure_delete,cancel_delete;
	/**
	 * Set by a row's delete or cancel tap and read later by the shared confirm button. beforeNum
	 * is the tapped row index, which sendHttpRequest copies into each reply.
	 */
	private int deleteId,cancelId,beforeNum;
	private LayoutInflater mInflater;
	/**
	 * Holds "delete" or "cancel" to tell the shared confirm button which request to send, and is
	 * reset to "" after a successful reply.
	 */
	private String operate;
	/**
	 * Message codes for myHandler: 1 to 3 carry server replies, 20 hides the hint box, and the
	 * literal 21 hides it and opens the cart.
	 */
	private final int delete_num = 1;
	private final int cancel_num = 2;
	private final int buyAgainStatus = 3;
	private final int log_err_out = 20;
	/**
	 * The context is cast to Activity, so passing any other kind of Context fails here. The dialog
	 * and hint views are found in that activity's layout, not in the rows.
	 */
	public OrderStoreAdapterOut(Context context,List<OrderStoreBeanOut> data) {
		this.context = context;
		this.baseUrl = context.getResources().getString(R.string.baseurl);
		this.appkey = context.getResources().getString(R.string.appkey);
		this.activity = (Activity) this.context;
		this.mList = data;
		this.app = (MyApplication) activity.getApplication();
		this.mInflater = LayoutInflater.from(context);
		this.delete_order_alert = (LinearLayout) activity.findViewById(R.id.delete_order_alert);
		this.alert_box = (LinearLayout) activity.findViewById(R.id.delete_order_box);
		this.ensure_delete = (TextView) activity.findViewById(R.id.ensure_delete);
		this.cancel_delete = (TextView) activity.findViewById(R.id.cancel_delete);
		this.alert_title = (TextView) activity.findViewById(R.id.alert_title);
		this.err_con = (TextView) activity.findViewById(R.id.err_con);
		this.toast_icon = (ImageView) activity.findViewById(R.id.toast_icon);
		this.log_err_hint = (LinearLayout) activity.findViewById(R.id.log_err_hint);
		// A missing or malformed "user" entry only prints a stack trace, and the adapter still
		// builds with userId -1.
		SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String user = myPre.getString("user", "");
		token = myPre.getString("token", "");
		try {
			userId = new JSONObject(user).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mySystemPre = this.context.getSharedPreferences("mySystemPre",Context.MODE_PRIVATE);
		this.tuikuanSet = this.mySystemPre.getString("tuikuanSet", "");
		try {
			this.tuikuanSetObj = new JSONObject(this.tuikuanSet);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Holds the caller's list object itself, so the handler's removals and status changes show up
	 * in that list too.
	 */
	private List<OrderStoreBeanOut> mList;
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
		// The id is only the position, so ids shift after a delete removes a row.
		return position;
	}

	@Override
	public View getView(final int cartId, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final int position = cartId;
		// The child views are looked up only once per new row and kept in the tag. Recycled rows
		// reuse them through getTag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.order_store_item, null);
			viewHolder.order_num = (TextView)convertView.findViewById(R.id.order_store_num);
			viewHolder.back_money_check = (TextView)convertView.findViewById(R.id.back_money_check);
			viewHolder.dabao_btn_box = (LinearLayout)convertView.findViewById(R.id.dabao_btn_box);
			viewHolder.secondPriceBox = (LinearLayout)convertView.findViewById(R.id.secondPriceBox);			
			viewHolder.order_store_deleteBox = (LinearLayout)convertView.findViewById(R.id.order_store_deleteBox);
			viewHolder.order_store_delete = (ImageView)convertView.findViewById(R.id.order_store_delete);
			viewHolder.order_trade_num = (TextView)convertView.findViewById(R.id.order_store_trade_num);
			viewHolder.order_statue = (TextView)convertView.findViewById(R.id.order_store_statue);
			viewHolder.order_total_money = (TextView)convertView.findViewById(R.id.order_store_price);
			viewHolder.order_weit_pay_money = (TextView)convertView.findViewById(R.id.order_store_weit_pay_money);
			viewHolder.trade_list = (WrapListView)convertView.findViewById(R.id.order_store_item_item);	
			viewHolder.trade_list_box = convertView.findViewById(R.id.trade_list_box);
			viewHolder.to_buy_again1 = (TextView)convertView.findViewById(R.id.to_buy_again1);
			viewHolder.to_buy_again2 = (TextView)convertView.findViewById(R.id.to_buy_again2);
			viewHolder.to_buy_again3 = (TextView)convertView.findViewById(R.id.to_buy_again3);
			viewHolder.back_money = (TextView)convertView.findViewById(R.id.back_money);
			viewHolder.to_buy_again4 = (TextView)convertView.findViewById(R.id.to_buy_again4);
			viewHolder.to_see_code_box = (LinearLayout)convertView.findViewById(R.id.to_see_code_box);
			viewHolder.complete_box = (LinearLayout)convertView.findViewById(R.id.complete_box);
			viewHolder.delete_box = (LinearLayout)convertView.findViewById(R.id.delete_box);
			viewHolder.toEvaluate = (TextView)convertView.findViewById(R.id.toEvaluate);
			viewHolder.to_see_code = (TextView)convertView.findViewById(R.id.to_see_code);
			viewHolder.to_see_code1 = (TextView)convertView.findViewById(R.id.to_see_code1);
			viewHolder.not_pay_box = (LinearLayout)convertView.findViewById(R.id.not_pay_box);
			viewHolder.cancel_order_store = (TextView)convertView.findViewById(R.id.cancel_order_store);
			viewHolder.first_price_text = (TextView)convertView.findViewById(R.id.first_price_text);
			viewHolder.second_price_text = (TextView)convertView.findViewById(R.id.second_price_text);
			viewHolder.to_pay = (TextView)convertView.findViewById(R.id.to_pay);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}		
		// These fields are set the same way for every status, and the branches below overwrite the
		// amount texts as needed.
		viewHolder.order_num.setText(mList.get(position).order_num);
		viewHolder.order_trade_num.setText("共" + mList.get(position).order_trade_num + "件");
		viewHolder.order_total_money.setText("￥" + mList.get(position).order_total_money);
		viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);		
		viewHolder.trade_list.setDividerHeight(0);
		// A fresh inner adapter is built on every bind so the nested list always shows this row's
		// goods.
		OrderStoreAdapterIn orderStoreAdapterIn = new OrderStoreAdapterIn(context,mList.get(position).trade_list,viewHolder.trade_list);
		viewHolder.trade_list.setAdapter(orderStoreAdapterIn);
		// The colour is reset to red on each bind because several branches below turn it grey on a
		// recycled row.
		viewHolder.order_weit_pay_money.setTextColor(0xffe31436);
		// The delete icon is hidden by default. Only status 24, status 25 and the final catch-all
		// branch show it again.
		viewHolder.order_store_deleteBox.setVisibility(View.GONE);
		// Status 1 shows the awaiting-payment layout with the pay and cancel box.
		if(mList.get(cartId).order_statue == 1){
			viewHolder.not_pay_box.setVisibility(View.VISIBLE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.dabao_btn_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.GONE);
			viewHolder.order_statue.setText("待付款");
			// storeType 1 splits the amount: the first line shows order_weit_pay_monew and the
			// second shows the rest paid in store. For example, total 100.0 and weit 30.0 give
			// 30.0, then the text of TwoZero(70.0).SaveTwoZero().
			if(mList.get(cartId).storeType == 1){
				viewHolder.first_price_text.setText("待付定金：");
				viewHolder.secondPriceBox.setVisibility(View.VISIBLE);
				viewHolder.second_price_text.setText("門店待付：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				viewHolder.order_total_money.setTextColor(0xff333333);
				TwoZero twoZero = new TwoZero(mList.get(position).order_total_money - mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥" + twoZero.SaveTwoZero());
			}else{
				viewHolder.first_price_text.setText("待付金額：");
				viewHolder.secondPriceBox.setVisibility(View.GONE);
				viewHolder.second_price_text.setText("待付全款：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_total_money);
				viewHolder.order_total_money.setTextColor(0xffe31436);
				viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);
			}
		}else if(mList.get(cartId).order_statue == 2 || mList.get(cartId).order_statue == 19 || mList.get(cartId).order_statue == 20 || mList.get(cartId).order_statue == 21 || mList.get(cartId).order_statue == 22 || mList.get(cartId).order_statue == 23){
			if(mList.get(cartId).storeType == 1){
				viewHolder.first_price_text.setText("已付定金：");
				viewHolder.secondPriceBox.setVisibility(View.VISIBLE);
				viewHolder.second_price_text.setText("門店待付：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				TwoZero twoZero = new TwoZero(mList.get(position).order_total_money - mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥" + twoZero.SaveTwoZero());
				viewHolder.order_total_money.setTextColor(0xff333333);
			}else{
				viewHolder.first_price_text.setText("已付金額：");
				viewHolder.secondPriceBox.setVisibility(View.GONE);
				viewHolder.second_price_text.setText("待付全款：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_total_money);
				viewHolder.order_total_money.setTextColor(0xffe31436);
				viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);
			}
			// For statuses 2, 19 and 20, refundStatus 0 shows the refund button only if
			// storeRefundSwitch is 1 and printFlag is 0. refundStatus 1 shows the refund-check
			// marker. Any other refundStatus shows the order as cancelled with refundMoney as the
			// amount.
			if(mList.get(cartId).order_statue == 2 || mList.get(cartId).order_statue == 19 || mList.get(cartId).order_statue == 20){
				viewHolder.order_statue.setText("待打包");
				viewHolder.back_money_check.setVisibility(View.GONE);
				viewHolder.dabao_btn_box.setVisibility(View.VISIBLE);
				viewHolder.to_see_code_box.setVisibility(View.GONE);
				if(mList.get(cartId).refundStatus == 0){
					if(this.tuikuanSetObj.optInt("storeRefundSwitch") == 1 && mList.get(cartId).printFlag == 0){
						viewHolder.back_money.setVisibility(View.VISIBLE);
					}else{
						viewHolder.back_money.setVisibility(View.GONE);
					}
				}else if(mList.get(cartId).refundStatus == 1){
					viewHolder.back_money_check.setVisibility(View.VISIBLE);
					viewHolder.back_money.setVisibility(View.GONE);
				}else{
					viewHolder.order_statue.setText("交易已取消");
					viewHolder.back_money.setVisibility(View.GONE);
					viewHolder.first_price_text.setText("退款金額：");
					viewHolder.secondPriceBox.setVisibility(View.GONE);
					viewHolder.second_price_text.setText("待付全款：");
					viewHolder.order_total_money.setText("￥" + mList.get(position).refundMoney);
					viewHolder.order_total_money.setTextColor(0xffe31436);
					viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				}
			}else if(mList.get(cartId).order_statue == 21){
				viewHolder.order_statue.setText("待打包");
				viewHolder.back_money.setVisibility(View.GONE);
				viewHolder.dabao_btn_box.setVisibility(View.VISIBLE);
				viewHolder.to_see_code_box.setVisibility(View.GONE);
			}else{
				viewHolder.order_statue.setText("待取貨");
				viewHolder.dabao_btn_box.setVisibility(View.GONE);
				viewHolder.to_see_code_box.setVisibility(View.VISIBLE);
			}
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.GONE);
		}else if(mList.get(cartId).order_statue == 24){
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.dabao_btn_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.VISIBLE);
			viewHolder.delete_box.setVisibility(View.GONE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("已完成");
			if(mList.get(cartId).storeType == 1){
				viewHolder.first_price_text.setText("已付定金：");
				viewHolder.secondPriceBox.setVisibility(View.VISIBLE);
				viewHolder.second_price_text.setText("門店已付：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				TwoZero twoZero = new TwoZero(mList.get(position).order_total_money - mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥" + twoZero.SaveTwoZero());
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);
			}else{
				viewHolder.first_price_text.setText("已付金額：");
				viewHolder.secondPriceBox.setVisibility(View.GONE);
				viewHolder.second_price_text.setText("已付全款：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_total_money);
				viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				viewHolder.order_total_money.setTextColor(0xffe31436);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);
			}
		}else if(mList.get(cartId).order_statue == 25){
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.dabao_btn_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.delete_box.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("已完成");
			if(mList.get(cartId).storeType == 1){
				viewHolder.first_price_text.setText("已付定金：");
				viewHolder.secondPriceBox.setVisibility(View.VISIBLE);
				viewHolder.second_price_text.setText("門店已付：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				TwoZero twoZero = new TwoZero(mList.get(position).order_total_money - mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥" + twoZero.SaveTwoZero());
				viewHolder.order_total_money.setTextColor(0xff333333);
			}else{
				viewHolder.first_price_text.setText("應付金額");
				viewHolder.secondPriceBox.setVisibility(View.GONE);
				viewHolder.second_price_text.setText("已付全款");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_total_money);
				viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);
			}
		}else{
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.dabao_btn_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.VISIBLE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("交易取消");
			if(mList.get(cartId).storeType == 1){
				viewHolder.first_price_text.setText("待付定金：");
				viewHolder.secondPriceBox.setVisibility(View.VISIBLE);
				viewHolder.second_price_text.setText("門店待付：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_weit_pay_monew);
				TwoZero twoZero = new TwoZero(mList.get(position).order_total_money - mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setText("￥" + twoZero.SaveTwoZero());
			}else{
				viewHolder.first_price_text.setText("訂單總額：");
				viewHolder.secondPriceBox.setVisibility(View.GONE);
				viewHolder.second_price_text.setText("待付全款：");
				viewHolder.order_total_money.setText("￥" + mList.get(position).order_total_money);
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setText("￥" + mList.get(position).order_weit_pay_monew);
			}
		}
		// The order id is passed through the "orderStoreId" preference rather than the intent.
		// commit writes it synchronously, so it is stored before the activity starts.
		viewHolder.to_see_code.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt("orderStoreId", mList.get(cartId).order_id);
				editor.commit();
				Intent intent = new Intent(context,TwoDimensionCode.class);
				context.startActivity(intent);
			}
		});
		viewHolder.to_see_code1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt("orderStoreId", mList.get(cartId).order_id);
				editor.commit();
				Intent intent = new Intent(context,TwoDimensionCode.class);
				context.startActivity(intent);
			}
		});
		// Uses the same "orderStoreId" handoff as the code buttons, but opens the evaluation list.
		viewHolder.toEvaluate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt("orderStoreId", mList.get(cartId).order_id);
				editor.commit();
				Intent intent = new Intent(context,EvaluateShowList.class);
				context.startActivity(intent);
			}
		});
		// Builds an analytics order from the row's order_info JSON and stores it on the
		// application, then saves order_info and payWay "store" for PayCenter. If parsing fails,
		// only the analytics step is skipped and the pay screen still opens.
		viewHolder.to_pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject order = new JSONObject(mList.get(cartId).order_info);
					// The analytics order total and item unit prices are in hundredths and rounded
					// to int, e.g. actualPrice 12.34 becomes 1234.
					double total = order.optDouble("actualPrice") * 100;
					Order orderTc = Order.createOrder(order.optString("id"), (int) Math.round(total), "HKD");
					// Each goods entry adds its goodinfoId, a fixed category text, its title, a
					// unit price in hundredths and its quantity.
					for(int i = 0; i < order.optJSONArray("orderGoods").length(); i++){
						JSONObject goodItem = order.optJSONArray("orderGoods").getJSONObject(i);
						double unitPrice = goodItem.optDouble("price") * 100;
						orderTc.addItem(goodItem.getString("goodinfoId"), "商品", goodItem.getString("title"), (int) Math.round(unitPrice), goodItem.optInt("quantity"));
					}
					app.setTCOrder(orderTc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				SharedPreferences myPrePay = context.getSharedPreferences("orderPayInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editorPay = myPrePay.edit();
				editorPay.putString("orderInfo", mList.get(cartId).order_info);
				editorPay.putString("payWay", "store");
				editorPay.commit();
				Intent intent = new Intent(context,PayCenter.class);
				context.startActivity(intent);
			}
		});
		// Only records the operation, row index and order id and shows the dialog. Nothing is sent
		// until the confirm button is tapped.
		viewHolder.order_store_delete.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				operate = "delete";
				beforeNum = cartId;
				deleteId = mList.get(cartId).order_id;				
				alert_title.setText("確定刪除該門店自提訂單嗎？");
				delete_order_alert.setVisibility(View.VISIBLE);
			}
		});
		// The refund screen gets the order id as a string and the type "store" in intent extras,
		// not through preferences.
		viewHolder.back_money.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,MoneyBackTip.class);
				Bundle bundle = new Bundle();
				bundle.putString("orderId", mList.get(cartId).order_id + "");
				bundle.putString("orderType", "store");
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		// Tapping the goods area opens the order detail screen through the same "orderStoreId"
		// preference handoff.
		viewHolder.trade_list_box.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt("orderStoreId", mList.get(cartId).order_id);
				editor.commit();
				Intent intent = new Intent(context,OrderStoreDetail.class);
				context.startActivity(intent);				
			}
		});
		// The dialog views are shared by all rows, so these listeners are reassigned on every
		// bind. Each assignment replaces the last one with identical behaviour. Touching the
		// dimmed backdrop closes the dialog.
		delete_order_alert.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				delete_order_alert.setVisibility(View.GONE);
				return true;
			}
		});		
		// Consuming touches on the inner box stops taps inside the dialog from reaching the
		// backdrop listener and closing it.
		alert_box.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		cancel_delete.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				delete_order_alert.setVisibility(View.GONE);				
			}
		});
		// Delete sends an HTTP DELETE. Cancel logs an analytics event and POSTs orderStatus 26.
		// The dialog stays open until a successful reply hides it.
		ensure_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(operate.equals("delete")){
					sendHttpRequest(baseUrl + "/order/delete?orderId=" + deleteId + "&appkey=" + appkey, delete_num, "DELETE");
				}else if(operate.equals("cancel")){
					TCAgent.onEvent(context,"取消订单点击");
					sendHttpRequest(baseUrl + "/order/updatestatus?orderId=" + cancelId + "&orderStatus=26" + "&appkey=" + appkey, cancel_num, "POST");
				}			
			}
		});	
		// Like the delete tap, this only stores state, but it records cancelId, which the confirm
		// button then uses in the status-update URL.
		viewHolder.cancel_order_store.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				operate = "cancel";
				beforeNum = cartId;
				cancelId = mList.get(cartId).order_id;				
				alert_title.setText("確定取消該門店自提訂單嗎？");
				delete_order_alert.setVisibility(View.VISIBLE);
			}
		});
		// The four buy-again buttons sit in different status boxes and all call buyAgain with this
		// row's order id.
		viewHolder.to_buy_again1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				int order_id = mList.get(position).order_id;
				buyAgain(order_id);				
			}
		});
		viewHolder.to_buy_again2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				int order_id = mList.get(position).order_id;
				buyAgain(order_id);				
			}
		});
		viewHolder.to_buy_again3.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				int order_id = mList.get(position).order_id;
				buyAgain(order_id);				
			}
		});
		viewHolder.to_buy_again4.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				int order_id = mList.get(position).order_id;
				buyAgain(order_id);				
			}
		});
		return convertView;
	}
	/**
	 * beforeNum is not updated here, so the reply's arg1 is whatever index was stored last. The
	 * buy-again branch of myHandler never reads arg1.
	 */
	private void buyAgain(int order_id){
		String buyAgainUrl = this.baseUrl + "/v1.6/user/shopping/again?orderId=" + order_id + "&appkey=" + this.appkey;
		sendHttpRequest(buyAgainUrl, buyAgainStatus, "POST");		
	}
	/**
	 * 
	 * ClassName:        ViewHolder 
	 * Description:      控件绑定
	 */
	private static class ViewHolder{
		/**
		 * Child views of one row, filled once when the row is inflated and reused on every later
		 * bind.
		 */
		public TextView order_num,back_money_check,order_trade_num,order_statue,order_total_money,order_weit_pay_money,to_buy_again1,to_buy_again2,to_buy_again3,back_money,to_buy_again4,toEvaluate,to_see_code,to_see_code1,cancel_order_store,first_price_text,second_price_text,to_pay;
		public LinearLayout to_see_code_box,complete_box,delete_box,order_store_deleteBox,not_pay_box,dabao_btn_box,secondPriceBox;
		public ImageView order_store_delete;
		public WrapListView trade_list;
		public View trade_list_box;
	}
	/**
	 * Runs the request on a new thread and posts num to myHandler with the body in the message's
	 * obj and the beforeNum of the call in arg1. On any exception nothing is posted, so the
	 * dialog, list and flags stay as they were.
	 */
	public void sendHttpRequest(final String address,final int num,final String way){
		// The index is copied before the thread starts, so a tap on another row during the request
		// cannot change which row the reply acts on.
		final int target = beforeNum;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connect and read each give up after 8 seconds. The exception is swallowed,
					// so the user sees no reply.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// HttpURLConnection throws here on error status codes, which drops into the
					// silent catch below.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
					StringBuilder body = new StringBuilder();
					String line;
					// readLine removes line breaks and the lines are joined without them. The
					// handler parses the result as one JSON object.
					while((line = reader.readLine()) != null){
						body.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.arg1 = target;
					message.obj = body.toString();
					// Queues the reply to the thread that built myHandler, so the view updates in
					// handleMessage run there and not on this worker thread.
					myHandler.sendMessage(message);
				} catch (Exception e) {
					
				} finally{
					// Releases the connection whether the request succeeded or failed.
					if(connection != null){
						connection.disconnect();
					}
				}				
			}
		}).start();
	}
	/**
	 * Created without a Looper, so it binds to the thread that constructs the adapter.
	 * handleMessage touches views, so that has to be the main thread. A reply message carries its
	 * code in what and its body in obj.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			// A "result" of 0 is success. Any other value only shows a failure toast and leaves
			// the dialog open.
			case delete_num:
				try {
					String data = (String) msg.obj;
					JSONObject obj = new JSONObject(data);
					int result = obj.optInt("result");
					if(result == 0){
						deleteId = -1;
						// arg1 is the list index taken when the delete icon was tapped.
						// Removing by that index assumes the list has not been reordered or
						// shortened between the tap and the reply.
						mList.remove(msg.arg1);
						OrderStoreAdapterOut.this.notifyDataSetChanged();
						delete_order_alert.setVisibility(View.GONE);
						operate = "";
						SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = myPre.edit();
						// Sets a flag in the userInfo preferences to record that the store order
						// list changed after this delete.
						editor.putBoolean("isOrderStoreChange", true);
						editor.commit();
					}else{
						UiUtils.showToast(context, "刪除失敗！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// On success, the row's status is set to 26 instead of being removed. The next bind
			// then draws it through the catch-all cancelled branch.
			case cancel_num:
				try {
					String data = (String) msg.obj;
					JSONObject obj = new JSONObject(data);
					int result = obj.optInt("result");
					if(result == 0){
						cancelId = -1;
						mList.get(msg.arg1).order_statue = 26;
						OrderStoreAdapterOut.this.notifyDataSetChanged();
						delete_order_alert.setVisibility(View.GONE);
						operate = "";
					}else{
						UiUtils.showToast(context, "取消失敗！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Success shows the hint and, after 800 ms, sends code 21 to open the cart. Results 7
			// and 11 show fixed texts, and any other result shows the server's "msg". All failures
			// hide the hint after 1000 ms.
			case buyAgainStatus:
				String buyAgainData = (String) msg.obj;
				JSONObject buyAgainObj;
				try {
					buyAgainObj = new JSONObject(buyAgainData);
					int result = buyAgainObj.optInt("result");
					// Starts as the warning icon and is swapped for the success icon only when the
					// result is 0. It is applied after the branches.
					int resId = R.drawable.tishi;
					if(result == 0){
						resId = R.drawable.toast_success;
						err_con.setText("已添加至購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = 21;
						myHandler.sendMessageDelayed(message, 800);
					}else if(result == 7){
						err_con.setText("直郵功能未開通");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}else if(result == 11){
						err_con.setText("商品由於活動等問題暫時無法加入購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}else{
						err_con.setText(buyAgainObj.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}
					toast_icon.setImageResource(resId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Delayed message that hides the hint box after a failed buy-again.
			case log_err_out:
				log_err_hint.setVisibility(View.GONE);
				break;
			// Delayed message after a successful buy-again: it hides the hint and opens
			// ManageFragment with "tabTo" set to "cart".
			case 21:
				log_err_hint.setVisibility(View.GONE);
				Intent intent = new Intent(context,ManageFragment.class);
				intent.putExtra("tabTo", "cart");
				context.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
