/*
 * Shows a fixed store-photo screen whose back button closes it, and reports page start and end to
 * TCAgent under one name.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;

public class StoreDetail extends Activity {
	private ImageView back_btn;
	private TextView title_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_detail);
		// Assigns back_btn before its listener is set on the next line.
		initial();
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
	    super.onResume();  
	    TCAgent.onPageStart(this, "门店地址详情");
	}
	@Override
	public void onPause() {
	    super.onPause();      
	    TCAgent.onPageEnd(this, "门店地址详情");
	}
	
	private void initial() {
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("門店實拍");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		
	}
}
