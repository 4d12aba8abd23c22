/*
 * Lists claimable coupons and claims one per tap, reloading after each claim so the ticks follow
 * the server. load runs on every onResume, so the list also refreshes on first display and on
 * return from login. List and claim replies use separate builders and message codes, and myHandler
 * handles both. The list reply rebuilds coupons and received, and a new CouponAdapter is set on
 * them. received holds the ids of coupons already claimed, and taps on those send nothing.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.CouponAdapter;
import com.cyvolin.yalong.bean.CouponBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Claim coupons (an overlay): the coupons on offer for the extra goodId's goods, or all of them
 * when it is empty (the cart's 去領券). A tap claims one (/coupon/receive); claimed ones show the
 * tick. Logged out, a tap opens login. Its callers read no result.
 */
public class CouponPromotionSel extends Activity {
	private ListView coupon_sel_list;
	private View no_coupon;
	private String baseUrl, appkey, goodId;
	private List<CouponBean> coupons = new ArrayList<CouponBean>();
	/**
	 * Ids that the list reply marks with received 1; checked before a claim is sent.
	 */
	private Set<Integer> received = new HashSet<Integer>();
	private final int list_num = 1;
	private final int receive_num = 2;
	/**
	 * One builder per request kind, so a claim reply never overwrites the list body being parsed.
	 */
	private StringBuilder response_list, response_receive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_promotion_sel);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		goodId = getIntent().getStringExtra("goodId");
		// A missing extra is treated like an empty one, so the URL never carries null.
		if (goodId == null) {
			goodId = "";
		}
		coupon_sel_list = (ListView) findViewById(R.id.coupon_sel_list);
		no_coupon = findViewById(R.id.no_coupon);
		OnClickListener close = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// Both the dim background and the close button finish the overlay.
		findViewById(R.id.coupon_sel_bg).setOnClickListener(close);
		findViewById(R.id.coupon_sel_close).setOnClickListener(close);
		// Taps inside the box do not reach the dim background.
		findViewById(R.id.coupon_sel_box).setClickable(true);
		coupon_sel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
				// An empty user entry counts as logged out, and the tap opens login instead of
				// claiming.
				if (myPre.getString("user", "").equals("")) {
					SharedPreferences.Editor editor = getSharedPreferences("afterLogin", MODE_PRIVATE).edit();
					editor.putString("whichClass", "buyCart");
					editor.commit();
					startActivity(new Intent(CouponPromotionSel.this, LoginActivity.class));
				} else if (!received.contains(coupons.get(position).id)) {
					response_receive = new StringBuilder();
					UiUtils.sendHttpRequest(baseUrl + "/coupon/receive?userId=" + myPre.getString("userId", "")
							+ "&couponId=" + coupons.get(position).id + "&appkey=" + appkey, receive_num, "PUT",
							response_receive, myHandler);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		response_list = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/coupon/receivelist?userId=" + userId + "&goodId=" + goodId
				+ "&appkey=" + appkey, list_num, "GET", response_list, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The try covers both cases, so a bad body is only logged.
				switch (msg.what) {
				case list_num:
					JSONObject jsonObject = new JSONObject(response_list.toString());
					if (jsonObject.optInt("result") == 0) {
						coupons.clear();
						// Both are rebuilt from each reply, so the ticks reflect only the latest
						// list.
						received.clear();
						JSONArray couponList = jsonObject.getJSONArray("couponList");
						for (int i = 0; i < couponList.length(); i++) {
							CouponBean coupon = CouponAdapter.toBean(couponList.getJSONObject(i));
							coupons.add(coupon);
							if (couponList.getJSONObject(i).optInt("received") == 1) {
								received.add(coupon.id);
							}
						}
						// A fresh adapter is set on each list reply, over the same two
						// collections.
						coupon_sel_list.setAdapter(new CouponAdapter(CouponPromotionSel.this, coupons, received));
						coupon_sel_list.setVisibility(coupons.isEmpty() ? View.GONE : View.VISIBLE);
						no_coupon.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
					}
					break;
				case receive_num:
					JSONObject receive = new JSONObject(response_receive.toString());
					UiUtils.showToast(CouponPromotionSel.this, receive.optString("msg"));
					// Reload whatever the claim result, so the list and ticks match the server.
					load();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
