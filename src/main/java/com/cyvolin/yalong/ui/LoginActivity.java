/*
 * Runs the sign-in screen: SMS-code login, QQ login through the Tencent SDK, WeChat login through
 * its open SDK, and links to the password, register and common-login screens. Each server call
 * goes through sendHttpRequest on a new thread, which passes the response body to myHandler on the
 * main thread, tagged with a message code. The handler parses the JSON. On success it stores user,
 * token, userId and an incremented login_times in the "userInfo" preferences, then switches to the
 * screen named in "afterLogin". QQ login runs SDK login, token capture, profile fetch and a server
 * call, in that order. Errors appear in a shared hint bar that a delayed log_err_out message hides
 * again.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.open.utils.HttpUtils.HttpStatusException;
import com.tencent.open.utils.HttpUtils.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.TDAccount;
import com.cyvolin.yalong.R;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	private ImageView forget_page_back;
	private TextView getCodeBtn;
	private LinearLayout log_err_hint;
	private TextView err_con;
	private TextView find_pwd;
	private TextView goRegister;
	private EditText log_phone;
	private EditText log_code;
	/**
	 * Server root read from resources in onCreate; every request URL is this value followed by a
	 * path and query string.
	 */
	private String baseUrl;
	private StringBuilder response;
	/**
	 * Filled from the "verifyCode" field of the code-request reply; the login request sends the
	 * code the user typed, not this value.
	 */
	private String code_num;   //获取验证码
	/**
	 * True while the 60-second resend countdown runs; the get-code button ignores taps while it is
	 * set.
	 */
	private boolean isRun; //倒计时进行中
	
	
	/**
	 * Message codes: get_code_num, login_num and qq_login_num tag a server reply so myHandler
	 * knows which JSON branch to run; log_err_out only hides the error bar.
	 */
	private final int get_code_num = 1;
	private final int login_num = 2; 
	private final int qq_login_num = 4;   //QQ登录
	private final int log_err_out = 5;
	private TextView go_common_login;
	private TextView login_btn;
	private String appkey;
	private ImageView QQ;
	private ImageView weixin;
	
	//微信相关参数
	private IWXAPI api;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Random state of the latest WeChat auth request, replaced on each tap; being public static,
	 * other classes can read it without a reference to this activity.
	 */
	public static String uuid = null;
	
	//QQ相关参数
	private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";  //QQ
    /**
     * Created on each QQ tap in login() and null until then, which is why onDestroy checks it
     * before logging out.
     */
    Tencent mTencent;
    BaseUiListener mListener;
    /**
     * Set by initOpenidAndToken from the SDK login result and later sent to the server as the
     * openid parameter.
     */
    private String open_id_qq;
    private String access_token_qq;
    private String expires_in_qq;
    private String nickname_qq;
    private String head_img_qq;
    private String gender_qq;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);
		// Both values are read before any listener can fire, because every request URL is built
		// from baseUrl and appkey.
		baseUrl = this.getResources().getString(R.string.baseurl);
		appkey = this.getResources().getString(R.string.appkey);
		// init must run here, before the back-button listener at the end of onCreate uses
		// forget_page_back, and before any handler code shows the hint bar.
		init();

		//微信登录
		weixin = (ImageView) findViewById(R.id.weixin);
	    // Registers the app id with the WeChat client so later sendReq calls from the button can
	    // reach it.
	    api = WXAPIFactory.createWXAPI(this, APP_ID, true);
	    api.registerApp(APP_ID);
		weixin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!api.isWXAppInstalled()) {
					   err_con.setText("未安裝微信客戶端，請先下載");
					   log_err_hint.setVisibility(View.VISIBLE);
					   log_err_hint.setAlpha(0.9f);
					   // Removing any pending hide before scheduling a new one stops an earlier
					   // error's timer from hiding this newer hint early; each error restarts the
					   // window, here 2 seconds instead of the usual 3.
					   myHandler.removeMessages(log_err_out);
					   Message message = new Message();
					   message.what = log_err_out;
					   myHandler.sendMessageDelayed(message, 2000);
				}else {
					// A fresh UUID per tap becomes the request state, so each attempt carries a
					// different value.
					uuid = UUID.randomUUID().toString();
				    final SendAuth.Req req = new SendAuth.Req();
				    req.scope = "snsapi_userinfo";
				    req.state = uuid;
				    api.sendReq(req);
				}
			}
		});
		
		//QQ登录
		QQ = (ImageView) findViewById(R.id.QQ);
		QQ.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		myPre.edit();
	    log_phone = (EditText) findViewById(R.id.log_phone);

		
		
		go_common_login = (TextView) findViewById(R.id.go_common_login);
		go_common_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,LoginCommon.class);
				startActivity(intent);
			}
		});
		
		getCodeBtn = (TextView) findViewById(R.id.get_code);
		getCodeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The countdown works as a lock: while isRun is true the tap does nothing, so at
				// most one code request is sent per minute.
				if(isRun == false){
					String phone_num = log_phone.getText().toString();
					boolean result = verifyPhone(phone_num);
					if(result){
						// The timer starts before the request is sent, so even a failed request
						// keeps the button locked for the full minute.
						timer.start();
						sendHttpRequest(baseUrl + "/code?phoneNum="+phone_num+"&type=login"+"&appkey="+appkey,get_code_num,"POST");
					}else{
						err_con.setText("請輸入正確的手機號碼");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						  myHandler.removeMessages(log_err_out);
						  Message message = new Message();
						  message.what = log_err_out;
						  myHandler.sendMessageDelayed(message, 3000);
					}
				}
			}
		});
		
		 //忘记密码
	    find_pwd = (TextView) findViewById(R.id.quick_find_pwd);
	    find_pwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,ForgetPassword.class);
				startActivity(intent);
			}
		});
	    
	    goRegister = (TextView) findViewById(R.id.page_next);
	    goRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,Register.class);
				startActivity(intent);
				
			}
		});
	    
	    login_btn = (TextView) findViewById(R.id.login_btn);
	    log_code = (EditText) findViewById(R.id.log_code);
	    login_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phone = log_phone.getText().toString();
				// Only emptiness is checked here; the phone format is not rechecked, and the
				// server's result code decides the outcome.
				if(phone.equals("")){
					   err_con.setText("請輸入手機號碼");
					   log_err_hint.setVisibility(View.VISIBLE);
					   log_err_hint.setAlpha(0.9f);
					   myHandler.removeMessages(log_err_out);
					   Message message = new Message();
					   message.what = log_err_out;
					   myHandler.sendMessageDelayed(message, 3000);
				}else{
					String code = log_code.getText().toString();
					if(code.equals("")){
						  err_con.setText("請輸入驗證碼");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						   myHandler.removeMessages(log_err_out);
						   Message message = new Message();
						   message.what = log_err_out;
						   myHandler.sendMessageDelayed(message, 3000);
					}else{
						// Tagged login_num so myHandler routes the reply to the SMS-login branch.
						sendHttpRequest(baseUrl +"/login3?phoneNum="+phone+"&code="+code+"&appkey="+appkey,login_num,"POST");
					}
				}
			}

		});
	    
	    forget_page_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	}
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "短信登录");
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		String user_status = myPre.getString("user", "");
		// The handler stores "user" after a successful login, so coming back to this screen after
		// signing in closes it at once.
		if(!user_status.equals("")){
			LoginActivity.this.finish();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "短信登录");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the "user" entry kept in "qqInfo" for phone binding and ends any Tencent session.
		// Cancelling the timer stops onTick from writing to the button after the screen is gone.
		SharedPreferences QQPre = getSharedPreferences("qqInfo", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = QQPre.edit();
		mEditor.putString("user", "");
		mEditor.commit();
		if(mTencent != null){
			mTencent.logout(this);
		}
		timer.cancel();
		
	}
	private void init(){
		forget_page_back = (ImageView) findViewById(R.id.forget_page_back);
	    log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
	    err_con = (TextView) findViewById(R.id.err_con);
	}
	
	/**
	 * Counts 60000 ms in 1000 ms steps; the label uses integer division, so with 59500 ms left it
	 * shows 59. onFinish clears isRun and restores the button text.
	 */
	CountDownTimer timer = new CountDownTimer(60000,1000){
		public void onTick(long millisUntilFinished) {
			getCodeBtn.setText(millisUntilFinished/1000 + "s後重新獲取");
			isRun = true;
		};
		public void onFinish() {
			isRun = false;
			getCodeBtn.setText("獲取驗證碼");
			
		};
	};
	
	
	

	//验证手机号码
	private boolean verifyPhone(String phone_num){
		// One "1", one digit, then exactly nine digits: 11 digits in all. "13812345678" matches,
		// while "1381234567" (10 digits) and "+8613812345678" fail, because matches() must cover
		// the whole string.
		String regEx = "1[0-9][0-9]{9,9}";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(phone_num);
		boolean rs = matcher.matches();
		System.out.println(rs);
		return rs;
		
	}
	
	
	
	/**
	 * 访问网络的方法
	 * @param address
	 * @param num
	 * @param way
	 */
	public void sendHttpRequest(final String address,final int num,final String way){
		// The request runs on its own thread because Android forbids network access on the main
		// thread; results come back only through myHandler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try{
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					// All callers in this class pass "POST" with every parameter in the query
					// string; no request body is written.
					connection.setRequestMethod(way);
					// Connect and read each time out after 8 seconds; either timeout throws and
					// ends in the catch below.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body is joined into one string;
					// this does not change how the JSON parses.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = builder.toString();
					// The whole body goes to the main thread as obj, with what set to num so
					// handleMessage picks the matching branch.
					myHandler.sendMessage(message);
				}catch (Exception e) {
					// 请求失败时提示网络异常
					e.printStackTrace();
					// On any failure only a toast is posted, and no tagged message is sent, so no
					// handler branch runs for this request.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(LoginActivity.this, "网络异常");
						}
					});
				}finally{
					// Runs after both success and failure, so the connection is always released
					// once opened.
					if(connection != null) {
					connection.disconnect();
					}
				}
				
			}
		}).start();
	}
	
	//主線程
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case get_code_num:
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					// optString gives an empty string when the key is missing, so code_num is
					// never null after a parsed reply.
					code_num = jsonObject.optString("verifyCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case login_num:
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					// Result 0 means success, 2 a frozen account, 1 an unregistered number, and
					// anything else a wrong phone or code. If "result" is missing, getInt throws
					// and the catch shows nothing.
					int result = jsonObject.getInt("result");
					if(result == 0){
							JSONObject userInfo = jsonObject.optJSONObject("user");
							String userIdTc = userInfo.optString("id");
							String userNicknameTc = userInfo.optString("sysUsername");
							TCAgent.onLogin(userIdTc, TDAccount.AccountType.REGISTERED, userNicknameTc);
						   String user = jsonObject.optJSONObject("user").toString();
						   String userId = jsonObject.optJSONObject("user").optString("id").toString();
						   String token = jsonObject.getString("token");
						   SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
						   SharedPreferences afterLogin = getSharedPreferences("afterLogin",
						   		MODE_PRIVATE);
						   // "whichClass" names the screen to open after login; page_chage
						   // receives "" when none is stored.
						   String className = afterLogin.getString("whichClass", "");
						   int login_times = myPre.getInt("login_times", 0);
						   Editor editor = myPre.edit();
						   editor.putString("user", user);
						   editor.putString("token", token);
						   editor.putString("userId", userId);
						   // Counts successful logins: a stored 3 becomes 4.
						   editor.putInt("login_times", login_times + 1);
						   editor.commit();
						   UiUtils.page_chage(LoginActivity.this, className);
					}else if(result == 2){
						   err_con.setText("該賬號已被凍結，24小時後自動解凍");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						   myHandler.removeMessages(log_err_out);
						   Message message = new Message();
						   message.what = log_err_out;
						   myHandler.sendMessageDelayed(message, 3000);
					}else if(result ==1){
						   err_con.setText("手機號碼未註冊");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						   myHandler.removeMessages(log_err_out);
						   Message message = new Message();
						   message.what = log_err_out;
						   myHandler.sendMessageDelayed(message, 3000);
					}else{
						 err_con.setText("手機號碼或驗證碼錯誤");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						   myHandler.removeMessages(log_err_out);
						   Message message = new Message();
						   message.what = log_err_out;
						   myHandler.sendMessageDelayed(message, 3000);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case qq_login_num:
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					// user and token are read before the switch, so a reply lacking either throws
					// JSONException and no case runs, whatever the result.
					int result = jsonObject.getInt("result");
					SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
					SharedPreferences afterLogin = LoginActivity.this.getSharedPreferences(
							"afterLogin", MODE_PRIVATE);
					String className = afterLogin.getString("whichClass", "");
					int login_times = myPre.getInt("login_times", 0);
					Editor editor = myPre.edit();
					String user = jsonObject.getJSONObject("user").toString();
					String userId = jsonObject.getJSONObject("user").optString("id").toString();
					String token = jsonObject.getString("token");
					switch (result) {
					case 0:
						JSONObject userObject = new JSONObject(user);
						// With no phoneNumber on the account, the login is not completed. User and
						// token go to "qqInfo" with loginWay "wechat", and BindPhone opens.
						// Otherwise the data is stored exactly as in the SMS branch.
						if(userObject.isNull("phoneNumber")){
							SharedPreferences qqPre = LoginActivity.this.getSharedPreferences("qqInfo", MODE_PRIVATE);
							Editor qqEditor = qqPre.edit();
							qqEditor.putString("user", user);
							qqEditor.putString("token", token);
							qqEditor.putString("loginWay", "wechat");
							qqEditor.commit();
							Intent intentBind = new Intent(LoginActivity.this,BindPhone.class);
							startActivity(intentBind);
						}else{
							JSONObject userInfo = jsonObject.optJSONObject("user");
							String userIdTC = userInfo.optString("id");
							String userNicknameTc = userInfo.optString("sysUsername");
							TCAgent.onLogin(userIdTC, TDAccount.AccountType.REGISTERED, userNicknameTc);
							editor.putString("user", user);
							editor.putString("token", token);
							editor.putString("userId", userId);
							editor.putInt("login_times", login_times + 1);
							editor.commit();
							UiUtils.page_chage(LoginActivity.this, className);
						}
						break;
					case 1:
						err_con.setText("登錄失敗，請重試");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						   myHandler.removeMessages(log_err_out);
						   Message message = new Message();
						   message.what = log_err_out;
						   myHandler.sendMessageDelayed(message, 3000);
						   // After showing the hint, a new LoginActivity is started on top of this
						   // one.
						   Intent intentLogin = new Intent(LoginActivity.this,LoginActivity.class);
						   startActivity(intentLogin);
						break;
					case 2:
						// Result 2 always leads to phone binding, storing the same "qqInfo"
						// entries as case 0 without a phone number.
						SharedPreferences qqPre = LoginActivity.this.getSharedPreferences("qqInfo", MODE_PRIVATE);
						Editor qqEditor = qqPre.edit();
						qqEditor.putString("user", user);
						qqEditor.putString("token", token);
						qqEditor.putString("loginWay", "wechat");
						qqEditor.commit();
						Intent intentBind = new Intent(LoginActivity.this,BindPhone.class);
						startActivity(intentBind);
						break;
					case 5:
						// Result 5 means a frozen account; any code not listed falls to default
						// and shows nothing.
						err_con.setText("該賬號已被凍結，24小時後自動解凍");
						   log_err_hint.setVisibility(View.VISIBLE);
						   log_err_hint.setAlpha(0.9f);
						   myHandler.removeMessages(log_err_out);
						   Message message1 = new Message();
						   message1.what = log_err_out;
						   myHandler.sendMessageDelayed(message1, 3000);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case log_err_out:
				// Reached only through the delayed messages scheduled after each error.
				log_err_hint.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};
	
	
	
	
	/**
     * 当使用SSO授权登录时，需要该方法回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the QQ SDK's auth result to mListener so BaseUiListener's callbacks fire;
        // mListener is set in login() before the auth screen opens.
        Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
    }
    
    
    
    /**
     * 初始化QQ登录相关变量
     */
    public void login(){
    	// A new instance is made on each tap. Login starts only when no session is valid, so with
    	// a valid session no callback runs and no server call is made.
    	mTencent = Tencent.createInstance(APP_ID_QQ, this.getApplicationContext()); 
        mListener = new BaseUiListener();
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", mListener);//all表示获取所有权限
		}
		
    }
    /**
     * 自定义监听器实现IUiListener接口后，需要实现的3个方法
     * <p>
     * onComplete完成 onError错误 onCancel取消
     *
     */
    private class BaseUiListener implements IUiListener {
    	 /**
    	  * Starts the QQ chain: store openid and token on mTencent, then fetch the profile, which
    	  * in turn calls the server.
    	  */
    	 public void onComplete(Object response) {
    		 UiUtils.showToast(LoginActivity.this, "授權成功！");
             JSONObject jsonObject = (JSONObject) response;
             initOpenidAndToken(jsonObject);
             getUserInfo();
         }

         public void onError(UiError arg0) {
        	 UiUtils.showToast(LoginActivity.this, "授權出錯！");
             // Error and cancel both end the session, so the next tap starts from a fresh login.
             logout();
         }

         public void onCancel() {
        	 logout();
         }
    }
    
    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
            // getString throws on a missing key; the catch leaves earlier values in place, and
            // getUserInfo still runs afterwards.
            open_id_qq = jsonObject.getString("openid");
            access_token_qq = jsonObject.getString("access_token");
            expires_in_qq = jsonObject.getString("expires_in");
            System.out.println(open_id_qq);
            System.out.println(expires_in_qq);
            // Setting token and openid here is what getUserInfo's QQToken carries into the profile
            // request.
            mTencent.setAccessToken(access_token_qq, expires_in_qq);
            mTencent.setOpenId(open_id_qq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 注销登录
     */
    public void logout() {
    	// mTencent is already set when this runs, since every caller is a listener created after
    	// login() built the instance.
    	mTencent.logout(this);
    }
    
    /**
     * Every callback is empty except the network-unavailable one, which shows a toast.
     */
    private class BaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject arg0) {
			
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0) {
			
		}

		@Override
		public void onHttpStatusException(HttpStatusException arg0) {
			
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
		public void onNetworkUnavailableException(NetworkUnavailableException arg0) {
			UiUtils.showToast(LoginActivity.this, "网络异常");
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0) {
			
		}

		@Override
		public void onUnknowException(Exception arg0) {
			
		}
    }
    /**
     * 获取登录用户的个人信息
     *
     */
    private void getUserInfo() {
    	// Uses the token and openid set in initOpenidAndToken.
    	QQToken mQQToken = mTencent.getQQToken();
    	UserInfo userInfo = new UserInfo(this, mQQToken);
    	userInfo.getUserInfo(new IUiListener() {
			
			@Override
			public void onError(UiError arg0) {
				UiUtils.showToast(LoginActivity.this, "网络异常");
				logout();
			}
			
			@Override
			public void onComplete(Object response) {
				JSONObject userInfoJson = (JSONObject) response;
				try {
					nickname_qq = userInfoJson.getString("nickname");
					gender_qq = userInfoJson.getString("gender");
					head_img_qq = userInfoJson.getString("figureurl_qq_2");
					// Gender "女" maps to 0 and "男" to 1; any other value, including an empty one,
					// stays 2.
					int sex = 2;
					if(gender_qq.equals("女")){
						sex = 0;
					}else if(gender_qq.equals("男")){
						sex = 1;
					}
					
					try {
						// The nickname is URL-encoded as UTF-8, so a space becomes "+". The reply
						// is tagged qq_login_num and lands in the QQ branch of myHandler.
						sendHttpRequest(baseUrl + "/login2?type=qq&openid=" + open_id_qq + "&image="+ head_img_qq + "&nickname=" +URLEncoder.encode(nickname_qq, "UTF-8") + "&gender="+ sex + "&appkey=" + appkey, qq_login_num, "POST");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onCancel() {
				logout();
			}
		});
    }


}
