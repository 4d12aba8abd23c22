/*
 * Shows a web page whose address and title are read from the "userInfo" preferences, in a WebView
 * that is given the "js" bridge. The page is loaded only when NetworkUtils reports a connection;
 * otherwise a no-network panel is shown, and its reload button retries the same address held in
 * the url field. Links open inside the same WebView, and the back key steps through the WebView
 * history before closing the activity. Page script calls WebHost to close the screen or to open a
 * share or login screen, depending on whether a "user" value is stored. sendHttpRequest is a
 * background fetch that reports completion to myHandler by message code.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebH5Container extends Activity{

	//基本信息
	private WebView invite_web;	
	private String url= "";
	private TextView title_name;
	private ImageView back_btn;

	//无网络页
	private LinearLayout no_network_page;
	private TextView reload_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_h5_container);		

		// On API levels above 9, replaces this thread's StrictMode policy with one that permits
		// every operation.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// initial assigns reload_btn and back_btn, so it must run before the listeners below are
		// attached or those calls would hit null fields.
		initial();
		
		reload_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isNetwork = NetworkUtils.isNetworkConnected(WebH5Container.this);
				if(isNetwork){
					no_network_page.setVisibility(View.GONE);																	
					// Reloads the address that initial copied into the url field, so a retry
					// always targets the page first requested from preferences.
					invite_web.loadUrl(url);
					// This client replaces any client set earlier and only overrides link
					// handling.
					invite_web.setWebViewClient(new WebViewClient() {		
						// 重写此方法表明点击网页里面的链接还是在当前的WebView里跳转，不调用系统其它的WebView浏览
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Loading the link here and returning true keeps navigation inside
							// this WebView instead of handing it to another app.
							view.loadUrl(url);
							return true;
						}
					});					
				}else{
					UiUtils.showToast(WebH5Container.this, "網絡出錯!");
				}			
			}
		});

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebH5Container.this.finish();
			}
		});	

	}//onCreate

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initial(){
		invite_web = (WebView)findViewById( R.id.invite_web );
		invite_web.getSettings().setJavaScriptEnabled(true);

		title_name  = (TextView)findViewById(R.id.message_title_name);
		back_btn = (ImageView)findViewById(R.id.message_back_btn);
		
		//js交互
		invite_web.addJavascriptInterface(new WebHost(this), "js");

		//无网络页
		no_network_page = (LinearLayout)findViewById(R.id.no_network_page);
		reload_btn = (TextView)findViewById(R.id.reload_btn);

		boolean isNetwork = NetworkUtils.isNetworkConnected(this);
		SharedPreferences myPre = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		final String h5_model_url = myPre.getString("h5_model_url", "");
		String h5_model_title =myPre.getString("h5_model_title", "");
		// Kept in a field so the reload button can load the same address later.
		url = h5_model_url;

		title_name.setText(h5_model_title);
		if(isNetwork){
			no_network_page.setVisibility(View.GONE);						
			invite_web.loadUrl(h5_model_url);

			invite_web.setWebViewClient(new WebViewClient() {

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Cancelling aborts the load on any certificate error instead of proceeding to
					// the page.
					handler.cancel();
				}
			});

		}else {
			// Only the panel is shown here; nothing loads until the reload button finds a
			// connection.
			no_network_page.setVisibility(View.VISIBLE);
		}

	}

	//监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With history, the back key goes back one page and is consumed; without it the
			// activity finishes and the key still passes to super.
			if (invite_web.canGoBack()) {
				invite_web.goBack();    //网页回退
				return true;
			}else{
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);    
	}

	//网络请求
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					// The message is sent only after the whole body has been read; any exception
					// skips it, so the caller is never notified of a failure.
					Message message = new Message();  
					message.what = num;  
					myHandler.sendMessage(message);  
				}catch (Exception e) {
					//请求失败时不发送消息
				}finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	//handler,接收工作线程里消息
	private Handler myHandler = new Handler() {			
		public void handleMessage(Message msg) {

		}
	};	

	//js
	//js接口内部类
	public class WebHost {
		/**
		 * Holds the activity that created this bridge; acllJs casts it to Activity to close it.
		 */
		public  Context context;

		public WebHost (Context context) {
			this.context = context;
		}

		@JavascriptInterface 
		public void acllJs(){
			((Activity) context ).finish();
		}

		@JavascriptInterface 
		public void inviteRebate() {	
			SharedPreferences mPre = getSharedPreferences("userInfo", MODE_PRIVATE);
			// A missing "user" entry comes back as an empty string, which is treated as not logged
			// in.
			String user_phone = mPre.getString("user", "");
			
			if(user_phone.equals("")){
				// Before opening login, the value "buyCart" is stored under "whichClass" in the
				// "afterLogin" preferences, and commit writes it synchronously.
				SharedPreferences ai = getSharedPreferences("afterLogin", Activity.MODE_PRIVATE);
				SharedPreferences.Editor afterLogin = ai.edit();
				afterLogin.putString("whichClass", "buyCart");
				afterLogin.commit();
				Intent intent = new Intent(WebH5Container.this,LoginActivity.class);
				startActivity(intent);
			}else{				
				Intent intent = new Intent(WebH5Container.this,ShareFanLiSel.class);
				Bundle bundle = new Bundle();
				// The share screen receives shareType "fanli" here and "invite" from
				// inviteFriends; otherwise the two methods share the same login branch with the
				// condition inverted.
				bundle.putString("shareType", "fanli");
				intent.putExtras(bundle);
				startActivity(intent);
			}		
		}
		
		@JavascriptInterface 
		public void inviteFriends() {	
			SharedPreferences mPre = getSharedPreferences("userInfo", MODE_PRIVATE);
			String user_phone = mPre.getString("user", "");
			
			if(!user_phone.equals("")){
				Intent intent = new Intent(WebH5Container.this,ShareFanLiSel.class);
				Bundle bundle = new Bundle();
				bundle.putString("shareType", "invite");
				intent.putExtras(bundle);
				startActivity(intent);
			}else{				
				SharedPreferences ai = getSharedPreferences("afterLogin", Activity.MODE_PRIVATE);
				SharedPreferences.Editor afterLogin = ai.edit();
				afterLogin.putString("whichClass", "buyCart");
				afterLogin.commit();
				Intent intent = new Intent(WebH5Container.this,LoginActivity.class);
				startActivity(intent);
			}		
		}

	}//js
}
