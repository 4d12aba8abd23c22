/*
 * Requests the user's rebate record once in onCreate and fills the screen from the reply in
 * myHandler. The reply's rebateValue becomes the total at the top, and its data array fills
 * records. Each record shows content, validTime and value as text in the coupon_record_item row.
 * The response builder is created before the request and parsed when the record_num message
 * arrives.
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
import com.cyvolin.yalong.bean.FanLiBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返利值: the user's rebate value and how it was earned and spent (/rebate/record). Reached from
 * the user tab's 返利值 (login gated) and the after-login target fanlizhi.
 */
public class CouponPointCenter extends Activity {
	private TextView point_total;
	private ListView record_list;
	private View no_record;
	private List<FanLiBean> records = new ArrayList<FanLiBean>();
	private String baseUrl, appkey;
	/**
	 * Code the handler matches for the rebate reply.
	 */
	private final int record_num = 1;
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_point_center);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("返利值");
		point_total = (TextView) findViewById(R.id.point_total);
		record_list = (ListView) findViewById(R.id.record_list);
		no_record = findViewById(R.id.no_record);
		record_list.setAdapter(adapter);
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Empty when no userId is stored; the request is still sent.
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/rebate/record?userId=" + userId + "&appkey=" + appkey, record_num, "GET",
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

		// Reused rows get all three text fields overwritten, so no stale text remains.
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.coupon_record_item, null);
			}
			((TextView) convertView.findViewById(R.id.record_content)).setText(records.get(position).content);
			((TextView) convertView.findViewById(R.id.record_time)).setText(records.get(position).validTime);
			((TextView) convertView.findViewById(R.id.record_value)).setText(records.get(position).value);
			return convertView;
		}
	};

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == record_num) {
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// Any other result leaves the total and the list unchanged.
					if (jsonObject.optInt("result") == 0) {
						// The double is printed with Java's default formatting, e.g. 12 becomes
						// 12.0. A missing rebateValue throws, and the list is then skipped.
						point_total.setText(jsonObject.getDouble("rebateValue") + "");
						JSONArray data = jsonObject.getJSONArray("data");
						// Cleared only once data is known to be an array.
						records.clear();
						for (int i = 0; i < data.length(); i++) {
							FanLiBean bean = new FanLiBean();
							bean.content = data.getJSONObject(i).getString("content");
							bean.validTime = data.getJSONObject(i).getString("validTime");
							bean.value = data.getJSONObject(i).getString("value");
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
