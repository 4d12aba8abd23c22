/*
 * Shows the reset-success screen and sends the user to LoginActivity after a 5-second countdown,
 * or at once when the back arrow or the button is tapped. Only the countdown path writes
 * whichClass=UserFragment into the afterLogin preferences before opening login. Both click paths
 * cancel the timer first and skip that write. The timer is also cancelled in onDestroy.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;

public class Forget_success extends Activity {
	private TextView password_success_time;
	private Button forget_success_btn;
	private ImageView forget_page_back;
	CountDownTimer timer = new CountDownTimer(5000, 1000) {

		// Shows whole seconds left, e.g. 3900 ms shows 3.
		@Override
		public void onTick(long millisUntilFinished) {
			password_success_time.setText(millisUntilFinished / 1000
					+ "s後將自動跳轉到登錄頁面");
		}

		@Override
		public void onFinish() {
			SharedPreferences sp_afterLogin = Forget_success.this
					.getSharedPreferences("afterLogin", MODE_PRIVATE);
			// commit writes the preference before startActivity runs, so the value is already
			// stored when the login screen opens.
			SharedPreferences.Editor editor = sp_afterLogin.edit();
			editor.putString("whichClass", "UserFragment");
			editor.commit();
			Intent intent = new Intent(Forget_success.this, LoginActivity.class);
			startActivity(intent);
			Forget_success.this.finish();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 19 and later the status and navigation bars are made translucent; the flags are
		// added before setContentView so the layout is set up with them.
		if (Build.VERSION.SDK_INT >= 19) {		
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_success);
		password_success_time = (TextView) findViewById(R.id.password_success_time);
		forget_success_btn = (Button) findViewById(R.id.forget_success_btn);
		forget_page_back = (ImageView) findViewById(R.id.forget_page_back);
		timer.start();
		forget_page_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// stop the automatic jump so the login page is not opened twice
				timer.cancel();
				Intent intent = new Intent(Forget_success.this,LoginActivity.class);
				startActivity(intent);
				Forget_success.this.finish();
				
			}
		});
		// Like the back arrow, this path goes straight to login and does not write the afterLogin
		// preference that onFinish writes.
		forget_success_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timer.cancel();
				Intent intent = new Intent(Forget_success.this,LoginActivity.class);
				startActivity(intent);
				Forget_success.this.finish();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "修改密码成功");
	}
	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "修改密码成功");
	}
	@Override
	protected void onDestroy() {
		// Stops the countdown if the screen closes some other way, so onFinish cannot open login
		// afterwards.
		timer.cancel();
		super.onDestroy();
	}

}
