/*
 * Loads the official messages once, in onCreate, and shows them in a list. The request's text
 * lands in response, and myHandler parses it when official_num arrives. The handler then refills
 * messages and switches between the list and the empty notice. A tap hands the chosen message's id
 * to the detail screen through shared preferences, not through the intent.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方消息: the official messages, newest first (/msg/sys). A tap opens the message's goods page,
 * OfficilaDetail, which reads its id from userInfo offocial_id with offocial_type "news". Reached
 * from MessageList and the after-login target messageOfficial.
 */
public class MessageOfficial extends Activity {
	private ListView official_list;
	private TextView no_official;
	/**
	 * The adapter set up in onCreate holds this same list, so it is cleared and refilled in place,
	 * never replaced, and notifyDataSetChanged then redraws it.
	 */
	private List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private String baseUrl, appkey;
	/**
	 * The code the request is sent with and the one myHandler checks for; any other message is
	 * ignored.
	 */
	private final int official_num = 1;
	/**
	 * Filled by the request started in onCreate and read by myHandler only after official_num is
	 * posted.
	 */
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_official);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("官方消息");
		official_list = (ListView) findViewById(R.id.official_list);
		no_official = (TextView) findViewById(R.id.no_official);
		official_list.setAdapter(new SimpleAdapter(this, messages, R.layout.message_official_item,
				new String[] {"time", "title", "content"},
				new int[] {R.id.official_time, R.id.official_title, R.id.official_content}));
		official_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail screen reads offocial_id and offocial_type from userInfo, so both are
				// committed before it starts.
				SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
				editor.putString("offocial_id", messages.get(position).get("id"));
				editor.putString("offocial_type", "news");
				editor.commit();
				startActivity(new Intent(MessageOfficial.this, OfficilaDetail.class));
			}
		});
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		response = new StringBuilder();
		// Asks for page 1 at 50 per page, so only that first page can be shown; userId is "" when
		// no login is stored.
		UiUtils.sendHttpRequest(baseUrl + "/msg/sys?userId=" + userId + "&pageNo=1&pageSize=50&appkey=" + appkey,
				official_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == official_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// On any other result nothing is changed and the list keeps what it showed.
					if (jsonObject.optInt("result") == 0) {
						JSONArray data = jsonObject.getJSONArray("data");
						messages.clear();
						for (int i = 0; i < data.length(); i++) {
							Map<String, String> item = new HashMap<String, String>();
							for (String key : new String[] {"id", "time", "title", "content"}) {
								item.put(key, data.getJSONObject(i).getString(key));
							}
							messages.add(item);
						}
						((SimpleAdapter) official_list.getAdapter()).notifyDataSetChanged();
						// An empty data array leaves only the no_official notice visible.
						official_list.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
						no_official.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
