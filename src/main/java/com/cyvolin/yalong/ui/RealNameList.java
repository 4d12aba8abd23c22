/*
 * Lists the user's real-name records as rows built by hand in realname_list_box and sends each
 * change to the server. Every request goes through sendHttpRequest, which adds the stored login
 * and appkey and posts the answer to myHandler under list_num, change_num or select_num. The
 * handler routes on the server result first and then on the code: a list answer rebuilds
 * realNameList and the rows, a change reloads the list, and a selection ends the screen.
 * isFromPersonMessage, read once in onCreate, decides whether rows can be tapped to select and
 * whether changes set result 5.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.RealNameBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的实名认证: the user's real-name records, to add, change, delete and make default. Opened
 * from the user's own pages, turnMessage.isFromPersonMessage is true (it is reset here); opened
 * from ConfirmOrderPost (request 4) it is not, and tapping a record makes it the default and
 * returns result 5, on which ConfirmOrderPost reloads the default record. There every change
 * returns 5 as well.
 */
public class RealNameList extends Activity {
	private LinearLayout realname_list_box;
	private TextView realname_none;
	private String baseUrl, appkey;
	/**
	 * Fixed for the screen's life; it is kept across recreation in onSaveInstanceState, because
	 * the stored flag has been reset by then.
	 */
	private boolean isFromPersonMessage;
	/**
	 * Filled only from a list answer and read by showList.
	 */
	private List<RealNameBean> realNameList = new ArrayList<RealNameBean>();

	private final int list_num = 1;
	private final int change_num = 2;
	/**
	 * change_num and select_num send the same setdefault request; only what the handler does
	 * afterwards differs.
	 */
	private final int select_num = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_list);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		SharedPreferences turnMessage = getSharedPreferences("turnMessage", MODE_PRIVATE);
		// A recreated screen takes the saved value, because the preference was reset to false when
		// it was first read.
		isFromPersonMessage = savedInstanceState != null ? savedInstanceState.getBoolean("isFromPersonMessage")
				: turnMessage.getBoolean("isFromPersonMessage", false);
		// Reset at once, so a later opening that does not set the flag reads false.
		turnMessage.edit().putBoolean("isFromPersonMessage", false).commit();
		((TextView) findViewById(R.id.message_title_name)).setText(isFromPersonMessage ? "實名認證" : "選擇實名信息");
		realname_list_box = (LinearLayout) findViewById(R.id.realname_list_box);
		realname_none = (TextView) findViewById(R.id.realname_none);

		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.realname_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RealNameList.this, RealNameTestify.class);
				// An empty info_data tells RealNameTestify to make a new record.
				intent.putExtra("info_data", "");
				startActivity(intent);
			}
		});
	}

	// The list is loaded again each time the screen shows, so records saved in RealNameTestify appear.
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "实名认证列表");
		sendHttpRequest("/user/auth/list?", list_num, "GET");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "实名认证列表");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isFromPersonMessage", isFromPersonMessage);
	}

	private void showList() {
		// The rows are rebuilt from scratch each time, so a reload never doubles them.
		realname_list_box.removeAllViews();
		realname_none.setVisibility(realNameList.isEmpty() ? View.VISIBLE : View.GONE);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (final RealNameBean bean : realNameList) {
			// Each row masks the card's middle ten characters: "123456789012345678" shows as
			// "1234**********5678".
			View row = inflater.inflate(R.layout.real_name_item, realname_list_box, false);
			((TextView) row.findViewById(R.id.realname_item_name)).setText(bean.name);
			((TextView) row.findViewById(R.id.realname_item_card)).setText(
					bean.card_num.substring(0, 4) + "**********" + bean.card_num.substring(14, 18));
			TextView isDefault = (TextView) row.findViewById(R.id.realname_item_default);
			isDefault.setText(bean.is_default == 1 ? "默認" : "設為默認");
			// The current default gets no listener, so only the other records can be made default.
			if (bean.is_default != 1) {
				isDefault.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendHttpRequest("/user/auth/setdefault?id=" + bean.real_name_id + "&", change_num, "POST");
					}
				});
			}
			row.findViewById(R.id.realname_item_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RealNameList.this, RealNameTestify.class);
					// The record's whole JSON is passed on, so RealNameTestify can fill its form
					// and take the id from it.
					intent.putExtra("info_data", bean.real_name_allInfo);
					startActivity(intent);
				}
			});
			row.findViewById(R.id.realname_item_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendHttpRequest("/user/auth/delete?id=" + bean.real_name_id + "&", change_num, "DELETE");
				}
			});
			// Only in selection mode does tapping a row choose it: it is made the default, and the
			// answer ends the screen.
			if (!isFromPersonMessage) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendHttpRequest("/user/auth/setdefault?id=" + bean.real_name_id + "&", select_num, "POST");
					}
				});
			}
			realname_list_box.addView(row);
		}
	}

	// pathAndQuery ends with "?" or "&"; the stored login (read now: a new login may have
	// replaced it) and appkey are added here.
	public void sendHttpRequest(String pathAndQuery, final int num, final String way) {
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		// For "/user/auth/delete?id=7&" the address becomes baseUrl +
		// "/user/auth/delete?id=7&userId=…&token=…&appkey=…"; the preferences are read on the
		// calling thread, before the worker starts.
		final String address = baseUrl + pathAndQuery + "userId=" + myPre.getString("userId", "") + "&token="
				+ myPre.getString("token", "") + "&appkey=" + appkey;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					// A failed request posts nothing, so the screen keeps its last list.
					myHandler.sendMessage(myHandler.obtainMessage(num, response.toString()));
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
				// 400 is checked before anything else and sends the user to log in again,
				// whichever request it answers.
				if (result == 400) {
					UiUtils.reLogin(RealNameList.this);
				} else if (result != 0) {
					UiUtils.showToast(RealNameList.this, jsonObject.optString("msg"));
				} else if (msg.what == list_num) {
					realNameList.clear();
					JSONArray list = jsonObject.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						RealNameBean bean = new RealNameBean();
						bean.real_name_id = obj.getInt("id");
						bean.name = obj.getString("realname");
						bean.card_num = obj.getString("idcard");
						// optInt gives 0 when isDefault is missing, so such a record shows as not
						// default.
						bean.is_default = obj.optInt("isDefault");
						bean.real_name_allInfo = obj.toString();
						realNameList.add(bean);
					}
					showList();
				} else {
					if (!isFromPersonMessage) {
						// Set before finishing or reloading, so a caller that opened this screen
						// for selection learns of any change even if the user later leaves with
						// back.
						setResult(5);
					}
					if (msg.what == select_num) {
						finish();
					} else {
						// After a default change or a delete the list is fetched again rather than
						// edited locally, so the rows match the server.
						sendHttpRequest("/user/auth/list?", list_num, "GET");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
