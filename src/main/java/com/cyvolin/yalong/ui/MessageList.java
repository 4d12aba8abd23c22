/*
 * Loads /msg/center on every resume and fills two header rows and the logistics list from one
 * reply. showHead writes each kind's newest title and its unread badge. The handler builds one
 * LogisticBean per logisticsList entry and sets a new adapter. Any missing field aborts the whole
 * update and leaves the previous content. Opening a row's screen and coming back resumes this
 * screen, so the counts are fetched again.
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
import com.cyvolin.yalong.adapter.LogisticAdapter;
import com.cyvolin.yalong.bean.LogisticBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心: the newest official message and pickup notice with their unread counts (opening
 * MessageOfficial and OrderStoreMessage), then the logistics and after-sale messages
 * (LogisticAdapter), all from /msg/center on every resume. Reached from the user tab.
 */
public class MessageList extends Activity implements OnClickListener {
	private ListView logistic_list;
	private TextView no_logistic;
	private String baseUrl, appkey;
	/**
	 * Message code the handler checks; other what values are ignored.
	 */
	private final int center_num = 1;
	/**
	 * Fresh per resume; the handler parses this builder.
	 */
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("消息中心");
		logistic_list = (ListView) findViewById(R.id.logistic_list);
		no_logistic = (TextView) findViewById(R.id.no_logistic);
		findViewById(R.id.message_back_btn).setOnClickListener(this);
		findViewById(R.id.msg_official_box).setOnClickListener(this);
		findViewById(R.id.msg_pickup_box).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty userId is sent when none is stored.
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/msg/center?userId=" + userId + "&appkey=" + appkey, center_num, "GET",
				response, myHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_back_btn:
			finish();
			break;
		case R.id.msg_official_box:
			startActivity(new Intent(this, MessageOfficial.class));
			break;
		case R.id.msg_pickup_box:
			startActivity(new Intent(this, OrderStoreMessage.class));
			break;
		}
	}

	// One kind's row: its newest message and the unread bubble.
	private void showHead(JSONObject head, int textId, int numId) {
		// Without a title the row keeps whatever text it already shows.
		if (head.has("title")) {
			((TextView) findViewById(textId)).setText(head.optString("time") + " " + head.optString("title"));
		}
		TextView num = (TextView) findViewById(numId);
		// A missing count reads as 0, so the badge holds "0" and is hidden.
		num.setText(head.optInt("count") + "");
		num.setVisibility(head.optInt("count") > 0 ? View.VISIBLE : View.GONE);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == center_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// Any other result leaves the headers and list unchanged, with no message.
					if (jsonObject.optInt("result") == 0) {
						// getJSONObject throws if "official" or "pickup" is missing, so nothing
						// below it is updated.
						showHead(jsonObject.getJSONObject("official"), R.id.msg_official_text, R.id.msg_official_num);
						showHead(jsonObject.getJSONObject("pickup"), R.id.msg_pickup_text, R.id.msg_pickup_num);
						List<LogisticBean> list = new ArrayList<LogisticBean>();
						JSONArray logisticsList = jsonObject.getJSONArray("logisticsList");
						for (int i = 0; i < logisticsList.length(); i++) {
							JSONObject o = logisticsList.getJSONObject(i);
							LogisticBean bean = new LogisticBean();
							// These strict getters throw on any absent field, so one incomplete
							// entry drops the whole list update.
							bean.status = o.getInt("status");
							bean.dealType = o.getInt("dealType");
							bean.statue = o.getString("note");
							bean.remark = o.getString("remark");
							// The numeric orderId is stored as a String.
							bean.orderId = o.getInt("orderId") + "";
							bean.refundMoney = o.getString("refundMoney");
							bean.time = o.getString("noteTime");
							bean.carrier = o.getString("carrier");
							bean.logisticNum = o.getString("waybillNo");
							bean.tradeImg = o.getString("imgpath");
							bean.tradeTitle = o.getString("title");
							list.add(bean);
						}
						// The ListView itself is also passed to the adapter along with the list.
						logistic_list.setAdapter(new LogisticAdapter(MessageList.this, list, logistic_list));
						logistic_list.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
						no_logistic.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
					}
				} catch (JSONException e) {
					// A failed parse is only logged; the earlier content stays on screen.
					e.printStackTrace();
				}
			}
		}
	};
}
