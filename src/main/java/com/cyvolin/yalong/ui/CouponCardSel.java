/*
 * Builds the card list once from the couponCardList extra and hands the choice back through
 * setResult(7). When goodsInActivity is 1 the list stays empty and the empty view shows 不可用於活動商品.
 * A row's id and percentage go through back, which also serves 不使用 with two empty strings. Closing
 * finishes with no result and a fade. selectCouponCardId is read only by the adapter, to mark the
 * current card.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CouponCardBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the discount card (兌換券) for ConfirmOrderByself from the extra couponCardList, over the
 * confirm screen. A row returns result 7 with couponCardId and couponCardMoney (its percentage);
 * 不使用 returns an empty id. Cards do not apply to goods in an activity (goodsInActivity 1).
 */
public class CouponCardSel extends Activity {
	private List<CouponCardBean> cards = new ArrayList<CouponCardBean>();
	/**
	 * Id of the card chosen before, compared as text with each card's int id.
	 */
	private String selectCouponCardId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_card_sel);
		Bundle bundle = getIntent().getExtras();
		selectCouponCardId = bundle.getString("selectCouponCardId");
		ListView card_list = (ListView) findViewById(R.id.card_list);
		TextView no_card = (TextView) findViewById(R.id.no_card);
		// getInt yields 0 when the extra is missing, so only an explicit 1 hides the cards.
		if (bundle.getInt("goodsInActivity") == 1) {
			no_card.setText("不可用於活動商品");
		} else {
			try {
				JSONArray list = new JSONArray(bundle.getString("couponCardList"));
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					CouponCardBean card = new CouponCardBean();
					card.id = o.getInt("id");
					card.savePercent = o.getDouble("savePercent");
					card.validTime = o.getString("validTime");
					card.content = o.getString("content");
					cards.add(card);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Shown both for activity goods and for an empty or unreadable list.
		no_card.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
		card_list.setAdapter(adapter);
		card_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id goes back as a String, e.g. 12 becomes "12", and the percentage as text
				// from percent.
				back(cards.get(position).id + "", percent(cards.get(position)));
			}
		});
		findViewById(R.id.closeSelCouponCard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Fades out instead of using the default transition when closing without a choice.
				overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}
		});
		findViewById(R.id.not_use_card).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty id and an empty money value tell the caller that no card is used.
				back("", "");
			}
		});
	}

	// 10.0 shows as 10, 8.5 as 8.5.
	private static String percent(CouponCardBean card) {
		// toPlainString keeps the stripped 10.0 from printing as 1E+1.
		return BigDecimal.valueOf(card.savePercent).stripTrailingZeros().toPlainString();
	}

	private void back(String cardId, String money) {
		Intent intent = new Intent();
		intent.putExtra("couponCardId", cardId);
		intent.putExtra("couponCardMoney", money);
		// The caller matches result code 7; setResult comes before finish so the result is
		// delivered.
		setResult(7, intent);
		finish();
	}

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return cards.size();
		}

		public Object getItem(int position) {
			return cards.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.coupon_record_item, null);
			}
			CouponCardBean card = cards.get(position);
			// The current card gets a ✓ before its saving, e.g. ✓ 省8.5%.
			boolean chosen = (card.id + "").equals(selectCouponCardId);
			((TextView) convertView.findViewById(R.id.record_content)).setText(card.content);
			((TextView) convertView.findViewById(R.id.record_time)).setText("有效期：" + card.validTime);
			((TextView) convertView.findViewById(R.id.record_value)).setText((chosen ? "✓ " : "") + "省" + percent(card) + "%");
			return convertView;
		}
	};
}
