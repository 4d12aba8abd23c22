/*
 * Fetches the user's after-sales order list each time the page resumes, so returning from
 * AfterBuyDetail shows any new request. myHandler flattens the orders into one list of goods,
 * keeping only those whose saleAfterFlag is non-zero. The adapter draws each goods with
 * AfterBuyDetail.row and a note built from the order number and the state text in
 * AfterBuyDetail.SALE_AFTER. Tapping a row opens AfterBuyDetail for the order the goods came from.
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
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 售後 from the user centre: every goods of the user's direct-mail orders with an after-sales
 * request, and its state. A row opens the order's AfterBuyDetail.
 */
public class AfterBuyCenter extends Activity {
	private StringBuilder listResponse = new StringBuilder();
	/** The goods shown, each with the id and number of its order added. */
	private List<JSONObject> goods = new ArrayList<JSONObject>();
	private ArrayAdapter<JSONObject> adapter;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject obj = new JSONObject(listResponse.toString());
				// A failed reply keeps the previous goods on screen.
				if (obj.optInt("result") != 0) {
					UiUtils.showToast(AfterBuyCenter.this, obj.optString("msg"));
					return;
				}
				goods.clear();
				JSONArray orders = obj.getJSONArray("orderlist");
				for (int i = 0; i < orders.length(); i++) {
					JSONArray list = orders.getJSONObject(i).getJSONArray("orderGoods");
					for (int j = 0; j < list.length(); j++) {
						// Flag 0 has empty state text in SALE_AFTER and is left out; flags 1 to 3
						// are kept.
						if (list.getJSONObject(j).optInt("saleAfterFlag") != 0) {
							// put changes the goods object itself and returns it, so the stored
							// entry carries its order's id and number for the row note and the
							// tap.
							goods.add(list.getJSONObject(j).put("orderId", orders.getJSONObject(i).optString("id"))
									.put("outOrderNo", orders.getJSONObject(i).optString("outOrderNo")));
						}
					}
				}
				adapter.notifyDataSetChanged();
				findViewById(R.id.after_buy_none).setVisibility(goods.isEmpty() ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.after_buy);
		((TextView) findViewById(R.id.message_title_name)).setText("售後服務");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ArrayAdapter<JSONObject>(this, R.layout.goods_row_item, goods) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject good = getItem(position);
				// The note reads as the order number, two spaces, then the state, e.g. flag 2
				// gives the 售後已完成 text.
				return AfterBuyDetail.row(AfterBuyCenter.this, convertView, parent, good,
						"訂單號：" + good.optString("outOrderNo") + "  " + AfterBuyDetail.SALE_AFTER[good.optInt("saleAfterFlag")]);
			}
		};
		ListView list = (ListView) findViewById(R.id.after_buy_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AfterBuyCenter.this, AfterBuyDetail.class);
				// The position indexes goods directly, since the adapter is backed by that list.
				intent.putExtra("orderId", goods.get(position).optString("orderId"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		listResponse = new StringBuilder();
		// The message code 1 is not read by the handler.
		UiUtils.sendHttpRequest(getResources().getString(R.string.baseurl) + "/order/aftersalelist?userId="
				+ myPre.getString("userId", "") + "&token=" + myPre.getString("token", "") + "&appkey="
				+ getResources().getString(R.string.appkey), 1, "GET", listResponse, myHandler);
	}
}
