/*
 * Lists the cities of the province code stored in "userInfo". The tapped city is handled entirely
 * by CityAdapter, which receives the list and the ListView. There is a single request, and its
 * reply is parsed straight into the adapter.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.CityAdapter;
import com.cyvolin.yalong.bean.CityBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cities of the province ProvinceAdapter left in "userInfo" (provinceCode). CityAdapter
 * stores the tapped city and opens SelectCounty.
 */
public class SelectCity extends Activity {
	/**
	 * Filled by the single city request that is sent from onCreate.
	 */
	private StringBuilder cityResponse = new StringBuilder();
	private ListView region_list;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject obj = new JSONObject(cityResponse.toString());
				// A non-zero result leaves the list without an adapter, so it stays empty.
				if (obj.optInt("result") == 0) {
					List<CityBean> list = new ArrayList<CityBean>();
					JSONArray array = obj.getJSONArray("cityList");
					for (int i = 0; i < array.length(); i++) {
						CityBean bean = new CityBean();
						// The opt* calls give 0 or "" for missing fields, so a partial city entry
						// does not abort the list.
						bean.id = array.getJSONObject(i).optInt("id");
						bean.name = array.getJSONObject(i).optString("name");
						bean.code = array.getJSONObject(i).optString("code");
						bean.province_code = array.getJSONObject(i).optString("province_code");
						list.add(bean);
					}
					region_list.setAdapter(new CityAdapter(SelectCity.this, list, region_list));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_region);
		((TextView) findViewById(R.id.message_title_name)).setText("選擇城市");
		region_list = (ListView) findViewById(R.id.region_list);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Empty when no province was stored, and sent as an empty provinceCode in that case.
		String provinceCode = getSharedPreferences("userInfo", MODE_PRIVATE).getString("provinceCode", "");
		// Code 1 is the only request this page sends, so the handler does not check msg.what.
		UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/address/city?provinceCode=" + provinceCode
				+ "&appkey=" + getResources().getString(R.string.appkey), 1, "GET", cityResponse, myHandler);
	}
}
