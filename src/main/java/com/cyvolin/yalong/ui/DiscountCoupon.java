/*
 * Shows the signed-in user's coupons for one of three tabs and fetches them again on every resume
 * and every tab tap. A tab tap sets flag to that tab's index. load then colours the tabs and sends
 * a GET with userId and flag. The handler parses couponList into beans through
 * CouponAdapter.toBean, sets a new adapter, and switches between the list and the empty view. flag
 * and response are shared between load and the handler.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.CouponAdapter;
import com.cyvolin.yalong.bean.CouponBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 優惠券: the user's coupons in three tabs, 未使用 / 已使用 / 已過期 (flag 0, 1, 2), from
 * /coupon/mine; 券碼兌換 opens CouponCenter. Reached from the user tab (login gated).
 */
public class DiscountCoupon extends Activity implements OnClickListener {
	private TextView[] tabs;
	private ListView coupon_list;
	private TextView no_coupon;
	private String baseUrl, appkey;
	/**
	 * Index into tabs, sent to the server unchanged, so the order of the tabs array decides which
	 * flag each tab requests.
	 */
	private int flag = 0;
	/**
	 * Message code that load hands to the request and the handler checks; messages with any other
	 * what are ignored.
	 */
	private final int coupon_num = 1;
	/**
	 * Replaced by a fresh builder on each load, handed to the request, and parsed by the handler.
	 */
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_coupon);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("優惠券");
		coupon_list = (ListView) findViewById(R.id.coupon_list);
		no_coupon = (TextView) findViewById(R.id.no_coupon);
		tabs = new TextView[] {(TextView) findViewById(R.id.coupon_tab_unused),
				(TextView) findViewById(R.id.coupon_tab_used), (TextView) findViewById(R.id.coupon_tab_expired)};
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		findViewById(R.id.message_back_btn).setOnClickListener(this);
		findViewById(R.id.message_right_name).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list each time the screen comes back,
		// for example from CouponCenter.
		load();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_back_btn:
			finish();
			break;
		case R.id.message_right_name:
			startActivity(new Intent(this, CouponCenter.class));
			break;
		default:
			// Only the three tabs reach the default branch, since the two buttons have their own
			// cases. They are matched by identity, so tapping the third tab sets flag to 2.
			for (int i = 0; i < tabs.length; i++) {
				if (tabs[i] == v) {
					flag = i;
				}
			}
			load();
			break;
		}
	}

	// Fetches the coupons of the current tab and marks the tab.
	private void load() {
		for (int i = 0; i < tabs.length; i++) {
			// The tab at index flag gets the highlight colour and the others a plain one, so the
			// marking always follows flag.
			tabs[i].setTextColor(i == flag ? 0xffe31436 : 0xff333333);
		}
		// Falls back to an empty userId when none is stored, and the request is still sent with
		// it.
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/coupon/mine?userId=" + userId + "&flag=" + flag + "&appkey=" + appkey,
				coupon_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == coupon_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// Only result 0 changes the screen; any other result leaves the previous list
					// and shows nothing.
					if (jsonObject.optInt("result") == 0) {
						List<CouponBean> list = new ArrayList<CouponBean>();
						JSONArray couponList = jsonObject.getJSONArray("couponList");
						for (int i = 0; i < couponList.length(); i++) {
							list.add(CouponAdapter.toBean(couponList.getJSONObject(i)));
						}
						// A new adapter per reply replaces the old rows entirely, so switching
						// tabs never mixes coupons of two flags.
						coupon_list.setAdapter(new CouponAdapter(DiscountCoupon.this, list, null));
						coupon_list.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
						no_coupon.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
