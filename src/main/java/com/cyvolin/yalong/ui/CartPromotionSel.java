package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvolin.yalong.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the promotion a cart item takes part in: the item's promotions ("promotionList", its
 * promotionTags as JSON text) and 不參加優惠 (-1, the cart's value for no promotion), the current one
 * ("selectPromotionId") checked. A tap returns result 2 with the chosen "promotionId"; 取消 returns
 * nothing.
 */
public class CartPromotionSel extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart_promotion_sel);
		Bundle bundle = getIntent().getExtras();
		String selectPromotionId = bundle.getString("selectPromotionId");
		final List<String> ids = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		try {
			JSONArray promotionList = new JSONArray(bundle.getString("promotionList"));
			for (int i = 0; i < promotionList.length(); i++) {
				JSONObject promotion = promotionList.getJSONObject(i);
				ids.add(promotion.optString("id"));
				names.add(promotion.optString("saleTagName") + " " + promotion.optString("tagName"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ids.add("-1");
		names.add("不參加優惠");

		ListView list = (ListView) findViewById(R.id.cartPromotionList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		// A promotion the item no longer carries shows as 不參加優惠.
		int checked = ids.indexOf(selectPromotionId);
		list.setItemChecked(checked < 0 ? ids.size() - 1 : checked, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("promotionId", ids.get(position));
				setResult(2, data);
				finish();
			}
		});
		findViewById(R.id.cartPromotionClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
