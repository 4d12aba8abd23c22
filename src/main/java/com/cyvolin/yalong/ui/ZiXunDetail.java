/*
 * Shows a news item's detail page: onCreate reads "zixun_id" from the intent, and initial posts it
 * with the app key to the clicknum endpoint on a worker thread. When the body has arrived, the
 * handler parses the JSON on the main thread, and a result of 0 makes it load
 * hotInformation.appurl into the WebView. Page script can open a product detail screen or close
 * this one through WebHost. Page-view tracking is paired in onResume and onPause, and onDestroy
 * loads a blank page.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ZiXunDetail extends Activity{

	//基本信息
	private WebView invite_web;	
	private String url= "";
	private TextView title_name;
	private ImageView back_btn;

	//请求信息
	private String baseUrl; 
	private String appkey;
	private int ziXunId;
	private StringBuilder response;
	
	//接收信息
	private final int shareUrlData = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zixun_detail);		
				
		Bundle Extras = this.getIntent().getExtras();	
		// getExtras returns null when the intent carries no extras, which makes this line throw; a
		// missing key gives 0.
		ziXunId = Extras.getInt("zixun_id");

		initial();

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZiXunDetail.this.finish();
			}
		});	

	}//onCreate
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Switches the view to a blank page after the activity is destroyed.
		invite_web.loadUrl("about:blank");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The label must match the one in onPause so that start and end events pair up.
		TCAgent.onPageStart(this, "资讯详情");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "资讯详情");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initial(){
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);

		invite_web = (WebView)findViewById( R.id.invite_web );
		invite_web.getSettings().setJavaScriptEnabled(true);
		invite_web.addJavascriptInterface(new WebHost(this), "js");//js调android

		title_name = (TextView)findViewById(R.id.message_title_name);
		title_name.setText("資訊詳情");
		back_btn = (ImageView)findViewById(R.id.message_back_btn);
		
		//请求资讯跳转url
		response = new StringBuilder();
		// With id 12 and appkey "k", the address ends in /hotinformation/clicknum?id=12&appkey=k
		// and is sent as a POST.
		sendHttpRequest(baseUrl+"/hotinformation/clicknum?id="+ziXunId+"&appkey="+appkey,shareUrlData,"POST",response);
	}

	//监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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

					// Posted only after the whole body is read; failures are printed and no
					// message is sent, so the page stays empty.
					Message message = new Message();  
					message.what = num;  
					myHandler.sendMessage(message);  
				}catch (Exception e) {
					//请求失败时不发送消息
					e.printStackTrace();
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

			switch (msg.what) {
			case shareUrlData://资讯跳转url
				String jsonData = response.toString();
				try {
					//转换成json数据
					JSONObject jsonObject =  new JSONObject(jsonData);
					// optInt returns 0 when "result" is absent or not a number, so a response
					// lacking the key is also handled as success.
					int result = jsonObject.optInt("result");
					
					if(result==0){							
						JSONObject hotInformation = jsonObject.optJSONObject("hotInformation");
						// Stored in the url field and loaded directly; there is no network check
						// before this load.
						url = hotInformation.optString("appurl");
						
						boolean isNetwork = NetworkUtils.isNetworkConnected(ZiXunDetail.this);
						SharedPreferences myPre = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);			
						
						invite_web.loadUrl(url);
						invite_web.setWebViewClient(new WebViewClient() {		
							// 重写此方法表明点击网页里面的链接还是在当前的WebView里跳转，不调用系统其它的WebView浏览
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								view.loadUrl(url);
								return true;
							}
						});
						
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


	//js
	//js接口内部类
	public class WebHost {
		public  Context context;

		public WebHost (Context context) {
			this.context = context;
		}

		@JavascriptInterface 
		public void buyNow(int id) {	
			Intent noticeDetail = new Intent(context,ProDetail.class);
			Bundle bundle = new Bundle();			
			// The product id is passed as a string under "proData", so the value 7 becomes "7".
			bundle.putString("proData", ""+id);
			noticeDetail.putExtras(bundle); 
			context.startActivity(noticeDetail);	
		}

		@JavascriptInterface 
		public void acllJs(){
			((Activity) context ).finish();
		}
	}//js
}
