/*
 * Shows a trade-success screen for the order whose id is stored in the "userInfo" preferences,
 * with buttons to go back, to open the order detail and to open the comment list. onCreate parses
 * the cached systemSet JSON first, then fires a GET for recommended goods on a background thread.
 * That thread appends the body into response_trade and posts trade_num to myHandler. On the main
 * thread, the handler parses the body into SearchBean items, pricing each by the cached shipWay
 * and copywriting settings, and binds them to the grid through TakeFinishTradeAdapter.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.TakeFinishTradeAdapter;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.utils.WrapGridView;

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

public class TakeFinish extends Activity{
	private String baseUrl;
	private String appkey;
	private TextView title_name;
	private TextView goOrderDetail;
	private TextView goComment;
	private ImageView message_back_btn;
	private int orderId;
	private StringBuilder response_trade;
	/**
	 * A compile-time constant, so it can serve as a case label in myHandler's switch; it is the
	 * message code that ties the request to its parsing branch.
	 */
	private final int trade_num=2;
	SharedPreferences mySystemPre;
	private String systemSet;
	private JSONObject systemSetObj;
	private int nowType;
	private LinearLayout log_err_hint;
	private TextView err_con;
	private WrapGridView takefinish_good_gridView;
	private TakeFinishTradeAdapter tradeAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_finish);
		baseUrl=getResources().getString(R.string.baseurl);
		appkey=getResources().getString(R.string.appkey);
		mySystemPre=getSharedPreferences("mySystemPre", MODE_PRIVATE);
		// The empty default means no saved settings, and only a non-empty string is parsed; a
		// parse failure leaves systemSetObj null.
		systemSet=mySystemPre.getString("systemSet", "");
		if(systemSet.length()!=0){
			try {
				systemSetObj=new JSONObject(systemSet);		
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		title_name=(TextView)findViewById(R.id.message_title_name);
		goOrderDetail=(TextView)findViewById(R.id.goOrderDetail);
		goComment=(TextView)findViewById(R.id.goComment);
		message_back_btn=(ImageView)findViewById(R.id.message_back_btn);
		takefinish_good_gridView=(WrapGridView)findViewById(R.id.takefinish_good_gridView);
		title_name.setText("交易成功");
		log_err_hint=(LinearLayout)findViewById(R.id.log_err_hint);
		err_con=(TextView)findViewById(R.id.err_con);
		SharedPreferences userInfoMy=getSharedPreferences("userInfo", MODE_PRIVATE);
		// Gives -1 when no order id was stored, and that value is still sent in the request query.
		orderId=userInfoMy.getInt("orderStoreId", -1);
		response_trade=new StringBuilder();
		// response_trade is shared with myHandler, which reads it only after the trade_num message
		// arrives, so the body is complete by then.
		sendHttpRequest(this.baseUrl+"/order/apprecommend?orderId="+orderId+"&appkey="+this.appkey, trade_num, "GET", response_trade);
		message_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		goOrderDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TakeFinish.this, OrderDetail.class);
				Bundle bundle = new Bundle();
				// Both values travel as strings, e.g. the -1 default becomes "-1".
				bundle.putString("orderId", orderId+"");
				bundle.putString("nowType", nowType+"");
				intent.putExtras(bundle); 
				startActivity(intent);
			}
		});
		goComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TakeFinish.this, EvaluateShowList.class);
				startActivity(intent);
			}
		});
	}
	/**
	 * Shows the banner with the given text at 0.9 alpha; errorAlertHide uses GONE so the banner
	 * also gives up its layout space.
	 */
	public void errorAlertShow(String conText){
		err_con.setText(conText);
		log_err_hint.setVisibility(View.VISIBLE);
		log_err_hint.setAlpha((float) 0.9); 
	}
	public void errorAlertHide(){
		log_err_hint.setVisibility(View.GONE);
	}
	/**
	 * Runs on a new thread because network calls are not allowed on the main thread. Each line is
	 * appended without its line break, then num is posted so parsing happens on the UI thread. On
	 * any exception nothing is posted and the grid stays empty.
	 */
	public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Both connect and read give up after 8000 ms, which lands in the catch.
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
					myHandler.sendMessage(message);
				} catch (Exception e) { 
				}finally {
					if (connection != null) {
						connection.disconnect();	
					}
				}
			}
		}).start();

	}
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs where views
	 * may be touched.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case trade_num:
			try {
				String data = response_trade.toString();
				JSONObject jsonObject = new JSONObject(data);
				// 0 means success; optInt also yields 0 when the key is absent.
				int result = jsonObject.optInt("result");
				if(result==0){
					List<SearchBean> searchBeanList=new ArrayList<>();
					SearchBean searchBean;
					JSONArray goodsList = jsonObject.getJSONArray("goodInfoList");
					for (int i = 0; i < goodsList.length(); i++) {
						JSONObject goodObj=goodsList.getJSONObject(i);
						searchBean=new SearchBean();
						// These required getters throw JSONException on any missing field, which
						// aborts the whole list rather than skipping one item.
						searchBean.stock=goodObj.getInt("warestock1");
						searchBean.stockStore=goodObj.getInt("warestock2");
						searchBean.stockStoreWp=goodObj.getInt("wpStock");
						searchBean.stockStoreBh=goodObj.getInt("bhStock");
						searchBean.country=goodObj.getJSONObject("country");
						searchBean.promotionTags=goodObj.getJSONArray("promotionTags");
						searchBean.goodsLabels=goodObj.getJSONArray("goodsLabels");
						searchBean.overseaFlag=goodObj.getInt("overseaFlag");
						searchBean.dutyFreeFlag=goodObj.getInt("dutyFreeFlag");
						searchBean.limitBuyFlag=goodObj.getInt("limitBuyFlag");
						searchBean.originalPrice=goodObj.getDouble("originalPrice");
						searchBean.dropFlag=goodObj.getInt("dropFlag");
						searchBean.tradeImg=goodObj.getString("imgpath");
						searchBean.tradeTitle=goodObj.getString("title");
						// shipWay 2 reads priceApp and 3 reads priceOverseaVAT; for any other
						// value price is not assigned here.
						if(systemSetObj.optInt("shipWay")==2){
							searchBean.price=goodObj.getDouble("priceApp");
						}else if(systemSetObj.optInt("shipWay")==3){
							searchBean.price=goodObj.getDouble("priceOverseaVAT");
						}
						// An empty b2bOriginalPrice is stored as "0", while a value such as "12.5"
						// is kept as text.
						if(goodObj.getString("b2bOriginalPrice").equals("")||goodObj.isNull("b2bOriginalPrice")){
							searchBean.b2bOriginalPrice="0";
						}else{
							searchBean.b2bOriginalPrice=goodObj.getString("b2bOriginalPrice");
						}
						// Copywriting settings come from the cached system settings, so every item
						// gets the same values.
						searchBean.copywritingEnable=systemSetObj.getInt("copywritingEnable");
						searchBean.copywritingText=systemSetObj.getString("copywritingText");
						searchBean.trade_id=goodObj.getInt("id");
						searchBean.all_message=goodObj.toString();
						searchBeanList.add(searchBean);
					}
					// The adapter is built only after the loop, so the grid is bound once with the
					// full list.
					tradeAdapter=new TakeFinishTradeAdapter(TakeFinish.this,searchBeanList,takefinish_good_gridView);
					takefinish_good_gridView.setAdapter(tradeAdapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			default:
				break;
			}
		}
	};
}
