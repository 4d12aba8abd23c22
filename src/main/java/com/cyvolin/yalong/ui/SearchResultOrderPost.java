/*
 * Lists the user's direct-mail orders (type=1) that match a keyword stored under "searchText" in
 * "userInfo", 20 a page. Refresh resets pageNo to 1, load-more increments it, and showPage rolls
 * it back when the server reports failure. Row buttons reach orderCallback, which either opens
 * another screen with the order's data or sends an action through act. act records which action it
 * sent and for which order, so myHandler can choose the right message and follow-up. A successful
 * action reloads the list from page 1.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.OrderNormalAdapter;
import com.cyvolin.yalong.utils.OrderCallback;
import com.cyvolin.yalong.utils.OrderStoreBeanIn;
import com.cyvolin.yalong.utils.OrderStoreBeanOut;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The direct-mail twin of SearchResultOrder: the user's direct-mail orders matching the keyword
 * SearchOrderInput left in "userInfo" (searchText), 20 a page, in OrderNormalAdapter rows whose
 * buttons act as on the order list.
 */
public class SearchResultOrderPost extends Activity {
	/**
	 * Message codes: list replies go to showPage, and every other code is treated as an action
	 * reply.
	 */
	private final int getOrderListStatus = 1, actionStatus = 2;
	/**
	 * Separate builders keep a list reply and an action reply from mixing; each request starts
	 * with a fresh one.
	 */
	private StringBuilder getOrderListResponse = new StringBuilder(), actionResponse = new StringBuilder();
	private List<OrderStoreBeanOut> orderList = new ArrayList<OrderStoreBeanOut>();
	private OrderNormalAdapter orderAdapter;
	private SmartRefreshLayout refreshLayout;
	private ListView order_normal_list;
	private View noOrder;
	private String searchText, userId, baseUrl, appkey;
	/**
	 * Changed before the request is sent, and stepped back by showPage if the reply reports
	 * failure.
	 */
	private int pageNo = 1;
	/** The row action whose reply is awaited, and its order. */
	private String action = "";
	private int actionOrderId;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// List replies stop both spinners before parsing, because either gesture may have
				// started the request.
				if (msg.what == getOrderListStatus) {
					refreshLayout.finishRefresh();
					refreshLayout.finishLoadMore();
					showPage(new JSONObject(getOrderListResponse.toString()));
					return;
				}
				JSONObject obj = new JSONObject(actionResponse.toString());
				int result = obj.optInt("result");
				// buyAgain is handled on its own: success jumps to the cart tab of ManageFragment.
				if (action.equals("buyAgain")) {
					if (result == 0) {
						UiUtils.showToast(SearchResultOrderPost.this, "已添加至購物車");
						Intent intent = new Intent(SearchResultOrderPost.this, ManageFragment.class);
						intent.putExtra("tabTo", "cart");
						startActivity(intent);
					} else {
						// Results 7 and 11 get fixed messages; any other failure shows the
						// server's msg.
						UiUtils.showToast(SearchResultOrderPost.this, result == 7 ? "直郵功能未開通"
								: result == 11 ? "商品由於活動等問題暫時無法加入購物車" : obj.optString("msg"));
					}
				} else if (result != 0) {
					// The failure text follows the recorded action; anything other than cancel or
					// confirm-receipt is worded as a delete.
					UiUtils.showToast(SearchResultOrderPost.this, action.equals("cancelOrder") ? "取消失敗！"
							: action.equals("sureOrder") ? "確認收貨失敗！" : "刪除失敗！");
				} else {
					if (action.equals("sureOrder")) {
						// Stores the order id in "userInfo" under orderStoreId before TakeFinish
						// opens.
						getSharedPreferences("userInfo", MODE_PRIVATE).edit().putInt("orderStoreId", actionOrderId).commit();
						startActivity(new Intent(SearchResultOrderPost.this, TakeFinish.class));
					}
					// Refreshing reloads page 1, so the list shows the order's new state or drops
					// a deleted order.
					refreshLayout.autoRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse errors are reported as a load failure or an action failure, depending on
				// which reply was being handled.
				UiUtils.showToast(SearchResultOrderPost.this, msg.what == getOrderListStatus ? "加載失敗！" : "操作失敗！");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_order);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		userId = myPre.getString("userId", "");
		// An empty string when no keyword is stored, which then goes out as an empty search
		// parameter.
		searchText = myPre.getString("searchText", "");
		((TextView) findViewById(R.id.search_text)).setText(searchText);
		order_normal_list = (ListView) findViewById(R.id.order_normal_qb_list);
		noOrder = findViewById(R.id.no_order_normal_qb);
		orderAdapter = new OrderNormalAdapter(this, orderList, orderCallback);
		order_normal_list.setAdapter(orderAdapter);
		order_normal_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchResultOrderPost.this, OrderDetail.class);
				// The id is passed as a String, together with nowType "1".
				intent.putExtra("orderId", orderList.get(position).order_id + "");
				intent.putExtra("nowType", "1");
				startActivity(intent);
			}
		});
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.serch_result_back).setOnClickListener(back);
		// Tapping the search box closes the page, the same as the back button.
		findViewById(R.id.search_result_serchBox).setOnClickListener(back);
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		refreshLayout.setRefreshHeader(new WaterDropHeader(getApplicationContext()));
		// Starts the first load through the refresh listener, which fetches page 1.
		refreshLayout.autoRefresh();
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshlayout) {
				// A refresh always restarts at page 1, and showPage then replaces the whole list.
				pageNo = 1;
				loadPage();
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshlayout) {
				// Incremented before the request. For example, if load-more takes pageNo from 2 to
				// 3 and page 3 fails, showPage sets it back to 2.
				pageNo++;
				loadPage();
			}
		});
	}

	private void loadPage() {
		getOrderListResponse = new StringBuilder();
		// Uses the same 20-row page size as showPage's no-more-data test.
		UiUtils.sendHttpRequest(baseUrl + "/order/ordersearch?type=1&search=" + Uri.encode(searchText) + "&pageNo=" + pageNo
				+ "&userId=" + userId + "&pageSize=20&appkey=" + appkey, getOrderListStatus, "GET", getOrderListResponse,
				myHandler);
	}

	/** Reads the rows as OrderListTabView does; page 1 replaces the list. */
	private void showPage(JSONObject obj) throws Exception {
		// On failure nothing is shown, and a load-more page is given back so the next attempt asks
		// for it again.
		if (obj.optInt("result") != 0) {
			if (pageNo > 1) {
				pageNo--;
			}
			return;
		}
		JSONArray rows = obj.getJSONArray("data");
		if (pageNo == 1) {
			orderList.clear();
		}
		for (int i = 0; i < rows.length(); i++) {
			JSONObject entity = rows.getJSONObject(i);
			OrderStoreBeanOut order = new OrderStoreBeanOut();
			order.order_info = entity.toString();
			order.order_num = entity.getString("outOrderNo");
			// quantity is read with optString, so a missing value gives "" instead of aborting the
			// page; the other fields throw when absent.
			order.order_trade_num = entity.optString("quantity");
			order.order_statue = entity.getInt("status");
			order.refundStatus = entity.getInt("refundStatus");
			order.printFlag = entity.getInt("printFlag");
			order.refundMoney = entity.getString("refundMoney");
			order.order_id = entity.getInt("id");
			order.order_total_money = entity.getDouble("actualPrice");
			order.trade_list = new ArrayList<OrderStoreBeanIn>();
			JSONArray goods = entity.getJSONArray("orderGoods");
			for (int j = 0; j < goods.length(); j++) {
				OrderStoreBeanIn good = new OrderStoreBeanIn();
				good.trade_img = goods.getJSONObject(j).getString("image");
				good.trade_num = goods.getJSONObject(j).getInt("quantity");
				good.trade_price = goods.getJSONObject(j).getDouble("price");
				good.trade_title = goods.getJSONObject(j).getString("title");
				order.trade_list.add(good);
			}
			orderList.add(order);
		}
		orderAdapter.notifyDataSetChanged();
		noOrder.setVisibility(orderList.isEmpty() ? View.VISIBLE : View.GONE);
		order_normal_list.setVisibility(orderList.isEmpty() ? View.GONE : View.VISIBLE);
		// Fewer than 20 rows marks the last page and stops further load-more.
		refreshLayout.setNoMoreData(rows.length() < 20);
	}

	private OrderCallback orderCallback = new OrderCallback() {
		@Override
		public void click(View v) {
			// The adapter puts the action name, the order id and the row index into these tags;
			// tag_OrderInfo holds the index into orderList.
			final String opWay = (String) v.getTag(R.id.tag_OrderOpWay);
			final int orderId = (Integer) v.getTag(R.id.tag_OrderId);
			OrderStoreBeanOut order = orderList.get((Integer) v.getTag(R.id.tag_OrderInfo));
			Intent intent = null;
			if (opWay.equals("goPay") || opWay.equals("checkExpress")) {
				// Pay and express screens receive the order JSON through "orderPayInfo" rather
				// than through extras.
				SharedPreferences.Editor editor = getSharedPreferences("orderPayInfo", MODE_PRIVATE).edit();
				editor.putString("orderInfo", order.order_info);
				if (opWay.equals("goPay")) {
					// Only the pay path also sets nowType "orderList" and payWay "post".
					editor.putString("nowType", "orderList");
					editor.putString("payWay", "post");
				}
				editor.commit();
				intent = new Intent(SearchResultOrderPost.this, opWay.equals("goPay") ? PayCenter.class : ExpressDetail.class);
			} else if (opWay.equals("goMoneyBack")) {
				intent = new Intent(SearchResultOrderPost.this, MoneyBackTip.class);
				intent.putExtra("orderId", orderId + "");
				intent.putExtra("orderType", "post");
			} else if (opWay.equals("goComment")) {
				// The review list reads the order id from orderStoreId in "userInfo".
				getSharedPreferences("userInfo", MODE_PRIVATE).edit().putInt("orderStoreId", orderId).commit();
				intent = new Intent(SearchResultOrderPost.this, EvaluateShowList.class);
			} else if (opWay.equals("buyAgain")) {
				// buyAgain is sent at once, with no confirmation dialog.
				act(opWay, orderId, "POST", "/v1.6/user/shopping/again?orderId=" + orderId);
			} else {
				// Any other opWay is confirmed first. deleteOrder uses the delete path,
				// cancelOrder sets status 26 and everything else sets 9; for example, cancelOrder
				// on order 42 gives /order/updatestatus?orderId=42&orderStatus=26.
				final String path = opWay.equals("deleteOrder") ? "/order/delete?orderId=" + orderId
						: "/order/updatestatus?orderId=" + orderId + "&orderStatus=" + (opWay.equals("cancelOrder") ? 26 : 9);
				new AlertDialog.Builder(SearchResultOrderPost.this)
						.setMessage(opWay.equals("cancelOrder") ? "確定取消該訂單嗎？"
								: opWay.equals("sureOrder") ? "確認收貨該訂單嗎？" : "確定刪除該訂單嗎？")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the delete is sent as DELETE; the status changes are sent
								// as POST.
								act(opWay, orderId, opWay.equals("deleteOrder") ? "DELETE" : "POST", path);
							}
						}).setNegativeButton("取消", null).show();
			}
			// Only the screen-opening branches set intent; the others send a request or show a
			// dialog.
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	private void act(String opWay, int orderId, String method, String path) {
		// Recorded before sending so myHandler knows which reply it is reading and which order it
		// concerns.
		action = opWay;
		actionOrderId = orderId;
		actionResponse = new StringBuilder();
		// Every path already carries a query string, so appkey is appended with "&".
		UiUtils.sendHttpRequest(baseUrl + path + "&appkey=" + appkey, actionStatus, method, actionResponse, myHandler);
	}
}
