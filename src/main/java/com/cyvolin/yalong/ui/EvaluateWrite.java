/*
 * Sends one written review for a goods item of the stored order and closes the screen when the
 * server accepts it. Submit trims the text, rejects empty input, and blocks repeat taps with
 * submitting. It then URL-encodes the text and sends a PUT to /order/comment with userId,
 * orderStoreId and token from userInfo. The handler clears submitting and either finishes with
 * data for the caller or toasts the server's msg.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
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
 * Writes the review of one goods (extras "goodinfoId", "title") of the order EvaluateShowList
 * shows (userInfo orderStoreId). A saved review returns result 4 with isEvaluate "yes".
 */
public class EvaluateWrite extends Activity {
	private StringBuilder commentResponse = new StringBuilder();
	/**
	 * True from a submit until the handler runs or building the request throws; taps in between
	 * return at once.
	 */
	private boolean submitting = false;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before parsing, so even an unreadable reply lets the user submit again.
			submitting = false;
			try {
				JSONObject obj = new JSONObject(commentResponse.toString());
				if (obj.optInt("result") == 0) {
					// EvaluateShowList tells whether this was the order's last goods to review.
					boolean last = getSharedPreferences("userInfo", MODE_PRIVATE).getBoolean("isLastOneEvaluate", false);
					UiUtils.showToast(EvaluateWrite.this, last ? "評價完成，感謝您的支持" : "評價成功");
					Intent data = new Intent();
					data.putExtra("isEvaluate", "yes");
					setResult(4, data);
					finish();
				} else {
					UiUtils.showToast(EvaluateWrite.this, obj.optString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate_write);
		// -1 when the extra is missing, and that value is sent as goodinfoId.
		final int goodinfoId = getIntent().getIntExtra("goodinfoId", -1);
		((TextView) findViewById(R.id.message_title_name)).setText("發表評價");
		((TextView) findViewById(R.id.evaluate_good_title)).setText(getIntent().getStringExtra("title"));
		final EditText content = (EditText) findViewById(R.id.evaluate_content);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.evaluate_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = content.getText().toString().trim();
				// Because of trim, text made only of spaces counts as empty and is not sent.
				if (text.length() == 0) {
					UiUtils.showToast(EvaluateWrite.this, "請填寫評價內容");
					return;
				}
				if (submitting) {
					return;
				}
				submitting = true;
				SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
				try {
					// A fresh builder per submit, so the handler never parses a previous reply
					// together with this one.
					commentResponse = new StringBuilder();
					// URLEncoder writes a space as "+", which the replace turns into "%20", so
					// "good item" is sent as "good%20item". A literal "+" was already encoded as
					// "%2B", so the replace leaves it alone. orderId is -1 if orderStoreId is not
					// stored.
					UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/order/comment?userId="
							+ myPre.getString("userId", "") + "&orderId=" + myPre.getInt("orderStoreId", -1) + "&goodinfoId="
							+ goodinfoId + "&content=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20") + "&token="
							+ myPre.getString("token", "") + "&appkey=" + getResources().getString(R.string.appkey), 1,
							"PUT", commentResponse, myHandler);
				} catch (Exception e) {
					// Resets the guard when building the URL or encoding throws, so the button
					// works again.
					submitting = false;
				}
			}
		});
	}
}
