/*
 * Shows the pickup stores for the user, and tapping one sends a request to make it the user's
 * default pickup store. Both requests share one response builder and one handler. The handler uses
 * the message code to decide whether to build the list or to close the page after a successful
 * update.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.SelectStoreAdapter;
import com.cyvolin.yalong.bean.SelectStoreBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 選擇提貨點: the pickup stores (/address/userstorelist); tapping one makes it the user's default
 * pickup store (/address/userstore) and closes the page. Opened by the cart's pickup-point bar.
 */
public class SelZitiAddr extends Activity {
	private ListView store_list;
	private List<SelectStoreBean> stores = new ArrayList<SelectStoreBean>();
	/**
	 * Kept in step with stores by index, so a tapped list position maps directly to its store id.
	 */
	private List<String> storeIds = new ArrayList<String>();
	private String baseUrl, appkey, userId;
	/**
	 * Codes telling the handler whether a reply carries the store list or answers the set-default
	 * request.
	 */
	private final int store_num = 1;
	private final int default_num = 2;
	/**
	 * Shared by both requests and replaced before each one is sent.
	 */
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sel_ziti_addr);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		((TextView) findViewById(R.id.message_title_name)).setText("選擇提貨點");
		store_list = (ListView) findViewById(R.id.store_list);
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				response = new StringBuilder();
				// The storeId is taken from the parallel id list at the tapped position.
				UiUtils.sendHttpRequest(baseUrl + "/address/userstore?userId=" + userId + "&storeId="
						+ storeIds.get(position) + "&appkey=" + appkey, default_num, "POST", response, myHandler);
			}
		});
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/address/userstorelist?appkey=" + appkey + "&userId=" + userId, store_num,
				"GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				// Only a failed set-default shows a toast; a failed list load just leaves the list
				// empty.
				if (jsonObject.optInt("result") != 0) {
					if (msg.what == default_num) {
						UiUtils.showToast(SelZitiAddr.this, "設置默認提貨點失敗");
					}
					return;
				}
				if (msg.what == default_num) {
					// Success closes the page so the caller sees the new default.
					finish();
					return;
				}
				JSONArray list = jsonObject.getJSONArray("addressList");
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					SelectStoreBean store = new SelectStoreBean();
					store.store_name = o.getString("name");
					// The address is built by joining province, city, county and detail with no
					// separators.
					store.store_address = o.getString("province") + o.getString("city") + o.getString("county")
							+ o.getString("detail");
					store.store_phone = o.getString("phone");
					stores.add(store);
					storeIds.add(o.getString("id"));
				}
				// The adapter is created once, after the whole list has been read.
				store_list.setAdapter(new SelectStoreAdapter(SelZitiAddr.this, stores, store_list));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
