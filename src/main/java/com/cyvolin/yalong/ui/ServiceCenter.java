/*
 * Service centre screen: a back button, a hotline row that opens the dialler, a help row and a
 * feedback row. Feedback needs a login: with no stored user it records OpinionFeedback under
 * "whichClass" in the afterLogin preferences and opens LoginActivity instead.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cyvolin.yalong.R;

/**
 * 客服中心: the service hotline (opens the dialler), the help centre and feedback (login gated).
 */
public class ServiceCenter extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_center);
		((TextView) findViewById(R.id.message_title_name)).setText("客服中心");
		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.service_phone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills the number into the dialler and places no call itself, so
				// the app needs no call permission.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000-00000000")));
			}
		});
		findViewById(R.id.service_help).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ServiceCenter.this, HelpCenter.class));
			}
		});
		findViewById(R.id.service_feedback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or missing "user" in userInfo is how this code tells that nobody is
				// logged in.
				if (getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", "").equals("")) {
					// Names the screen that was wanted, so the login flow has it stored before
					// LoginActivity starts.
					SharedPreferences.Editor editor = getSharedPreferences("afterLogin", MODE_PRIVATE).edit();
					editor.putString("whichClass", "OpinionFeedback");
					editor.commit();
					startActivity(new Intent(ServiceCenter.this, LoginActivity.class));
				} else {
					startActivity(new Intent(ServiceCenter.this, OpinionFeedback.class));
				}
			}
		});
	}
}
