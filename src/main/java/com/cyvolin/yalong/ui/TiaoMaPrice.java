/*
 * Looks up a product by a barcode typed into a search field and shows its image, title, app price
 * and whether it is listed. Pressing Enter with non-blank text hides the keyboard, shows a
 * progress bar and starts a GET on a background thread into a fresh StringBuilder. That thread
 * posts proNum with the builder, or 20 on any exception, to myHandler on the main thread. The
 * handler drops replies whose builder is not the newest, then fills the product box or shows an
 * error box. proId and isDrop, set there, decide whether tapping the result opens ProDetail.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TiaoMaPrice extends Activity{
	private String baseUrl;
	private String appkey;
	private TextView title_name;
	private ImageView back_btn;
	private EditText barcode_search;
	private RelativeLayout pro_box;
	/**
	 * Starts true, so tapping the result box opens nothing until a listed product has been shown.
	 */
	private boolean isDrop = true;
	private TextView see_now;
	private ImageView my_collect_img;
	private ImageView see_more;
	private TextView my_collect_title;
	private TextView my_collect_price;
	private StringBuilder response_pro;
	/**
	 * Constant so it can be a case label in myHandler.
	 */
	private final int proNum = 1;
	/**
	 * Empty means there is no product to open; every failed lookup resets it to "".
	 */
	private String proId="";
	private LinearLayout official_news_box;
	private TextView errText;
	private LinearLayout cartProgress;
	private LinearLayout official_news_box_none;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tiaomaprice);
		baseUrl=getResources().getString(R.string.baseurl);
		appkey=getResources().getString(R.string.appkey);
		initial();
		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {finish();}
		});
		
		official_news_box.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Opens the detail only for a loaded, listed product; dropped or not-found results
				// ignore taps.
				if(proId!=null&&!proId.equals("")&&!isDrop){
					Intent intent = new Intent(TiaoMaPrice.this, ProDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("proData", proId);
					intent.putExtras(bundle);  
					startActivity(intent);
				}
			}
		});
		barcode_search.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		
							// Blank or whitespace-only input sends nothing, but the untrimmed text
							// is what gets sent.
							if(!(barcode_search.getText().toString().trim().equals(""))){
								String searchText=barcode_search.getText().toString();
								cartProgress.setVisibility(View.VISIBLE);
								// Uri.encode escapes the barcode so spaces or '&' cannot break the
								// query string.
								String getProUrl=baseUrl+"/goodinfo/scandetail?barCode="+Uri.encode(searchText)+"&appkey="+appkey;
								// A new builder per search is what lets myHandler tell the latest
								// reply from stale ones.
								response_pro=new StringBuilder();
								sendHttpRequest(getProUrl, proNum, "GET", response_pro);
								// Clears the field right after sending, so the next scan starts
								// empty.
								barcode_search.setText("");
							}
							// Returning false in both branches lets the EditText still handle the
							// key itself.
							return false;
						} else{
							return false;
						}
					}
				});
	}
	@Override
	protected void onResume(){ 
		super.onResume();
		// The same page name is used in onPause so the two TCAgent calls pair up.
		TCAgent.onPageStart(this, "条码查价");
	}
	@Override
	public void onPause() {
		super.onPause(); 
		TCAgent.onPageEnd(this, "条码查价");
	}
	private void initial(){
		title_name=(TextView)findViewById(R.id.message_title_name);
		title_name.setText("條碼查價");
		back_btn=(ImageView)findViewById(R.id.message_back_btn);
		my_collect_img=(ImageView)findViewById(R.id.my_collect_img);
		barcode_search=(EditText)findViewById(R.id.barcode_search);
		pro_box=(RelativeLayout)findViewById(R.id.pro_box);
		see_now=(TextView)findViewById(R.id.see_now);
		see_more=(ImageView)findViewById(R.id.see_more);
		my_collect_title=(TextView)findViewById(R.id.my_collect_title);
		my_collect_price=(TextView)findViewById(R.id.my_collect_price);
		errText=(TextView)findViewById(R.id.errText);
		official_news_box=(LinearLayout)findViewById(R.id.official_news_box);
		cartProgress=(LinearLayout)findViewById(R.id.cartProgress);
		official_news_box_none=(LinearLayout)findViewById(R.id.official_news_box_none);
	}
	public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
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
					Message message = new Message();
					message.what = num;   
					// Carries the builder this request filled, which myHandler compares by
					// identity.
					message.obj = response;
					myHandler.sendMessage(message);
				} catch (Exception e) { 
					// 20 signals a network failure
					Message message = new Message();
					message.what = 20;   
					myHandler.sendMessage(message);
					
				}finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();

	}
	private Handler myHandler = new Handler() {
		// proInfo lives on the handler and keeps the last product's JSON between messages.
		JSONObject proInfo;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case proNum:
				// Example: the user searches A, then B, so response_pro now points at B's builder.
				// A's late reply fails this check and is dropped, and the progress bar stays until
				// B answers.
				if (msg.obj != response_pro) {
					break;
				}
				cartProgress.setVisibility(View.GONE);
				String data = msg.obj.toString();
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if(result==0){
						pro_box.setVisibility(View.VISIBLE);
						official_news_box_none.setVisibility(View.GONE);
						proInfo=jsonObject.optJSONObject("goodinfo");
						// A missing id, imgpath, title or priceApp throws JSONException, which
						// lands in the catch and shows the same not-found state as a non-zero
						// result.
						proId=proInfo.getString("id");
						Picasso.with(TiaoMaPrice.this)
						.load(proInfo.getString("imgpath"))
						.placeholder(R.drawable.zheng_zhangwei)
						.into(my_collect_img);
						my_collect_title.setText(proInfo.getString("title"));
						my_collect_price.setText(proInfo.getDouble("priceApp")+"");
						// dropFlag 1 means the product is not on the app; optInt gives 0 when the
						// flag is absent, so such a product counts as listed. The text, colour,
						// gravity and arrow visibility switch together with isDrop.
						if(proInfo.optInt("dropFlag")==1){
							isDrop = true;
							see_more.setVisibility(View.GONE);
							see_now.setText("該商品未在APP上架");
							see_now.setTextColor(0xffe31436);
							see_now.setGravity(Gravity.CENTER);
						}else{
							isDrop = false;
							see_more.setVisibility(View.VISIBLE);
							see_now.setText("立即查看");
							see_now.setTextColor(0xff333333);
							see_now.setGravity(Gravity.LEFT);
						}
					}else{
						pro_box.setVisibility(View.GONE);
						errText.setText("暫無相關條形碼商品，請重新掃描");
						official_news_box_none.setVisibility(View.VISIBLE);
						proId="";
					}
				} catch (JSONException e2) 
				{
					pro_box.setVisibility(View.GONE);
					errText.setText("暫無相關條形碼商品，請重新掃描");
					official_news_box_none.setVisibility(View.VISIBLE);
					proId="";
				}
				break;
			case 20:
				// A network failure hides the progress bar and product box and shows a connection
				// message instead of the not-found text.
				cartProgress.setVisibility(View.GONE);
				pro_box.setVisibility(View.GONE);
				errText.setText("當前網絡不可用,請檢查網絡設置");
				official_news_box_none.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};
}
