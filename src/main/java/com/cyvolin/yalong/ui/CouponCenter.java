/*
 * Sends the typed code as a POST with the stored userId and shows the server's msg as a toast
 * whatever the outcome. The response builder is created on each tap and read by myHandler when the
 * exchange_num message arrives. Result 0 finishes the screen.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 券碼中心: exchanges a coupon code for its coupon (/coupon/exchange) and closes, back to the
 * coupon list. Reached from DiscountCoupon's 券碼兌換 and the after-login target CouponCenter.
 */
public class CouponCenter extends Activity {
	private EditText coupon_code;
	private String baseUrl, appkey;
	private final int exchange_num = 1;
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_center);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("券碼中心");
		coupon_code = (EditText) findViewById(R.id.coupon_code);
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.coupon_exchange).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces around the code are dropped; an empty code stops here with a toast and
				// sends no request.
				String code = coupon_code.getText().toString().trim();
				if (code.equals("")) {
					UiUtils.showToast(CouponCenter.this, "請輸入券碼");
					return;
				}
				String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
				response = new StringBuilder();
				// Uri.encode keeps characters such as & or spaces in the code from breaking the
				// query.
				UiUtils.sendHttpRequest(baseUrl + "/coupon/exchange?userId=" + userId + "&code=" + Uri.encode(code)
						+ "&appkey=" + appkey, exchange_num, "POST", response, myHandler);
			}
		});
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == exchange_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// The msg is shown before the result check, so failures are reported too; a
					// missing msg gives an empty toast.
					UiUtils.showToast(CouponCenter.this, jsonObject.optString("msg"));
					if (jsonObject.optInt("result") == 0) {
						// Only success closes the screen; on failure the code stays in the field
						// for editing.
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
