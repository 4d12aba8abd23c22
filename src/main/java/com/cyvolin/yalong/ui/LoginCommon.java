/*
 * Checks the phone number and password on the device, sends a POST to /login on its own thread,
 * and handles the reply on the main thread through myHandler. On result 0 it writes the user JSON,
 * token and userId into userInfo and adds one to login_times. It then hands the afterLogin
 * whichClass value to UiUtils.page_chage. Other result codes, failed checks and network errors all
 * share one hint bar, which a delayed log_err_out message hides.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.TDAccount;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.MD5Util;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号密码登录: phone number and password (sent as its MD5), opened from LoginActivity. A login
 * is stored as LoginActivity stores it, then UiUtils.page_chage goes where afterLogin.whichClass
 * says; LoginActivity below closes itself on resume once a user is stored.
 */
public class LoginCommon extends Activity {
	private LinearLayout log_err_hint;
	private TextView err_con;
	private EditText log_phone;
	private EditText log_password;
	private String baseUrl;
	private String appkey;
	/**
	 * Set by the worker thread only after the whole body is read, then read by the handler for
	 * login_num.
	 */
	private StringBuilder response;

	/**
	 * Message code for a finished login reply.
	 */
	private final int login_num = 1;
	/**
	 * Message code for hiding the hint bar, sent with a delay by showHint.
	 */
	private final int log_err_out = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_common);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
		err_con = (TextView) findViewById(R.id.err_con);
		log_phone = (EditText) findViewById(R.id.log_phone);
		log_password = (EditText) findViewById(R.id.log_password);

		findViewById(R.id.forget_page_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//短信登录：回到短信登录页
		findViewById(R.id.go_code_login).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.quick_find_pwd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginCommon.this, ForgetPassword.class));
			}
		});
		findViewById(R.id.page_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginCommon.this, Register.class));
			}
		});
		findViewById(R.id.login_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = log_phone.getText().toString();
				String password = log_password.getText().toString();
				if (phone.equals("")) {
					showHint("請輸入手機號碼");
				} else if (!phone.matches("1[0-9]{10}")) {
					showHint("請輸入正確的手機號碼");
				} else if (password.equals("")) {
					showHint("請輸入密碼");
				} else {
					// The phone is safe to put into the query unencoded because the regex allows
					// only digits, and the password goes out only as its MD5 digest.
					sendHttpRequest(baseUrl + "/login?phoneNum=" + phone + "&password=" + MD5Util.MD5(password)
							+ "&appkey=" + appkey, login_num, "POST");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "密码登录");
		String user_status = getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", "");
		// Closes this screen when a user is already stored, for example when coming back after
		// page_chage has led elsewhere.
		if (!user_status.equals("")) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "密码登录");
	}

	// The red hint bar hides itself after 3 s.
	private void showHint(String text) {
		err_con.setText(text);
		log_err_hint.setVisibility(View.VISIBLE);
		log_err_hint.setAlpha(0.9f);
		// Drops any pending hide so each new hint stays its full 3 s: a hint at 0 s and another at
		// 2 s stays until 5 s.
		myHandler.removeMessages(log_err_out);
		Message message = new Message();
		message.what = log_err_out;
		myHandler.sendMessageDelayed(message, 3000);
	}

	public void sendHttpRequest(final String address, final int num, final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Each of connect and read gives up after 8 s; the resulting exception goes to
					// the catch and shows the network hint.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					StringBuilder body = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine strips line breaks, so the body is the lines joined together,
						// which is harmless for JSON.
						body.append(line);
					}
					// Assigned only after the full read, so the handler never parses a partial
					// body.
					response = body;
					Message message = new Message();
					message.what = num;
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// 请求失败时提示用户
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							showHint("網絡連接失敗，請稍後重試");
						}
					});
				} finally {
					// Runs on success and failure alike, so the connection is always released.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case login_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// getInt throws when "result" is missing; the catch only logs it and no hint
					// appears.
					int result = jsonObject.getInt("result");
					if (result == 0) {
						JSONObject userInfo = jsonObject.getJSONObject("user");
						String userId = userInfo.optString("id");
						TCAgent.onLogin(userId, TDAccount.AccountType.REGISTERED, userInfo.optString("sysUsername"));
						SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
						String className = getSharedPreferences("afterLogin", MODE_PRIVATE).getString("whichClass", "");
						Editor editor = myPre.edit();
						editor.putString("user", userInfo.toString());
						editor.putString("token", jsonObject.getString("token"));
						editor.putString("userId", userId);
						// Counts successful logins on this device, one more each time.
						editor.putInt("login_times", myPre.getInt("login_times", 0) + 1);
						// commit writes synchronously, so the screen that page_chage opens already
						// sees the stored user and token.
						editor.commit();
						UiUtils.page_chage(LoginCommon.this, className);
					} else if (result == 1) {
						showHint("手機號碼未註冊");
					} else if (result == 2) {
						showHint("該賬號已被凍結，24小時後自動解凍");
					} else {
						showHint("手機號碼或密碼錯誤");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case log_err_out:
				// Reached 3 s after the latest showHint.
				log_err_hint.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
}
