/*
 * Shows an introduction page: a titled header, a back arrow that closes the activity, and a
 * WebView that loads introduce.html from the app's assets. Page start and end are reported to
 * TCAgent under one name in onResume and onPause.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;

public class GangYanIntroduce extends Activity {
	private ImageView back_btn;
	private TextView title_name;
	private WebView introduce_web;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gangyan_introduce);
		// initial must run before the listener is set, because it is what assigns back_btn.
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
		TCAgent.onPageStart(this, "关于雅龙");
	}
	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "关于雅龙");
	}
	private void initial() {
		
		title_name = (TextView) findViewById(R.id.message_title_name);
		//加载导航名称
		title_name.setText("雅龙簡介");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		introduce_web = (WebView)findViewById(R.id.introduce_web);
		introduce_web.loadUrl("file:///android_asset/introduce.html");
	}

}
