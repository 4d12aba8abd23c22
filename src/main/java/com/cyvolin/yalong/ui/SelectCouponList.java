package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.CouponAdapter;
import com.cyvolin.yalong.adapter.SelectCouponAdapter;
import com.cyvolin.yalong.bean.CouponBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 選擇優惠券: the coupons usable on the order being confirmed, handed over by ConfirmOrderByself and
 * ConfirmOrderPost as the extra couponList (with the chosen one, selectCouponId). A row returns
 * result 6 with couponId and couponMoney (SelectCouponAdapter); 不使用優惠券 returns both empty.
 */
public class SelectCouponList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_coupon_list);
		((TextView) findViewById(R.id.message_title_name)).setText("選擇優惠券");
		Bundle bundle = getIntent().getExtras();
		List<CouponBean> list = new ArrayList<CouponBean>();
		try {
			JSONArray couponList = new JSONArray(bundle.getString("couponList"));
			for (int i = 0; i < couponList.length(); i++) {
				list.add(CouponAdapter.toBean(couponList.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((ListView) findViewById(R.id.coupon_list))
				.setAdapter(new SelectCouponAdapter(this, list, bundle.getString("selectCouponId")));
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.not_use_coupon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("couponId", "");
				intent.putExtra("couponMoney", "");
				setResult(6, intent);
				finish();
			}
		});
	}
}
