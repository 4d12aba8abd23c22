/*
 * Loads one order's details and lists the goods in it that still have commentFlag 0, so the user
 * can review them. The order id comes from the "userInfo" preferences. initial() binds the views
 * and starts a background GET. The worker thread fills the shared response builder and posts
 * evaluate_num to myHandler, which parses the body on the main thread. It also records in the same
 * preferences whether no goods or exactly one remain unreviewed. onActivityResult repeats the
 * request after a review, so goods that are now commented drop out of the list.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.EvaluateAdapter;
import com.cyvolin.yalong.bean.EvaluateBean;
import com.cyvolin.yalong.utils.WrapListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateShowList extends Activity{
	private ImageView back_btn;
	private TextView title_name,order_store_num,order_goog_sum;
	private WrapListView evaluate_show_view;
	private EvaluateAdapter evaluateAdapter;
	private String appkey,baseUrl;
	private int order_store_id,list_length;
	/**
	 * Written by the worker thread in sendHttpRequest and read by myHandler once the message
	 * arrives. Each request replaces it with a new builder.
	 */
	private StringBuilder response;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate_show_list);

		// Both values must be set before initial() runs, because initial() builds the request URL
		// from them.
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		
		initial();
		
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
	@Override
    protected  void  onResume() {
        super.onResume();
        TCAgent.onPageStart(this,"评价晒单");
    } 
    public  void  onPause() {
        super.onPause();
        TCAgent.onPageEnd(this,"评价晒单");
    }
	private void initial(){
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("評價曬單");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		
		order_store_num = (TextView) findViewById(R.id.order_store_num);
		order_goog_sum = (TextView) findViewById(R.id.order_goog_sum);
		
		evaluate_show_view = (WrapListView) findViewById(R.id.evaluate_show_view);
		evaluate_show_view.setDividerHeight(0);
		
		SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Falls back to -1 when no id was stored, and the request is still sent with orderId=-1.
		order_store_id = myPre.getInt("orderStoreId", -1);
		sendHttpRequest(baseUrl+"/order/detail?orderId="+order_store_id+"&appkey="+appkey,evaluate_num,"GET");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 3 with result code 4 and an isEvaluate extra of "yes" reloads the
		// order. Any other return leaves the list as it is.
		if(requestCode==3 && resultCode==4 && data.getStringExtra("isEvaluate").equals("yes")){
			sendHttpRequest(baseUrl+"/order/detail?orderId="+order_store_id+"&appkey="+appkey,evaluate_num,"GET");
		}
	}
	private int evaluate_length = 0;
	/**
	 * Reads the whole body on a new thread, appending lines without separators, then posts a
	 * message whose what is num. If any step throws, no message is posted and the screen is not
	 * updated.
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
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
								in, "UTF-8"));
					response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					myHandler.sendMessage(message);
				} catch (Exception e) {
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	private final int evaluate_num = 1;
	/**
	 * Created during activity construction, so it handles messages on the main thread, where
	 * touching the views is allowed.
	 */
	private Handler myHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			JSONArray orderGoods;
			int result;
			switch (msg.what) {
			case evaluate_num:
				try {
					String data = response.toString();
					jsonObject = new JSONObject(data);
					result = jsonObject.optInt("result");
					// A result of 0 means success. Any other value leaves the screen unchanged.
					if(result == 0){
						List<EvaluateBean> evaluateBeanList = new ArrayList<EvaluateBean>();
						JSONObject order = jsonObject.getJSONObject("order");
						orderGoods = order.getJSONArray("orderGoods");
						JSONObject goodObj;
						EvaluateBean evaluateBean;
						
						//订单号
						order_store_num.setText(order.getString("outOrderNo"));
						// Counts every good in the order, including ones already commented, while
						// the list below shows only the uncommented ones.
						order_goog_sum.setText("共"+orderGoods.length()+"種");
						
						//解析商品哦
						for (int i = 0; i <orderGoods.length(); i++) {
							goodObj = orderGoods.getJSONObject(i);
							if(goodObj.getInt("commentFlag")==0){//commentFlag:0-未评价
								evaluateBean = new EvaluateBean();
								evaluateBean.trade_img = goodObj.getString("image");
								evaluateBean.trade_title = goodObj.getString("title");
								evaluateBean.goodinfoId = goodObj.getInt("goodinfoId");
								evaluateBean.goodPrice = goodObj.getDouble("price");
								evaluateBean.quantity = goodObj.getInt("quantity");
								evaluateBeanList.add(evaluateBean);
							}
						}
						list_length = evaluateBeanList.size();
						// Example: an order of 3 goods with 2 already commented gives list_length
						// 1, so isLastOneEvaluate is stored as true. With 0 left,
						// isEvaluateComplete is stored and the activity finishes; finish() does
						// not return early, so the empty adapter is still attached.
						if(list_length==0){
							//没有评价的，则不评价，进入订单完成
							SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = myPre.edit();
							editor.putBoolean("isEvaluateComplete", true);
							editor.commit();
							finish();
						}else if(list_length==1){
							//最后评价
							SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = myPre.edit();
							editor.putBoolean("isLastOneEvaluate", true);
							editor.commit();
						}else{
							SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = myPre.edit();
							// Resets the flag so that a true value stored on an earlier visit does
							// not carry over while two or more goods remain.
							editor.putBoolean("isLastOneEvaluate", false);
							editor.commit();
						}
						evaluateAdapter = new EvaluateAdapter(EvaluateShowList.this,evaluateBeanList,evaluate_show_view);
						evaluate_show_view.setAdapter(evaluateAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
