/*
 * Shows the counties of the city whose code is stored as "cityCode" in the userInfo preferences,
 * and saves the one picked. onCreate wires the list and starts a request through
 * UiUtils.sendHttpRequest, passing countyResponse and myHandler; when the handler gets a message
 * it parses countyResponse, fills countyList and shows the names. A tap stores the county's name
 * and code in userInfo, then brings back AddNewAddress and finishes this screen.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CountyBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The counties of the city CityAdapter left in "userInfo" (cityCode). Tapping one stores it as
 * "county" and brings the address form back, closing the pickers above it.
 */
public class SelectCounty extends Activity {
	/**
	 * Filled by the request started in onCreate; the handler parses its whole text as one JSON
	 * object.
	 */
	private StringBuilder countyResponse = new StringBuilder();
	/**
	 * Filled in the same order as the names shown, so a tapped row's position indexes this list
	 * directly.
	 */
	private List<CountyBean> countyList = new ArrayList<CountyBean>();
	private ListView region_list;

	/**
	 * Built during the activity's construction on the main thread, so handleMessage runs there and
	 * may touch the ListView; the message's own contents are ignored.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject obj = new JSONObject(countyResponse.toString());
				// Any result other than 0 leaves the list empty, and so does a parse failure,
				// which is only printed.
				if (obj.optInt("result") == 0) {
					List<String> names = new ArrayList<String>();
					JSONArray array = obj.getJSONArray("countyList");
					for (int i = 0; i < array.length(); i++) {
						CountyBean bean = new CountyBean();
						bean.id = array.getJSONObject(i).optInt("id");
						bean.name = array.getJSONObject(i).optString("name");
						bean.code = array.getJSONObject(i).optString("code");
						bean.city_code = array.getJSONObject(i).optString("city_code");
						countyList.add(bean);
						names.add(bean.name);
					}
					region_list.setAdapter(new ArrayAdapter<String>(SelectCounty.this, R.layout.city_item, R.id.city_text, names));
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
		((TextView) findViewById(R.id.message_title_name)).setText("選擇區縣");
		region_list = (ListView) findViewById(R.id.region_list);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		region_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes both values synchronously, before AddNewAddress is brought back.
				getSharedPreferences("userInfo", MODE_PRIVATE).edit().putString("county", countyList.get(position).name)
						.putString("countyCode", countyList.get(position).code).commit();
				Intent intent = new Intent(SelectCounty.this, AddNewAddress.class);
				// CLEAR_TOP finishes every activity above an AddNewAddress already in the task,
				// and SINGLE_TOP hands the intent to that instance instead of creating another; if
				// none is in the task a new one starts.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		// Falls back to an empty string when no city was stored, and the request is then sent with
		// an empty cityCode.
		String cityCode = getSharedPreferences("userInfo", MODE_PRIVATE).getString("cityCode", "");
		UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/address/county?cityCode=" + cityCode
				+ "&appkey=" + getResources().getString(R.string.appkey), 1, "GET", countyResponse, myHandler);
	}
}
