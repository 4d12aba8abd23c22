/*
 * Paged order search results. The keyword saved under "searchText" in the "userInfo" preferences
 * is sent to the ordersearch endpoint, and the results are shown through OrderStoreAdapterOut.
 * SmartRefreshLayout drives loading: pull-to-refresh resets pageNo to 1 and load-more increments
 * it. Both send a GET with getOrderListResponse and myHandler, and the handler parses that builder
 * when message 1 arrives. Parsed orders become OrderStoreBeanOut objects, each holding its goods
 * as OrderStoreBeanIn items, and they replace or extend orderStoreBeanOutList. When a later page
 * fails, pageNo is rolled back so that page is requested again.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.OrderStoreAdapterOut;
import com.cyvolin.yalong.utils.OrderStoreBeanIn;
import com.cyvolin.yalong.utils.OrderStoreBeanOut;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultOrder extends Activity {
	private ImageView backBtn;
	private LinearLayout serchBox,noOrder;
	private String searchText;
	private TextView search_text;
	SharedPreferences myPre, mySystemPre;
	private SmartRefreshLayout refreshLayout;
	/**
	 * Status code passed with each request and matched by the handler's switch.
	 */
	private final int getOrderListStatus = 1;
	/**
	 * A fresh builder is created before every request, so the handler parses the current request's
	 * builder and not text from an earlier page.
	 */
	private StringBuilder getOrderListResponse = new StringBuilder();
	private String appkey, baseUrl;
	/**
	 * One-based page of the latest request; the handler uses it to decide between replacing and
	 * appending.
	 */
	private int pageNo = 1;
	private OrderStoreAdapterOut orderAdapter;
	private ListView order_normal_list;
	private String userId = "";
	/**
	 * The adapter is given this same list, so changing it and then calling notifyDataSetChanged
	 * updates the view.
	 */
	private List<OrderStoreBeanOut> orderStoreBeanOutList = new ArrayList<OrderStoreBeanOut>();
	/**
	 * Stays true until the first successful response creates the adapter.
	 */
	private boolean isFirstLoad = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_order);
		
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		userId = getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("userId", "");
		mySystemPre = getSharedPreferences("mySystemPre",
				Context.MODE_PRIVATE);

		initial();

		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		serchBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "搜索订单结果页");
		// Re-read on every resume so later requests use the current user id.
		userId = getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("userId", "");
		// searchText is read once in initial(), so the header shows the keyword saved before this
		// screen opened.
		search_text.setText(searchText);
		search_text.setTextColor(0xFF333333);
	}
	
	@ Override
	public void onPause() {
	  super.onPause();
	  TCAgent.onPageEnd(this, "搜索订单结果页");
	}
	
	
	/**
	 * 初始化布局方法
	 */
	private void initial() {
		backBtn = (ImageView) findViewById(R.id.serch_result_back);
		serchBox = (LinearLayout) findViewById(R.id.search_result_serchBox);
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		search_text = (TextView) findViewById(R.id.search_text);
		order_normal_list = (ListView) findViewById(R.id.order_normal_qb_list);
		noOrder = (LinearLayout) findViewById(R.id.no_order_normal_qb);

		// Written by SearchOrderInput just before it starts this screen; defaults to an empty
		// string.
		searchText = getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("searchText", "");

		/**
		 * 下拉刷新控件
		 * */
		RefreshHeader header = new WaterDropHeader(getApplicationContext());
		header.setPrimaryColors(0xFFE31436);
		refreshLayout.setRefreshHeader(header);
		// Starts a refresh on entry without a pull gesture; the refresh listener below loads page
		// 1.
		refreshLayout.autoRefresh();// 第一次进入触发自动刷新

		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setDisableContentWhenLoading(true);// 加载时禁止列表滑动
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshlayout) {
				// A refresh always restarts at page 1, which makes the handler clear the list.
				pageNo = 1;
				getOrderListResponse = new StringBuilder();
				// The keyword is URI-encoded; pageSize 20 here must match the 20 the handler
				// compares against.
				UiUtils.sendHttpRequest(baseUrl
						+ "/order/ordersearch?type=0&search=" + Uri.encode(searchText)
						+ "&pageNo=" + pageNo + "&userId=" + userId
						+ "&pageSize=20&appkey=" + appkey, getOrderListStatus,
						"GET", getOrderListResponse, myHandler);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshlayout) {
				// Incremented before the request; if this page fails the handler decrements it,
				// e.g. a failure at page 3 leaves pageNo at 2, so the next load-more asks for page
				// 3 again.
				pageNo++;
				getOrderListResponse = new StringBuilder();
				UiUtils.sendHttpRequest(baseUrl
						+ "/order/ordersearch?type=0&search=" + Uri.encode(searchText)
						+ "&pageNo=" + pageNo + "&userId=" + userId
						+ "&pageSize=20&appkey=" + appkey, getOrderListStatus,
						"GET", getOrderListResponse, myHandler);
			}
		});
	}

	/**
	 * Created while the activity is constructed, so messages run on the main thread and may touch
	 * views.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case getOrderListStatus:
				try {
					// Both indicators stop before parsing, so they end even when parsing fails.
					refreshLayout.finishRefresh();
					refreshLayout.finishLoadMore();
					String orderListData = getOrderListResponse.toString();
					JSONObject orderList = new JSONObject(orderListData);
					int result = orderList.optInt("result");
					// A result of 0 means success; any other value on a later page reverts pageNo.
					if (result == 0) {
						JSONArray jsonArray = orderList.getJSONArray("data");
						// Page 1 replaces the list; later pages append to it.
						if (pageNo == 1) {
							orderStoreBeanOutList.clear();
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject orderItem = jsonArray.getJSONObject(i);
							OrderStoreBeanOut orderStoreBeanOut = new OrderStoreBeanOut();
							orderStoreBeanOut.storeType = orderItem
									.getInt("storeType");
							// The whole order JSON is kept as text alongside the extracted fields.
							orderStoreBeanOut.order_info = orderItem
									.toString();
							orderStoreBeanOut.order_num = orderItem
									.getString("outOrderNo");
							orderStoreBeanOut.orderCode = orderItem
									.getString("postcode");
							// optString gives an empty string for a missing quantity; the get*
							// calls throw on a missing key, which aborts this page through the
							// catch below.
							orderStoreBeanOut.order_trade_num = orderItem.optString("quantity");
							orderStoreBeanOut.order_statue = orderItem
									.getInt("status");
							orderStoreBeanOut.refundStatus = orderItem
									.getInt("refundStatus");
							orderStoreBeanOut.printFlag = orderItem.getInt("printFlag");
							orderStoreBeanOut.refundMoney = orderItem
									.getString("refundMoney");
							orderStoreBeanOut.order_id = orderItem
									.getInt("id");
							orderStoreBeanOut.order_total_money = orderItem
									.getDouble("actualPrice");
							orderStoreBeanOut.order_weit_pay_monew = orderItem
									.getDouble("depositPrice");
							List<OrderStoreBeanIn> orderStoreBeanInList = new ArrayList<OrderStoreBeanIn>();
							// Each order's orderGoods array becomes its trade_list, in response
							// order.
							for (int j = 0; j < jsonArray.optJSONObject(i)
									.optJSONArray("orderGoods").length(); j++) {
								JSONObject good = jsonArray.optJSONObject(i)
										.optJSONArray("orderGoods")
										.getJSONObject(j);
								OrderStoreBeanIn orderStoreBeanIn = new OrderStoreBeanIn();
								orderStoreBeanIn.trade_img = good
										.getString("image");
								orderStoreBeanIn.trade_num = good
										.getInt("quantity");
								orderStoreBeanIn.trade_price = good
										.getDouble("price");
								orderStoreBeanIn.trade_title = good
										.getString("title");
								orderStoreBeanIn.goodinfoId = good.getString("goodinfoId");
								orderStoreBeanInList.add(orderStoreBeanIn);
							}
							orderStoreBeanOut.trade_list = orderStoreBeanInList;
							orderStoreBeanOutList.add(orderStoreBeanOut);
						}
						// 加载订单列表
						if (isFirstLoad) {
							// The adapter is built once with the shared list; later responses only
							// notify it.
							orderAdapter = new OrderStoreAdapterOut(
									SearchResultOrder.this,
									orderStoreBeanOutList);
							order_normal_list.setAdapter(orderAdapter);
							isFirstLoad = false;
						} else {
							orderAdapter.notifyDataSetChanged();
						}
						// The empty-state view replaces the list when no orders are held, e.g.
						// after a page 1 with no results.
						if(orderStoreBeanOutList.size() > 0){
							noOrder.setVisibility(View.GONE);
							order_normal_list.setVisibility(View.VISIBLE);
						} else {
							noOrder.setVisibility(View.VISIBLE);
							order_normal_list.setVisibility(View.GONE);
						}
						// A full page of 20 means more may exist, e.g. 20 items keep load-more
						// enabled while 7 mark the end.
						if (jsonArray.length() == 20) {
							refreshLayout.setNoMoreData(false);
						} else {
							refreshLayout.setNoMoreData(true);
						}
					} else if (pageNo > 1) {
						pageNo--;
					}
				} catch (Exception e) {
					// Parse errors land here; page 1 stays at 1, so the next refresh retries it.
					if (pageNo > 1) {
						pageNo--;
					}
				}

				break;
			}
		}
	};

}
