/*
 * Settings screen with links to the update page and the company introduction, plus a logout entry
 * shown only while a user is stored. Logout asks for confirmation, then clears the login keys in
 * userInfo, resets the cart count held by MyApplication and closes the screen. onResume and
 * onPause bracket the visible time with TCAgent page tracking.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;

/**
 * 设置: the About page with the app update (Upadta), the company page (GangYanIntroduce) and,
 * while logged in, 退出登錄, which removes what a login writes to userInfo (user, token, userId;
 * login_times keeps counting logins).
 */
public class SetList extends Activity {
	/**
	 * Kept as a field so onResume can show or hide it each time the screen returns.
	 */
	private TextView set_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_list);
		((TextView) findViewById(R.id.message_title_name)).setText("設置");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.set_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetList.this, Upadta.class));
			}
		});
		findViewById(R.id.set_introduce).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetList.this, GangYanIntroduce.class));
			}
		});
		set_logout = (TextView) findViewById(R.id.set_logout);
		set_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SetList.this).setMessage("確定退出當前賬號？")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	/**
	 * Checked on every resume rather than once, since a login or logout may happen on another
	 * screen while this one is paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "设置");
		String user = getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", "");
		// GONE rather than INVISIBLE, so the row also gives up its space.
		set_logout.setVisibility(user.equals("") ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "设置");
	}

	/**
	 * Runs only after the dialog's confirm button is pressed.
	 */
	private void logout() {
		SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
		// Set to an empty string instead of removed; the login checks read getString("user", "")
		// and treat both the same.
		editor.putString("user", "");
		editor.remove("token");
		editor.remove("userId");
		editor.commit();
		// The cart and its badge belonged to that user.
		MyApplication app = (MyApplication) getApplication();
		// Zero items plus the change flag, so screens reading MyApplication can rebuild the cart
		// and its badge.
		app.setAllCartNum(0);
		app.setCartChange(true);
		// Leaves settings at once, since the logout row no longer applies.
		finish();
	}
}
