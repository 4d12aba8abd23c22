/*
 * Loads the user's addresses with one GET, keyed by userId and token from the userInfo
 * preferences, and shows them in a list whose adapter is backed by the addressList field.
 * myHandler refills that list in place on each reply, so adapter positions and addressList indexes
 * match. Picking a row hands its id back to the caller. Adding one goes through AddNewAddress with
 * request code 2, and loadList runs again when that returns 3.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.AddressBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's delivery addresses (also the pickup persons of store orders), the default first.
 * Tapping one returns it to the confirm screen as result 2 with its id in "data"; 新增收貨地址
 * opens AddNewAddress, and the list reloads when that screen saves (result 3).
 */
public class AddressAdministration extends Activity {
	/**
	 * Passed as the message code; the handler serves this one request and does not read msg.what.
	 */
	private final int getAddressList = 1;
	private StringBuilder addressResponse = new StringBuilder();
	/**
	 * The same list object backs the adapter, so it is cleared and refilled rather than replaced.
	 */
	private List<AddressBean> addressList = new ArrayList<AddressBean>();
	private ArrayAdapter<AddressBean> adapter;
	private ListView address_list;
	private TextView address_none;
	private String baseUrl, appkey;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject obj = new JSONObject(addressResponse.toString());
				// On a non-zero result the message is shown and the list on screen is left as it
				// was.
				if (obj.optInt("result") != 0) {
					UiUtils.showToast(AddressAdministration.this, obj.optString("msg"));
					return;
				}
				JSONArray list = obj.getJSONArray("addressList");
				addressList.clear();
				for (int i = 0; i < list.length(); i++) {
					JSONObject a = list.getJSONObject(i);
					AddressBean bean = new AddressBean();
					// id is read with getInt, so an entry without one throws and ends the parse;
					// the other fields fall back to empty text or 0.
					bean.id = a.getInt("id");
					bean.name = a.optString("name");
					bean.phone = a.optString("phone");
					bean.province = a.optString("province");
					bean.city = a.optString("city");
					bean.county = a.optString("county");
					bean.detail = a.optString("detail");
					bean.isDefault = a.optInt("isDefault");
					addressList.add(bean);
				}
				adapter.notifyDataSetChanged();
				// Exactly one of the empty note and the list is visible.
				address_none.setVisibility(addressList.isEmpty() ? View.VISIBLE : View.GONE);
				address_list.setVisibility(addressList.isEmpty() ? View.GONE : View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_administration);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("收貨地址");
		address_list = (ListView) findViewById(R.id.address_list);
		address_none = (TextView) findViewById(R.id.address_none);
		adapter = new ArrayAdapter<AddressBean>(this, R.layout.address_item, addressList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused, so every field, including the default badge, is set on each
				// call.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.address_item, parent, false);
				}
				AddressBean a = getItem(position);
				((TextView) convertView.findViewById(R.id.address_item_name)).setText(a.name);
				((TextView) convertView.findViewById(R.id.address_item_phone)).setText(a.phone);
				((TextView) convertView.findViewById(R.id.address_item_detail)).setText(a.province + a.city + a.county + a.detail);
				convertView.findViewById(R.id.address_item_default).setVisibility(a.isDefault == 1 ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		address_list.setAdapter(adapter);
		address_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The id goes back as a string, e.g. id 12 as "12".
				data.putExtra("data", addressList.get(position).id + "");
				setResult(2, data);
				finish();
			}
		});
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.address_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2 is what onActivityResult matches; AddNewAddress returns 3 only
				// after a successful save.
				startActivityForResult(new Intent(AddressAdministration.this, AddNewAddress.class), 2);
			}
		});
		loadList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as leaving AddNewAddress with back, skips the reload.
		if (requestCode == 2 && resultCode == 3) {
			loadList();
		}
	}

	private void loadList() {
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Each load gets an empty builder, the one the handler parses.
		addressResponse = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/address/list?userId=" + myPre.getString("userId", "") + "&token="
				+ myPre.getString("token", "") + "&appkey=" + appkey, getAddressList, "GET", addressResponse, myHandler);
	}
}
