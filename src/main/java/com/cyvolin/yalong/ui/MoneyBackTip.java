/*
 * Sends one refund request for the order named in the intent and closes on success. The submitting
 * flag lets only one request run at a time. refundResponse is the buffer the request fills and
 * myHandler reads.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Refund request for a paid order (extras "orderId", and "orderType" post or store): the refund
 * rules and a reason. The order screens show the request as pending when they load again.
 */
public class MoneyBackTip extends Activity {
	private StringBuilder refundResponse = new StringBuilder();
	private EditText money_back_reason;
	/**
	 * True from a submit until myHandler gets an answer or the send throws; taps in between are
	 * ignored.
	 */
	private boolean submitting = false;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the answer is read, whatever it says, so a refused refund can be sent
			// again.
			submitting = false;
			try {
				JSONObject obj = new JSONObject(refundResponse.toString());
				// Only result 0 closes the screen; otherwise the server's msg is shown and the
				// reason stays for another try.
				if (obj.optInt("result") == 0) {
					UiUtils.showToast(MoneyBackTip.this, "退款申請已提交");
					finish();
				} else {
					UiUtils.showToast(MoneyBackTip.this, obj.optString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_back_tip);
		final String orderId = getIntent().getExtras().getString("orderId");
		((TextView) findViewById(R.id.message_title_name)).setText("申請退款");
		money_back_reason = (EditText) findViewById(R.id.money_back_reason);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.money_back_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String reason = money_back_reason.getText().toString().trim();
				// The reason is checked before the flag is set, so an empty reason never blocks a
				// later tap.
				if (reason.length() == 0) {
					UiUtils.showToast(MoneyBackTip.this, "請填寫退款原因");
					return;
				}
				if (submitting) {
					return;
				}
				submitting = true;
				SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
				try {
					// A new buffer for each request, so an earlier answer is never parsed again.
					refundResponse = new StringBuilder();
					// The reason is URL-encoded and "+" is swapped for "%20", so "too late" goes
					// as "too%20late"; a typed plus is encoded as "%2B" and the swap leaves it
					// alone.
					UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/order/refund?orderId=" + orderId
							+ "&reason=" + URLEncoder.encode(reason, "UTF-8").replace("+", "%20") + "&userId="
							+ myPre.getString("userId", "") + "&token=" + myPre.getString("token", "") + "&appkey="
							+ getResources().getString(R.string.appkey), 1, "POST", refundResponse, myHandler);
				} catch (Exception e) {
					// If the request can't be built, the flag is reset here, since no answer will
					// come to clear it.
					submitting = false;
				}
			}
		});
	}
}
