/*
 * Runs the payment screen for one order: it reads the saved order and shop settings from shared
 * preferences, shows the deposit amount, and fetches the list of payment methods from the server.
 * Each method becomes a selectable row that sets reqUrl and reqPaymentType, and tapping the pay
 * button posts those to the server. The server's reply goes through myHandler to either the WeChat
 * SDK or an Alipay PayTask. Network work and the Alipay call run on background threads and hand
 * their results back to the main thread as Messages whose what field picks the branch. A settled
 * Alipay result opens PayFinish with a success or fail status after a short delay.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.PayResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCenter extends Activity {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private LinearLayout payList;
	private ImageView message_back_btn;
	private TextView title_name,payOrderMoney,shouldPayMoney,getTimeTip;
	SharedPreferences mySystemPre;
	/**
	 * nowType and payWay come from the orderPayInfo preferences and decide where the back action
	 * goes; payWay is also passed on to PayFinish.
	 */
	private String baseUrl,appkey,systemSet,nowType,payWay;
	/**
	 * responsePayData is replaced on every pay tap, so the handler can tell the newest reply apart
	 * from older ones by identity.
	 */
	private StringBuilder responsePayData, responsePayWay;
	private JSONObject orderInfo,systemSetObj;
	private LayoutInflater mInflater;
	/**
	 * These are the what codes that myHandler switches on, covering both the HTTP replies and the
	 * Alipay outcome.
	 */
	private final int getPayData = 1,getAlipay = 2,getPaymentWay = 3,PAY_SUCCESS = 4,PAY_FAIL = 5;
    private IWXAPI api;
    private MyApplication app;
    /**
     * reqUrl and reqPaymentType stay empty until the payment method list arrives, so a tap on the
     * pay button before that does nothing; payWayType records which SDK the next pay reply is sent
     * to.
     */
    private String reqUrl= "",reqPaymentType = "",payWayType = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_center);
		
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
		// Mode 0 is MODE_PRIVATE.
		mySystemPre = getSharedPreferences("mySystemPre", 0);
		mInflater = LayoutInflater.from(PayCenter.this);
		systemSet = mySystemPre.getString("systemSet", "");
		app = (MyApplication) getApplication();

		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		message_back_btn = (ImageView)findViewById(R.id.message_back_btn);
		title_name = (TextView)findViewById(R.id.message_title_name);
		payList = (LinearLayout)findViewById(R.id.payList);
		payOrderMoney = (TextView)findViewById(R.id.payOrderMoney);
		getTimeTip = (TextView)findViewById(R.id.getTimeTip);
		shouldPayMoney = (TextView)findViewById(R.id.shouldPayMoney);

		title_name.setText("結算中心");
		// An empty systemSet means nothing was saved; a parse failure is ignored and leaves the
		// tip text as the layout set it.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
				getTimeTip.setText("溫馨提示：\n1.香港用戶可以選擇香港支付寶支付\n2."+systemSetObj.optString("storePickupTime"));
			} catch (Exception e) {
				
			}
		}
		
		// The saved order supplies the id, depositPrice, deliveryType and outOrderNo that are used
		// throughout this screen.
		SharedPreferences myPre = getSharedPreferences("orderPayInfo", 0);
    	try {
    		orderInfo = new JSONObject(myPre.getString("orderInfo", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	nowType = myPre.getString("nowType", "");
    	payWay = myPre.getString("payWay", "");
    	// optDouble formats as a Java double, so a deposit of 50 shows as "￥50.0".
    	payOrderMoney.setText("￥"+orderInfo.optDouble("depositPrice"));
    	shouldPayMoney.setText("支付￥"+orderInfo.optDouble("depositPrice"));
    	// The pickup-time tip is shown only for orders whose deliveryType is store.
    	if (orderInfo.optString("deliveryType").equals("store")) {
    		getTimeTip.setVisibility(View.VISIBLE);
    	}else {
    		getTimeTip.setVisibility(View.GONE);
    	}
    	
    	responsePayWay = new StringBuilder();
    	// The reply fills responsePayWay and is handled by the getPaymentWay branch, which builds
    	// the selectable rows.
    	sendHttpRequest(baseUrl+"/paymentway/list?type=1&appkey="+appkey, getPaymentWay, "GET", responsePayWay);
    	message_back_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Leaving a confirmOrder flow that does not use store payment opens OrderDetail
				// for this order instead of closing this screen, and this activity is not
				// finished.
				if (nowType.equals("confirmOrder")) {
					if (payWay.equals("store")) {
						finish();
					}else {
						Intent intent = new Intent(PayCenter.this, OrderDetail.class);
		            	Bundle bundle = new Bundle();
		            	bundle.putString("orderId", orderInfo.optString("id"));
		            	bundle.putString("nowType", "payCenter");
		            	intent.putExtras(bundle);
		    			startActivity(intent);
					}
				}else {
					finish();
				}
			}
		
		});
    	
    	shouldPayMoney.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (!reqUrl.equals("")&&!reqPaymentType.equals("")) {
					responsePayData = new StringBuilder();
					// For example, with Alipay selected and order id 42, this posts to baseUrl +
					// "/alipay?orderId=42&paymentType=1&appkey=..." with the appkey appended.
					sendHttpRequest(baseUrl+reqUrl+"?orderId="+orderInfo.optString("id")+"&paymentType="+reqPaymentType+"&appkey="+appkey, getPayData, "POST", responsePayData);
					// It is enough to set payWayType after the request starts, because the reply
					// is handled on the main thread, and that cannot happen until this click
					// handler returns.
					if (reqPaymentType.equals("3")) {//微信
						payWayType = "wx";
					}else {
						payWayType = "zfb";
					}
				}
			
			}
		
		});
	}
	@Override
    public void onBackPressed() {//监听返回事件
    	// Applies the same navigation rules as the on-screen back button.
    	if (nowType.equals("confirmOrder")) {
			if (payWay.equals("store")) {
				finish();
			}else {
				Intent intent = new Intent(PayCenter.this, OrderDetail.class);
            	Bundle bundle = new Bundle();
            	bundle.putString("orderId", orderInfo.optString("id"));
            	bundle.putString("nowType", "payCenter");
            	intent.putExtras(bundle);
    			startActivity(intent);
			}
		}else {
			finish();
		}
    }
	@Override
    protected void onResume() {
    	super.onResume();
        // Paired with onPageEnd in onPause so that TCAgent can time the page.
        TCAgent.onPageStart(this, "支付中心"); //统计页面
    }
    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "支付中心");
    }
    /**
     * The body is appended into the caller's builder on a new thread, and num tells myHandler
     * which reply it is. The builder also travels as the message obj.
     */
    public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {  
		new Thread(new Runnable() {  
		    public void run() {  
		        HttpURLConnection connection = null;
		        try { 
		            URL url = new URL(address);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.setRequestMethod(way);
		            // Both the connect timeout and the read timeout are 8000 ms.
		            connection.setConnectTimeout(8000);
		            connection.setReadTimeout(8000);
		            connection.connect();
		            InputStream in = connection.getInputStream();
		            // Lines are joined without separators, which does not affect the JSON parsing
		            // done later.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		            String line;
		            while ((line = reader.readLine()) != null) {
		            	response.append(line);  
		            }
		            // A message is posted only after the whole body has been read. Any exception,
		            // including the 8-second timeouts, shows a toast instead, so no message is sent
		            // and the screen stays as it is.
		            Message message = new Message();
			    	message.what = num;
			    	message.obj = response;
			    	myHandler.sendMessage(message);
		        } catch (Exception e) {  
		        	// The toast is posted to the handler because it must be shown from the main
		        	// thread.
		        	myHandler.post(new Runnable() {
		        		public void run() {
		        			Toast.makeText(PayCenter.this, "網絡連接失敗，請稍後重試", Toast.LENGTH_SHORT).show();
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
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, which is the
     * main thread, so every branch here can touch views.
     */
    private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case getPayData://支付-----------------------------------------
				// Only the reply to the latest tap pays; replies to earlier taps are dropped.
				if (msg.obj != responsePayData) {
					break;
				}
				try {
					String data = responsePayData.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// Only a result of 0 starts a payment; any other value is silently ignored.
					if (result == 0) {
						if (payWayType.equals("wx")) {
							wechatPay(jsonObject);
						}else {
							String orderStr = jsonObject.optString("orderStr");//支付宝支付
							zfbPay(orderStr);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getAlipay:
				// msg.obj is the map returned by payV2 in zfbPay.
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                payResult.getResult();// 同步返回需要验证的信息
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")){
                	
        			// The user id for the TCAgent payment event comes from the saved userInfo; if
        			// parsing fails, the event is skipped but the success screen still opens.
        			String user = getSharedPreferences("userInfo", 0).getString("user", "");
        			try {
        				JSONObject userInfo = new JSONObject(user);
    					String userId =  userInfo.getInt("id")+"";
    					TCAgent.onOrderPaySucc(userId,"Alipay",app.getTCOrder());
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
                	// PAY_SUCCESS is sent back through this same handler with a 300 ms delay
                	// before the screen changes.
                	Message message = new Message();
                	message.what = PAY_SUCCESS;
                	myHandler.sendMessageDelayed(message, 300);
                } else {
                    // “8000”代表支付结果仍在确认中，其余视为支付失败
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(PayCenter.this, "支付結果確認中", Toast.LENGTH_SHORT).show();
                    } else {
                    	Message message = new Message();
                    	message.what = PAY_FAIL;
                    	myHandler.sendMessageDelayed(message, 300);
                    }
                }
				break;
			case getPaymentWay://支付方式-----------------------------------------
				try {
					String data = responsePayWay.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						// payLength is captured so that each row's listener knows how many rows it
						// must reset.
						final int payLength = jsonObject.optJSONArray("data").length();
						for (int i = 0; i < jsonObject.optJSONArray("data").length(); i++) {
							JSONObject obj = jsonObject.optJSONArray("data").getJSONObject(i);
							
							View convertView = mInflater.inflate(
									R.layout.paylist_item, null);
							ImageView payCenterzfb = (ImageView) convertView.findViewById(R.id.payCenterzfb);
							final ImageView hasSel = (ImageView) convertView.findViewById(R.id.hasSel);
							RelativeLayout payByAlipay = (RelativeLayout) convertView.findViewById(R.id.payByAlipay);
							TextView payWayName = (TextView) convertView.findViewById(R.id.payWayName);
							String url = "",paymentType = "";
							// An alias other than alipay or wechat leaves url and paymentType
							// empty; if such a row is selected, reqUrl becomes empty and the pay
							// button does nothing.
							switch (obj.optString("payAlias")) {
							case "alipay":
								url = "/alipay";
								paymentType = "1";
								payCenterzfb.setImageResource(R.drawable.ic_alipay);
								payWayName.setText("支付宝");
								break;
							case "wechat":
								url = "/weixin/pay";
								paymentType = "3";
								payCenterzfb.setImageResource(R.drawable.ic_weixin);
								payWayName.setText("微信支付");
								break;

							default:
								break;
							}
							// The first row is preselected, so paying works without the user
							// choosing a method.
							if (i==0) {
								reqUrl = url;
								reqPaymentType = paymentType;
								hasSel.setImageResource(R.drawable.address_gou_sel);
							}
							// These final copies let each row's listener restore its own method
							// when it is tapped.
							final String itemReqUrl = url;
							final String itemReqPaymentType = paymentType;
							payList.addView(convertView);
							payByAlipay.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v) {
									// Every check mark is cleared before the tapped row is marked,
									// which keeps exactly one row shown as chosen.
									for (int j = 0; j < payLength; j++) {
										ImageView chooseLayout = (ImageView) payList.getChildAt(j).findViewById(R.id.hasSel);
										chooseLayout.setImageResource(R.drawable.address_gou_nor);
									}
									reqUrl = itemReqUrl;
									reqPaymentType = itemReqPaymentType;
									hasSel.setImageResource(R.drawable.address_gou_sel);
								}
							
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case PAY_SUCCESS:
				paySuccess();
				break;
			case PAY_FAIL:
				payFail();
				break;
			}
		}
    };
	/**
	 * The signed fields come from the reply's map object and are handed to the WeChat app through
	 * the api registered in onCreate.
	 */
	private void wechatPay(final JSONObject jsonObject) {
        //App微信支付
        PayReq request = new PayReq();
        request.appId = "YOUR_WECHAT_APP_ID";
        request.partnerId = jsonObject.optJSONObject("map").optString("mchId");
        request.prepayId= jsonObject.optJSONObject("map").optString("prepayId");
        request.packageValue = jsonObject.optJSONObject("map").optString("package");
        request.nonceStr= jsonObject.optJSONObject("map").optString("nonceStr");
        request.timeStamp= jsonObject.optJSONObject("map").optString("timeStamp");
        request.sign= jsonObject.optJSONObject("map").optString("paySign");
        api.sendReq(request);
	}
	/**
	 * payV2 blocks until the user finishes in the Alipay flow, so it runs on its own thread and
	 * reports back through getAlipay; passing true shows the SDK's loading indicator.
	 */
	private void zfbPay(final String orderStr){
		
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask payTask = new PayTask(PayCenter.this);
                Map<String, String> result = payTask.payV2(orderStr, true);

                Message msg = new Message();
                msg.what = getAlipay;
                msg.obj = result;
                myHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
	/**
	 * The activity is finished after PayFinish starts, so going back does not return to this
	 * payment screen.
	 */
	private void payFail() {
		Intent intent = new Intent();
    	intent.setClass(PayCenter.this, PayFinish.class);
    	Bundle bundle = new Bundle();
		bundle.putString("orderId", orderInfo.optString("id"));
		bundle.putString("payStatus", "fail");
		bundle.putString("paySucOrderNo", orderInfo.optString("outOrderNo"));
		bundle.putString("payWay", payWay);
		intent.putExtras(bundle);
    	startActivity(intent);
    	finish();
	}
	/**
	 * Carries the same extras as payFail and differs only in payStatus being success.
	 */
	private void paySuccess() {
		Intent intent = new Intent(PayCenter.this, PayFinish.class);
    	Bundle bundle = new Bundle();
		bundle.putString("orderId", orderInfo.optString("id"));
		bundle.putString("payStatus", "success");
		bundle.putString("paySucOrderNo", orderInfo.optString("outOrderNo"));
		bundle.putString("payWay", payWay);
		intent.putExtras(bundle);
    	startActivity(intent);
    	finish();
	}

}
