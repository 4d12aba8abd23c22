/*
 * Sends the typed feedback with the stored userId and closes once the server accepts it. Each tap
 * makes a new response buffer, which myHandler reads when feedback_num arrives.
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
 * 意見反饋: the logged-in user's text goes to /feedback/add; the screen closes once it is taken.
 * Reached from CaigouCenter, GongYingCenter and ServiceCenter (login gated there).
 */
public class OpinionFeedback extends Activity {
	private EditText feedback_content;
	private String baseUrl, appkey;
	/**
	 * The code myHandler checks for; other messages are ignored.
	 */
	private final int feedback_num = 1;
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_feedback);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("意見反饋");
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.feedback_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = feedback_content.getText().toString().trim();
				// Text made only of spaces trims to "" and is stopped here, before any request.
				if (content.equals("")) {
					UiUtils.showToast(OpinionFeedback.this, "請輸入反饋內容");
					return;
				}
				String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
				response = new StringBuilder();
				// Uri.encode escapes spaces and query characters, so "not bad & ok" goes as
				// "not%20bad%20%26%20ok" and cannot split the query.
				UiUtils.sendHttpRequest(baseUrl + "/feedback/add?userId=" + userId + "&content=" + Uri.encode(content)
						+ "&appkey=" + appkey, feedback_num, "POST", response, myHandler);
			}
		});
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == feedback_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// The server's msg is shown on success and failure alike; only result 0 closes
					// the screen, so the text stays for another try.
					UiUtils.showToast(OpinionFeedback.this, jsonObject.optString("msg"));
					if (jsonObject.optInt("result") == 0) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
