/*
 * Shows a customer's store orders as rows of a list, one row per OrderStoreBeanOut, with that
 * order's items in a nested list and buttons that depend on the order status. getView fills each
 * row and wires its buttons, while one confirm-delete dialog and one hint bar are taken from the
 * host Activity and shared by every row. beforeNum links the two: tapping a row's delete icon
 * stores that row's position, and the dialog's confirm button reads it to build the delete
 * request. Requests run on a worker thread in sendHttpRequest and report back through myHandler,
 * which updates the list or shows a hint on the thread that built the adapter.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.EvaluateShowList;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.OrderStoreDetail;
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
 * Expects to be built with an Activity whose layout holds the delete dialog and hint views looked
 * up in the constructor; findViewById returns null for any view that is missing from it.
 */
public class OrderStoreAdapterOut3 extends BaseAdapter {

	private List<OrderStoreBeanOut> mList;
	private LayoutInflater mInflater;
	/**
	 * Position of the row whose delete icon was tapped last; the confirm button and
	 * sendHttpRequest read it later, so it must be set before the dialog is confirmed.
	 */
	private int beforeNum;
	/**
	 * Stays -1 when the stored user text is missing or is not a JSON object with an integer id.
	 */
	private int userId = -1;
	private String token = "";
	private LinearLayout delete_order_alert, alert_box;
	private TextView ensure_delete, cancel_delete, err_con;
	private ImageView toast_icon;
	private String baseUrl,appkey;
	/**
	 * Message what codes for myHandler: 1 marks a delete reply, 3 a buy-again reply and 20 hides
	 * the hint bar; they must stay distinct from each other and from log_err_out_goto (21).
	 */
	private final int delete_num=1,buyAgainStatus=3,log_err_out=20;
	private LinearLayout log_err_hint;

	Context context;

	public OrderStoreAdapterOut3(Context context,
			List<OrderStoreBeanOut> data) {

		this.context=context;
		baseUrl=context.getResources().getString(R.string.baseurl);
		appkey=context.getResources().getString(R.string.appkey);
		// The cast throws ClassCastException if the adapter is given any Context that is not an
		// Activity.
		activity = (Activity) context;
		this.mList = data;
		mInflater = LayoutInflater.from(context);
		delete_order_alert = (LinearLayout) activity
				.findViewById(R.id.delete_order_alert);
		alert_box = (LinearLayout) activity.findViewById(R.id.delete_order_box);
		ensure_delete = (TextView) activity.findViewById(R.id.ensure_delete);
		cancel_delete = (TextView) activity.findViewById(R.id.cancel_delete);
		
		toast_icon = (ImageView) activity.findViewById(R.id.toast_icon);
		err_con = (TextView) activity.findViewById(R.id.err_con);
		log_err_hint = (LinearLayout) activity.findViewById(R.id.log_err_hint);
		//獲取token和userId
		SharedPreferences myPre = context.getSharedPreferences(
				"userInfo", context.MODE_PRIVATE);
		String user = myPre.getString("user", "");
		token = myPre.getString("token", "");
		try {
			// A JSONException here is only printed, so the adapter is still built with userId left
			// at -1.
			userId = new JSONObject(user).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The ViewHolder is built only for a fresh inflate and reused through the tag, so any
			// field read below must be set in this branch.
			convertView = mInflater.inflate(R.layout.order_store_item, null);

			viewHolder.order_num = (TextView) convertView
					.findViewById(R.id.order_store_num);

			viewHolder.order_trade_num = (TextView) convertView
					.findViewById(R.id.order_store_trade_num);

			viewHolder.order_statue = (TextView) convertView
					.findViewById(R.id.order_store_statue);

			viewHolder.order_total_money = (TextView) convertView
					.findViewById(R.id.order_store_price);
			viewHolder.order_weit_pay_money = (TextView) convertView
					.findViewById(R.id.order_store_weit_pay_money);
			viewHolder.trade_list = (WrapListView) convertView
					.findViewById(R.id.order_store_item_item);
			viewHolder.trade_list_box = convertView
					.findViewById(R.id.trade_list_box);

			viewHolder.order_store_delete = (ImageView) convertView
					.findViewById(R.id.order_store_delete);
			viewHolder.order_store_deleteBox = (LinearLayout) convertView
					.findViewById(R.id.order_store_deleteBox);

			viewHolder.to_see_code_box = (LinearLayout) convertView
					.findViewById(R.id.to_see_code_box);

			viewHolder.complete_box = (LinearLayout) convertView
					.findViewById(R.id.complete_box);

			viewHolder.delete_box = (LinearLayout) convertView
					.findViewById(R.id.delete_box);
			viewHolder.toEvaluate = (TextView) convertView
					.findViewById(R.id.toEvaluate);
			viewHolder.to_see_code = (TextView) convertView
					.findViewById(R.id.to_see_code);
			 viewHolder.not_pay_box=(LinearLayout) convertView.findViewById(R.id.not_pay_box);
			 viewHolder.cancel_order_store=(TextView) convertView.findViewById(R.id.cancel_order_store);
			 viewHolder.first_price_text=(TextView) convertView.findViewById(R.id.first_price_text);
			 viewHolder.second_price_text=(TextView) convertView.findViewById(R.id.second_price_text);
			 viewHolder.to_pay=(TextView) convertView.findViewById(R.id.to_pay);
			 viewHolder.to_buy_again1=(TextView) convertView.findViewById(R.id.to_buy_again1);
			 viewHolder.to_buy_again2=(TextView) convertView.findViewById(R.id.to_buy_again2);
			 viewHolder.to_buy_again3=(TextView) convertView.findViewById(R.id.to_buy_again3);
			 // Labels and colors are captured as inflated from the layout, so a recycled row can
			 // be reset to them before a completed-order branch changes them.
			 viewHolder.first_price_default=viewHolder.first_price_text.getText();
			 viewHolder.second_price_default=viewHolder.second_price_text.getText();
			 viewHolder.total_color_default=viewHolder.order_total_money.getTextColors();
			 viewHolder.weit_pay_color_default=viewHolder.order_weit_pay_money.getTextColors();
			 convertView.setTag(viewHolder);
        } else {
                viewHolder = (ViewHolder) convertView.getTag();
        }

		viewHolder.order_num
				.setText((mList.get(position).order_num));
		viewHolder.order_trade_num.setText("共"
				+ (mList.get(position).order_trade_num) + "件");

		viewHolder.order_total_money.setText("￥"
				+ (mList.get(position).order_total_money));
		viewHolder.order_weit_pay_money.setText("￥"
				+ (mList.get(position).order_weit_pay_monew));
		// Recycled views keep the last row's state, so the delete icon, price labels and colors go
		// back to their defaults before this row's status decides them again.
		viewHolder.order_store_deleteBox.setVisibility(View.GONE);
		viewHolder.first_price_text.setText(viewHolder.first_price_default);
		viewHolder.second_price_text.setText(viewHolder.second_price_default);
		viewHolder.order_total_money.setTextColor(viewHolder.total_color_default);
		viewHolder.order_weit_pay_money.setTextColor(viewHolder.weit_pay_color_default);

		viewHolder.trade_list.setDividerHeight(0);
		// A new inner adapter is made on every bind, so the nested item list always shows this
		// order's trade_list, even in a recycled view.
		OrderStoreAdapterIn orderStoreAdapterIn = new OrderStoreAdapterIn(
				context, mList.get(position).trade_list, viewHolder.trade_list);
		viewHolder.trade_list.setAdapter(orderStoreAdapterIn);
		// The final copy of the position lets each listener below act on the order of the row it
		// was attached to.
		final int cartId = position;
		
		//1：待付款；2、19~23：待取貨；24、25：已完成；26：訂單關閉
		if (mList.get(cartId).order_statue == 1) {
			viewHolder.not_pay_box.setVisibility(View.VISIBLE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.GONE);
			viewHolder.order_statue.setText("待付款");
		} else if (mList.get(cartId).order_statue == 2||mList.get(cartId).order_statue == 19||mList.get(cartId).order_statue == 20||
				mList.get(cartId).order_statue == 21||mList.get(cartId).order_statue == 22||mList.get(cartId).order_statue == 23) {
			viewHolder.to_see_code_box.setVisibility(View.VISIBLE);
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.GONE);
			viewHolder.order_statue.setText("待取貨");
		} else if (mList.get(cartId).order_statue == 24) {
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.VISIBLE);
			viewHolder.delete_box.setVisibility(View.GONE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("已完成");
			// Full-payment orders show the total and the paid amount as given. With storeType 1, a
			// total of 100 and order_weit_pay_monew of 30, the first line shows ￥30 as the deposit
			// paid, and the second shows the result of TwoZero.SaveTwoZero for the difference of
			// 70.
			if(mList.get(cartId).storeType!=1){
				viewHolder.first_price_text.setText("應付金額");
				viewHolder.second_price_text.setText("已付全款");
				viewHolder.order_total_money.setText("￥"
						+ (mList.get(position).order_total_money));
				viewHolder.order_weit_pay_money.setText("￥"
						+ (mList.get(position).order_weit_pay_monew));
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);	
			}else{
				viewHolder.first_price_text.setText("已付定金");
				viewHolder.second_price_text.setText("門店已付");
				viewHolder.order_total_money.setText("￥"
						+ (mList.get(position).order_weit_pay_monew));
				TwoZero twoZero=new TwoZero(mList.get(position).order_total_money-mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥"
						+ (twoZero.SaveTwoZero()));
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);	
			}
		} else if (mList.get(cartId).order_statue == 25) {
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.VISIBLE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("已完成");
			if(mList.get(cartId).storeType!=1){
				viewHolder.first_price_text.setText("應付金額");
				viewHolder.second_price_text.setText("已付全款");
				viewHolder.order_total_money.setText("￥"
						+ (mList.get(position).order_total_money));
				viewHolder.order_weit_pay_money.setText("￥"
						+ (mList.get(position).order_weit_pay_monew));
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);	
			}else{
				viewHolder.first_price_text.setText("已付定金");
				viewHolder.second_price_text.setText("門店已付");
				viewHolder.order_total_money.setText("￥"
						+ (mList.get(position).order_weit_pay_monew));
				TwoZero twoZero=new TwoZero(mList.get(position).order_total_money-mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥"
						+ (twoZero.SaveTwoZero()));
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);	
			}
		}else if(mList.get(cartId).order_statue == 26) {
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("訂單關閉");
		}
		//查看
		viewHolder.to_see_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order id reaches the next screen only through the "orderStoreId" preference,
				// since the Intent carries no extra; commit writes it synchronously, before
				// startActivity runs.
				SharedPreferences myPre = context.getSharedPreferences(
						"userInfo", context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt(
						"orderStoreId",
						mList.get(cartId).order_id);
				editor.commit();
				Intent intent = new Intent(context,
						TwoDimensionCode.class);
				context.startActivity(intent);
			}
		});
		viewHolder.toEvaluate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences(
						"userInfo", context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt(
						"orderStoreId",
						mList.get(cartId).order_id);
				editor.commit();
				Intent intent = new Intent(context,
						EvaluateShowList.class);
				context.startActivity(intent);
			}
		});
		//点击x
		viewHolder.order_store_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the position is recorded here; the request is sent when the shared confirm
				// button is tapped.
				beforeNum = cartId;
				delete_order_alert.setVisibility(View.VISIBLE);
			}
		});
		// 跳转至订单详情
		viewHolder.trade_list_box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences myPre = context
								.getSharedPreferences(
										"userInfo",
										context.MODE_PRIVATE);
						SharedPreferences.Editor editor = myPre
								.edit();
						editor.putInt(
								"orderStoreId",
								mList.get(cartId).order_id);
						editor.commit();
						Intent intent = new Intent(context,
								OrderStoreDetail.class);
						context.startActivity(intent);
					}
				});
		// The dialog views are shared by all rows, so these listeners are replaced on every bind;
		// each replacement behaves the same, because the confirm button reads beforeNum at click
		// time rather than capturing a position.
		delete_order_alert.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the dim overlay anywhere closes the dialog without deleting.
				delete_order_alert.setVisibility(View.GONE);
				return true;
			}
		});
		alert_box.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch on the dialog box, so it is not passed on as a
				// touch event.
				return true;
			}
		});
		cancel_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete_order_alert.setVisibility(View.GONE);
			}
		});
		ensure_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order to delete is looked up from beforeNum when the button is clicked, so
				// it is the row whose delete icon was tapped last.
				String url = baseUrl + "/order/delete?orderId="
						+ mList.get(beforeNum).order_id + "&appkey="+appkey;
				sendHttpRequest(url, delete_num, "DELETE");
			}
		});
		
		viewHolder.to_buy_again1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				buyAgain(mList.get(cartId).order_id);
			}
		});
		viewHolder.to_buy_again2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				buyAgain(mList.get(cartId).order_id);
			}
		});
		viewHolder.to_buy_again3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				buyAgain(mList.get(cartId).order_id);
			}
		});
		
		return convertView;
	}

	/**
	 * Holds one row's child views together with their inflated default labels and colors, so
	 * getView avoids repeated findViewById calls and can undo per-status changes.
	 */
	private static class ViewHolder {

		public LinearLayout order_store_deleteBox,to_see_code_box, complete_box, delete_box,not_pay_box;
		public TextView order_num, order_trade_num, order_total_money,order_weit_pay_money,
				order_statue, toEvaluate, to_see_code, first_price_text,second_price_text,to_pay,cancel_order_store,
				to_buy_again1,to_buy_again2,to_buy_again3;
		public ImageView order_store_delete;
		public WrapListView trade_list;
		public View trade_list_box;
		public CharSequence first_price_default, second_price_default;
		public ColorStateList total_color_default, weit_pay_color_default;
	}
	
	/**
	 * Sends a POST to re-add the order's items to the cart; the reply arrives in myHandler under
	 * buyAgainStatus.
	 */
	private void buyAgain(int order_id){
		String buyAgainUrl = baseUrl + "/v1.6/user/shopping/again?orderId="+order_id+"&appkey="+appkey;
		sendHttpRequest(buyAgainUrl, buyAgainStatus, "POST");
	}
	/**
	 * http请求方法
	 * 
	 * @param address
	 *            请求地址
	 * @param num
	 *            请求完成后发给Handler的消息类型
	 * @param way
	 *            请求方式
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
		// beforeNum is copied now and sent as arg1, so a delete reply removes the row chosen when
		// the request left, even if another delete icon is tapped before the reply arrives.
		final int target = beforeNum;
		// Network I/O runs off the main thread, as Android requires. The body travels in the obj
		// of a Message whose what equals num, which tells the Handler to read it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connect and read each wait at most 8000 ms before throwing.
					connection.setConnectTimeout(1000 * 8);
					connection.setReadTimeout(1000 * 8);
					connection.connect();

					// For an HTTP error status getInputStream throws, which sends control to the
					// catch below.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					// readLine drops line breaks, so the body reaches the handler as one joined
					// string.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					Message message = new Message();
					message.what = num;
					message.arg1 = target;
					message.obj = response.toString();
					// Handler.sendMessage hands the reply to myHandler's thread, where
					// handleMessage may safely touch views.
					myHandler.sendMessage(message);
				} catch (Exception e) {
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Message code that hides the hint bar and then opens the cart; it is only sent after a
	 * successful buy-again.
	 */
	private final int log_err_out_goto = 21;
	//匿名内类创建Handler
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case delete_num:
				try {
					String data = (String) msg.obj;
					System.out.println(data);
					JSONObject jsonObject = new JSONObject(data);
					// optInt returns 0 when "result" is absent or not a number, and that also
					// takes the success branch.
					int result = jsonObject.optInt("result");
					if (result==0) {
						// Removes the row at arg1, beforeNum when sent, then refreshes. The flag
						// tells other screens reading "userInfo" that the store order list changed.
						mList.remove(msg.arg1);
						// Removing by index before notifyDataSetChanged shifts every later row up
						// by one; an index past the list's end would throw
						// IndexOutOfBoundsException here, which the JSONException catch does not
						// cover.
						notifyDataSetChanged();
						delete_order_alert.setVisibility(View.GONE);
						SharedPreferences myPre = context
								.getSharedPreferences("userInfo",
										context.MODE_PRIVATE);
						SharedPreferences.Editor editor = myPre.edit();
						editor.putBoolean("isOrderStoreChange", true);
						editor.commit();
					} else {
						// On failure the dialog is left open, so the user can confirm again or
						// cancel.
						UiUtils.showToast(context, "刪除失敗！");

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case buyAgainStatus:
				String buyAgainData = (String) msg.obj;
				try {
					JSONObject buyAgainObj = new JSONObject(buyAgainData);
					int result = buyAgainObj.optInt("result");
					// flag picks the hint icon: it stays 0 for the warning image on every failure
					// and becomes 1 for the success image, and setImageResource below runs after
					// every branch.
					int[] logErrInfo={R.drawable.tishi,R.drawable.toast_success};
					int flag=0;
					if(result==0){
						flag=1;
						err_con.setText("已添加至購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = log_err_out_goto;
						// After 800 ms the log_err_out_goto message hides the hint and opens the
						// cart tab; failure hints instead stay for 1000 ms and only hide.
						myHandler.sendMessageDelayed(message, 800);
					}else if(result==7){
						// Result 7 and result 11 have fixed texts, and any other nonzero result
						// shows the server's "msg" field.
						err_con.setText("直郵功能未開通");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}else if(result==11){
						err_con.setText("商品由於活動等問題暫時無法加入購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}else{
						err_con.setText(buyAgainObj.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}
					toast_icon.setImageResource(logErrInfo[flag]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case log_err_out:
				log_err_hint.setVisibility(View.GONE);
				break;
			case log_err_out_goto:
				log_err_hint.setVisibility(View.GONE);
				// ManageFragment is started with the extra "tabTo" set to "cart", which is the
				// extra that decides the tab shown.
				Intent shopping_car = new Intent(context,
						ManageFragment.class);
				shopping_car.putExtra("tabTo", "cart");
				context.startActivity(shopping_car);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Assigned in the constructor and used there only for the findViewById lookups of the shared
	 * dialog and hint views.
	 */
	private Activity activity;
}
