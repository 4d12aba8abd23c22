/*
 * Fetches store-pickup messages for the saved user and lists them, or shows an empty-state box
 * when there are none. onCreate reads the base URL and app key from resources, binds views in
 * initial(), then starts a GET through UiUtils.sendHttpRequest. That call receives the
 * response_complete builder and myHandler. The handler, on a message whose what is 2, parses the
 * builder's text into ExtractBean objects and installs a new ExtractAdapter.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ExtractAdapter;
import com.cyvolin.yalong.bean.ExtractBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStoreMessage extends Activity{
	/**
	 * userId defaults to empty; if no user is stored, the request goes out with "userId=" and no
	 * value.
	 */
	private String baseUrl, appkey, userId = "";
	private ListView order_list;
	private LinearLayout no_message_box_complete;
	//引入Title
	private TextView title_name;
	private ImageView back_btn;
	//适配器
	private ExtractAdapter extractAdapter;
	/**
	 * This what-code ties the request to its case in handleMessage; both sides must use the same
	 * value.
	 */
	private final int order_complete_num = 2;
	/**
	 * This buffer is shared between the request and the handler; the handler reads it whole, so it
	 * must hold the full JSON before message 2 arrives.
	 */
	private StringBuilder response_complete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_store_message);
		
		baseUrl=this.getResources().getString(R.string.baseurl);
		appkey = this.getResources().getString(R.string.appkey);
		
		// initial() runs first so that order_list and the empty box exist before any handler
		// message can touch them.
		initial();
		//引入用户ID
		userId = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId", "");
		
		response_complete = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl+"/msg/ownDeliveryMsg"+"?userId="+userId+"&tab=-1"+"&appkey="+appkey, order_complete_num, "GET", response_complete, myHandler);
				
		back_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	//异步处理获取的数据
		private Handler myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {				
					case order_complete_num://获取已完成单据数据
						try {
							String data = response_complete.toString();
							JSONObject jsonObject = new JSONObject(data);
							int result = jsonObject.optInt("result");
							// Any result other than 0 leaves the views as they were; nothing is
							// shown or cleared.
							if (result == 0) {

								List<ExtractBean> extractBeanList = new ArrayList<ExtractBean>();
								// A null or absent "data" skips parsing, which yields an empty
								// list and therefore the empty-state box.
								if(!jsonObject.isNull("data")){									
									JSONObject jsonObject1 = jsonObject
											.getJSONObject("data");
									JSONArray ownDeliveryMsgList = jsonObject1.getJSONArray("ownDeliveryMsgList");

									for (int i = 0; i < ownDeliveryMsgList.length(); i++) {
										JSONObject logisticObj = ownDeliveryMsgList.getJSONObject(i);
										ExtractBean extractBean = new ExtractBean();
										// Each of these getters throws JSONException if its key is
										// missing or of the wrong type; one bad entry drops the
										// whole list, because the catch below skips the adapter
										// update.
										extractBean.time = logisticObj.getString("noteTime");
										// The field names are mapped as they stand: "note" goes to
										// statue and "validPeried" goes to validity.
										extractBean.statue = logisticObj.getString("note");
										extractBean.status = logisticObj.getInt("status");
										extractBean.payWay = logisticObj.getString("payWay");
										extractBean.refundMoney = logisticObj.getString("refundMoney");
										extractBean.dealType = logisticObj.getInt("dealType");
										extractBean.remark = logisticObj.getString("remark");
										extractBean.tradeImg = logisticObj.getString("imgpath");
										extractBean.outOrderNo = logisticObj.getString("outOrderNo");
										extractBean.orderId = logisticObj.getInt("orderId");
										extractBean.tradeTitle = logisticObj.getString("title");
										extractBean.validity = logisticObj.getString("validPeried");										
										extractBeanList.add(extractBean);		
									}
								}
								// For example, zero parsed entries show no_message_box_complete
								// and hide the list, while one or more entries reverse the two.
								if(extractBeanList.size() == 0){
									no_message_box_complete.setVisibility(View.VISIBLE);	
									order_list.setVisibility(View.GONE);
								}else {
									no_message_box_complete.setVisibility(View.GONE);
									order_list.setVisibility(View.VISIBLE);
								}
								// A fresh adapter is built on every message rather than updating
								// the old one.
								extractAdapter = new ExtractAdapter(OrderStoreMessage.this,extractBeanList);
								order_list.setAdapter(extractAdapter);
								// A divider height of 0 removes the list's separator lines between
								// rows.
								order_list.setDividerHeight(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					
				}
			}
		};
	


	private void initial() {
		order_list = (ListView)findViewById(R.id.order_store_message_complete_list);
			
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("自提信息");
		
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		
		no_message_box_complete = (LinearLayout)findViewById(R.id.no_message_box_complete);
	}
}
