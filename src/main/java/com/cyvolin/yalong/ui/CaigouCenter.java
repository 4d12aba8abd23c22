/*
 * Purchasing-center screen with a confirm-before-call dialog and a feedback entry. flag tracks the
 * CALL_PHONE permission: checkReadPermission asks for it in onCreate, onRequestPermissionsResult
 * updates it, and onResume rechecks it so a grant made in system settings is seen. Confirming
 * either places the call or opens the app's settings page. Feedback needs a logged-in user;
 * without one, goWhere records the target in the "afterLogin" preferences and the login screen
 * opens.
 */
package com.cyvolin.yalong.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

public class CaigouCenter extends Activity {
	
	/**
	 * 拨打电话权限
	 */
	public final int REQUEST_CALL_PERMISSION=10111;
	/**判断是否有拨打电话权限*/
	private boolean flag=false;
	/**标题文字*/
	private TextView title_name;
	/**返回箭头*/
	private ImageView back_btn;
	/**联系我们*/
	private RelativeLayout relation_box;
	/**弹框联系警告*/
	private LinearLayout service_alert;
	/**弹框联系警告*/
	private LinearLayout service_alert_box;
	/**弹框联系警告  确定按钮*/
	private TextView ensure_btn;
	/**弹框联系警告*/
	private TextView cancel_btn;
	/**意见反馈*/
	private RelativeLayout go_feedback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caigou_center);
		initial();
		// Runs after initial(); its return value is not used, the result is kept in flag.
		checkReadPermission(REQUEST_CALL_PERMISSION);
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		relation_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// service_alert is the overlay; a tap on it outside the inner box closes it.
				service_alert.setVisibility(View.VISIBLE);
			}
		});
		service_alert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.GONE);
			}
		});
		service_alert_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//拦截点击，防止弹框被关闭
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.GONE);
			}
		});
		ensure_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				service_alert.setVisibility(View.GONE);
				if(flag){
					// ACTION_CALL dials without further confirmation and needs CALL_PHONE, so it
					// is only started when flag is true.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+"0000-00000000"));  
					startActivity(intent);
				}else{
					UiUtils.showToast(CaigouCenter.this, "请在权限中开启打电话权限，否则应用将无法使用");
					Intent intent = UiUtils.getAppDetailSettingIntent(CaigouCenter.this);
					startActivity(intent);
				}
			}
		});
		go_feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				// An empty "user" preference means nobody is logged in.
				if(user.equals("")){
					goWhere("OpinionFeedback");
					Intent intent = new Intent(CaigouCenter.this,LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(CaigouCenter.this,OpinionFeedback.class);
					startActivity(intent);
				}
				
			}
		});
	}
	/**
	 * 判断是否授予拨打电话权限
	 * @param request_code
	 */
	public boolean checkReadPermission(int request_code){
        // When already granted, flag is set at once; otherwise the request runs asynchronously and
        // the current flag is returned.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
        	 flag=true;
        }else{
       	 ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE},request_code);
        }
        return flag;
    }
  /** 申请CALL_PHONE权限的回调*/
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_CALL_PERMISSION:
                // An empty result array counts as a denial.
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    flag=false;
                }else {
                    //申请成功，可以拨号
                	flag=true;
                }
                break;
            default:
                break;
	        }
		}
	@Override
	protected void onResume() {
		super.onResume();
		// Reread on every resume, so a change made in system settings is reflected before the next
		// confirm tap.
		flag = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

	}
	@Override
	public void onPause() {
		super.onPause();
	}
	//标记跳转页面名字
	private void goWhere(String className){
		SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = afterLogin.edit();
		editor.putString("whichClass", className);
		editor.commit();
	}
	private void initial() {
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("企業大宗採購");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		relation_box = (RelativeLayout) findViewById(R.id.relation_box);
		service_alert = (LinearLayout) findViewById(R.id.service_alert);
		service_alert_box = (LinearLayout) findViewById(R.id.service_alert_box);
		ensure_btn = (TextView) findViewById(R.id.ensure_btn);
		cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		go_feedback = (RelativeLayout) findViewById(R.id.go_feedback);
	}
}
