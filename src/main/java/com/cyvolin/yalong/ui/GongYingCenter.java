/*
 * Shows a supplier-cooperation screen with a call dialog and a feedback entry. onCreate binds
 * views through initial, asks for CALL_PHONE up front, and wires the clicks: the relation row
 * opens the service_alert overlay, tapping the overlay or cancel hides it, and confirm hides it
 * and then either dials or sends the user to the app's settings. flag holds the grant state shared
 * between checkReadPermission, onRequestPermissionsResult and the confirm handler. The feedback
 * row checks the stored user and, if none, records OpinionFeedback as the after-login target
 * before opening LoginActivity. onResume and onPause bracket the page for TCAgent.
 */
package com.cyvolin.yalong.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

public class GongYingCenter extends Activity {
	private TextView title_name;
	private ImageView back_btn;
	private RelativeLayout relation_box,go_feedback;
	private LinearLayout service_alert,service_alert_box;
	private boolean flag=false;
	private TextView cancel_btn,ensure_btn;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gongying_center);
		// initial must run before any listener is attached, because it fills every view field that
		// the calls below dereference.
		initial();
		// Asked at creation so the answer usually arrives before the user reaches confirm; the
		// system reply comes back to onRequestPermissionsResult under the same request code.
		checkReadPermission(REQUEST_CALL_PERMISSION);
		back_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		relation_box.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.VISIBLE);
			}});
		service_alert.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.GONE);
			}});
		// The empty handler makes the inner box consume its own taps, so touching the dialog
		// content does not fall through to service_alert, whose listener would close it.
		service_alert_box.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
			}});
		cancel_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.GONE);
			}});
		ensure_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.GONE);
				// Also checks the live permission state, so a grant the user made later in system
				// settings still allows the call even though flag was never set to true.
				if(flag || ContextCompat.checkSelfPermission(GongYingCenter.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "0000-00000000"));
					startActivity(intent);
				}else{
					// Without the permission the user sees a toast and is taken to the settings
					// screen built by UiUtils.getAppDetailSettingIntent.
					UiUtils.showToast(GongYingCenter.this, "请在权限中开启打电话权限，否则应用将无法使用");
					Intent intent=UiUtils.getAppDetailSettingIntent(GongYingCenter.this);
					startActivity(intent);
				}
			}});
		go_feedback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
				String user = userInfo.getString("user", "");
				// An empty string, which is also the default when the key is absent, is treated as
				// not logged in.
				if (user.equals("")) {
					// The target is stored under afterLogin/whichClass before LoginActivity
					// starts.
					goWhere("OpinionFeedback");
					Intent intent = new Intent(GongYingCenter.this,
							LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(GongYingCenter.this,
							OpinionFeedback.class);
					startActivity(intent);
				}
			}});
	}
	public final int REQUEST_CALL_PERMISSION=10111;
	/**
	 * Only sets flag when the permission is already held; otherwise it starts the asynchronous
	 * request and returns the current flag, which stays false until a result arrives.
	 */
	public boolean checkReadPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(GongYingCenter.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            flag= true;
        } else {
            ActivityCompat.requestPermissions(GongYingCenter.this, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
        }
        return flag;
	}
	/**
	 * 申请权限结果返回处理
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CALL_PERMISSION:
			// An empty grantResults array, which occurs when the request is interrupted, counts as
			// a denial.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				flag = false;
			} else {
				flag = true;
			}
			break;
		}
	}
	// 记录登录后要跳转的活动
		private void goWhere(String className) {
			SharedPreferences userInfo = getSharedPreferences("afterLogin",
					MODE_PRIVATE);
			Editor editor = userInfo.edit();
			editor.putString("whichClass", className);
			// commit writes synchronously, so the value is on disk before the caller goes on to
			// start LoginActivity.
			editor.commit();
		}
	@Override
	protected void onResume() {
		super.onResume();
		// This page name must match the one passed to onPageEnd in onPause so the two calls pair
		// up.
		TCAgent.onPageStart(GongYingCenter.this, "客服中心");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(GongYingCenter.this, "客服中心");
	}
	private void initial() {
		title_name=(TextView)findViewById(R.id.message_title_name);
		title_name.setText("供應商合作");
		back_btn=(ImageView)findViewById(R.id.message_back_btn);
		relation_box=(RelativeLayout)findViewById(R.id.relation_box);
		service_alert=(LinearLayout)findViewById(R.id.service_alert);
		service_alert_box=(LinearLayout)findViewById(R.id.service_alert_box);
		ensure_btn=(TextView)findViewById(R.id.ensure_btn);
		cancel_btn=(TextView)findViewById(R.id.cancel_btn);
		go_feedback=(RelativeLayout)findViewById(R.id.go_feedback);
	}

}
