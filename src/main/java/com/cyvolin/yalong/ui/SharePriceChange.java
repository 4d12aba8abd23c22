/*
 * Lets the user type a new price and returns it to SharePageGoods. Confirm sends the trimmed text
 * as the extra "data" with result code 2, while cancel finishes with no result.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

public class SharePriceChange extends Activity {
	private TextView changePriceCancel;
	private TextView changePriceSure;
	private EditText changePriceIn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_price_change);
		init();
		changePriceCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		changePriceSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String price = changePriceIn.getText().toString().trim();
				// Only empty input is rejected here. The text is passed on unparsed, and
				// SharePageGoods converts it with Double.parseDouble.
				if (price.length() == 0) {
					UiUtils.showToast(SharePriceChange.this, "亲~还没填写价格哦！");
				}else {
					Intent intentOrder = new Intent();
					intentOrder.putExtra("data", price);
					setResult(2, intentOrder);
					finish();
				}
			}
		});
	}
	/**
	 * 初始化界面
	 */
	private void init() {
		changePriceCancel = (TextView) findViewById(R.id.changePriceCancel);
		changePriceSure = (TextView) findViewById(R.id.changePriceSure);
		changePriceIn = (EditText) findViewById(R.id.changePriceIn);
	}
}
