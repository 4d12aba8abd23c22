/*
 * Lists the goods in the cart entries selected for an order. If "userInfo" holds no user, it
 * records "buyCart" under "whichClass" in "afterLogin" and opens LoginActivity; otherwise it reads
 * the selected cart ids from "myCartIdPre" and asks UiUtils.sendHttpRequest to fill
 * getCartDataResponse and message myHandler with getCartData. The handler flattens each group's
 * "shoppingCartModel" entries into one list of beans for the ListView. When the "isZiti" extra is
 * "ziti", the warehouse name is left null.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ConfirmOrderByselfAdapter;
import com.cyvolin.yalong.bean.ConfirmOrderByselfBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 订单 商品清单
 * 
 */
public class OrderGoodList extends Activity {

	private String baseUrl;
	private String appkey;

	private ImageView backBtn;
	private TextView messageTitle;
	private ListView pro_list;
	private String userId = "";
	private String token = "";
	/**
	 * Read from the launch intent; the handler compares it with "ziti" for every row.
	 */
	private String isZiti;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_good_list);

		// The launching intent must carry extras containing "isZiti".
		isZiti = getIntent().getExtras().getString("isZiti");

		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		String user = sharedPreferences.getString("user", "");
		// With no stored user, no request is sent and the views are not looked up; the login
		// screen opens on top of this one.
		if (user.equals("")) {
			SharedPreferences AfterLogin = getSharedPreferences("afterLogin",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = AfterLogin.edit();
			// Stored under "whichClass" in "afterLogin" before the login screen opens.
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(OrderGoodList.this, LoginActivity.class);
			startActivity(intent);
		} else {
			baseUrl = getResources().getString(R.string.baseurl);
			appkey = getResources().getString(R.string.appkey);
			SharedPreferences myPre = getSharedPreferences("myCartIdPre", MODE_PRIVATE);
			// The stored cart id string is inserted unchanged into the cartIds query parameter.
			final String cartIdList = myPre.getString("cartIdSel", "");
			initial();

			String getCartDataUrl = baseUrl + "/order/carttariff?cartIds="
					+ cartIdList + "&appkey=" + appkey;
			// A fresh builder is set before the request so that the handler reads only this
			// response.
			getCartDataResponse = new StringBuilder();
			UiUtils.sendHttpRequest(getCartDataUrl, getCartData, "GET", getCartDataResponse, myHandler);

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		String user = sharedPreferences.getString("user", "");
		if (!user.equals("")) {
			// Token and user id are re-read on every resume, so a login done on the screen opened
			// above is picked up here.
			token = sharedPreferences.getString("token", "");
			userId = sharedPreferences.getString("userId", "");
			try {
				new JSONObject(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Page tracking starts only when a user is stored.
			TCAgent.onPageStart(this, "商品清單");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "商品清單");
	}

	private void initial() {
		messageTitle = (TextView) findViewById(R.id.message_title_name);
		pro_list = (ListView) findViewById(R.id.pro_list);
		messageTitle.setText("商品清單");
		backBtn = (ImageView) findViewById(R.id.message_back_btn);
	}
	/**
	 * Filled by UiUtils.sendHttpRequest and read by the handler when the getCartData message
	 * arrives.
	 */
	private StringBuilder getCartDataResponse = new StringBuilder();
	private final int getCartData = 1;
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case getCartData:
					String goodsData = getCartDataResponse.toString();
					try {
						JSONObject getCartDataResObj = new JSONObject(goodsData);
						// optInt returns 0 when "result" is absent, so a missing result counts as
						// success.
						int result = getCartDataResObj.optInt("result");
						if (result == 0) {
							List<ConfirmOrderByselfBean> confirmOrderByselfBeanList = new ArrayList<ConfirmOrderByselfBean>();
							JSONArray idcardList = getCartDataResObj
									.getJSONArray("shoppingCartTariffs");
							// Rows are flattened across groups: two groups with 3 and 1 entries
							// give 4 rows, in group order.
							for (int j = 0; j < idcardList.length(); j++) {
								for (int i = 0; i < idcardList.getJSONObject(j)
										.getJSONArray("shoppingCartModel").length(); i++) {
									JSONObject cartObject = idcardList.getJSONObject(j)
											.getJSONArray("shoppingCartModel")
											.getJSONObject(i);
									ConfirmOrderByselfBean confirmOrderByselfBean = new ConfirmOrderByselfBean();
									confirmOrderByselfBean.trade_img = cartObject
											.getString("imgpath");
									if (!isZiti.equals("ziti")) {
										// The warehouse name comes from the enclosing group, so
										// all rows of one group share it.
										confirmOrderByselfBean.warehouseName = idcardList
												.getJSONObject(j).getString(
														"warehouseName");
									} else {
										confirmOrderByselfBean.warehouseName = null;
									}
									confirmOrderByselfBean.trade_title = cartObject
											.getString("title");
									confirmOrderByselfBean.trade_price = cartObject
											.getDouble("price");
									confirmOrderByselfBean.trade_num = cartObject
											.getInt("quantity");
									// optInt gives 0 when "goodsInActivity" is absent.
									confirmOrderByselfBean.isActivity = cartObject
											.optInt("goodsInActivity");
									confirmOrderByselfBeanList
											.add(confirmOrderByselfBean);
								}
							}

							// A new adapter is built for each response, replacing any earlier list
							// content.
							ConfirmOrderByselfAdapter confirmOrderByselfAdapter = new ConfirmOrderByselfAdapter(
									OrderGoodList.this, confirmOrderByselfBeanList);
							pro_list.setAdapter(confirmOrderByselfAdapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				default:
					break;
			}
		}
	};
}
