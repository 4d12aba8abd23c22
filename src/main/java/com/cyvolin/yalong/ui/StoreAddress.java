/*
 * Shows the user's store list, fetched over HTTP, and lets any row be made the default store,
 * after which the list is fetched again. Each request runs on a background thread that fills a
 * StringBuilder and then posts a message to myHandler. The handler picks a case by the message
 * code and reads the buffer field for that case, not the buffer the request was given. So the
 * caller must point response_address or response_default at the same buffer it hands to the
 * request. The offline page is shown or hidden from a connectivity check, both at start and on
 * reload.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.StoreAddressAdapter;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAddress extends Activity {
	private ImageView back_btn;
	private TextView title_name;
	private LinearLayout no_network_page;
	private TextView reload_btn;
	
	private LinearLayout store_list;
	private LayoutInflater mInflater;
	private String userId="";
	private String baseUrl;
	private String appkey;
	private StringBuilder response_default;
	private StringBuilder response_address;
	private StoreAddressAdapter storeAddressAdapter;
	
	/**
	 * Message codes used as msg.what: address_num marks a store-list reply and address_default
	 * marks a set-default reply. They must stay distinct and match the switch cases in myHandler.
	 */
	private final int address_num=2;
	private final int address_default=3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_address);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey=getResources().getString(R.string.appkey);
		userId = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId","");
		mInflater = LayoutInflater.from(this);
		// initial() assigns reload_btn and back_btn, so it must run before their listeners are set
		// below.
		initial();
		
		// Re-checks connectivity to show or hide the offline page; once online the list is fetched
		// as onCreate does.
		reload_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				no_network_page.setVisibility(View.GONE);
				boolean isNetwork = NetworkUtils
						.isNetworkConnected(StoreAddress.this);
				if (isNetwork) {
					no_network_page.setVisibility(View.GONE);
					response_address = new StringBuilder();
					sendHttpRequest(baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId,address_num,"GET",response_address);
				} else {
					no_network_page.setVisibility(View.VISIBLE);
					
				}
			}
		});
		
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		response_address = new StringBuilder();
		// The first fetch is sent even when the check in initial() found no network. A failed
		// request sends no message, so the list simply stays empty.
		sendHttpRequest(baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId,address_num,"GET",response_address);
		
		
		
	}
	

	
	private void initial() {
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("門店地址");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		
		no_network_page = (LinearLayout) findViewById(R.id.no_network_page);
		store_list = (LinearLayout) findViewById(R.id.store_list);
		reload_btn = (TextView) findViewById(R.id.reload_btn);
		boolean isNetwork = NetworkUtils.isNetworkConnected(StoreAddress.this);
		if (isNetwork) {
			no_network_page.setVisibility(View.GONE);
		} else {
			no_network_page.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Page start and end are reported to TCAgent with the same page name, so each visit is paired.
	 */
	@Override
	protected void onResume() {
	    super.onResume();  
	    TCAgent.onPageStart(this, "门面地址");
	}
	@Override
	public void onPause() {
	    super.onPause();      
	    TCAgent.onPageEnd(this, "门面地址");
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case address_num:
				try {
					String data = response_address.toString();
					JSONObject jsonObject = new JSONObject(data);
					// optInt gives 0 when "result" is absent, so a reply without that key is
					// treated like a success.
					int result = jsonObject.optInt("result");
					if (result == 0) {
						JSONArray addressList = jsonObject.getJSONArray("addressList");
						// Clears the old rows first, so a refresh replaces the list instead of
						// appending to it.
						store_list.removeAllViews();
						for(int i=0;i<addressList.length();i++){
							JSONObject address = addressList.getJSONObject(i);
							View view = mInflater.inflate(R.layout.user_store_item, null);
							TextView store_address = (TextView) view.findViewById(R.id.store_address);
							TextView store_phone = (TextView) view.findViewById(R.id.store_phone);
							TextView store_name = (TextView) view.findViewById(R.id.store_name);
							ImageView store_address_default = (ImageView) view.findViewById(R.id.store_address_default);
							TextView store_select_btn = (TextView) view.findViewById(R.id.store_select_btn);
							ImageView store_address_img = (ImageView) view.findViewById(R.id.store_address_img);
							ImageView store_img = (ImageView) view.findViewById(R.id.store_img);
							// The parts are joined with no separator: province "P", city "C",
							// county "X" and detail "D" show as "PCXD".
							String address_text = address.getString("province")+address.getString("city")+address.getString("county")+address.getString("detail");
							store_address.setText(address_text);
							store_phone.setText(address.getString("phone"));
							store_name.setText(address.getString("name"));
							if(address.getInt("isDefault")==1){
								store_select_btn.setText("默認門店");
								store_address_default.setImageResource(R.drawable.address_gou_sel);
							}
							else{
								store_select_btn.setText("設為默認");
								store_address_default.setImageResource(R.drawable.address_gou_nor);
							}
							// Only the first three rows get a fixed picture. Rows from index 3 on
							// keep whatever the item layout sets.
							if(i==0){
								store_img.setImageResource(R.drawable.dianpuzhanshitu1);
							}
							else if(i==1){
								store_img.setImageResource(R.drawable.dianpuzhanshitu2);
							}
							else if(i==2){
								store_img.setImageResource(R.drawable.dianpuzhanshitu3);
							}
							
							
							store_address_img.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(StoreAddress.this,StoreDetail.class);
									startActivity(intent);
								}
							});
							
							// A final copy is needed because the anonymous listener below captures
							// this row's JSON.
							final JSONObject address1=address;
							store_select_btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										String defaultStoreUrl = baseUrl
												+ "/address/userstore?userId="
												+ userId + "&storeId="+address1.getString("id")+"&appkey="+appkey;
										// A new buffer per click. It becomes response_default when
										// its reply is handled under address_default.
										final StringBuilder reply = new StringBuilder();
										UiUtils.sendHttpRequest(defaultStoreUrl,
												address_default, "POST",
												reply, new Handler() {
													// Sets response_default to this click's buffer just
													// before forwarding. The address_default case reads
													// that field, so the order matters. The message is
													// passed on unchanged, so the switch uses whatever
													// code it carries.
													public void handleMessage(Message msg) {
														response_default = reply;
														myHandler.handleMessage(msg);
													}
												});
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							store_list.addView(view);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// A successful set-default reply triggers a fresh list fetch, so the default marks are
			// redrawn from server data.
			case address_default:
				String data = response_default.toString();
				try {
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						// A new buffer per request, because sendHttpRequest appends. Reusing one
						// would join two JSON bodies and make parsing fail.
						response_address = new StringBuilder();
						sendHttpRequest(baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId,address_num,"GET",response_address);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			}
		}
	};
	/**
	 * Opens the connection on a new thread and appends each line with its line break removed. A
	 * message with what=num goes to myHandler only after the whole body has been read. Any
	 * exception is swallowed, so a failed request posts nothing. The connection is closed in
	 * finally either way.
	 */
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection connection=null;
				try{
					URL url=new URL(address);
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod(way);
					// The connect and read limits are separate 8000 ms timeouts, not one total.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
					String line;
					while((line=reader.readLine())!=null){
						response.append(line); 
					}
					Message message = new Message();
					message.what = num;
					myHandler.sendMessage(message);
				}catch(Exception e){
			     }finally{
			    	 if(connection!=null){
			    		 connection.disconnect();
					    }
			     }
			}
		}).start();	
	}
}
