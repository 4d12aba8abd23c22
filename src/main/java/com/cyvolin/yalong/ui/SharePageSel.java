/*
 * Offers a choice between sharing the app and sharing the product. Each choice opens SharePageApp
 * or SharePageGoods and finishes this screen, so pressing Back skips it. The close text only
 * finishes.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvolin.yalong.R;

public class SharePageSel extends Activity {
	
	private TextView share_page_app,share_page_pro;
	private TextView close_share_sel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_page_sel);
		init();
		close_share_sel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		share_page_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calling finish() after startActivity takes the selector off the back stack, so
				// returning from either share page does not show it again.
				Intent intent = new Intent(SharePageSel.this, SharePageApp.class);
				startActivity(intent);
				finish();
			}
		});
		share_page_pro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SharePageSel.this, SharePageGoods.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void init() {
		share_page_app = (TextView) findViewById(R.id.share_page_app);
		share_page_pro = (TextView) findViewById(R.id.share_page_pro);
		close_share_sel = (TextView) findViewById(R.id.close_share_sel);
	}
}
