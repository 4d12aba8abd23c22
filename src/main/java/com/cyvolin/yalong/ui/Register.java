/*
 * Runs a sign-up screen that registers a phone number with an SMS code and also offers QQ and
 * WeChat sign-in through the Tencent SDKs. Click handlers check the input and call
 * sendHttpRequest, which does the network call on a worker thread. The reply is posted as a
 * Message to myHandler, which picks a branch by its what code, parses the JSON and writes the
 * session to the "userInfo" preferences. The isRun flag and the countdown timer together gate code
 * requests, and every error hint is hidden 3 seconds later by a delayed log_err_out message. The
 * QQ path chains login, BaseUiListener.onComplete, initOpenidAndToken and getUserInfo, which ends
 * in a login2 request.
 */
package com.cyvolin.yalong.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.TDAccount;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.MD5Util;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	private Handler myHandler;
	private LinearLayout log_err_hint,go_user_agreement,third_container,register_su_bg,register_su_box;
	private EditText register_phone,register_code,register_passwold;
	private TextView btnGetcode,err_con,goLogin;
	private RelativeLayout third_login;
	private Button register_btn,regist_go;
	private ImageView forget_page_back,QQ,weixin;
	/**
	 * baseUrl and appkey are read from resources in onCreate and go into every request URL;
	 * phoneNum, codeNum and passWold hold the input read at the moment of the last click.
	 */
	private String baseUrl,trueCode,appkey,phoneNum,codeNum,passWold;
	/**
	 * These four constants are the Message.what codes: the first, second and fourth are passed to
	 * sendHttpRequest to tag replies, and log_err_out is only ever posted with a delay to hide the
	 * hint.
	 */
	private final int getCode = 1;
	private final int registerIndex = 2;
	private final int log_err_out = 3;
	private final int qq_login_num = 4;
	private int screenHeight;
	/**
	 * Stays true while the countdown is ticking; the get-code click does nothing while it is set.
	 */
	private boolean isRun = false;
	private Animation animationGo,animationBack;
	private boolean animationState;
	
    private IWXAPI api;
    /**
     * Set to a fresh random value on each WeChat tap and sent as the auth request state; being
     * public static, it can be read outside this activity.
     */
    public static String uuid = null;
    private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	Tencent mTencent;
	BaseUiListener mListener;
	
	private String open_id_qq;
	private String access_token_qq;
	private String expires_in_qq;
	private String nickname_qq,head_img_qq,gender_qq;
	
	/**
	 * Runs for 60 seconds with a tick each second; the label shows whole seconds by integer
	 * division, so 58999 ms left shows as 58.
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			btnGetcode.setText(millisUntilFinished / 1000 + "s後重新獲取");
			isRun =true;
		}

		@Override
		public void onFinish() {
			// Also called directly from sendHttpRequest's failure path, so that it resets the
			// label and the flag without waiting for the full minute.
			isRun = false;
			btnGetcode.setText("獲取驗證碼");
		}
	};
	
	public void onPause() {
		super.onPause();
		// Ends the analytics page that onResume starts, under the same page name.
		TCAgent.onPageEnd(this, "账号注册");
	}

	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "账号注册");
		
		// If a user is already stored, for example after a successful registration here, the
		// screen closes as soon as it comes back into view.
		SharedPreferences pre = getSharedPreferences("userInfo", 0); 
		String user = pre.getString("user", "");
		if(!user.equals("")){
			finish();
		}
	}
	
	
	protected void onDestroy() {
		super.onDestroy();	
        // Blanks the QQ user that the qq_login_num branch may have stored in "qqInfo", and ends
        // any QQ session that login started.
        SharedPreferences QQPre = getSharedPreferences("qqInfo", Context.MODE_PRIVATE);
        Editor mEditor = QQPre.edit();
        mEditor.putString("user","");
        mEditor.commit();
        if(mTencent != null){
        	mTencent.logout(this);
        }
        // Stops the countdown so that no later tick writes to views of a destroyed activity.
        timer.cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		
	    DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    int widthPixels = dm.widthPixels;  
	    // Used only to push the third-party panel down at start: on a 1920 px tall screen the
	    // offset is 288 px.
	    screenHeight = dm.heightPixels;  
		
	    btnGetcode = (TextView)findViewById(R.id.register_getCode);
		register_btn = (Button)findViewById(R.id.register_btn);
		third_login = (RelativeLayout)findViewById(R.id.third_login);
		third_container = (LinearLayout)findViewById(R.id.third_container);
		register_phone = (EditText)findViewById(R.id.register_phone);
		log_err_hint = (LinearLayout)findViewById(R.id.log_err_hint);
		err_con = (TextView)findViewById(R.id.err_con);
		register_code =  (EditText)findViewById(R.id.register_code);
		register_passwold = (EditText)findViewById(R.id.register_passwold);
		register_su_bg = (LinearLayout)findViewById(R.id.register_su_bg);
		register_su_box = (LinearLayout)findViewById(R.id.register_su_box);
		regist_go = (Button)findViewById(R.id.regist_go);
		forget_page_back = (ImageView)findViewById(R.id.forget_page_back);
		go_user_agreement = (LinearLayout)findViewById(R.id.go_user_agreement);
		
		animationGo = AnimationUtils.loadAnimation(this, R.anim.translatego);
		animationState = true;
        
        
        /*微信登录*/
        weixin = (ImageView)findViewById(R.id.weixin);
        // Passes true as the signature-check flag, then registers the app id before any request is
        // sent.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		weixin.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (!api.isWXAppInstalled()) {
					UiUtils.showToast(Register.this, "未安裝微信客戶端，請先下載");
				} else {
				    // A new UUID is generated for each tap, so every auth request carries its own
				    // state value.
				    uuid = UUID.randomUUID().toString();
					// send oauth request
					final SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = uuid;
					api.sendReq(req);
				}
			}
		});
        
        /*QQ登录*/
        QQ = (ImageView)findViewById(R.id.QQ);
        QQ.setOnClickListener(new OnClickListener() { 
			@Override 
			public void onClick(View v) {
				login(); 
			}
		});
        // Starting offset for the panel; translateView slides it back to 0 when third_login is
        // tapped.
        third_container.setTranslationY(screenHeight * 0.15f);
        /*QQ登录*/
		/*获取验证码*/
		btnGetcode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				phoneNum = register_phone.getText().toString();
				if(!isRun){
					// Only the length is checked here, not the characters: a 10-character entry
					// shows the format error and no request is sent.
					if(phoneNum.length()==11){
						sendHttpRequest(baseUrl+"/code?phoneNum="+phoneNum+"&appkey="+appkey+"&type=register",getCode,"POST");
						// The countdown starts as soon as the request is fired, before any reply;
						// the failure path in sendHttpRequest cancels it.
						timer.start();
					}else{
						err_con.setText("手機號碼格式不正確");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);
						// Drops any pending hide message, so a newly shown hint stays up for the
						// full 3 seconds.
						myHandler.removeMessages(log_err_out);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
					}
				}
			}
		});
		third_login.setOnClickListener(new OnClickListener() {  
	        
	        @Override  
	        public void onClick(View arg0) {  
	        	translateView(third_container);
	        }  
		});
		/*获取验证码*/
		/*返回登录*/
		goLogin = (TextView)findViewById(R.id.page_next);
		goLogin.setText("登錄");
		goLogin.setOnClickListener(new OnClickListener() {  
	        
	        @Override  
	        public void onClick(View arg0) {  
		        finish();
	        }  
		});
		/*返回登录*/
		/*页面返回*/
		forget_page_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		/*页面返回*/
		/*提交注册*/
		register_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The checks run in order (password, then code, then phone), and each failure
				// overwrites err_con, so only the last failing message is seen; a short password
				// with a 3-digit code shows the code message.
				boolean pass = true;
				phoneNum = register_phone.getText().toString();
				codeNum = register_code.getText().toString();
				passWold = register_passwold.getText().toString();
				// Only the lower bound of 6 characters is checked in this handler.
				if(passWold.length()<6){
					pass = false;
					err_con.setText("請輸入6-16位密碼");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha(0.9f);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}
				if(codeNum.length()!=4){
					pass = false;
					err_con.setText("請輸入4位數驗證碼");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha(0.9f);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}
				// Rejects fewer than 11 characters; a longer entry passes this check.
				if(phoneNum.length()<11){
					pass = false;
					err_con.setText("手機號碼格式不正確");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha(0.9f);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}
				if(pass){
					// The password is hashed with MD5Util first, and only the hash goes into the
					// query string.
					String passWoldMD5 = MD5Util.MD5(passWold);
					// Every field goes in the query string of a PUT with no body; the reply comes
					// back under registerIndex.
					sendHttpRequest(baseUrl+"/register?phoneNum="+phoneNum+"&code="+codeNum+"&password="+passWoldMD5+"&appkey="+appkey,registerIndex,"PUT");
				}
			}
		});
		/*提交注册*/
		/*進入app*/
		regist_go.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Launched from the button on the success box that the registerIndex branch makes
				// visible.
				Intent intent = new Intent(Register.this,ManageFragment.class);
				startActivity(intent);
			}
		});
		/*進入app*/
		/*進入用戶協議*/
		go_user_agreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Register.this,UserAgreement.class);
				startActivity(intent);
			}
		});
		/*進入用戶協議*/
			myHandler = new Handler(){
				public void handleMessage(android.os.Message msg) {
					String newData;
					JSONObject jsonObject;
					JSONObject newInfo;
					// This outer catch gets the JSONExceptions thrown by the registerIndex and
					// qq_login_num branches, for example from new JSONObject or getString.
					try{
					
					switch (msg.what) {
					case getCode:
						newData = (String) msg.obj;
						try{
							jsonObject = new JSONObject(newData);
							// optInt returns 0 when "result" is missing, so a reply without that
							// key shows the sent toast.
							if(jsonObject.optInt("result") == 0){
								UiUtils.showToast(Register.this, "已發送，請查收！");
							}else{
								UiUtils.showToast(Register.this, "獲取失敗，請重新獲取~");
							}
						}catch(JSONException e1){
							e1.printStackTrace();
							System.out.println("cuole");
						}
						break;
					case registerIndex:
						newData = (String) msg.obj;
						jsonObject = new JSONObject(newData);
						// Result 0 is success; 1 shows the server's own msg text; 2, 3 and 4 show
						// fixed hints; any other value does nothing.
						int result = jsonObject.optInt("result");
						String msgText = jsonObject.optString("msg");
						if(result == 0){//注册成功
							/*传统计*/
							newInfo = jsonObject.optJSONObject("user");
							String userIdTc = newInfo.optString("id");
							String userNicknameTc = newInfo.optString("sysUsername");
							TCAgent.onRegister(userIdTc, TDAccount.AccountType.REGISTERED, userNicknameTc);
							TCAgent.onLogin(userIdTc, TDAccount.AccountType.REGISTERED, userNicknameTc);
							/*传统计*/
							
							String user = jsonObject.optJSONObject("user").toString();
							String userId = jsonObject.optJSONObject("user").optString("id").toString();
							// getString throws if "token" is missing, which jumps to the outer
							// catch before anything is written to the preferences.
							String token = jsonObject.getString("token");
							
							SharedPreferences myPre = getSharedPreferences("userInfo", 0);
							SharedPreferences afterLogin  = getSharedPreferences("afterLogin", 0);
							// The "whichClass" entry in "afterLogin" names the screen that
							// UiUtils.page_chage opens next; it is an empty string if never set.
							String className = afterLogin.getString("whichClass", "");
							int login_times = myPre.getInt("login_times", 0);	
							
							//用于存用户登录成功后的个人信息
							SharedPreferences.Editor editor = myPre.edit();
							editor.putString("user",user);
							editor.putString("token",token);
							editor.putString("userId",userId);
							// Counts logins across sessions: a stored 2 becomes 3.
							editor.putInt("login_times", login_times+1);
							editor.commit(); 
							// The success overlay is shown before navigating, so it is there if
							// the user comes back to this screen.
							register_su_bg.setVisibility(View.VISIBLE);
							register_su_box.setVisibility(View.VISIBLE);
							UiUtils.page_chage(Register.this, className);
							
						}else if(result == 1){
							err_con.setText(msgText);
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							myHandler.removeMessages(log_err_out);
							Message message = new Message();
							message.what = log_err_out;
							myHandler.sendMessageDelayed(message, 3000);
						}else if(result == 2){//手机号码已注册
							err_con.setText("該手機號已注冊");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							myHandler.removeMessages(log_err_out);
							Message message = new Message();
							message.what = log_err_out;
							myHandler.sendMessageDelayed(message, 3000);
						}else if(result == 3){//验证码错误
							err_con.setText("驗證碼錯誤");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							myHandler.removeMessages(log_err_out);
							Message message = new Message();
							message.what = log_err_out;
							myHandler.sendMessageDelayed(message, 3000);
						}else if(result == 4){//手机号格式错误
							err_con.setText("手機號碼格式錯誤");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							myHandler.removeMessages(log_err_out);
							Message message = new Message();
							message.what = log_err_out;
							myHandler.sendMessageDelayed(message, 3000);
						}
						break;
					case log_err_out:
						log_err_hint.setVisibility(View.GONE);
						break;
					case qq_login_num:
							newData = (String) msg.obj;
							jsonObject =  new JSONObject(newData);
							// The result, user and token are read before the switch, so a reply
							// lacking "user" or "token" throws into the outer catch even for the
							// failure codes 1 and 5.
							int result_qq = jsonObject.getInt("result");
							SharedPreferences myPre_qq = getSharedPreferences("userInfo", 0);
							SharedPreferences afterLogin_qq  = getSharedPreferences("afterLogin", 0);
							String className_qq = afterLogin_qq.getString("whichClass", "");
							int login_times_qq = myPre_qq.getInt("login_times", 0);
							SharedPreferences.Editor editor_qq = myPre_qq.edit();
							
							String user_qq = jsonObject.getJSONObject("user").toString();
							String userId_qq = jsonObject.getJSONObject("user").getString("id").toString();
							String token_qq = jsonObject.getString("token");
							try{
								switch(result_qq){
								case 0:
									JSONObject status_qq = new JSONObject(user_qq);
									// isNull is true when phoneNumber is absent or JSON null; that
									// account is sent to BindPhone with its data held in "qqInfo"
									// instead of "userInfo".
									boolean hasPhone_qq = status_qq.isNull("phoneNumber");
									if(hasPhone_qq){
										SharedPreferences pre_qq  = getSharedPreferences("qqInfo", 0);
										SharedPreferences.Editor Editor_qq = pre_qq.edit();
										Editor_qq.putString("user",user_qq);
										Editor_qq.putString("token",token_qq);
										Editor_qq.putString("loginWay", "wechat");
										Editor_qq.commit();
										Intent intent_qq = new Intent(Register.this,BindPhone.class);
										startActivity(intent_qq);
									}else{
										// With a phone number already linked, the account is
										// stored as logged in just as in the registerIndex success
										// branch, and the analytics login is recorded.
										JSONObject newInfo_qq = jsonObject.optJSONObject("user");
										String userIdTC = newInfo_qq.optString("id");
										String userNicknameTc = newInfo_qq.optString("sysUsername");
										TCAgent.onLogin(userIdTC, TDAccount.AccountType.REGISTERED, userNicknameTc);
										editor_qq.putString("user",user_qq);
										editor_qq.putString("token",token_qq);
										editor_qq.putString("userId",userId_qq);
										editor_qq.putInt("login_times", login_times_qq+1);
										editor_qq.commit(); 
										UiUtils.page_chage(Register.this, className_qq);
									}
									
									break;
								case 1:
									err_con.setText("登錄失敗，請重試");
									log_err_hint.setVisibility(View.VISIBLE);
									log_err_hint.setAlpha(0.9f);
									myHandler.removeMessages(log_err_out);
									Message message3 = new Message();
									message3.what = log_err_out;
									myHandler.sendMessageDelayed(message3, 3000);
									// After the hint is shown, the login screen is opened on top
									// of this one.
									Intent intent = new Intent(Register.this,LoginActivity.class);
									startActivity(intent);
									break;
								// Code 2 always goes to BindPhone with the user and token stored
								// in "qqInfo", without checking phoneNumber.
								case 2:
									SharedPreferences pre1  = getSharedPreferences("qqInfo", 0);
									SharedPreferences.Editor Editor1 = pre1.edit();
									Editor1.putString("user",user_qq);
									Editor1.putString("token",token_qq);
									Editor1.putString("loginWay","wechat");
									Editor1.commit();
									Intent intent1 = new Intent(Register.this,BindPhone.class);
									startActivity(intent1);
									break;
								// Code 5 only shows the frozen-account hint; codes not handled by
								// this switch leave the screen unchanged.
								case 5:
									err_con.setText("該賬號已被凍結，24小時後自動解凍");
									log_err_hint.setVisibility(View.VISIBLE);
									log_err_hint.setAlpha(0.9f);
									myHandler.removeMessages(log_err_out);
									Message message1 = new Message();
									message1.what = log_err_out;
									myHandler.sendMessageDelayed(message1, 3000);
									break;
								}
							}catch(JSONException e1){
								e1.printStackTrace();
							}
							break;
					}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			};
	}
	
	/**
	 * Starts a new thread per call with 8-second connect and read timeouts, and passes the body
	 * back to myHandler tagged with num. getInputStream throws on an error HTTP status, so server
	 * errors take the same toast path as lost connections.
	 */
	public void sendHttpRequest(final String address, final int num,final String way){
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try{
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					// readLine strips line endings, so a multi-line body is joined with no
					// separators; the JSON parsing that follows does not need them.
					while((line = reader.readLine())!= null){
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					myHandler.sendMessage(message);
				}catch(Exception e){
					e.printStackTrace();
					// Posted to the handler because views and the timer must be touched on the
					// main thread, not on this worker thread.
					myHandler.post(new Runnable() {
						public void run() {
							if(num == getCode){
								// cancel does not call onFinish itself, so it is called right
								// after to put back the label and clear isRun.
								timer.cancel();
								timer.onFinish();
							}
							UiUtils.showToast(Register.this, "網絡不佳哦");
						}
					});
					
				}finally{
					if(connection != null){
						// Runs on success and on failure, so the connection is closed whichever
						// way the try block ends.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	
    public void translateView( View view) {  
        // With a single value, ofFloat animates from the view's current translationY to 0 over 200
        // ms.
        ObjectAnimator
        .ofFloat(view, "translationY", 0 )  
        .setDuration(200)  
        .start();  
    } 
	/*QQ登录部分*/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Hands the result to the SDK so that the mListener made by login receives the QQ auth
	        // outcome.
	        Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
	}
	/**
	 * 调用Sdk的登陆方法
	 */
	public void login(){
		// Makes a new Tencent instance and listener on each tap; if the session is still valid,
		// login is skipped and this class does nothing more.
		mTencent = Tencent.createInstance(APP_ID_QQ, getApplicationContext());
		mListener = new BaseUiListener();
		if(!mTencent.isSessionValid()){//用于判断SDK中否已经处于Session有效期中，如果已经是登录状态，不必再登录
			mTencent.login(this, "all", mListener);
		}
	}
	
	/**
	 * 调用Sdk的注销方法
	 */
	public void logout(){
		mTencent.logout(this);
	}
	
	
	/**
	 * 自定义监听器实现IUiListener接口后，需要实现的3个方法
	 * onComplete        完成 QQ 登录授权
	 * onError           QQ 登录授权发生错误
	 * onCancel          取消 QQ 登录授权
	 *
	 */
	 private class BaseUiListener implements IUiListener {

	        @Override
	        public void onComplete(Object values) {
	            UiUtils.showToast(Register.this, "授權成功！");
	            // The values object is cast to JSONObject; the token is stored before the profile
	            // is fetched, because getUserInfo builds its request from the token held by
	            // mTencent.
	            JSONObject  jsonObject = (JSONObject)values;
				initOpenidAndToken(jsonObject);
				getUserInfo();
	           
	        }

	        @Override
	        public void onCancel() {
	        	// Cancelling ends the SDK session that login opened.
	        	logout();
	            
	        }

			@Override
			public void onError(UiError uiError) {
				UiUtils.showToast(Register.this, "授權出錯！");
				logout();
			}

	    }
	
	/**
	 * Reads three keys with getString; the first missing key throws, so the setters that follow
	 * are skipped and mTencent keeps its previous token.
	 */
	private void initOpenidAndToken(JSONObject jsonObject) {
	     try {
	    	 	open_id_qq = jsonObject.getString("openid");
	    	 	access_token_qq = jsonObject.getString("access_token");
	    	 	expires_in_qq = jsonObject.getString("expires_in");
	    	 	mTencent.setAccessToken(access_token_qq,expires_in_qq);
	    	 	mTencent.setOpenId(open_id_qq);
            } catch (JSONException e) {
            	e.printStackTrace();
            }
	}

	/**
	 * Needs initOpenidAndToken to have run first, since the profile request uses the token and
	 * open id stored on mTencent.
	 */
	private void getUserInfo() {
		QQToken mQQToken = mTencent.getQQToken();
		UserInfo userInfo = new UserInfo(this,mQQToken);
		userInfo.getUserInfo(new IUiListener() {
			@Override
			public void onComplete(Object o) {
				JSONObject userInfoJson = (JSONObject)o;
				try {
					nickname_qq = userInfoJson.getString("nickname");
					gender_qq = userInfoJson.getString("gender");
					head_img_qq = userInfoJson.getString("figureurl_qq_2");
					// Maps the profile gender to the server code: "女" gives 0, "男" gives 1, and
					// any other value stays 2.
					int sex = 2;
					if(gender_qq.equals("女")){
						sex = 0;
					}else if(gender_qq.equals("男")){
						sex = 1;
					}
					try {
			    		// The nickname is URL-encoded as UTF-8 before it goes into the query; the
			    		// reply is handled by the qq_login_num case of myHandler.
			    		sendHttpRequest(baseUrl+"/login2?type=qq&openid="+open_id_qq+"&image="+head_img_qq+"&nickname="+URLEncoder.encode(nickname_qq, "UTF-8")+"&gender="+sex+"&appkey="+appkey,qq_login_num,"POST");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(UiError uiError) {
				UiUtils.showToast(Register.this, "網絡不佳哦");
				logout();
			}

			@Override
			public void onCancel() {
				UiUtils.showToast(Register.this, "獲取qq用戶信息取消");
				logout();
			}
		});
	}	
	
	/**
	 * Every IRequestListener callback is implemented with an empty body, so a request given this
	 * listener ends with no effect here.
	 */
	private class BaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject arg0) {
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0) {
		}

		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException arg0) {
		}

		@Override
		public void onIOException(IOException arg0) {
		}

		@Override
		public void onJSONException(JSONException arg0) {
		}

		@Override
		public void onMalformedURLException(MalformedURLException arg0) {
		}

		@Override
		public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException arg0) {
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0) {
		}

		@Override
		public void onUnknowException(Exception arg0) {
		}
		
	}
	/*QQ登录部分结束*/
}
