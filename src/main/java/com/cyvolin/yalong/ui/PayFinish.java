/*
 * Shows the outcome of a payment whose details arrive as intent extras, switching the status
 * banner and the buttons between a success layout and a failure layout. On success it reads popup
 * settings from the "systemSet" JSON cached in shared preferences. Depending on those settings it
 * prepares a WeChat share, opens the rebate share screen, or asks the server for a lucky-draw
 * qualification. For every status it also requests recommended goods for the order. Each request
 * runs on its own thread, fills a StringBuilder field and then sends a message whose what code
 * tells myHandler which buffer to parse on the main thread.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.PayFinishTradeAdapter;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.utils.UiUtils;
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

public class PayFinish extends Activity {
	
	/**
	 * Application id used by regToWx both to create the WeChat API object and to register the app
	 * with it.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	SharedPreferences mySystemPre;
	/**
	 * shareTitle, shareUrl, shareIcon and shareDesc are filled only for popup type 2 and are read
	 * later by shareToWeChat. luckId is filled only by a successful lucky-draw reply in myHandler.
	 */
	private String orderId,payStatus,payOrderNo,payWay,luckId,baseUrl,appkey,systemSet,shareTitle,shareUrl,shareIcon,shareDesc;
	private JSONObject systemSetObj;
	private ImageView message_back_btn,alertImg,close_luck;
	private LinearLayout payStatusBox,log_err_hint;
	private RelativeLayout luckDrawBox;
	private IWXAPI api;
	private TextView title_name,goOrderDetail,rePay,goHome,alert_title,alert_subTitle,order_to_luck,err_con;
	private WrapGridView payFinish_gridView;
	/**
	 * Each buffer is created just before its request starts, and the worker thread appends to it.
	 * myHandler reads it only after the matching message arrives, so by then it holds the whole
	 * response body.
	 */
	private StringBuilder response_trade,response_luck;
	/**
	 * Message codes that route a finished request to its parser in myHandler, so the two values
	 * must differ.
	 */
	private final int trade_num = 1,luck_num = 2;
	/**
	 * Copied from the config on success and read by the order_to_luck click listener; while it is
	 * still the default 0, that click does nothing.
	 */
	private int popupType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_finish);
		
		// Lifts StrictMode's thread-policy checks for this thread on API levels above 9.
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		
		mySystemPre=getSharedPreferences("mySystemPre", MODE_PRIVATE);
		// Parsing is skipped when the cached string is empty, and a parse error is only printed,
		// so in either case systemSetObj stays unset.
		systemSet=mySystemPre.getString("systemSet", "");
        if (systemSet.length()!=0) {
        	try {
            	systemSetObj=new JSONObject(systemSet);
            } catch (JSONException e) {
    			e.printStackTrace();
    		} 
        }
		
		// The paid order number comes from the "paySucOrderNo" extra; orderId is the order's own
		// id.
		Bundle bundle = this.getIntent().getExtras();
		orderId = bundle.getString("orderId");
		payStatus = bundle.getString("payStatus");
		payOrderNo = bundle.getString("paySucOrderNo");
		payWay = bundle.getString("payWay");
		
		close_luck = (ImageView)findViewById(R.id.close_luck);
		alertImg = (ImageView)findViewById(R.id.alertImg);
		alert_subTitle = (TextView)findViewById(R.id.alert_subTitle);
		alert_title = (TextView)findViewById(R.id.alert_title);
		order_to_luck = (TextView)findViewById(R.id.order_to_luck);
		title_name = (TextView)findViewById(R.id.message_title_name);
		luckDrawBox = (RelativeLayout)findViewById(R.id.luckDrawBox);
		payFinish_gridView = (WrapGridView)findViewById(R.id.payFinish_gridView);
		goOrderDetail = (TextView)findViewById(R.id.goOrderDetail);
		rePay = (TextView)findViewById(R.id.rePay);
		goHome = (TextView)findViewById(R.id.goHome);
		message_back_btn = (ImageView)findViewById(R.id.message_back_btn);
		payStatusBox = (LinearLayout)findViewById(R.id.payStatus);
		title_name.setText("支付結果");
		
		log_err_hint = (LinearLayout)findViewById(R.id.log_err_hint);
		err_con = (TextView)findViewById(R.id.err_con);
		
		// Registration happens here so that the api object exists before any share can be sent.
		regToWx();
		// Only "success" and "fail" change the buttons; any other status just hides the popup box.
		switch (payStatus) {
		case "success":
			payStatusBox.setBackgroundResource(R.drawable.deal_sucees);
			rePay.setVisibility(View.GONE);
			goHome.setVisibility(View.VISIBLE);
			goOrderDetail.setVisibility(View.VISIBLE);
			// A popup is handled only when openPopupFlag is 1. popupType is kept so the popup
			// button knows which action to take.
			if(systemSetObj.optInt("openPopupFlag") == 1){
				popupType = systemSetObj.optInt("popupType");
				switch (systemSetObj.optInt("popupType")) {
					case 2://SHARE
						// Type 2 shows the red-packet popup at once, without waiting for any
						// server reply.
						luckDrawBox.setVisibility(View.VISIBLE);
						alert_title.setText("獲得一個手氣紅包");
						alert_subTitle.setText("分享給好友，搶完還能當現金用");
						order_to_luck.setText("發紅包");
						alertImg.setImageResource(R.drawable.ic_hongbao);
						JSONObject paywinpopupSet = systemSetObj.optJSONObject("paywinpopupSet");
						shareTitle = paywinpopupSet.optString("title");
						// The share link is a WeChat OAuth authorize URL. Its redirect_uri is the
						// configured shareUrl with "?orderId=" and the order id appended,
						// concatenated as is without encoding.
						shareUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_OAUTH_APP_ID"
			    			+"&redirect_uri="+paywinpopupSet.optString("shareUrl")+"?orderId="+orderId+"&response_type=code&scope=snsapi_userinfo&state=123&connect_redirect=1#wechat_redirect";
						shareIcon = paywinpopupSet.optString("image");
						shareDesc = paywinpopupSet.optString("subTitle");
						break;
					case 3://FANLIWALL
						// Type 3 opens the rebate share screen on top of this one; this activity
						// is not finished.
						Intent intent = new Intent(PayFinish.this,ShareFanLiSel.class);
						Bundle bundleFanli = new Bundle();
						bundleFanli.putString("shareType", "fanli");
						intent.putExtras(bundleFanli);
						startActivity(intent);
						break;
					case 4://LUCKDRAW
						// Type 4 sends the qualification request only when openLuckDrawFlag is
						// non-zero. The popup is shown later from myHandler, and only if the
						// reply's result is 0.
						if(systemSetObj.optInt("openLuckDrawFlag") != 0){
							response_luck = new StringBuilder();
							sendHttpRequest(baseUrl+"/luckdrawqualification/appadd?outOrderNo="+payOrderNo+"&appkey="+appkey, luck_num,"PUT",response_luck);
						}
						break;
				}
			}
			break;
		case "fail":
			luckDrawBox.setVisibility(View.GONE);
			payStatusBox.setBackgroundResource(R.drawable.deal_fail);
			goHome.setVisibility(View.GONE);
			goOrderDetail.setVisibility(View.GONE);
			rePay.setVisibility(View.VISIBLE);
			break;
		default:
			luckDrawBox.setVisibility(View.GONE);
			break;
		}
		
		message_back_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Store payments simply close this screen. Other payments open OrderDetail with
				// nowType "payFinish" and then close this screen.
				if(payWay.equals("store"))
					finish();
				else{
					Intent intent = new Intent(PayFinish.this, OrderDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("orderId", orderId);
					bundle.putString("nowType","payFinish");
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			}
		});
		
		response_trade = new StringBuilder();
		// The recommendation request runs for every payment status, including failure.
		sendHttpRequest(baseUrl+"/order/apprecommend?orderId="+orderId+"&appkey="+appkey, trade_num,"GET",response_trade);
					
		goHome.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayFinish.this, ManageFragment.class);
		        startActivity(intent);
			}
		});	
		
		order_to_luck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Popup type 2 shares to WeChat with scene 0. Type 4 opens LuckDetail with luckId,
				// which is set only after a successful qualification reply. Any other type does
				// nothing.
				if(popupType == 2){//分享
					shareToWeChat(0);
				}else if(popupType == 4){
					Intent intent = new Intent(PayFinish.this, LuckDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("luckId", luckId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		close_luck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				luckDrawBox.setVisibility(View.GONE);
			}
		});
						
		goOrderDetail.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// For store orders the id is saved as the int "orderStoreId" in the "userInfo"
				// preferences, and OrderStoreDetail is started without extras. Integer.valueOf
				// requires orderId to be a decimal integer, or it throws NumberFormatException.
				if(payWay.equals("store")){
					SharedPreferences myPre = getSharedPreferences("userInfo",
					        MODE_PRIVATE);
					SharedPreferences.Editor editor = myPre.edit();
					editor.putInt("orderStoreId",Integer.valueOf(orderId));
					editor.commit();
					Intent intent = new Intent(PayFinish.this, OrderStoreDetail.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(PayFinish.this, OrderDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("orderId", orderId);
					bundle.putString("nowType","payFinish");
					intent.putExtras(bundle);
					startActivity(intent);
				}
		        
			}
		});	
		
		rePay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens PayCenter with no extras and closes this screen.
				Intent intent = new Intent();
				intent.setClass(PayFinish.this, PayCenter.class);
				startActivity(intent);
				finish();
			}
		});
					
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // This page-start call is paired with the page-end call in onPause under the same page
        // name.
        TCAgent.onPageStart(this, "支付结果");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "支付结果");
	}
	
	/**
	 * The handler has no Looper argument, so it binds to the thread that constructs the activity.
	 * That is the main thread, which is why views can be updated here.
	 */
	private Handler myHandler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case trade_num:
				try {
					String data = response_trade.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result=jsonObject.optInt("result");
					// The goods list is built only when result is 0; otherwise the grid keeps no
					// adapter.
					if (result==0) {
						List<SearchBean> searchBeanList=new ArrayList<SearchBean>();
						SearchBean searchBean=null;
						
						JSONObject goodObj;
						JSONArray goodsList = jsonObject.getJSONArray("goodInfoList");
						for (int i = 0; i < goodsList.length(); i++) {
				           	goodObj = goodsList.getJSONObject(i);   
				           	searchBean=new SearchBean();
				           	// getInt, getJSONObject and friends throw when a key is missing. The
				           	// catch below then drops the whole list, so one incomplete item leaves
				           	// the grid empty.
				           	searchBean.stock=goodObj.getInt("warestock1");//庫存
				           	searchBean.stockStore=goodObj.getInt("warestock2");//門店庫存
				           	searchBean.stockStoreWp=goodObj.getInt("wpStock");
				           	searchBean.stockStoreBh=goodObj.getInt("bhStock");
				        	
				           	searchBean.country=goodObj.getJSONObject("country");
				           	searchBean.promotionTags=goodObj.getJSONArray("promotionTags");//活動
							searchBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
				           	searchBean.overseaFlag=goodObj.getInt("overseaFlag");//海外直送
				           	searchBean.dutyFreeFlag=goodObj.getInt("dutyFreeFlag");//行郵稅
				           	searchBean.limitBuyFlag=goodObj.getInt("limitBuyFlag");//限購
				           	searchBean.originalPrice=goodObj.getDouble("originalPrice");
				        	
				        	searchBean.dropFlag=goodObj.getInt("dropFlag");//降價標簽
				        	searchBean.tradeImg=goodObj.getString("imgpath");//圖片
				        	searchBean.tradeTitle=goodObj.getString("title");//标题
				        	// The price field depends on shipWay: 2 reads priceApp and 3 reads
				        	// priceOverseaVAT. Any other value leaves price at the SearchBean
				        	// default.
				        	if(systemSetObj.optInt("shipWay")==2){
		        				searchBean.price=goodObj.getDouble("priceApp");
		        			}else if(systemSetObj.optInt("shipWay")==3){
		        				searchBean.price=goodObj.getDouble("priceOverseaVAT");
		        			}
				        	// Both a JSON null and an empty string are stored as "0".
				        	if(goodObj.isNull("b2bOriginalPrice") || goodObj.getString("b2bOriginalPrice").equals("")){
				        		searchBean.b2bOriginalPrice="0";
							}else{					
								searchBean.b2bOriginalPrice=goodObj.getString("b2bOriginalPrice");
							}
				        	// The copywriting values come from the system config, so they are the
				        	// same for every item. A missing key throws and aborts the list.
				        	searchBean.copywritingEnable=systemSetObj.getInt("copywritingEnable");
				        	searchBean.copywritingText=systemSetObj.getString("copywritingText");
				        	
				        	searchBean.trade_id=goodObj.getInt("id");//商品ID
				        	// The item's full JSON is kept as a string alongside the parsed
				        	// fields.
				        	searchBean.all_message=goodObj.toString();//整体数据
				        	searchBeanList.add(searchBean);
						}
						PayFinishTradeAdapter tradeAdapter=new PayFinishTradeAdapter(PayFinish.this, searchBeanList,payFinish_gridView);
						payFinish_gridView.setAdapter(tradeAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			case luck_num://抽奖
				try {
					String data = response_luck.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result=jsonObject.optInt("result");
					if(result==0){
						// The qualification id is turned into a decimal string; for example, id 15
						// becomes "15". That string is what the popup button later passes to
						// LuckDetail.
						luckId = new StringBuilder().append(jsonObject.optJSONObject("luckDrawQualification").optInt("id")).toString();
						alert_title.setText("恭喜您");
						alert_subTitle.setText("獲得一次免费抽獎機會");
						order_to_luck.setText("前往抽奖");
						alertImg.setImageResource(R.drawable.luck_icon);
						
						luckDrawBox.setVisibility(View.VISIBLE);
					}else{
						// Any non-zero result hides the popup, so no lucky-draw prompt appears.
						luckDrawBox.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			break;
				
			default:
				break;
			}
		};
	};
	
	private void regToWx() {
		api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
	}
	
	/**
	 * Records shareSucType "hongbao" in the "rebateId" preferences before sending. type is used as
	 * the WeChat scene. The thumbnail is downloaded on a new thread, then the request is built and
	 * sent on the main thread through myHandler.post.
	 */
	public void shareToWeChat(int type){
    	SharedPreferences myPre=getSharedPreferences("rebateId", MODE_PRIVATE);
		SharedPreferences.Editor editor=myPre.edit();
    	editor.putString("shareSucType","hongbao");
		editor.commit();
    	
    	WXWebpageObject webObj = new WXWebpageObject();
		webObj.webpageUrl = shareUrl;
		final WXMediaMessage msg = new WXMediaMessage(webObj);
		msg.title = shareTitle;
		msg.description = shareDesc;
		final int scene = type;
		new Thread(new Runnable(){
			@Override
			public void run(){
				// netPicToBmp loads the image from shareIcon. Running it here keeps that network
				// work off the main thread.
				final Bitmap bitmap = UiUtils.netPicToBmp(shareIcon);
				myHandler.post(new Runnable(){
					@Override
					public void run(){
						msg.setThumbImage(bitmap);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("webpage");
						req.message = msg;
						req.scene = scene;
						api.sendReq(req);
					}
				});
			}
		}).start();
    }
	
	private String buildTransaction(final String type) {
		// Builds a transaction id from the type followed by the current time in milliseconds, for
		// example "webpage" plus the millisecond digits. A null type yields only the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : new StringBuilder().append(type).append(System.currentTimeMillis()).toString();
	}
	
	/**
	 * Like the title-bar back button, store payments just finish. For other payments this path
	 * opens OrderDetail but does not finish this screen.
	 */
	@Override  
    public void onBackPressed() {  
        if(payWay.equals("store"))
			finish();
		else{
			Intent intent = new Intent(PayFinish.this, OrderDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("orderId", orderId);
			bundle.putString("nowType","payFinish");
			intent.putExtras(bundle);
			startActivity(intent);
		} 
    } 
	
	/**
	 * Shows the error bar with the given text at 0.9 alpha; errorAlertHide hides it again with
	 * GONE.
	 */
	public void errorAlertShow(String text){
		err_con.setText(text);
		log_err_hint.setVisibility(View.VISIBLE);
		log_err_hint.setAlpha(0.9f);
	}
	
	public void errorAlertHide(){
		log_err_hint.setVisibility(View.GONE);
	}
	
	/**
	 * 请求内容
	 * @param address連接
	 * @param num事件
	 * @param way方式
	 * @param response接受变量
	 */
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response){
		// The request runs on a new thread, and connect and read each time out after 8000 ms.
		new Thread(new Runnable(){
			@Override
			public void run(){
				HttpURLConnection connection=null;
				try{
					URL url=new URL(address);
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
					String line;
					// readLine drops line separators, so the body is stored as one joined string
					// before the handler parses it as JSON.
					while((line = reader.readLine())!=null){
						response.append(line);
					}
					Message message=new Message();
					message.what=num;
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// on failure no message is sent to the handler
				} finally {
					if (connection != null) {
						// Disconnecting in finally releases the connection whether the request
						// succeeded or threw.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
