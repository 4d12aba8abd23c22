/*
 * Collects a receiver's name, phone, region and street detail and sends them to the address
 * service as a PUT. Both requests go through UiUtils.sendHttpRequest with a StringBuilder field
 * and a message code, and myHandler tells the replies apart by msg.what. The region text is built
 * from the province, city and county strings in the userInfo preferences, which onCreate clears
 * and onResume reads back. save sends those same preference values, not the shown text.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ProvinceAdapter;
import com.cyvolin.yalong.bean.ProvinceBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds a delivery address and returns result 3 once it is saved. The region is picked in three
 * steps: the province list on this page (ProvinceAdapter), then SelectCity and SelectCounty, which
 * leave their choice in the "userInfo" preferences and bring this page back to the top.
 */
public class AddNewAddress extends Activity {
	/**
	 * Message codes that myHandler switches on; each request passes its own code.
	 */
	private final int getProvince = 1, saveAddress = 2;
	private StringBuilder provinceResponse = new StringBuilder(), saveResponse = new StringBuilder();
	private EditText add_address_name, add_address_phone, add_address_detail;
	private TextView add_address_region;
	private View province_box;
	private ListView province_list;
	private SharedPreferences myPre;
	private String baseUrl, appkey;
	/**
	 * True from the moment a save request is sent until its reply is handled, so further taps on
	 * save send nothing.
	 */
	private boolean saving = false;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case getProvince:
					JSONObject provinces = new JSONObject(provinceResponse.toString());
					// A non-zero result leaves the province box hidden and shows no message.
					if (provinces.optInt("result") == 0) {
						List<ProvinceBean> list = new ArrayList<ProvinceBean>();
						JSONArray array = provinces.getJSONArray("provinceList");
						for (int i = 0; i < array.length(); i++) {
							ProvinceBean bean = new ProvinceBean();
							bean.id = array.getJSONObject(i).optInt("id");
							bean.province = array.getJSONObject(i).optString("province");
							bean.code = array.getJSONObject(i).optString("code");
							list.add(bean);
						}
						// ProvinceAdapter gets the list view as well as the data, and the box is
						// made visible only once its adapter is set.
						province_list.setAdapter(new ProvinceAdapter(AddNewAddress.this, list, province_list));
						province_box.setVisibility(View.VISIBLE);
					}
					break;
				case saveAddress:
					// Cleared before parsing, so a reply that fails to parse still lets the user
					// save again.
					saving = false;
					JSONObject saved = new JSONObject(saveResponse.toString());
					if (saved.optInt("result") == 0) {
						UiUtils.showToast(AddNewAddress.this, "保存成功");
						// Result 3 is what AddressAdministration checks before it reloads its
						// list.
						setResult(3);
						finish();
					} else {
						UiUtils.showToast(AddNewAddress.this, saved.optString("msg"));
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_address);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		// A region picked for an earlier address must not show up here.
		myPre.edit().remove("province").remove("city").remove("county").commit();
		((TextView) findViewById(R.id.message_title_name)).setText("新增收貨地址");
		add_address_name = (EditText) findViewById(R.id.add_address_name);
		add_address_phone = (EditText) findViewById(R.id.add_address_phone);
		add_address_detail = (EditText) findViewById(R.id.add_address_detail);
		add_address_region = (TextView) findViewById(R.id.add_address_region);
		province_box = findViewById(R.id.province_box);
		province_list = (ListView) findViewById(R.id.province_list);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		add_address_region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap gets an empty builder, the one the handler parses for getProvince.
				provinceResponse = new StringBuilder();
				UiUtils.sendHttpRequest(baseUrl + "/address/province?appkey=" + appkey, getProvince, "GET",
						provinceResponse, myHandler);
			}
		});
		findViewById(R.id.add_address_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** SelectCounty ends the region pick by bringing this page back; the region is then complete. */
	@Override
	protected void onResume() {
		super.onResume();
		// An empty county means the three-step pick has not finished, so the region text and box
		// stay as they were.
		if (myPre.getString("county", "").length() != 0) {
			province_box.setVisibility(View.GONE);
			add_address_region.setText(myPre.getString("province", "") + " " + myPre.getString("city", "") + " "
					+ myPre.getString("county", ""));
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open province list first; only a second press leaves the page.
		if (province_box.getVisibility() == View.VISIBLE) {
			province_box.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void save() {
		String name = add_address_name.getText().toString().trim();
		String phone = add_address_phone.getText().toString().trim();
		String detail = add_address_detail.getText().toString().trim();
		// Fields are checked in a fixed order (name, phone, region, detail), and only the first
		// empty one is reported. The region check reads the shown text, which stays empty until
		// onResume fills it.
		String hint = name.length() == 0 ? "請填寫收貨人姓名" : phone.length() == 0 ? "請填寫手機號碼"
				: add_address_region.getText().length() == 0 ? "請選擇所在地區" : detail.length() == 0 ? "請填寫詳細地址" : null;
		if (hint != null) {
			UiUtils.showToast(this, hint);
			return;
		}
		// Validation runs before this check, so a repeated tap with a missing field still shows
		// its hint.
		if (saving) {
			return;
		}
		saving = true;
		try {
			saveResponse = new StringBuilder();
			// Free text goes through enc, while userId, token and appkey are added as stored.
			// isDefault is 1 when the checkbox is ticked, else 0.
			UiUtils.sendHttpRequest(baseUrl + "/address/add?userId=" + myPre.getString("userId", "") + "&name="
					+ enc(name) + "&phone=" + enc(phone) + "&province="
					+ enc(myPre.getString("province", "")) + "&city="
					+ enc(myPre.getString("city", "")) + "&county="
					+ enc(myPre.getString("county", "")) + "&detail="
					+ enc(detail) + "&isDefault="
					+ (((CheckBox) findViewById(R.id.add_address_default)).isChecked() ? 1 : 0) + "&token="
					+ myPre.getString("token", "") + "&appkey=" + appkey, saveAddress, "PUT", saveResponse, myHandler);
		} catch (Exception e) {
			// If building or sending the request throws, no reply will clear the flag, so it is
			// cleared here.
			saving = false;
		}
	}

	/** Query text as the server reads it ('+' is not a space there). */
	private static String enc(String s) throws Exception {
		// URLEncoder writes a space as '+'. For example "Room 5" becomes "Room+5" and then
		// "Room%205". A typed '+' is already encoded as %2B, so the replace never touches it.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
