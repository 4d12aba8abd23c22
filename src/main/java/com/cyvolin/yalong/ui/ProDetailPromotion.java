/*
 * Reads a JSON array string from the "promotionList" extra and builds one ProDetailBean per
 * element. These are shown in a list with zero-height dividers. Tapping a row opens
 * SearchResultPromotion with that promotion's id and tag names plus fixed extras. A parse error is
 * only printed, so the list then gets no adapter and stays empty.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ProDetailPromotionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProDetailPromotion extends Activity {

	private String selectPromotionId;
	private ImageView closeSelCouponCard;
	private ListView couponCardList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_detail_promotion);
		
		// couponList uses couponCardList, so the views must be looked up before the JSON is
		// parsed.
		init();
		
		Bundle bundle = this.getIntent().getExtras();
		String promotionList = bundle.getString("promotionList");
		
		JSONArray couponList;
		try {
			couponList = new JSONArray(promotionList);
			couponList(couponList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		closeSelCouponCard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}

	private void init() {
		closeSelCouponCard = (ImageView) findViewById(R.id.closeSelCouponCard);
		couponCardList = (ListView) findViewById(R.id.couponCardList);
	}
	
	//填充促銷列表，點擊後打開對應的專場
	private void couponList(JSONArray couponList) throws JSONException {
		JSONObject coupon;
		ProDetailBean couponBean;
		List<ProDetailBean> couponListNew = new ArrayList<ProDetailBean>();
		for (int i = 0; i < couponList.length(); i++) {
			// getJSONObject throws when an element is not an object. The exception goes up to
			// onCreate's catch, so no adapter is set and the whole list is dropped.
			coupon = couponList.getJSONObject(i);
			couponBean = new ProDetailBean();
			// optString yields an empty string for a missing key, so absent names or ids do not
			// abort the list.
			couponBean.saleTagName = coupon.optString("saleTagName");
			couponBean.tagName = coupon.optString("tagName");
			couponBean.promotionId = coupon.optString("id");
			
			couponListNew.add(couponBean);
		}
		ProDetailPromotionAdapter couponAdapter = new ProDetailPromotionAdapter(ProDetailPromotion.this, couponListNew,selectPromotionId);
		couponCardList.setAdapter(couponAdapter);
		couponCardList.setDividerHeight(0);
		couponCardList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes couponListNew directly, because the adapter was built from that
				// same list in the same order.
				Intent intent = new Intent(ProDetailPromotion.this, SearchResultPromotion.class);
				Bundle bundle = new Bundle();
				bundle.putString("promotionType","0");
				bundle.putString("type","查看專場");
				bundle.putString("shipWay", "2");
				bundle.putString("lack","");
				bundle.putString("zongji","");
				bundle.putString("promotionId", couponListNew.get(position).promotionId);
				bundle.putString("saleTagName", couponListNew.get(position).saleTagName);
				bundle.putString("tagName", couponListNew.get(position).tagName);
				bundle.putString("saleNumber", "");
				intent.putExtras(bundle);
				// The promotion screen is started for a result with request code 2, and this
				// screen stays open beneath it.
				startActivityForResult(intent,2);
			}
		});
	
	}
	
}
