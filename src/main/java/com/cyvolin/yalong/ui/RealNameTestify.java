/*
 * One form both adds and changes a real-name record. editId, taken from info_data, picks
 * /user/auth/add or /user/auth/update. A save is refused on the device until the name is filled in
 * and the card number has the right shape. The request runs on a worker thread, and its answer
 * comes back to myHandler as message 1: result 0 sets result 4 and closes, 400 asks for a new
 * login, and anything else shows the server's message and keeps the form.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证: the form of one real-name record (name and 18-character ID card number). The extra
 * "info_data" holds the record to change ({id, realname, idcard}, as RealNameList keeps it);
 * empty or absent means a new record. A saved record ends the screen with result 4, which
 * ConfirmOrderPost (request 3) answers by reloading the default record.
 */
public class RealNameTestify extends Activity {
	private EditText realname_name, realname_card;
	private String baseUrl, appkey;
	/**
	 * Empty for a new record; otherwise the id, as text, of the record being changed.
	 */
	private String editId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_testify);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		realname_name = (EditText) findViewById(R.id.realname_name);
		realname_card = (EditText) findViewById(R.id.realname_card);
		TextView title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("實名認證");
		String info_data = getIntent().getStringExtra("info_data");
		// Bad JSON leaves editId empty and the form blank, so a save would then add a new record.
		if (info_data != null && !info_data.equals("")) {
			try {
				JSONObject info = new JSONObject(info_data);
				// optString turns a number id into text, so 7 becomes "7", ready for the query.
				editId = info.optString("id");
				realname_name.setText(info.optString("realname"));
				realname_card.setText(info.optString("idcard"));
				title_name.setText("編輯實名信息");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.realname_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = realname_name.getText().toString().trim();
				String card = realname_card.getText().toString().trim();
				// The name is checked first; the card must then be exactly 17 digits followed by a
				// digit, X or x, so "12345678901234567X" passes, while a 17-digit number or one
				// with a letter inside fails.
				if (name.equals("")) {
					UiUtils.showToast(RealNameTestify.this, "請輸入真實姓名");
				} else if (!card.matches("[0-9]{17}[0-9Xx]")) {
					UiUtils.showToast(RealNameTestify.this, "請輸入正確的身份證號碼");
				} else {
					try {
						// The update path carries the id and ends with "&" so that the login can
						// follow it directly.
						String path = editId.equals("") ? "/user/auth/add?" : "/user/auth/update?id=" + editId + "&";
						// The card needs no encoding, since the check above lets through only
						// digits and X or x; the name is encoded, with spaces sent as "%20".
						sendHttpRequest(baseUrl + path + loginQuery() + "&realname="
								+ URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "&idcard=" + card + "&appkey=" + appkey);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "实名认证");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "实名认证");
	}

	// The stored login, read when a request is sent: a new login may have replaced it.
	private String loginQuery() {
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		return "userId=" + myPre.getString("userId", "") + "&token=" + myPre.getString("token", "");
	}

	public void sendHttpRequest(final String address) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					// Only one kind of request is sent from this screen, so the handler does not
					// check the code 1.
					myHandler.sendMessage(myHandler.obtainMessage(1, response.toString()));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject((String) msg.obj);
				int result = jsonObject.optInt("result");
				if (result == 0) {
					UiUtils.showToast(RealNameTestify.this, "保存成功");
					// Set before finish so that the caller receives it.
					setResult(4);
					finish();
				} else if (result == 400) {
					UiUtils.reLogin(RealNameTestify.this);
				} else {
					UiUtils.showToast(RealNameTestify.this, jsonObject.optString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
