/*
 * Shows one order's details for the signed-in user and lets them act on it: pay, cancel, delete,
 * confirm receipt, buy again, ask for a refund, view logistics, review goods, or share a red
 * packet to WeChat. Every server call goes through sendHttpRequest, which fills one of the
 * StringBuilder fields on a worker thread and then posts a message code to myHandler. myHandler
 * parses that builder on the main thread and redraws the screen. The order is fetched again on
 * each onResume, after a successful status change, and when the unpaid-order countdown runs out. A
 * single confirmation dialog serves three actions, and alert_type records which request its
 * confirm button sends.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.Order;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.OrderDetailAdapter;
import com.cyvolin.yalong.bean.OrderDetailBean;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click listeners, the worker threads started by sendHttpRequest and shareToWeChat, and
 * myHandler all share these fields. A StringBuilder field is read only in the handler case whose
 * code its request posts.
 */
public class OrderDetail extends Activity {
	private MyApplication app;
	private FrameLayout timeLimeImg;
	private LinearLayout timeLimeText;
	SharedPreferences myPre;
	private ImageView orderDetailImg1,orderDetailImg2,orderDetailImg3,orderDetailImg4,orderDetailImg5,orderDetailBack,close_luck,alertImg;
	private TextView order_detail_buyagain,alert_subTitle,alert_title,order_to_luck,order_store_shwc_time,order_store_sqtk_time,refund_money,orderSaveMoney,promotionMoney,orderTaxMoney,orderTaxMoneyNone,orderFreightMoneyNone,detailOverseaPrice,detailOverseaPriceNone,orderGoodMoney,orderFreightMoney,orderAllMoney,alert_tip_text,orderDetailText1,orderDetailText2,orderDetailText3,orderDetailText4,orderDetailText5,orderDetailBtn_delete,orderDetailBtn_take,orderDetailBtn_pay,orderDetailBtn_express,orderDetailBtn_comment,orderDetailBtn_cancel,order_detail_moneyback,orderUserName,orderUserTel,orderUserAddress,orderTime,orderStatusName,orderStatusNote,orderNum,err_con,ensure_delete,cancel_delete;
	private LinearLayout orderDetailLine1,orderDetailLine2,orderDetailLine3,orderDetailLine4,log_err_hint,delete_order_alert,delete_order_box;
	private WrapListView orderDetailListView;
	List<OrderDetailBean> orderDetailProList = new ArrayList<OrderDetailBean>();
	/**
	 * alert_type starts as "" so that ensure_delete can call equals on it before any action button
	 * has been tapped; "" matches no branch, so nothing is sent.
	 */
	private String token,userInfo,nowType,alert_type = "",countDownText,createTime,baseUrl,appkey;
	private ImageView toast_icon;
	private RelativeLayout oversea_box,promotionSaveBox,luckDrawBox,orderSaveBox,freight_box,tax_box,refund_box;
	/**
	 * These are the message.what codes that sendHttpRequest posts and myHandler switches on. Code
	 * 21, the delayed jump to the cart after a successful buy-again, has no named constant.
	 */
	private final int changeOrderStatus = 2,deleteOrderStatus = 3,buyAgainStatus = 4,shareHongBaoStatus = 5,log_err_out = 20;
	/**
	 * There is one response buffer per request kind. Each request site assigns a new builder to
	 * its field just before sending, and the handler case reads that same field.
	 */
	private StringBuilder changeOrderResponse = new StringBuilder(),deleteOrderResponse = new StringBuilder(),buyAgainResponse = new StringBuilder(),hongbaoResponse = new StringBuilder();
	private final int getOrderDataStatus = 1;
	private StringBuilder getOrderDataResponse = new StringBuilder();
	private String userId = null,orderId;
	private JSONObject user,orderDataObj;
	private Calendar mCalendar = Calendar.getInstance();
	private CountDownTimer timer;
	/**
	 * timer_is_open is set only when an unpaid order (status 1) is rendered. Case 26 in myHandler
	 * checks it before it cancels, because timer is null until startCountDown has run.
	 */
	private boolean timer_is_open = false;
	/**
	 * nowTime holds the server clock in milliseconds, taken from the "nowtime" field of the order
	 * response. Each countdown tick advances it by 1000 instead of reading the device clock.
	 */
	private long nowTime;
	/**
	 * Status is the order status from the last successful render. changeOrderStatus reads it
	 * afterwards to decide whether the change it just made was a confirmation of receipt.
	 */
	private int Status;
	private ImageView moveIv;
	/**
	 * screenWidth and screenHeight are the pixel bounds that keep the draggable red-packet icon on
	 * screen. The height is reduced by 50 pixels in onCreate.
	 */
	private int screenWidth,screenHeight;
	private SharedPreferences mySystemPre;
    private String systemSet,tuikuanSet;
    private JSONObject systemSetObj,tuikuanSetObj;
	/**
	 * The share fields stay null until the red-packet response has been handled with popupType 2.
	 */
	private String shareIcon,shareUrl,shareDesc,shareTitle;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.order_detail);
	        baseUrl = getResources().getString(R.string.baseurl);
	        appkey = getResources().getString(R.string.appkey);
	        // On API levels above 9 the thread policy is replaced with one that permits
	        // everything, so StrictMode raises no thread-policy violation for work on this thread.
	        if (android.os.Build.VERSION.SDK_INT > 9) {
	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	            StrictMode.setThreadPolicy(policy);
	        }
	        // regToWx must run before any share so that api is set. innital must run before the
	        // code below, because it fills userInfo and every view field that the listeners use.
	        regToWx();
	        innital();
			Bundle bundle = this.getIntent().getExtras();
			// The launching intent must carry extras with "orderId" and "nowType". nowType is
			// later compared with equals without a null check, and in one path it is parsed as an
			// integer.
			orderId = bundle.getString("orderId");
			nowType = bundle.getString("nowType");
			// A stored user string that is empty or does not parse leaves user and userId null,
			// and the error is only logged.
			if(userInfo.length() != 0){
				try {
					user = new JSONObject(userInfo);
					userId = user.optString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mySystemPre = getSharedPreferences("mySystemPre",MODE_PRIVATE);
	        tuikuanSet = mySystemPre.getString("tuikuanSet", "");
	        systemSet = mySystemPre.getString("systemSet", "");
	        // systemSet is parsed only when it is non-empty. A parse failure is logged and leaves
	        // systemSetObj null, which also turns off the red-packet request below.
	        if(systemSet.length() != 0){
	        	try {
					systemSetObj = new JSONObject(systemSet);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
			// tuikuanSet is parsed without an emptiness check. A string that does not parse is
			// only logged, and tuikuanSetObj keeps its prior value.
			try {
				tuikuanSetObj = new JSONObject(tuikuanSet);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The red-packet request is sent only when the popup is switched on. Handler case
			// shareHongBaoStatus can therefore rely on systemSetObj being non-null.
			if(systemSetObj != null && systemSetObj.optInt("openPopupFlag") == 1){
				hongbaoResponse = new StringBuilder();
	    		String hongbaoUrl = new StringBuilder(baseUrl).append("/cashredpacket/share?orderId=").append(orderId).append("&appkey=").append(appkey).toString();
	    		sendHttpRequest(hongbaoUrl, shareHongBaoStatus, "GET", hongbaoResponse);
			}
			// The display size is read once here for the drag bounds in movingEventListener. It is
			// not refreshed if the screen size changes later.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
	    	screenHeight = dm.heightPixels - 50;
	        	 // The drag listener returns true for every touch, so the view never dispatches
	        	 // this click by itself. movingEventListener calls it by reflection when a touch
	        	 // ends close to where it began.
	        	 moveIv.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View v) {
	                	 luckDrawBox.setVisibility(View.VISIBLE);
	                 }
	             }); 
	        	 close_luck.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						luckDrawBox.setVisibility(View.GONE);
					}
				});
		        // When the screen was opened from the payment flow ("payFinish" or "payCenter"),
		        // back opens OrderList on tab index "0" without finishing this activity. In every
		        // other case it just finishes. onBackPressed repeats the same rule.
		        orderDetailBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(nowType.equals("payFinish") || nowType.equals("payCenter")){
								Intent intent = new Intent(OrderDetail.this,OrderList.class);
								Bundle bundle1 = new Bundle();
								bundle1.putString("orderTypeIndex", "0");
				   				intent.putExtras(bundle1);
				   				startActivity(intent);
							}else{
								finish();
							}
						}
		        });
		        // Scene 0 sends the share to a WeChat chat. Until the red-packet response has
		        // filled the share fields, they are null.
		        order_to_luck.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						shareToWeChat(0);
					}
				});
		        // Delete, cancel and confirm-receipt all open the same overlay. Each one sets its
		        // prompt text and an alert_type key that ensure_delete turns into the matching
		        // request.
		        orderDetailBtn_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete_order_alert.setVisibility(View.VISIBLE);
							alert_tip_text.setText("確定刪除該訂單嗎？");
							alert_type = "delete";
						}
				});
		        // The refund button opens MoneyBackTip with the order id and the fixed type
		        // "post". orderProcess shows this button only while the order is in logistics
		        // stage 1 to 3 and the refund switch allows it.
		        order_detail_moneyback.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrderDetail.this,MoneyBackTip.class);
       				 	Bundle bundle = new Bundle();
       				 	bundle.putString("orderId",orderId+"");
   						bundle.putString("orderType", "post");
       				 	intent.putExtras(bundle);
   			   			startActivity(intent);
					};
		  		});
		        orderDetailBtn_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete_order_alert.setVisibility(View.VISIBLE);
							alert_tip_text.setText("確定取消該訂單嗎？");
							alert_type = "cancel";
						}
		  		});
		        // Buy-again POSTs the order id to the shopping-again endpoint. The toast and the
		        // possible move to the cart happen in the buyAgainStatus handler case.
		        order_detail_buyagain.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							buyAgainResponse = new StringBuilder();
				    		String buyAgainUrl = new StringBuilder(baseUrl).append("/v1.6/user/shopping/again?orderId=").append(orderId).append("&appkey=").append(appkey).toString();
				    		sendHttpRequest(buyAgainUrl, buyAgainStatus, "POST", buyAgainResponse);
						}
				});
		        orderDetailBtn_take.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delete_order_alert.setVisibility(View.VISIBLE);
						alert_tip_text.setText("確認收貨該訂單嗎？");
						alert_type = "takeOrder";
					}
				});
		        // This needs orderDataObj from a successful order load. The pay button becomes
		        // visible only after the status-1 render, so the order is already there when it is
		        // tapped.
		        orderDetailBtn_pay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject order = orderDataObj.getJSONObject("order");
								// Here actualPrice is converted to an integer by multiplying by
								// 100 and rounding, so 25.5 becomes 2550. The order is recorded
								// for TCAgent in HKD.
								double total = order.optDouble("actualPrice") * 100;
								Order orderTc = Order.createOrder(order.optString("id"),(int) Math.round(total),"HKD");
								// Each item is added with its price in cents, rounded to an int,
								// and its quantity.
								for(int i=0;i < order.optJSONArray("orderGoods").length();i++){
									JSONObject goodItem = order.optJSONArray("orderGoods").getJSONObject(i);
									double unitPrice = goodItem.optDouble("price") * 100;
									// 添加商品
									orderTc.addItem(goodItem.getString("goodinfoId"),"商品",goodItem.getString("title"),(int) Math.round(unitPrice),goodItem.optInt("quantity"));
								}
								// The TCAgent order is built before payment starts and handed to
								// the application object, so later code can report it without
								// rebuilding it.
								app.setTCOrder(orderTc);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The order JSON, the source "orderDetail" and the pay way "post" are
							// committed to the "orderPayInfo" preferences before PayCenter starts.
							// They are not passed as intent extras.
							SharedPreferences myPrePay = getSharedPreferences("orderPayInfo",MODE_PRIVATE); 
							SharedPreferences.Editor editorPay = myPrePay.edit();
			    			editorPay.putString("orderInfo",orderDataObj.optJSONObject("order").toString());
			    			editorPay.putString("nowType","orderDetail");
			    			editorPay.putString("payWay","post");
			    			editorPay.commit();
			    			Intent intent = new Intent(OrderDetail.this,PayCenter.class);
				   			startActivity(intent);
						}
				});
		        orderDetailBtn_comment.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences myPre = getSharedPreferences("userInfo",MODE_PRIVATE); 
							SharedPreferences.Editor editor = myPre.edit();
							// orderId must be a decimal integer string here. Integer.valueOf
							// throws NumberFormatException otherwise, and nothing catches it in
							// this listener.
							editor.putInt("orderStoreId",Integer.valueOf(orderId));
							editor.commit();
							Intent intentComment = new Intent(OrderDetail.this,EvaluateShowList.class);
							startActivity(intentComment);
						}
				});
		        // The logistics screen gets the current order JSON through the same "orderPayInfo"
		        // preferences, written before ExpressDetail starts.
		        orderDetailBtn_express.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences myPrePay = getSharedPreferences("orderPayInfo",MODE_PRIVATE); 
							SharedPreferences.Editor editorPay = myPrePay.edit();
			    			editorPay.putString("orderInfo",orderDataObj.optJSONObject("order").toString());
							editorPay.commit();
							Intent intent = new Intent(OrderDetail.this,ExpressDetail.class);
							startActivity(intent);
						}
				});
		        // alert_type chooses the request. "delete" sends a DELETE that deleteOrderStatus
		        // handles. "cancel" sets orderStatus 26 and "takeOrder" sets orderStatus 9, and
		        // both are handled by changeOrderStatus. These are the same status codes that the
		        // render switch shows as cancelled (26) and signed for (9).
		        ensure_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(alert_type.equals("delete")){
								deleteOrderResponse = new StringBuilder();
								String deleteOrderUrl = new StringBuilder(baseUrl).append("/order/delete?orderId=").append(orderId).append("&appkey=").append(appkey).toString();
								// The dialog stays visible until the response arrives. The handler
								// case hides it first, whatever the response holds.
								sendHttpRequest(deleteOrderUrl, deleteOrderStatus, "DELETE", deleteOrderResponse);
							}else if(alert_type.equals("cancel")){
								changeOrderResponse = new StringBuilder();
								String cancelOrderUrl = new StringBuilder(baseUrl).append("/order/updatestatus?orderId=").append(orderId).append("&orderStatus=26").append("&appkey=").append(appkey).toString();
								sendHttpRequest(cancelOrderUrl, changeOrderStatus, "POST", changeOrderResponse);
							}else if(alert_type.equals("takeOrder")){
								changeOrderResponse = new StringBuilder();
								String sureOrderUrl = new StringBuilder(baseUrl).append("/order/updatestatus?orderId=").append(orderId).append("&orderStatus=9").append("&appkey=").append(appkey).toString();
								sendHttpRequest(sureOrderUrl, changeOrderStatus, "POST", changeOrderResponse);
							}
						}
				});
		        cancel_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete_order_alert.setVisibility(View.GONE);
						}
				});
		        // A touch anywhere on the dimmed overlay closes the dialog without sending
		        // anything.
		        delete_order_alert.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						delete_order_alert.setVisibility(View.GONE);
						return true;
					}
				});
		        // The dialog box consumes its own touches, so taps inside it do not reach the
		        // overlay's listener and close the dialog.
		        delete_order_box.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return true;
					}
				});
	    }

	 /**
	  * The WeChat API object is created and registered with APP_ID once per activity instance.
	  * shareToWeChat later sends through this same api.
	  */
	 private void regToWx(){
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
		}
	 
	 /**
		 * 分享
		 * @param sceneCode
		 * 0-聊天页面 1-朋友圈
		 */
		public void shareToWeChat(int sceneCode){
			// shareSucType "hongbao" is committed to the "rebateId" preferences before the share
			// is sent, so it is already stored by the time the share request leaves.
			SharedPreferences myPre = getSharedPreferences("rebateId",MODE_PRIVATE); 
			SharedPreferences.Editor editor = myPre.edit();
			editor.putString("shareSucType", "hongbao");
			editor.commit();
			//初始化一个WXWebpageObject对象
			WXWebpageObject webObj = new WXWebpageObject();
			//填写网页分享地址
			webObj.webpageUrl = shareUrl;
			//用WXWebpageObject对象初始化一个WXMediaMessage对象
			final WXMediaMessage msg = new WXMediaMessage(webObj);
			//填写网页标题、描述等信息
			msg.title = shareTitle;
			msg.description = shareDesc;
			// shareIcon, shareUrl, shareTitle and shareDesc are filled only by handler case
			// shareHongBaoStatus when popupType is 2. Until then they are null.
			final int scene = sceneCode;
			// The thumbnail is built on a new thread from the shareIcon address, and the request
			// is sent from that thread. msg and scene are final so the Runnable can capture them.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = UiUtils.netPicToBmp(shareIcon);
					//设置缩略图
					msg.setThumbImage(bitmap);
					//构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");//transaction字段用唯一标识一个请求
					req.message = msg;
					req.scene = scene;
					//调用api接口发送数据到微信
					api.sendReq(req);
				}
			}).start();
		}
		
		/**
		 * The transaction id is the type followed by the current millisecond clock, for example
		 * "webpage" plus its digits. A null type gives the digits alone. Two calls in the same
		 * millisecond get the same id.
		 */
		private String buildTransaction(final String type) {   
	        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	    }

	@Override
	protected void onResume() {
		super.onResume();
    	// The order is fetched again on every resume, so returning from payment, refund, logistics
    	// or review screens shows the current state. This call uses /order/overseadetail, while
    	// the countdown expiry and status changes use /order/detail; all three go through the
    	// getOrderDataStatus case.
    	String getOrderDataUrl = new StringBuilder(baseUrl).append("/order/overseadetail?orderId=").append(orderId).append("&appkey=").append(appkey).toString();
    	getOrderDataResponse = new StringBuilder();
    	sendHttpRequest(getOrderDataUrl, getOrderDataStatus, "GET", getOrderDataResponse);
		// TCAgent page tracking is paired: onPageStart here, and onPageEnd with the same page name
		// in onPause.
		TCAgent.onPageStart(this, "订单详情");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "订单详情");
	}

	@Override
	protected void onDestroy() {
		// The countdown is cancelled before the activity is torn down, so no further tick or
		// expiry refetch runs for a destroyed screen.
		if(timer != null){timer.cancel();}
		super.onDestroy();
	}
    
	@SuppressLint("NewApi")
	public void innital(){
		// The views are looked up, and the "userInfo" preferences are read into userInfo and
		// token. onCreate depends on userInfo being set when this returns.
		app = (MyApplication) getApplication();
		orderGoodMoney = (TextView) findViewById(R.id.orderGoodMoney);
		order_detail_moneyback =(TextView) findViewById(R.id.order_detail_moneyback);
		luckDrawBox = (RelativeLayout) findViewById(R.id.luckDrawBox);
		orderSaveMoney = (TextView) findViewById(R.id.orderSaveMoney);
		promotionMoney = (TextView) findViewById(R.id.promotionMoney);
		orderTaxMoney = (TextView) findViewById(R.id.orderTaxMoney);
		refund_money = (TextView) findViewById(R.id.refund_money);
		orderTaxMoneyNone = (TextView) findViewById(R.id.orderTaxMoneyNone);
		orderFreightMoney = (TextView) findViewById(R.id.orderFreightMoney);
		orderFreightMoneyNone = (TextView) findViewById(R.id.orderFreightMoneyNone);
		orderAllMoney = (TextView) findViewById(R.id.orderAllMoney);
		detailOverseaPrice = (TextView) findViewById(R.id.detailOverseaPrice);
		detailOverseaPriceNone = (TextView) findViewById(R.id.detailOverseaPriceNone);
		timeLimeText = (LinearLayout) findViewById(R.id.timeLimeText);
		timeLimeImg = (FrameLayout) findViewById(R.id.timeLimeImg);
		order_store_shwc_time = (TextView) findViewById(R.id.order_store_shwc_time);
		order_store_sqtk_time = (TextView) findViewById(R.id.order_store_sqtk_time);
		alertImg = (ImageView) findViewById(R.id.alertImg);
		alert_subTitle = (TextView) findViewById(R.id.alert_subTitle);
		alert_title = (TextView) findViewById(R.id.alert_title);
		order_to_luck = (TextView) findViewById(R.id.order_to_luck);
		close_luck = (ImageView) findViewById(R.id.close_luck);
		orderDetailImg1 = (ImageView) findViewById(R.id.orderDetailImg1);
		orderDetailImg2 = (ImageView) findViewById(R.id.orderDetailImg2);
		orderDetailImg3 = (ImageView) findViewById(R.id.orderDetailImg3);
		orderDetailImg4 = (ImageView) findViewById(R.id.orderDetailImg4);
		orderDetailImg5 = (ImageView) findViewById(R.id.orderDetailImg5);
		orderDetailText1 = (TextView) findViewById(R.id.orderDetailText1);
		orderDetailText2 = (TextView) findViewById(R.id.orderDetailText2);
		orderDetailText3 = (TextView) findViewById(R.id.orderDetailText3);
		orderDetailText4 = (TextView) findViewById(R.id.orderDetailText4);
		orderDetailText5 = (TextView) findViewById(R.id.orderDetailText5);
		orderDetailLine1 = (LinearLayout) findViewById(R.id.orderDetailLine1);
		orderDetailLine2 = (LinearLayout) findViewById(R.id.orderDetailLine2);
		orderDetailLine3 = (LinearLayout) findViewById(R.id.orderDetailLine3);
		orderDetailLine4 = (LinearLayout) findViewById(R.id.orderDetailLine4);
		orderDetailBtn_cancel = (TextView) findViewById(R.id.orderDetailBtn_cancel);
		order_detail_buyagain = (TextView) findViewById(R.id.order_detail_buyagain);
		orderDetailBtn_comment = (TextView) findViewById(R.id.orderDetailBtn_comment);
		orderDetailBtn_delete = (TextView) findViewById(R.id.orderDetailBtn_delete);
		orderDetailBtn_express = (TextView) findViewById(R.id.orderDetailBtn_express);
		orderDetailBtn_pay = (TextView) findViewById(R.id.orderDetailBtn_pay);
		orderDetailBtn_take = (TextView) findViewById(R.id.orderDetailBtn_take);
		orderNum = (TextView) findViewById(R.id.orderNum);
		orderStatusName = (TextView) findViewById(R.id.orderStatusName);
		orderStatusNote = (TextView) findViewById(R.id.orderStatusNote);
		orderTime = (TextView) findViewById(R.id.orderTime);
		orderUserTel = (TextView) findViewById(R.id.orderUserTel);
		orderUserAddress = (TextView) findViewById(R.id.orderUserAddress);
		orderUserName = (TextView) findViewById(R.id.orderUserName);
		orderDetailListView = (WrapListView) findViewById(R.id.orderDetailProList);
		orderDetailBack = (ImageView) findViewById(R.id.orderDetailBack);
		err_con = (TextView) findViewById(R.id.err_con);
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
		toast_icon = (ImageView) findViewById(R.id.toast_icon);
		myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		userInfo = myPre.getString("user", "");
		token = myPre.getString("token", "");
		delete_order_alert = (LinearLayout) findViewById(R.id.delete_order_alert);
		delete_order_box= (LinearLayout) findViewById(R.id.delete_order_box);
		ensure_delete = (TextView) findViewById(R.id.ensure_delete);
		cancel_delete = (TextView) findViewById(R.id.cancel_delete);
		alert_tip_text = (TextView) findViewById(R.id.alert_tip_text);
		orderSaveBox = (RelativeLayout) findViewById(R.id.orderSaveBox);
		promotionSaveBox = (RelativeLayout) findViewById(R.id.promotionSaveBox);
		tax_box = (RelativeLayout) findViewById(R.id.tax_box);
		freight_box = (RelativeLayout) findViewById(R.id.freight_box);
		refund_box = (RelativeLayout) findViewById(R.id.refund_box);
		oversea_box = (RelativeLayout) findViewById(R.id.oversea_box);
		moveIv = (ImageView) findViewById(R.id.move_iv); 
		// The drag listener is attached here, before onCreate adds the click listener that it
		// calls on a tap.
		moveIv.setOnTouchListener(movingEventListener); 
	}
	
	/**
	 * The action buttons are reset before each render: only buy-again is visible. orderProcess and
	 * the status switch then turn on the buttons that apply, so buttons from an earlier status do
	 * not stay visible after the screen is drawn again.
	 */
	public void btnsInit(){
		orderDetailBtn_express.setVisibility(View.GONE);
		orderDetailBtn_cancel.setVisibility(View.GONE);
		order_detail_buyagain.setVisibility(View.VISIBLE);
		orderDetailBtn_take.setVisibility(View.GONE);
		orderDetailBtn_delete.setVisibility(View.GONE);
		orderDetailBtn_pay.setVisibility(View.GONE);
		orderDetailBtn_comment.setVisibility(View.GONE);
	}
	
	/**
	 * lastX and lastY hold the previous raw touch position, so each move shifts the view only by
	 * the change since the last event. x and y keep the ACTION_DOWN point for the tap test on
	 * ACTION_UP.
	 */
	private OnTouchListener movingEventListener = new OnTouchListener() {  
	        int lastX, lastY; // 记录移动的最后的位置  
	        int x, y; // 记录按下时候的坐标 
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	            switch (event.getAction()) {  
	            case MotionEvent.ACTION_DOWN:  
	                lastX = (int) event.getRawX(); // 获取触摸事件触摸位置的原始X坐标  
	                lastY = (int) event.getRawY();  
	                x = (int) event.getRawX();
	                y = (int) event.getRawY();
	                break;  
	            case MotionEvent.ACTION_MOVE:  
	                int dx = (int) event.getRawX() - lastX;  
	                int dy = (int) event.getRawY() - lastY;   
	                // The new bounds are the current bounds shifted by the raw-coordinate change,
	                // then clamped to the screen on each side while the view keeps its width and
	                // height.
	                int l = v.getLeft() + dx;  
	                int b = v.getBottom() + dy;  
	                int r = v.getRight() + dx;  
	                int t = v.getTop() + dy;  
	                if(l<0){  
	                    l=0;  
	                    r=l + v.getWidth();  
	                }   
	                // For example, with screenWidth 1080, a view 200 wide at left 950 and dx 50, l
	                // becomes 1000 and r becomes 1200. Since r is over 1080, r is set to 1080 and
	                // l to 880.
	                if(r>screenWidth){  
	                    r=screenWidth;  
	                    l = r - v.getWidth();  
	                }   
	                if(t<0){  
	                    t=0;  
	                    b=t + v.getHeight();  
	                }   
	                if(b>screenHeight){  
	                    b=screenHeight;  
	                    t=b - v.getHeight();  
	                }  
	                v.layout(l, t, r, b);  
	                // The reference point is updated after every move. Without it, dx would grow
	                // from the original point and the view would slide further with each event.
	                lastX = (int) event.getRawX();  
	                lastY = (int) event.getRawY();  
	                break;
	            case MotionEvent.ACTION_UP:
	            // 如果手指离开屏幕时，触摸点与按下的点不同，不做点击事件处理  
		            if (Math.abs(event.getRawX() - x) < 10  
		                    && Math.abs(event.getRawY() - y) < 10) {  
		                try {  
		                    // The view's own click listener is read from View's private fields
		                    // mListenerInfo and mOnClickListener and called directly. Any
		                    // reflection failure is caught and ignored, so the tap then does
		                    // nothing.
		                    java.lang.reflect.Field field = View.class  
		                            .getDeclaredField("mListenerInfo");  
		                    field.setAccessible(true);  
		                    Object obj = field.get(v);  
		                    field = obj.getClass().getDeclaredField("mOnClickListener");  
		                    field.setAccessible(true);  
		                    obj = field.get(obj);  
		                    if (obj != null && obj instanceof OnClickListener) {  
		                    	((OnClickListener) obj).onClick(v);  
		                    }  
		    
		                } catch (Exception e) {  
		    
		                }  
		            }  
		            break;
	            default:
				break;  
	            }  
	            // Every event is consumed, which is why the click has to be called by reflection
	            // instead of the view dispatching it.
	            return true;  
	        }  
	    };
	    
	    
	/**
	 * times is the order's end time as a millisecond timestamp: creation time plus 1800000 ms,
	 * which is 30 minutes. Any running timer is cancelled first, so at most one countdown is
	 * active at a time.
	 */
	private void startCountDown(final long times){
			if(timer != null){timer.cancel();}  
			timer = new CountDownTimer(times, 1000) {  
			   	@Override  
			    public void onTick(long millisUntilFinished) {  
			   		// The remaining time comes from the server clock in nowTime, advanced 1000 ms
			   		// per tick. millisUntilFinished is not used.
			   		nowTime = nowTime + 1000;
			   		// The long difference is divided as a whole number before the result becomes a
			   		// float. For example, 754500 ms left gives val 754.
			   		float val = (times - nowTime) / 1000;
					if(val < 1){
						timer.onFinish();
					}else{
						// With val 754, min is floor(754 / 60) = 12 and sec is 754 % 60 = 34,
						// giving "12分34秒". The % 3600 drops whole hours, so min is always 0 to 59.
						int min = (int) Math.floor(( val % 3600) / 60);
						int sec = ( (int)(val % 3600) ) % 60;
						String MinuteShow,SecondShow;
						// Padding keeps both minutes and seconds at exactly two characters, so the
						// fixed span 8 to 21 always covers the same phrase, from the payment
						// deadline through the end of the pay instruction.
						if(min < 10){MinuteShow = "0" + min;}else{MinuteShow = min + "";}
						if(sec < 10){SecondShow = "0" + sec;}else{SecondShow = sec + "";}
						countDownText =  "您的訂單已提交，請在"+MinuteShow+"分"+SecondShow+"秒內完成支付，如果超時訂單自動取消。";
						SpannableStringBuilder builder = new SpannableStringBuilder(countDownText); 
						ForegroundColorSpan yellowSpan = new ForegroundColorSpan(0xffffce87);  
						builder.setSpan(yellowSpan, 8, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
						orderStatusNote.setText(builder);
					}
			    } 
			    @Override  
			    public void onFinish() {  
			        // On expiry the timer stops and the order is fetched again, so the server's
			        // new status replaces the countdown text. A tick with under one second left
			        // takes this same path.
			        timer.cancel(); 
			        String getOrderDataUrl = new StringBuilder(baseUrl).append("/order/detail?orderId=").append(orderId).append("&appkey=").append(appkey).toString();
			    	getOrderDataResponse = new StringBuilder();
			    	sendHttpRequest(getOrderDataUrl, getOrderDataStatus, "GET", getOrderDataResponse);
			    } 
			};
			// The timer starts only when times is positive. The timer object is stored either way,
			// so onDestroy and status 26 can still cancel it.
			if(times > 0){timer.start();}
		}
	
	@Override
	public void onBackPressed() {
		// Same navigation rule as the on-screen back button: after payment, go to the order list
		// on tab "0"; otherwise finish.
		if(nowType.equals("payFinish") || nowType.equals("payCenter")){
			Intent intent = new Intent(OrderDetail.this,OrderList.class);
			Bundle bundle = new Bundle();
			bundle.putString("orderTypeIndex", "0");
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			finish();
		}
	}
	
	 /**
	  * This runs the request on a new thread and appends the body into the given builder line by
	  * line, with no separators. On success it posts `num` to myHandler, which reads the matching
	  * builder field on the main thread. On any failure, including the 8 second connect or read
	  * timeout, the builder is emptied and `num` is still posted, so the matching case fails to
	  * parse and closes any dialog it handles. Callers must put a fresh builder in the matching
	  * field before calling, or the new body is appended after the old one and no longer parses.
	  */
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
						connection.connect();// 连接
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
						response.setLength(0);
						myHandler.sendEmptyMessage(num);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}).start();
		}
	 
	 /**
	  * The number of logistics entries sets the progress bar. Stages after the reached one are
	  * dimmed to half-transparent white (0x80ffffff) with the grey dot image. A length of 0 or
	  * more than 4 changes nothing. orderLogistics must be non-null.
	  */
	 private void orderProcess(JSONArray orderLogistics){
			switch(orderLogistics.length()){
				case 1:
					orderDetailBtn_express.setVisibility(View.VISIBLE);
					orderDetailText2.setTextColor(0x80ffffff);
					orderDetailImg2.setImageResource(R.drawable.jinduqiu_2);
					orderDetailLine2.setBackgroundColor(0x80ffffff);
					orderDetailText3.setTextColor(0x80ffffff);
					orderDetailImg3.setImageResource(R.drawable.jinduqiu_2);
					orderDetailLine3.setBackgroundColor(0x80ffffff);
					orderDetailText4.setTextColor(0x80ffffff);
					orderDetailImg4.setImageResource(R.drawable.jinduqiu_2);
					orderDetailLine4.setBackgroundColor(0x80ffffff);
					orderDetailText5.setTextColor(0x80ffffff);
					orderDetailImg5.setImageResource(R.drawable.jinduqiu_2);
					orderStatusName.setText("已付款");
					orderStatusNote.setText("您的訂單已提交，雅龙將盡快爲您發貨。");
					// The refund button appears only when the refund settings have
					// overSeaRefundSwitch 1 and the order's printFlag is 0. Stages 2 and 3 repeat
					// this check, but stage 4 leaves the button as the caller set it.
					if(tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && orderDataObj.optJSONObject("order").optInt("printFlag") == 0){
						order_detail_moneyback.setVisibility(View.VISIBLE);
					}else{
						order_detail_moneyback.setVisibility(View.GONE);
					}
					break;
				// Stage 2 dims steps 3 to 5, so steps 1 and 2 keep the look set in the layout.
				case 2:
					orderDetailBtn_express.setVisibility(View.VISIBLE);
					orderDetailText3.setTextColor(0x80ffffff);
					orderDetailImg3.setImageResource(R.drawable.jinduqiu_2);
					orderDetailLine3.setBackgroundColor(0x80ffffff);
					orderDetailText4.setTextColor(0x80ffffff);
					orderDetailImg4.setImageResource(R.drawable.jinduqiu_2);
					orderDetailLine4.setBackgroundColor(0x80ffffff);
					orderDetailText5.setTextColor(0x80ffffff);
					orderDetailImg5.setImageResource(R.drawable.jinduqiu_2);
					orderStatusName.setText("雅龙出單");
					orderStatusNote.setText("您的訂單已出單，雅龙將盡快爲您發貨。");
					if(tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && orderDataObj.optJSONObject("order").optInt("printFlag") == 0){
						order_detail_moneyback.setVisibility(View.VISIBLE);
					}else{
						order_detail_moneyback.setVisibility(View.GONE);
					}
					break;
				// Stage 3 dims only steps 4 and 5.
				case 3:
					orderDetailBtn_express.setVisibility(View.VISIBLE);
					orderDetailText4.setTextColor(0x80ffffff);
					orderDetailImg4.setImageResource(R.drawable.jinduqiu_2);
					orderDetailLine4.setBackgroundColor(0x80ffffff);
					orderDetailText5.setTextColor(0x80ffffff);
					orderDetailImg5.setImageResource(R.drawable.jinduqiu_2);
					orderStatusName.setText("已揀貨");
					orderStatusNote.setText("您的訂單已揀貨，雅龙正在爲您發貨。");
					if(tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && orderDataObj.optJSONObject("order").optInt("printFlag") == 0){
						order_detail_moneyback.setVisibility(View.VISIBLE);
					}else{
						order_detail_moneyback.setVisibility(View.GONE);
					}
					break;
				// Stage 4 is shipped: only step 5 is dimmed, and confirm-receipt appears next to
				// logistics. The status-8 case of the render repeats the same settings.
				case 4:
					orderDetailBtn_express.setVisibility(View.VISIBLE);
					orderDetailBtn_take.setVisibility(View.VISIBLE);
					orderDetailText5.setTextColor(0x80ffffff);
					orderDetailImg5.setImageResource(R.drawable.jinduqiu_2);
					orderStatusName.setText("已發貨");
					orderStatusNote.setText("您的訂單已發貨，請留意物流信息。");
					break;
		}
	 }
	
	/**
	 * myHandler is created when the activity instance is constructed, on the main thread, so every
	 * case can touch views directly. The worker threads only post codes to it.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		   int result;
   			switch (msg.what) {
				// The dialog is hidden before parsing, so it closes even when the body is empty or
				// invalid. A non-zero result changes nothing else on screen.
				case changeOrderStatus: 
					try {
						delete_order_alert.setVisibility(View.GONE);
						String changeOrderData = changeOrderResponse.toString();
						JSONObject changeOrderObj = new JSONObject(changeOrderData);
						result = changeOrderObj.optInt("result");
						if (result == 0) {
							// Status is the value from before this change. A status-8 (shipped)
							// order can only be changed from here by confirm-receipt, so that case
							// opens TakeFinish; cancellation refetches the order instead.
							if(Status == 8){
								SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
								editor.putInt("orderStoreId",Integer.valueOf(orderId));
								// nowType must be a decimal integer string on this path. Otherwise
								// Integer.valueOf throws, the outer catch ignores it, and
								// TakeFinish does not open.
								editor.putInt("orderType",Integer.valueOf(nowType));
								editor.commit();
								Intent intent = new Intent(OrderDetail.this,TakeFinish.class);
					   			startActivity(intent);
							}else{
								String getOrderDataUrl = new StringBuilder(baseUrl).append("/order/detail?orderId=").append(orderId).append("&appkey=").append(appkey).toString();
						    	getOrderDataResponse = new StringBuilder();
						    	sendHttpRequest(getOrderDataUrl, getOrderDataStatus, "GET", getOrderDataResponse);
							}
						}
					} catch (Exception e) {
					}
					break;
				case deleteOrderStatus: 
					try {
						delete_order_alert.setVisibility(View.GONE);
						String deleteOrderData = deleteOrderResponse.toString();
						JSONObject deleteOrderObj = new JSONObject(deleteOrderData);
						result = deleteOrderObj.optInt("result");
						// A successful delete opens the order list on tab "0". This activity is
						// not finished here.
						if (result == 0) {
							Intent intent = new Intent(OrderDetail.this,OrderList.class);
							Bundle bundle = new Bundle();
		   					bundle.putString("orderTypeIndex", "0");
		   					intent.putExtras(bundle);
		   					startActivity(intent);
						}
					} catch (Exception e) {
					}
					break;
				case buyAgainStatus: 
					String buyAgainData = buyAgainResponse.toString();
					try {
						JSONObject buyAgainObj = new JSONObject(buyAgainData);
						result = buyAgainObj.optInt("result");
						// The warning icon is the default for every non-zero result; only result 0
						// switches to the success icon.
						int resId = R.drawable.tishi;
						if(result == 0){
							resId = R.drawable.toast_success;
							err_con.setText("已添加至購物車");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							Message message = new Message();
				        	// Success keeps the toast for 2000 ms, then code 21 hides it and opens
				        	// the cart. Failures post log_err_out after 1000 ms, which only hides
				        	// the toast.
				        	message.what = 21;  
				        	myHandler.sendMessageDelayed(message, 2000);
						}else if(result == 7){
							err_con.setText("直郵功能未開通");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							Message message = new Message();
				        	message.what = log_err_out;  
				        	myHandler.sendMessageDelayed(message, 1000);
						}else if(result == 11){
							err_con.setText("商品由於活動等問題暫時無法加入購物車");
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							Message message = new Message();
				        	message.what = log_err_out;  
				        	myHandler.sendMessageDelayed(message, 1000);
						}else{
							err_con.setText(buyAgainObj.optString("msg"));
							log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha(0.9f);
							Message message = new Message();
				        	message.what = log_err_out;  
				        	myHandler.sendMessageDelayed(message, 1000);
						}
						toast_icon.setImageResource(resId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case getOrderDataStatus: 
					try {
						String orderData = getOrderDataResponse.toString();
						// orderDataObj is replaced before result is checked, so the pay and
						// logistics buttons read the latest body even when it reports an error.
						orderDataObj = new JSONObject(orderData);
						result = orderDataObj.optInt("result");
						if (result == 0) {
							// getLong throws when "nowtime" is missing. The outer catch then skips
							// the whole render, and the screen keeps its previous state.
							nowTime = orderDataObj.getLong("nowtime");
							// The order of the next steps matters. The buttons are reset first,
							// then orderProcess sets them from the logistics stage, and then the
							// status switch below overrides them. Running the switch first would
							// let the logistics stage undo it.
							btnsInit();
							order_detail_moneyback.setVisibility(View.GONE);
							orderProcess(orderDataObj.optJSONArray("orderLogistics"));
							orderNum.setText(orderDataObj.optJSONObject("order").optString("outOrderNo")+"");
							Status = orderDataObj.optJSONObject("order").optInt("status");
							int refundStatus = orderDataObj.optJSONObject("order").optInt("refundStatus");
							// Statuses 2, 7, 19 and 20 share the same refund display, chosen by
							// refundStatus. 0 shows nothing extra, 1 shows the pending text and
							// the apply time, and any other value shows the refund amount, the
							// apply and done times, and the cancelled title.
							switch (Status) {
								// Status 1 is unpaid. Cancel and pay replace buy-again, and the
								// 30-minute payment countdown starts from the order's createTime.
								case 1:  
									timeLimeText.setVisibility(View.GONE);
									timeLimeImg.setVisibility(View.GONE);
									orderDetailBtn_cancel.setVisibility(View.VISIBLE);
									order_detail_buyagain.setVisibility(View.GONE);
									orderDetailBtn_pay.setVisibility(View.VISIBLE);
									orderStatusName.setText("待付款");
									createTime = orderDataObj.optJSONObject("order").optString("createTime");
									try {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date startDate = sdf.parse(createTime);
										mCalendar.setTime(startDate);
								        mCalendar.add(Calendar.MINUTE, 30);
									} catch (ParseException e) {e.printStackTrace();}
									// For example, a createTime stamp of T ms gives endTime T +
									// 1800000, which startCountDown compares against the server
									// clock in nowTime.
									long endTime = UiUtils.dateToStamp(orderDataObj.optJSONObject("order").optString("createTime")) + 1800000;
									timer_is_open  = true;
									startCountDown(endTime);
									break; 
								case 2: 
									if(refundStatus == 0){
							    		
									}else if(refundStatus == 1){
										orderStatusNote.setTextColor(0xffffce87);
								    	orderStatusNote.setText("申請退款受理中，預計需要1-3个工作日反饋結果。請耐心等待，如有問題請聯繫微信客服examplecs01");
								    	order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
									}else{
										refund_box.setVisibility(View.VISIBLE);
										refund_money.setText("￥"+orderDataObj.optJSONObject("order").optString("refundMoney"));
										orderStatusNote.setTextColor(0xffffce87);
										orderStatusNote.setText("退款信息：退款审核成功，款項已退回，請注意查收(如銀行處理需1-3個工作日，請耐心等待)");
										order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
										order_store_shwc_time.setVisibility(View.VISIBLE);
										order_store_shwc_time.setText("审核完成時間："+orderDataObj.optJSONObject("order").optString("dealRefundTime"));
										orderStatusName.setText("交易已取消");
										timeLimeText.setVisibility(View.GONE);
										timeLimeImg.setVisibility(View.GONE);
									}
									break; 
								case 7: 
									if(refundStatus == 0){
							    		
									}else if(refundStatus == 1){
										orderStatusNote.setTextColor(0xffffce87);
								    	orderStatusNote.setText("申請退款受理中，預計需要1-3个工作日反饋結果。請耐心等待，如有問題請聯繫微信客服examplecs01");
								    	order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
									}else{
										refund_box.setVisibility(View.VISIBLE);
										refund_money.setText("￥"+orderDataObj.optJSONObject("order").optString("refundMoney"));
										orderStatusNote.setTextColor(0xffffce87);
										orderStatusNote.setText("退款信息：退款审核成功，款項已退回，請注意查收(如銀行處理需1-3個工作日，請耐心等待)");
										order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
										order_store_shwc_time.setVisibility(View.VISIBLE);
										order_store_shwc_time.setText("审核完成時間："+orderDataObj.optJSONObject("order").optString("dealRefundTime"));
										orderStatusName.setText("交易已取消");
										timeLimeText.setVisibility(View.GONE);
										timeLimeImg.setVisibility(View.GONE);
									}
									break; 
								// Status 8 gives the same shipped display as logistics stage 4, so
								// it holds even when fewer than four logistics entries came back.
								case 8: 
									orderDetailBtn_express.setVisibility(View.VISIBLE);
									orderDetailBtn_take.setVisibility(View.VISIBLE);
									orderDetailText5.setTextColor(0x80ffffff);
									orderDetailImg5.setImageResource(R.drawable.jinduqiu_2);
									orderStatusName.setText("已發貨");
									orderStatusNote.setText("您的訂單已發貨，請留意物流信息。");
									break; 
								// Status 9 (signed for) hides logistics and confirm, and shows
								// delete and review. Together with 25, it is also the status that
								// lets goods be marked for after-sale below.
								case 9: 
									orderDetailBtn_express.setVisibility(View.GONE);
									orderDetailBtn_take.setVisibility(View.GONE);
									orderDetailBtn_delete.setVisibility(View.VISIBLE);
									orderDetailBtn_comment.setVisibility(View.VISIBLE);
									orderDetailText5.setTextColor(0x80ffffff);
									orderDetailImg5.setImageResource(R.drawable.jinduqiu_2);
									orderStatusName.setText("已簽收");
									orderStatusNote.setText("您的訂單已簽收，快去評價吧。");
									break; 
								case 19:
									if(refundStatus == 0){
										
									}else if(refundStatus == 1){
										orderStatusNote.setTextColor(0xffffce87);
								    	orderStatusNote.setText("申請退款受理中，預計需要1-3个工作日反饋結果。請耐心等待，如有問題請聯繫微信客服examplecs01");
								    	order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
									}else{
										refund_box.setVisibility(View.VISIBLE);
										refund_money.setText("￥"+orderDataObj.optJSONObject("order").optString("refundMoney"));
										orderStatusNote.setTextColor(0xffffce87);
										orderStatusNote.setText("退款信息：退款审核成功，款項已退回，請注意查收(如銀行處理需1-3個工作日，請耐心等待)");
										order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
										order_store_shwc_time.setVisibility(View.VISIBLE);
										order_store_shwc_time.setText("审核完成時間："+orderDataObj.optJSONObject("order").optString("dealRefundTime"));
										orderStatusName.setText("交易已取消");
										timeLimeText.setVisibility(View.GONE);
										timeLimeImg.setVisibility(View.GONE);
									}
									break; 
								case 20: 
									if(refundStatus == 0){
										
							    	}else if(refundStatus == 1){
										orderStatusNote.setTextColor(0xffffce87);
								    	orderStatusNote.setText("申請退款受理中，預計需要1-3个工作日反饋結果。請耐心等待，如有問題請聯繫微信客服examplecs01");
								    	order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
									}else{
										refund_box.setVisibility(View.VISIBLE);
										refund_money.setText("￥"+orderDataObj.optJSONObject("order").optString("refundMoney"));
										orderStatusNote.setTextColor(0xffffce87);
										orderStatusNote.setText("退款信息：退款审核成功，款項已退回，請注意查收(如銀行處理需1-3個工作日，請耐心等待)");
										order_store_sqtk_time.setVisibility(View.VISIBLE);
										order_store_sqtk_time.setText("申請退款時間："+orderDataObj.optJSONObject("order").optString("applyRefundTime"));
										order_store_shwc_time.setVisibility(View.VISIBLE);
										order_store_shwc_time.setText("审核完成時間："+orderDataObj.optJSONObject("order").optString("dealRefundTime"));
										orderStatusName.setText("交易已取消");
										timeLimeText.setVisibility(View.GONE);
										timeLimeImg.setVisibility(View.GONE);
									}
									break; 
								// Status 25 (completed) is the only case that shows step 5 in full
								// white with the filled dot, overriding any dimming from
								// orderProcess.
								case 25: 
									orderDetailText5.setTextColor(0xffffffff);
									orderDetailImg5.setImageResource(R.drawable.jinduqiu);
									orderDetailBtn_express.setVisibility(View.GONE);
									orderDetailBtn_take.setVisibility(View.GONE);
									orderDetailBtn_delete.setVisibility(View.VISIBLE);
									orderStatusName.setText("已完成");
									orderStatusNote.setText("您的訂單已完成，感謝您对雅龙的支持。");
									break; 
								case 26: 
									orderDetailBtn_express.setVisibility(View.GONE);
									orderDetailBtn_take.setVisibility(View.GONE);
									orderDetailBtn_delete.setVisibility(View.VISIBLE);
									timeLimeText.setVisibility(View.GONE);
									timeLimeImg.setVisibility(View.GONE);
									orderStatusName.setText("交易取消");
									orderStatusNote.setText("取消原因：用戶取消訂單或者超時未支付。");
									// A status-26 render stops the countdown when one was started.
									// This includes the refetch that the countdown's own expiry
									// triggers.
									if(timer_is_open){timer.cancel();}
									break; 
								// Any status without a case hides the time bar and shows the
								// closed title, and keeps the buttons set by btnsInit and
								// orderProcess.
								default:
									timeLimeText.setVisibility(View.GONE);
									timeLimeImg.setVisibility(View.GONE);
									orderStatusName.setText("訂單關閉");
									break; 
							}
							orderTime.setText("下單時間："+orderDataObj.optJSONObject("order").optString("createTime"));
							orderUserTel.setText(orderDataObj.optJSONObject("order").optString("phone")+"");
							// The address parts are joined with no separator, in the order
							// province, city, country, addrDetail.
							orderUserAddress.setText(orderDataObj.optJSONObject("order").optString("province")+orderDataObj.optJSONObject("order").optString("city")+orderDataObj.optJSONObject("order").optString("country")+orderDataObj.optJSONObject("order").optString("addrDetail"));
							orderUserName.setText(orderDataObj.optJSONObject("order").optString("name"));
							JSONArray goodList = orderDataObj.optJSONArray("wareHouseOrderGoods");
							orderGoodMoney.setText("￥"+orderDataObj.optJSONObject("order").optDouble("totalPrice"));
							// A saving of exactly 0 hides its row. Any other value is shown after
							// a minus sign, for example "— ￥12.5".
							if(orderDataObj.optJSONObject("order").optDouble("promotionSave") == 0){
								orderSaveBox.setVisibility(View.GONE);
							}else{
								orderSaveBox.setVisibility(View.VISIBLE);
								orderSaveMoney.setText("— ￥"+orderDataObj.optJSONObject("order").optDouble("promotionSave"));
							}
							if(orderDataObj.optJSONObject("order").optDouble("activitySave") == 0){
								promotionSaveBox.setVisibility(View.GONE);
							}else{
								promotionSaveBox.setVisibility(View.VISIBLE);
								promotionMoney.setText("— ￥"+orderDataObj.optJSONObject("order").optDouble("activitySave"));
							}
							// For freight, tax and oversea cost, a non-zero amount shows its row
							// with the value, and zero shows the matching "None" text instead.
							if(orderDataObj.optJSONObject("order").optDouble("freight") != 0){
								freight_box.setVisibility(View.VISIBLE);
								orderFreightMoney.setVisibility(View.VISIBLE);
								orderFreightMoneyNone.setVisibility(View.GONE);
								orderFreightMoney.setText("￥"+orderDataObj.optJSONObject("order").optDouble("freight"));
							}else{
								freight_box.setVisibility(View.GONE);
								orderFreightMoneyNone.setVisibility(View.VISIBLE);
								orderFreightMoney.setVisibility(View.GONE);
							}
							if(orderDataObj.optJSONObject("order").optDouble("taxCost") != 0){
								tax_box.setVisibility(View.VISIBLE);
								orderTaxMoney.setVisibility(View.VISIBLE);
								orderTaxMoney.setText("￥"+orderDataObj.optJSONObject("order").optDouble("taxCost"));
							}else{
								tax_box.setVisibility(View.GONE);
								orderTaxMoney.setVisibility(View.GONE);
								orderTaxMoneyNone.setVisibility(View.VISIBLE);
							}
							if(orderDataObj.optJSONObject("order").optDouble("overseaCost") != 0){
								oversea_box.setVisibility(View.VISIBLE);
								detailOverseaPrice.setVisibility(View.VISIBLE);
								detailOverseaPriceNone.setVisibility(View.GONE);
								detailOverseaPrice.setText("￥"+orderDataObj.optJSONObject("order").optDouble("overseaCost"));
							}else{
								oversea_box.setVisibility(View.GONE);
								detailOverseaPrice.setVisibility(View.GONE);
								detailOverseaPriceNone.setVisibility(View.VISIBLE);
							}
							orderAllMoney.setText("￥"+orderDataObj.optJSONObject("order").optDouble("actualPrice"));
							// The list is cleared before it is refilled, so drawing the screen
							// again on resume does not duplicate the goods.
							orderDetailProList.removeAll(orderDetailProList);
							// Goods are flattened from warehouse groups into one list, and each
							// item keeps its warehouse name. For example, two warehouses with 3
							// and 1 goods give 4 rows.
							for(int j = 0;j < goodList.length();j++){
								for(int i = 0;i < goodList.optJSONObject(j).optJSONArray("orderGoods").length();i++){
									  JSONObject goodItem = goodList.optJSONObject(j).optJSONArray("orderGoods").getJSONObject(i);
									  OrderDetailBean good  = new OrderDetailBean();
									  good.proUrl = goodItem.optString("image");
			            			  good.proTitle = goodItem.optString("title");
			            			  good.goodData = goodItem.toString();
			            			  good.proPrice = goodItem.optDouble("price");
			            			  good.warehouseName = goodList.optJSONObject(j).getString("wareHouseName");
			            			  good.proQuantity = goodItem.optInt("quantity");
			            			  good.goodinfoId = goodItem.optInt("goodinfoId");
			            			  // canSaleAfter is assigned only for status 9 or 25, and is
			            			  // true when saleAfterFlag is 0 or 3. For other statuses it
			            			  // is not set here.
			            			  if(Status == 9 || Status == 25){
			            				  if(goodItem.optInt("saleAfterFlag") == 0 || goodItem.optInt("saleAfterFlag") == 3){
			            					  good.canSaleAfter = true;
			            				  }else{
			            					  good.canSaleAfter = false;
			            				  }
			            			  }
			            			  orderDetailProList.add(good);
								}
							}
			    			// A new adapter is built on each render with the rebuilt list and the
			    			// order id.
			    			OrderDetailAdapter adapter = new OrderDetailAdapter(OrderDetail.this,orderDetailProList,orderId);
			    			orderDetailListView.setAdapter(adapter);
						}
					} catch (Exception e) {
					}
					
					break;
				// This case is reached only when the popup flag was on in onCreate, so
				// systemSetObj is non-null here. A failed or empty response is caught and leaves
				// the icon as it was.
				case shareHongBaoStatus: 
					try {
						String hongbaoData = hongbaoResponse.toString();
						JSONObject hongbaoObj = new JSONObject(hongbaoData);
						result = hongbaoObj.optInt("result");
						if (result == 0) {
							// Only popupType 2 shows the floating red-packet icon and fills the
							// share fields. Any other type leaves both the icon and the share
							// fields unchanged.
							switch (systemSetObj.optInt("popupType")) {
							case 2:
								moveIv.setVisibility(View.VISIBLE);
								alert_title.setText("獲得一個手氣紅包");
								alert_subTitle.setText("分享給好友，搶完還能當現金用");
								order_to_luck.setText("發紅包");
								alertImg.setImageResource(R.drawable.ic_hongbao);
								JSONObject paywinpopupSet = systemSetObj.optJSONObject("paywinpopupSet");
								shareTitle = paywinpopupSet.optString("title");
								// The share link is the WeChat OAuth authorize address. Its
								// redirect_uri is the configured shareUrl with "?orderId=" and the
								// order id appended.
								shareUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_OAUTH_APP_ID&redirect_uri="+paywinpopupSet.optString("shareUrl")+"?orderId="+orderId+"&response_type=code&scope=snsapi_userinfo&state=123&connect_redirect=1#wechat_redirect";
								shareIcon = paywinpopupSet.optString("image");
								shareDesc = paywinpopupSet.optString("subTitle");
								break;

							default:
								break;
							}
						}else{
							// A non-zero result hides the floating icon, so the red-packet dialog
							// cannot be opened from it.
							moveIv.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}
					break;
				case log_err_out:
					log_err_hint.setVisibility(View.GONE);
					break;
				// Code 21 is the delayed step after a successful buy-again. It hides the toast and
				// opens ManageFragment with "tabTo" set to "cart".
				case 21:
					log_err_hint.setVisibility(View.GONE);
					Intent intentShare = new Intent(OrderDetail.this, ManageFragment.class);
					intentShare.putExtra("tabTo", "cart");
					startActivity(intentShare);
					break;
			}
		}
	};
	
}
