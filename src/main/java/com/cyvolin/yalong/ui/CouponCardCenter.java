/*
 * Fetches the logged-in user's discount cards once, when the screen is created, and lists them.
 * onCreate reads userId from the userInfo preferences and sends the GET with a fresh response
 * builder. myHandler parses that builder when a message with what record_num arrives. The handler
 * refills records, which the adapter draws, and swaps the list for the no_record view when there
 * are no cards.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CouponCardBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 優惠卡: the user's discount cards (/rebatecard/list), each saving its percentage of the goods
 * total of one store-pickup order. Reached from the user tab's 優惠卡 (login gated) and the
 * after-login target youhuika.
 */
public class CouponCardCenter extends Activity {
	private ListView record_list;
	private View no_record;
	private List<CouponCardBean> records = new ArrayList<CouponCardBean>();
	private String baseUrl, appkey;
	/**
	 * Message code the handler checks; it is the code passed with the request.
	 */
	private final int record_num = 1;
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_card_center);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("優惠卡");
		record_list = (ListView) findViewById(R.id.record_list);
		no_record = findViewById(R.id.no_record);
		record_list.setAdapter(adapter);
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Empty when no userId is stored; the request is still sent with that empty value.
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/rebatecard/list?userId=" + userId + "&appkey=" + appkey, record_num, "GET",
				response, myHandler);
	}

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return records.size();
		}

		public Object getItem(int position) {
			return records.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.coupon_record_item, null);
			}
			CouponCardBean card = records.get(position);
			((TextView) convertView.findViewById(R.id.record_content)).setText(card.content);
			((TextView) convertView.findViewById(R.id.record_time)).setText("有效期：" + card.validTime);
			((TextView) convertView.findViewById(R.id.record_value)).setText(card.isUsed ? "已使用" : "省" + card.savePercent + "%");
			return convertView;
		}
	};

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == record_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// A non-zero result leaves the old list on screen.
					if (jsonObject.optInt("result") == 0) {
						JSONArray data = jsonObject.getJSONArray("data");
						// Cleared only after data has been read as an array, so a reply without it
						// keeps the old rows.
						records.clear();
						for (int i = 0; i < data.length(); i++) {
							CouponCardBean bean = new CouponCardBean();
							// A missing or mistyped field throws and stops the loop at that card;
							// cards added before it stay in records.
							bean.id = data.getJSONObject(i).getInt("id");
							bean.savePercent = data.getJSONObject(i).getDouble("savePercent");
							bean.validTime = data.getJSONObject(i).getString("validTime");
							bean.isUsed = data.getJSONObject(i).getBoolean("isUsed");
							bean.content = data.getJSONObject(i).getString("content");
							records.add(bean);
						}
						adapter.notifyDataSetChanged();
						// Exactly one of the list and the empty view is visible.
						record_list.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
						no_record.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
