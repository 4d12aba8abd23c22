/*
 * Runs a screen that links a phone number to the user account read from the "qqInfo" preferences,
 * through either an "existing account" tab or a "no account" tab that also sets a password. Each
 * tab has its own verification-code button, guarded by its own 60-second CountDownTimer and
 * running flag. Every server call goes through sendHttpRequest on a background thread, which hands
 * the response body to myHandler under a numeric code. myHandler then picks a branch by that code
 * and by the server's "result" value. On a successful bind it stores the session in "userInfo" and
 * moves on to the screen named in "afterLogin".
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.TDAccount;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.MD5Util;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each tab has its own views, timer and flag, so the two flows share only userId, baseUrl and
 * appkey.
 */
public class BindPhone extends Activity {
	private TextView no_account,have_account,no_account_line,have_account_line,have_get_code,no_get_code,
					have_submit,no_submit;
	private EditText 
					have_code_num,no_code_num,no_pwd_num;
	private LinearLayout
			bind_phone_no,//未注册
			bind_phone_have;//已有账户
	/**
	 * Text colours for the selected tab (red) and the unselected tab (dark grey), used by the two
	 * tab-switch methods.
	 */
	private int redColor=0xffe31436;
	private int blackColor=0xff333333;
	private int visible=View.VISIBLE;
	private int gone=View.GONE;
	private ImageView back_img;
	
	private EditText have_phone_num;
	private EditText no_phone_num;
	
	private MyApplication app;
	/**
	 * Filled once in onCreate from the stored "user" JSON. It stays 0 if that JSON is missing or
	 * has no integer "id", and 0 is then sent in the bind requests.
	 */
	private int userId;
	private StringBuilder response;
	private String baseUrl;
	private String appkey;

	/**
	 * Set while the matching countdown ticks and cleared when it finishes; a code-button tap is
	 * ignored while its flag is true.
	 */
	private boolean isRun=false;
	private boolean isRun_no=false;
	/**
	 * Reads config strings and views, loads the user id, then wires every listener. Nothing is
	 * sent until the user taps a button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Translucent status and navigation bar flags are only added on API 19 and above.
        if(android.os.Build.VERSION.SDK_INT>=19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_phone);
		
		baseUrl=getResources().getString(R.string.baseurl);
		appkey=getResources().getString(R.string.appkey);
		
        app = (MyApplication) getApplication();
		
		no_account=(TextView)findViewById(R.id.no_account);//未注册账户
		have_account=(TextView)findViewById(R.id.have_account);//已有账户
		
		no_account_line=(TextView)findViewById(R.id.no_account_line);//未注册账户
		have_account_line=(TextView)findViewById(R.id.have_account_line);//已有账户
		
		bind_phone_no=(LinearLayout)findViewById(R.id.bind_phone_no);
		bind_phone_have=(LinearLayout)findViewById(R.id.bind_phone_have);
		
		
		have_phone_num=(EditText)findViewById(R.id.have_phone_num);
		no_phone_num=(EditText)findViewById(R.id.no_phone_num);

		have_code_num=(EditText)findViewById(R.id.bind_have_code);
		no_code_num=(EditText)findViewById(R.id.bind_no_code);
		no_pwd_num=(EditText)findViewById(R.id.bind_no_pwd);
		have_submit=(TextView)findViewById(R.id.have_submit);
		no_submit=(TextView)findViewById(R.id.no_submit);
		back_img=(ImageView)findViewById(R.id.back_img);
		
		SharedPreferences 	qqPreferences = getSharedPreferences("qqInfo", Context.MODE_PRIVATE);
		String user=qqPreferences.getString("user", "");
		// A JSONException here is only printed, so the screen still opens without a valid user id.
		try {
			JSONObject json1=new JSONObject(user);
			userId=json1.getInt("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		// Before closing, records isFromBindPhone=true in "userInfo", which another screen can
		// read after this one finishes.
		back_img.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	        	Editor myEditor=myPre.edit();
	        	myEditor.putBoolean("isFromBindPhone", true);
	        	myEditor.commit();
				BindPhone.this.finish();
			}
		});
		
		have_get_code=(TextView)findViewById(R.id.have_get_code);
		have_get_code.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The guard only blocks repeat taps on this tab's button. The other tab's button
				// has its own flag and timer.
				if(!isRun){
					String phone_num=have_phone_num.getText().toString();
					System.out.println(phone_num);
					System.out.println(phone_num.length());	
					/*验证手机*/
					boolean result=verifyPhone(phone_num);
					if(result){
						// The countdown starts before the request is sent, so the button stays
						// locked for 60 seconds even if the request fails.
						timer.start();
						sendHttpRequest(baseUrl+"/code?phoneNum="+phone_num+"&type=bind"+"&appkey="+appkey,have_get_code_num,"POST");
					}else{
						UiUtils.showToast(BindPhone.this, "請輸入正確的手機號碼");
					}					
				}			
			}
			
		});
		
		no_get_code=(TextView)findViewById(R.id.no_get_code);
		no_get_code.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!isRun_no){
					String phone_num=no_phone_num.getText().toString();
					System.out.println(phone_num);
					System.out.println(phone_num.length());	
								
					/*验证手机*/
					boolean result=verifyPhone(phone_num);
					if(result){
						timer_no.start();
						sendHttpRequest(baseUrl+"/code?phoneNum="+phone_num+"&type=bind"+"&appkey="+appkey,no_get_code_num,"POST");
					}else{
						UiUtils.showToast(BindPhone.this, "請輸入正確的手機號碼");
					}		
				}		
			}	
		});
			
		no_account.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				no_account_click();
			}		
		});
		
		have_account.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				have_account_click();
			}		
		});
		
		have_submit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String phone_num=have_phone_num.getText().toString();
				if (phone_num.equals("")) {
					UiUtils.showToast(BindPhone.this, "請輸入手機號碼");
				} else {
					String code_num=have_code_num.getText().toString();
					if (code_num.equals("")) {
						UiUtils.showToast(BindPhone.this, "請輸入驗證碼");
					} else {
						/*验证手机*/
						boolean result=verifyPhone(phone_num);
						// A bind needs an 11-digit phone and a code of exactly 4 characters. For
						// example, code "123" shows the format toast and sends nothing.
						if (result&&(code_num.length()==4)) {
							sendHttpRequest(baseUrl+"/user/bind1?userId="+userId+"&code="+code_num+"&phoneNum="+phone_num+"&appkey="+appkey,have_bind_num,"POST");
						} else {
							UiUtils.showToast(BindPhone.this, "手機號碼或驗證碼格式錯誤~");
						}
					}
				}		
			}		
		});

		no_submit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String phone_num=no_phone_num.getText().toString();
				if (phone_num.equals("")) {
					UiUtils.showToast(BindPhone.this, "請輸入手機號碼");
				} else {
					String code_num=no_code_num.getText().toString();
					if (code_num.equals("")) {
						UiUtils.showToast(BindPhone.this, "請輸入驗證碼");
					} else {
						String pwd=no_pwd_num.getText().toString();
						if (pwd.equals("")) {
							UiUtils.showToast(BindPhone.this, "請輸入密碼");
						} else {
 							// Only the MD5 hash of the password goes into the request. The hash is
 							// computed before the length check, and the length check uses the
 							// plain text.
 							String passWoldMD5=MD5Util.MD5(pwd);//密码md5加密
							/*验证手机*/
							boolean result=verifyPhone(phone_num);
							// The password must be 6 to 16 characters. For example, "abc12" (5
							// characters) fails and falls through to the shared format-error
							// toast.
							if (result&&(code_num.length()==4)&&(pwd.length()>=6)&&(pwd.length()<=16)) {
								sendHttpRequest(baseUrl+"/user/bind2?userId="+userId+"&code="+code_num+"&phoneNum="+phone_num+"&password="+passWoldMD5+"&appkey="+appkey,no_bind_num,"POST");
							} else {
								UiUtils.showToast(BindPhone.this, "手機號碼或驗證碼格式錯誤~");
							}
						}
					}					
				}		
			}		
		});			
	}
	
    /**
     * Paired with onPause, using the same page name, so TCAgent can match the start and end of
     * each page view.
     */
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "账号绑定");
    }
    
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "账号绑定");
    }
    
	/*验证手机*/
	private boolean verifyPhone(String phone_num) {
		// The pattern needs a 1 followed by exactly ten more digits, 11 digits in all.
		// "13812345678" matches; "1381234567" (10 digits) or a number with spaces does not,
		// because matches() checks the whole string.
		String regEx="1[0-9][0-9]{9,9}";
		Pattern pattern=Pattern.compile(regEx);
		Matcher matcher=pattern.matcher(phone_num);
		boolean rs=matcher.matches();  
		System.out.println(rs); 
		return rs;
	}
	
	/**
	 * Shows the "no account" form and hides the other one. It clears all three of its inputs, so
	 * reopening the tab starts empty.
	 */
	private void no_account_click(){
		no_account.setTextColor(redColor);
		have_account.setTextColor(blackColor);	
		no_account_line.setVisibility(visible);
		have_account_line.setVisibility(gone);	
		bind_phone_have.setVisibility(gone);
		bind_phone_no.setVisibility(visible);
		no_phone_num.setText("");
		no_code_num.setText("");
		no_pwd_num.setText("");
	}
	
	/**
	 * The mirror of no_account_click for the existing-account form. It clears only the phone and
	 * code fields, since this form has no password.
	 */
	private void have_account_click(){
		no_account.setTextColor(blackColor);
		have_account.setTextColor(redColor);		
		no_account_line.setVisibility(gone);
		have_account_line.setVisibility(visible);
		bind_phone_have.setVisibility(visible);
		bind_phone_no.setVisibility(gone);
		have_phone_num.setText("");
		have_code_num.setText("");
	}
	
	/**
	 * Ticks once a second for 60 seconds. The label shows whole seconds, e.g. 59400 ms left / 1000
	 * = 59, giving "59s…".
	 */
	CountDownTimer timer=new CountDownTimer(60000,1000){
		public void onTick(long millisUntilFinished) {
			have_get_code.setText((millisUntilFinished/1000)+"s後重新獲取");
			isRun=true;
		}
		public void onFinish() {
			isRun=false;
			have_get_code.setText("獲取驗證碼");
		}	
	};
	
	/**
	 * Same as timer, but drives the "no account" button and isRun_no, so both countdowns can run
	 * at once.
	 */
	CountDownTimer timer_no=new CountDownTimer(60000,1000){
		public void onTick(long millisUntilFinished) {
			no_get_code.setText((millisUntilFinished/1000)+"s後重新獲取");
			isRun_no=true;
		}
		public void onFinish() {
			isRun_no=false;
			no_get_code.setText("獲取驗證碼");
		}	
	};
	
	@Override
	protected void onDestroy() {
		// Both timers are cancelled so their callbacks no longer touch this Activity's views after
		// it is destroyed.
		timer.cancel();
		timer_no.cancel();
		super.onDestroy();
	}
	
	
	/*请求结果的消息编号*/
	private final int have_get_code_num=1;
	/**
	 * These four request codes become Message.what in sendHttpRequest and pick the branch in
	 * myHandler. They must stay distinct.
	 */
	private final int no_get_code_num=2;
	private final int have_bind_num=3;
	private final int no_bind_num=4;
	
    /**
     * Created when the Activity is constructed on the main thread, so handleMessage and posted
     * runnables run on the UI thread and can show toasts and update views.
     */
    @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case have_get_code_num:/*已有账号获取验证码*/
            	try {
            		
            		String data = (String) msg.obj;
            		System.out.println(data);
            		JSONObject jsonObject = new JSONObject(data);
            		// optInt returns 0 when "result" is missing, so a body without it counts as
            		// success and shows nothing. Only a non-zero value shows the retry toast.
            		int result=jsonObject.optInt("result");
            		if(result==0){            			
            			
            		}else{
            			UiUtils.showToast(BindPhone.this,"獲取失敗，請重新獲取~");
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	break;
            case no_get_code_num:/*未有账号获取验证码*/
            	try {
            		String data = (String) msg.obj;
            		JSONObject jsonObject = new JSONObject(data);
            		int result=jsonObject.optInt("result");
            		if(result==0){

            		}else{
            			UiUtils.showToast(BindPhone.this, "獲取失敗，請重新獲取~");
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	break;
            case have_bind_num:/*已有账号-绑定手机*/
            	try {    
            		String data = (String) msg.obj;
            		JSONObject jsonObject = new JSONObject(data);
            		int result=jsonObject.optInt("result");
            		if(result==0){    
                        // On success, the returned user's "id" and "sysUsername" are reported to
                        // TCAgent as a login before the session is saved.
                        TCAgent.onLogin(jsonObject.optJSONObject("user").optString("id"), TDAccount.AccountType.QQ, jsonObject.optJSONObject("user").optString("sysUsername"));
                        
            			/*获取到の用户信息*/
                        SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                        SharedPreferences afterLogin = getSharedPreferences("afterLogin",Context.MODE_PRIVATE);
                        // login_times defaults to 0, so the first successful bind stores 1. The
                        // token, user JSON and id are saved in one commit. If "token" or "user" is
                        // missing, getString throws before the commit and nothing is stored.
                        int login_times = myPre.getInt("login_times", 0);
                        String className = afterLogin.getString("whichClass", "");
                        String token=jsonObject.getString("token");
                        String user=jsonObject.getString("user");
                        String userId=jsonObject.optJSONObject("user").optString("id");
                        // 登录成功，存入用户信息
                        Editor myEditor = myPre.edit();
                        myEditor.putString("token", token);
                        myEditor.putString("userId", userId);
                        myEditor.putString("user", user);
                        myEditor.putInt("login_times", login_times + 1);
                        myEditor.commit();
                        // className comes from "afterLogin"/"whichClass" and defaults to an empty
                        // string when no screen was saved there.
                        UiUtils.page_chage(BindPhone.this, className); 
            		}else if(result==1){
            			UiUtils.showToast(BindPhone.this,"綁定失敗，請重新綁定~");
            		}else if(result==2){
            			UiUtils.showToast(BindPhone.this,"手機號碼未注冊，請走暫無星河賬號通道~");
            		}else if (result==3) {
						UiUtils.showToast(BindPhone.this,"驗證碼錯誤，請重新輸入~");
					}else if(result==5){
						UiUtils.showToast(BindPhone.this, "該賬戶已凍結，請明天再試");

					}            		
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	break;
            case no_bind_num:/*未有账号-绑定手机*/
            	try {
            		String data = (String) msg.obj;
            		JSONObject jsonObject = new JSONObject(data);
            		// Unlike the other branches, getInt throws when "result" is missing or not a
            		// number. The catch only prints it, so the user sees no message.
            		int result=jsonObject.getInt("result");
            		if(result==0){
                        
                      JSONObject userInfo = jsonObject.optJSONObject("user");
                      String userIdTc = userInfo.optString("id");
                      String userNicknameTc = userInfo.optString("sysUsername");
                      // A new account is reported as a registration and then as a login, with the
                      // same id and name.
                      TCAgent.onRegister(userIdTc, TDAccount.AccountType.REGISTERED, userNicknameTc);
                      TCAgent.onLogin(userIdTc, TDAccount.AccountType.QQ, userNicknameTc);
                      
            			/*获取到の用户信息*/
                        SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                        SharedPreferences afterLogin = getSharedPreferences("afterLogin",Context.MODE_PRIVATE);
                        int login_times = myPre.getInt("login_times", 0);
                        String className = afterLogin.getString("whichClass", "");
                        String token=jsonObject.getString("token");
                        String user=jsonObject.getString("user");
                        String userId=jsonObject.optJSONObject("user").optString("id");
                        // 登录成功，存入用户信息
                        Editor myEditor = myPre.edit();
                        myEditor.putString("token", token);
                        myEditor.putString("user", user);
                        myEditor.putString("userId", userId);
                        myEditor.putInt("login_times", login_times + 1);
                        myEditor.commit();
                        UiUtils.page_chage(BindPhone.this, className); 
					                            		
            		}else if(result==1){
            			UiUtils.showToast(BindPhone.this,"綁定失敗，請重新獲取~");
            		}else if(result==2){
            			UiUtils.showToast(BindPhone.this,"手機號碼已注冊，請走已有星河賬號通道~");
            		}else if (result==3) {
						UiUtils.showToast(BindPhone.this,"驗證碼錯誤，請重新輸入~");
					}
            		
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	break;
            default:  
                break;  
            }  
        }  
    }; 
    
	/**
	 * The request runs on a new thread because network access cannot run on the main thread. num
	 * is passed back unchanged so myHandler can tell which request the body belongs to.
	 */
	public void sendHttpRequest(final String address,final int num,final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Both the connect and read timeouts are 8 seconds. Reaching either throws,
					// which leads to the network-failure toast.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line response is joined into one
					// string. That is still valid input for JSONObject.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					/*发送给handler*/
					Message message = new Message();
					// The whole body goes to the handler as a String. Parsing and every result
					// check happen on the UI thread.
					message.what = num;
					message.obj = sb.toString();
					myHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including an HTTP error status that makes getInputStream throw,
					// is posted as a single generic toast. The response body is not passed on in
					// that case.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(BindPhone.this, "網絡連接失敗，請稍後再試~");
						}
					});
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	
}
