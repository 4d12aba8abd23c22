/*
 * Lists orders one row per order, with each row hosting a nested list of its products through
 * OrderStoreAdapterIn and a set of buttons chosen by order_statue. Row buttons open the QR code
 * screen, the evaluation list or the order detail, or start a repeat purchase. The delete icon
 * records its row in beforeNum and shows a confirmation overlay that lives in the hosting
 * Activity's layout and is shared by every row. Deleting and buying again go through
 * sendHttpRequest, which runs the request on a worker thread and posts the reply to myHandler; the
 * handler then updates the list or shows a timed hint overlay.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class OrderStoreAdapterOut2 extends BaseAdapter {
	private List<OrderStoreBeanOut> mList; // 生活馆的数据集
	private LayoutInflater mInflater; // 视图容器
	Context context;
	private LinearLayout delete_order_alert;
	private LinearLayout alert_box;
	private TextView ensure_delete;
	private TextView cancel_delete;
	/**
	 * Index of the row whose delete icon was tapped last; the shared confirm button and
	 * sendHttpRequest both read it, which lets one dialog serve every row.
	 */
	private int beforeNum;
	/**
	 * Message codes for myHandler: 1 tags delete replies, 3 tags buy-again replies and log_err_out
	 * (20) hides the hint, while the literal 21 in the handler is a fourth code, so any new code
	 * must differ from all four.
	 */
	private final int delete_num = 1;
	private final int buyAgainStatus = 3;
	private String baseUrl;
	private String appkey;
	private ImageView toast_icon;
	private LinearLayout log_err_hint;
	private TextView err_con;
	private final int log_err_out = 20;
	/**
	 * Stays -1 when the stored user text cannot be parsed as a JSON object with an int id.
	 */
	private int userId = -1;
	private String token = "";

	private Activity activity;

	public OrderStoreAdapterOut2(Context context,
			List<OrderStoreBeanOut> data, ListView listView) {
		this.context = context; // 上下文
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
		// The cast requires the context to be an Activity; the delete dialog and hint views are
		// looked up in that Activity's content, not in a row.
		activity = (Activity) context;
		mList = data; // 数据集
		mInflater = LayoutInflater.from(context);
		delete_order_alert = (LinearLayout) activity
				.findViewById(R.id.delete_order_alert);
		alert_box = (LinearLayout) activity.findViewById(R.id.delete_order_box);
		ensure_delete = (TextView) activity.findViewById(R.id.ensure_delete);
		cancel_delete = (TextView) activity.findViewById(R.id.cancel_delete);

		toast_icon = (ImageView) activity.findViewById(R.id.toast_icon);
		err_con = (TextView) activity.findViewById(R.id.err_con);
		log_err_hint = (LinearLayout) activity.findViewById(R.id.log_err_hint);
		// Mode 0 is Context.MODE_PRIVATE; the "user" entry is expected to hold a JSON object
		// carrying an int "id".
		SharedPreferences myPre = context.getSharedPreferences("userInfo", 0);
		String user = myPre.getString("user", "");
		token = myPre.getString("token", "");

		// 解析user的json字符创，获取用户id
		JSONObject userObj;
		try {
			userObj = new JSONObject(user);
			userId = userObj.getInt("id");
		} catch (JSONException e2) {
			// Only the stack trace is printed, so construction carries on with userId still -1.
			e2.printStackTrace();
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
		final int cartId = position;
		if (convertView == null) {
			viewHolder = new ViewHolder();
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
			viewHolder.to_see_code_box = (LinearLayout) convertView
					.findViewById(R.id.to_see_code_box);
			viewHolder.complete_box = (LinearLayout) convertView
					.findViewById(R.id.complete_box);
			viewHolder.delete_box = (LinearLayout) convertView
					.findViewById(R.id.delete_box);
			viewHolder.order_store_delete = (ImageView) convertView
					.findViewById(R.id.order_store_delete);
			viewHolder.order_store_deleteBox = (LinearLayout) convertView
					.findViewById(R.id.order_store_deleteBox);
			viewHolder.not_pay_box = (LinearLayout) convertView
					.findViewById(R.id.not_pay_box);
			viewHolder.toEvaluate = (TextView) convertView
					.findViewById(R.id.toEvaluate);
			viewHolder.to_see_code = (TextView) convertView
					.findViewById(R.id.to_see_code);
			viewHolder.first_price_text = (TextView) convertView
					.findViewById(R.id.first_price_text);
			viewHolder.second_price_text = (TextView) convertView
					.findViewById(R.id.second_price_text);
			viewHolder.to_buy_again1 = (TextView) convertView
					.findViewById(R.id.to_buy_again1);
			viewHolder.to_buy_again2 = (TextView) convertView
					.findViewById(R.id.to_buy_again2);
			viewHolder.to_buy_again3 = (TextView) convertView
					.findViewById(R.id.to_buy_again3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.order_num.setText(mList.get(position).order_num);
		viewHolder.order_trade_num.setText("共"
				+ mList.get(position).order_trade_num + "件");
		viewHolder.order_total_money
				.setText("￥" + mList.get(position).order_total_money);
		viewHolder.order_weit_pay_money.setText("￥"
				+ mList.get(position).order_weit_pay_monew);
		// A zero divider height keeps the nested product rows flush inside the order row.
		viewHolder.trade_list.setDividerHeight(0);
		// Hidden on every bind because the view may be recycled from a completed or closed order;
		// only statuses 24, 25 and 26 show it again below.
		viewHolder.order_store_deleteBox.setVisibility(View.GONE);
		// A new inner adapter is built on each bind from this order's trade_list, which also
		// overwrites the static OrderStoreAdapterIn.URLS.
		OrderStoreAdapterIn adapterIn = new OrderStoreAdapterIn(context,
				mList.get(position).trade_list, viewHolder.trade_list);
		viewHolder.trade_list.setAdapter(adapterIn);
		// 判断订单的状态
		if (mList.get(cartId).order_statue == 2
				|| mList.get(cartId).order_statue == 19
				|| mList.get(cartId).order_statue == 20
				|| mList.get(cartId).order_statue == 21
				|| mList.get(cartId).order_statue == 22
				|| mList.get(cartId).order_statue == 23) {
			// 待取货
			viewHolder.to_see_code_box.setVisibility(View.VISIBLE);
			viewHolder.not_pay_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.GONE);
			// Statuses 2 and 19 to 23 all share this awaiting-pickup layout.
			viewHolder.order_statue.setText("待取貨");
			// storeType 1 shows a deposit split. The first amount shows order_weit_pay_monew as
			// the deposit paid, and the second shows the total minus that amount through TwoZero;
			// for example, a total of 300 and 100 gives ￥100, then 200 as formatted by
			// SaveTwoZero. Other store types show both stored values unchanged under full-payment
			// labels.
			if (mList.get(cartId).storeType == 1) {
				viewHolder.first_price_text.setText("已付定金");
				viewHolder.second_price_text.setText("門店待付");
				viewHolder
						.order_total_money
						.setText("￥"
								+ mList.get(position).order_weit_pay_monew);
				TwoZero dealTwo = new TwoZero(
						mList.get(position).order_total_money
								- mList.get(position).order_weit_pay_monew);
				viewHolder.order_weit_pay_money.setText("￥"
						+ dealTwo.SaveTwoZero());
				viewHolder.order_total_money.setTextColor(0xff333333);
			} else {
				viewHolder.first_price_text.setText("應付金額");
				viewHolder.second_price_text.setText("已付全款");
				viewHolder
						.order_total_money
						.setText("￥"
								+ mList.get(position).order_total_money);
				viewHolder
						.order_weit_pay_money
						.setText("￥"
								+ mList.get(position).order_weit_pay_monew);
				viewHolder.order_total_money.setTextColor(0xff333333);
				viewHolder.order_weit_pay_money.setTextColor(0xff333333);
			}
		} else if (mList.get(cartId).order_statue == 24) {
			// 已完成
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.VISIBLE);
			viewHolder.delete_box.setVisibility(View.GONE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("已完成");
		} else if (mList.get(cartId).order_statue == 25) {
			// Status 25 uses the same "completed" label as 24 but shows delete_box instead of
			// complete_box.
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.delete_box.setVisibility(View.VISIBLE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("已完成");

		} else if (mList.get(cartId).order_statue == 26) {
			// Status 26 is a closed order: it shows the delete row and the delete icon box.
			viewHolder.to_see_code_box.setVisibility(View.GONE);
			viewHolder.complete_box.setVisibility(View.GONE);
			viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
			viewHolder.delete_box.setVisibility(View.VISIBLE);
			viewHolder.order_statue.setText("訂單關閉");

		}

		// 查看二维码
		viewHolder.to_see_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences(
						"userInfo", 0);
				SharedPreferences.Editor editor = myPre.edit();
				// The order id is handed over through preferences under "orderStoreId" rather than
				// the intent; commit writes synchronously, so the value is stored before the
				// activity starts.
				editor.putInt("orderStoreId", mList.get(cartId).order_id);
				editor.commit();
				// 启动activity
				Intent intent = new Intent(context, TwoDimensionCode.class);
				context.startActivity(intent);

			}
		});
		// 去评价
		viewHolder.toEvaluate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 启动activity
				Intent intent = new Intent(context, EvaluateShowList.class);
				context.startActivity(intent);
			}
		});
		// 删除按钮
		viewHolder.order_store_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only remembers the row and shows the shared overlay; nothing is sent until
				// ensure_delete is tapped.
				beforeNum = cartId;
				delete_order_alert.setVisibility(View.VISIBLE);
			}
		});
		// 跳转到生活管订单详情
		viewHolder.trade_list_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences myPre = context.getSharedPreferences(
						"userInfo", 0);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putInt("orderStoreId", mList.get(cartId).order_id);
				editor.commit();

				// 启动activity
				Intent intent = new Intent(context, OrderStoreDetail.class);
				context.startActivity(intent);
			}
		});

		// These listeners belong to the shared overlay, so every bind replaces the previous set;
		// none of them captures this row, so whichever set is current behaves the same.
		delete_order_alert.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the dimmed backdrop dismisses the dialog without deleting anything.
				delete_order_alert.setVisibility(View.GONE);
				return true;
			}
		});
		alert_box.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes touches on the dialog box itself so that taps inside it are not handled
				// as a backdrop tap.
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
				// beforeNum is read at click time, so the order sent for deletion is the one whose
				// icon was tapped last.
				sendHttpRequest(baseUrl + "/order/delete?orderId="
						+ mList.get(beforeNum).order_id + "&appkey=" + appkey,
						delete_num, "DELETE");

			}
		});
		// 再次訂購
		viewHolder.to_buy_again1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// All three buy-again buttons do the same thing; which one is visible depends on
				// the row's layout.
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

	private void buyAgain(int order_id) {
		// Sent as POST with no body; the order id and appkey travel only in the query string.
		String buyAgainUrl = baseUrl + "/v1.6/user/shopping/again?orderId="
				+ order_id + "&appkey=" + appkey;
		sendHttpRequest(buyAgainUrl, buyAgainStatus, "POST");

	}

	private static class ViewHolder {
		public TextView order_num;
		public TextView order_trade_num;
		public TextView order_statue;
		public TextView order_total_money;
		public TextView order_weit_pay_money;
		public WrapListView trade_list;
		public View trade_list_box;
		public LinearLayout to_see_code_box;
		public LinearLayout complete_box;
		public LinearLayout delete_box;
		public ImageView order_store_delete;
		public LinearLayout order_store_deleteBox;
		public LinearLayout not_pay_box;
		public TextView toEvaluate;
		public TextView to_see_code;
		public TextView first_price_text;
		public TextView second_price_text;
		public TextView to_buy_again1;
		public TextView to_buy_again2;
		public TextView to_buy_again3;

	}

	/**
	 * Runs on a new thread with 8 s connect and read timeouts. The body, read as UTF-8 with line
	 * breaks dropped, is carried in the obj of a message with what = num, which is then
	 * posted. On any exception no message is sent and the screen stays as it is.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
		// A snapshot of beforeNum taken on the calling thread and returned in arg1, so a delete
		// reply removes the row chosen when the request started even if another delete icon is
		// tapped meanwhile.
		final int target = beforeNum;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					// The callers pass either "DELETE" or "POST".
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// HttpURLConnection throws here for error status codes, so a server-side
					// failure follows the same silent path as a network failure.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.arg1 = target;
					message.obj = response.toString();
					// Posting from the worker thread hands the body to myHandler, which handles it
					// on its own looper thread.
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
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the adapter, and handleMessage runs there, where it changes views.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 分析
			switch (msg.what) {
			case delete_num:
				try {
					String dataObj = (String) msg.obj;
					System.out.println(dataObj);
					JSONObject obj = new JSONObject(dataObj);
					// optInt yields 0 when "result" is absent or not numeric, and 0 is treated as
					// success in both cases below.
					int result = obj.optInt("result");
					if (result == 0) {
						// Removal is by index, so with beforeNum 2 at request time the third order
						// is dropped and notifyDataSetChanged redraws the rows.
						mList.remove(msg.arg1);
						notifyDataSetChanged();
						delete_order_alert.setVisibility(View.GONE);
					} else {
						UiUtils.showToast(context, "刪除失敗！");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case buyAgainStatus: {
				String dataObj = (String) msg.obj;
				JSONObject obj;
				try {
					obj = new JSONObject(dataObj);
					int result = obj.optInt("result");
					// Starts as the tishi icon and switches to toast_success only on result 0; it
					// is applied after the branches whatever the result.
					int pos = R.drawable.tishi;
					if (result == 0) {
						pos = R.drawable.toast_success;
						err_con.setText("已添加至購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = 21;
						// On success the hint is hidden after 800 ms through code 21, which also
						// opens the cart.
						myHandler.sendMessageDelayed(message, 800);
					} else if (result == 7) {
						err_con.setText("直郵功能未開通");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						// Every failure branch hides the hint after 1000 ms through log_err_out
						// and stays on this screen.
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);

					} else if (result == 11) {
						err_con.setText("商品由於活動等問題暫時無法加入購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					} else {
						// Any other result shows the server's "msg" text, which is empty if that
						// field is missing.
						err_con.setText(obj.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					}
					toast_icon.setImageResource(pos);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
				break;

			case log_err_out:
				log_err_hint.setVisibility(View.GONE);
				break;
			// Reached only from the buy-again success path: it hides the hint and starts
			// ManageFragment with "tabTo" set to "cart".
			case 21:
				log_err_hint.setVisibility(View.GONE);
				Intent intent = new Intent(context, ManageFragment.class);
				intent.putExtra("tabTo", "cart");
				context.startActivity(intent);

			}
		};
	};

}
