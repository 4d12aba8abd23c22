/*
 * Runs the confirmation screen for a direct-mail order. On creation it checks for a stored user,
 * then starts background HTTP requests for a popup notice, the default address, the chosen cart
 * lines, usable coupons and the default real-name record. Each request fills its own
 * StringBuilder, and a handler message with a matching int code makes the main thread parse that
 * body and update the views. The coupon reply triggers the price settlement request. Submitting
 * checks the address, may pass through a notice overlay, and then creates the order. A created
 * order is recorded for analytics and stored in preferences before the payment screen opens.
 * Replies from child screens re-fetch the address, real-name record or prices.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.Order;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ConfirmOrderByselfAdapter;
import com.cyvolin.yalong.bean.ConfirmOrderByselfBean;
import com.cyvolin.yalong.utils.SystemUtil;
import com.cyvolin.yalong.utils.TagAndTextView;
import com.cyvolin.yalong.utils.TwoZero;
import com.cyvolin.yalong.utils.UiUtils;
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

public class ConfirmOrderPost extends Activity {
	private MyApplication app;
	private JSONObject user;
	private String userInfo;
	private ImageView back_btn;
	private TextView title_name;
	private TagAndTextView trade_title;
	private TextView trade_price;
	private TextView goods_num;
	private ImageView trade_img;
	private TextView trade_num;
	private String token;
	private String baseUrl;
	private String appkey;
	/**
	 * Each response builder is replaced by a fresh one just before its request is sent. The worker
	 * thread appends the body to it, and the handler reads it with toString once the matching
	 * message arrives.
	 */
	private StringBuilder getCartDataResponse = new StringBuilder();
	/**
	 * Message codes: each one pairs a request with one handler case. They must stay distinct from
	 * each other and from log_err_out.
	 */
	private final int getCartData=1;
	private final int getConfirmData=2;
	private final int getAddressData=3;
	private final int creatOrderStatus=4;
	private final int money_coupon=5;
	private final int realNameStatus=6;
	private final int getAlertStatus=7;
	/**
	 * True when the cart reply holds any line with invalidFlag 1. The submit button then acts as a
	 * way back, and the item list cannot be opened.
	 */
	private boolean hasInvalidGoods=false;
	/**
	 * State of the checkbox in the notice overlay. It is saved as notTipAgainPost when the overlay
	 * is closed, and is reset to false when the server notice's modifyTime differs from the stored
	 * one.
	 */
	private boolean is_not_tip_again=false;
	/**
	 * Keeps repeated session-expired settlement replies from stacking dialogs. It is cleared when
	 * the user taps the re-login button.
	 */
	private boolean isHasAlert=false;
	private JSONObject systemSetObj;
	private StringBuilder getOrderMoneyResponse = new StringBuilder();
	private StringBuilder getAddressResponse = new StringBuilder();
	private StringBuilder creatOrderResponse = new StringBuilder();
	/**
	 * Message code sent 3000 ms after an error hint is shown. Its case hides the hint and may
	 * leave for the cart tab.
	 */
	private final int log_err_out=20;
	private StringBuilder response_coupon=new StringBuilder();
	private StringBuilder realNameResponse=new StringBuilder();
	SharedPreferences myPre;
	SharedPreferences mySystemPre;
	private String userId=null;
	/**
	 * Empty until an address reply holds an address. The submit button refuses to create an order
	 * while it is empty.
	 */
	private String selAddressId="";
	private String selRealnameId="";
	private String selRealnameName="";
	private String selAddressName="";
	/**
	 * Id last picked in the address list. When a child screen returns without a recognised result,
	 * this address is fetched again instead of the default one.
	 */
	private String hasSelAddrId="";
	/**
	 * Cart ids read from preferences. They are passed unchanged into the cart, coupon, settlement
	 * and order-creation URLs.
	 */
	private String cartIdList;
	/**
	 * Last coupon array from the usable-coupon reply. It is handed as a string to the coupon
	 * picker.
	 */
	private JSONArray couponList;
	/**
	 * Decides whether the log_err_out case also leaves for the cart tab. It starts true, and every
	 * error path that should keep the user here sets it false.
	 */
	private boolean pageChange=true;
	/**
	 * Guard against duplicate order submits. A click closes it. It reopens when the order reply is
	 * handled, when no address is set, or when the order request fails.
	 */
	private boolean submitFinish=true;
	private boolean isGetMoneyFinish=true;
	private WrapListView confirm_order_byself_list;
	private ConfirmOrderByselfAdapter confirmOrderByselfAdapter;
	private TextView confirmAllMoney;
	private TextView confirmOrderPrice;
	private TextView confirmSaveMoney;
	private TextView promotionMoney;
	private TextView confirmPostMoney;
	private TextView confirmPostMoneyNone;
	private TextView realnameInfo;
	private TextView confirmTaxMoney;
	private TextView confirmTaxMoneyNone;
	private ImageView taxIcon;
	private ImageView freightIcon;
	private ImageView overseaIcon;
	private TextView freightTip;
	private ImageView more_good;
	private ScrollView postScroll;
	private ImageView not_tip_img;
	private ImageView close_warm_tip;
	private RelativeLayout orderAddress;
	private RelativeLayout orderNoneAddress;
	private RelativeLayout selCoupon;
	private RelativeLayout warm_tip_bg;
	private LinearLayout log_err_hint;
	private RelativeLayout orderSaveBox;
	private RelativeLayout promotionSaveBox;
	private RelativeLayout freight_box;
	private RelativeLayout tax_box;
	private RelativeLayout oversea_box;
	private TextView err_con;
	private RelativeLayout bottomView;
	private RelativeLayout many_good;
	private LinearLayout single_good;
	private TextView creatOrder;
	private TextView overseaPriceNone;
	private TextView overseaPrice;
	private LinearLayout inviladBox;
	private LinearLayout realnameBox;
	private LinearLayout imgs_box;
	private LinearLayout not_tip_again_box;
	private TextView maxPrice;
	/**
	 * Created in onCreate just before the notice request. The field has no initializer, so it is
	 * null until then.
	 */
	private StringBuilder getAlertData;
	/**
	 * Measured height of the tip view. It is used to place the tip just above the tapped icon.
	 */
	private int textViewH=0;
	/**
	 * JSON text from the mySystemPre preferences, read once in initial. When it is empty, the
	 * freight and service-fee tips keep their previous text.
	 */
	private String systemSet;
	private TextView addressName;
	private TextView addressTel;
	private TextView addressDetail;
	/**
	 * Empty means no coupon. The coupon reply presets it to the largest coupon, and the coupon
	 * picker's result replaces it. It is sent with the settlement and order-creation requests.
	 */
	private String selectCouponId="";
	private TextView coupon_count;
	private TextView selCouponMoney;
	private int useCoupon=1;
	private RelativeLayout selCouponCard;
	private TextView warm_tip_text;
	
	/**
	 * Created while the activity is constructed on the main thread, so every case runs there and
	 * may touch views. A body that fails to parse only prints the stack trace and leaves the
	 * screen as it was.
	 */
	private Handler myHandler=new Handler(){
        @SuppressLint("NewApi")
		@Override
        public void handleMessage(Message msg) {
     	    switch (msg.what) {
     	    case getCartData:
            	String data = getCartDataResponse.toString();
     	    	JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(data);
					// Only result 0 updates the screen; any other result from the cart request is
					// ignored.
					if(jsonObject.optInt("result")==0){
		            	List<ConfirmOrderByselfBean> confirmOrderByselfBeanList=new ArrayList<ConfirmOrderByselfBean>();
		            	// Each element holds a goodinfo object and a shoppingCart object. A
		            	// missing key throws JSONException, which ends this case in the catch
		            	// below.
		            	JSONArray idcardList=jsonObject.getJSONArray("orderShoppingCarts");
		            	maxPrice.setText("抱歉，以下商品合計超過海關限額￥" + jsonObject.getString("maxPrice") + "，請返回分次購買");
		            	// More than one line shows a strip of thumbnails with the summed quantity.
		            	// For example, quantities 2 and 3 show a total of 5. Otherwise the single
		            	// line is shown in detail.
		            	if(idcardList.length()>1){
		            		LayoutInflater mInflater = LayoutInflater.from(ConfirmOrderPost.this);
		            		single_good.setVisibility(View.GONE);
		            		many_good.setVisibility(View.VISIBLE);
		            		// Clearing first keeps a repeated reply from adding the same
		            		// thumbnails twice.
		            		imgs_box.removeAllViews();
		            		int num=0;
		            		for(int i=0;i<idcardList.length();i++){
			            		JSONObject cartObject = idcardList.getJSONObject(i);
								JSONObject goodinfo = cartObject.getJSONObject("goodinfo");
								JSONObject shoppingCart = cartObject.getJSONObject("shoppingCart");
		            			View imgV=mInflater.inflate(R.layout.order_img_item, null);
		            			ImageView img=(ImageView)imgV.findViewById(R.id.pro_img);
		            			Picasso.with(ConfirmOrderPost.this).load(goodinfo.getString("imgpath")).placeholder(R.drawable.zheng_zhangwei).into(img);
		            			num+=shoppingCart.getInt("quantity");
		            			imgs_box.addView(imgV);
		            		}
		            		goods_num.setText("共"+ num + "件");
		            	}else{
		            		single_good.setVisibility(View.VISIBLE);
		            		many_good.setVisibility(View.GONE);
		            		JSONObject proData = idcardList.getJSONObject(0).getJSONObject("goodinfo");
		            		JSONObject shoppingCart = idcardList.getJSONObject(0).getJSONObject("shoppingCart");
		            		String url=proData.getString("imgpath");
		            		Picasso.with(ConfirmOrderPost.this).load(url).placeholder(R.drawable.zheng_zhangwei).into(trade_img); 
		            		// A non-zero goodsInActivity puts a tag before the title; zero shows
		            		// the plain title.
		            		if (idcardList.getJSONObject(0).optInt("goodsInActivity") ==0) {
		        				trade_title.setText(proData.optString("title"));
		        			} else {
		        				trade_title.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
		        				trade_title.setSingleTagAndContent("活動", " " + proData.optString("title"));
		        			}
		            		trade_price.setText("￥" + proData.optString("priceOverseaVAT"));
		            		trade_num.setText("x" + shoppingCart.optInt("quantity"));
		            	}
		            	// Second pass over the cart lines. Only lines with invalidFlag 1 go into
		            	// the list, so the adapter below shows just the invalid lines.
		            	for(int i=0;i<idcardList.length();i++){
		            		JSONObject cartObject = idcardList.getJSONObject(i);
		            		int invalidFlag=cartObject.getInt("invalidFlag");
		            		JSONObject shoppingCart=cartObject.getJSONObject("shoppingCart");
		            		JSONObject goodinfo=cartObject.getJSONObject("goodinfo");
		            		ConfirmOrderByselfBean confirmOrderByselfBean=new ConfirmOrderByselfBean();
		            		confirmOrderByselfBean.trade_img=goodinfo.getString("imgpath");
		            		confirmOrderByselfBean.trade_title=goodinfo.getString("title");
		            		confirmOrderByselfBean.trade_price=goodinfo.getDouble("priceOverseaVAT");
		            		confirmOrderByselfBean.trade_num=shoppingCart.getInt("quantity");
		            		confirmOrderByselfBean.isActivity=cartObject.optInt("goodsInActivity");
		            		if(invalidFlag==1)confirmOrderByselfBeanList.add(confirmOrderByselfBean);
		            	}
		            	// Any invalid line switches the screen to the return-and-modify mode. It
		            	// shows the invalid box, relabels the button and turns it dark grey, hides
		            	// the more-goods arrow and moves the quantity label to the right edge.
		            	if(confirmOrderByselfBeanList.size()>0){
		            		inviladBox.setVisibility(View.VISIBLE);
		            		hasInvalidGoods=true;
		            		creatOrder.setText("返回修改");
		            		more_good.setVisibility(View.GONE);
		            		// The layout params are changed in place.
		            		// RelativeLayout.LayoutParams.removeRule exists from API level 17, and
		            		// the NewApi lint check is suppressed on this method.
		            		RelativeLayout.LayoutParams sale_box_lp=(RelativeLayout.LayoutParams)goods_num.getLayoutParams();
		            		sale_box_lp.removeRule(RelativeLayout.CENTER_VERTICAL);
		            		sale_box_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		            		creatOrder.setBackgroundColor(0xff333333);
		            	}else{
		            		inviladBox.setVisibility(View.GONE);
		            		creatOrder.setText("提交订单");
		            		more_good.setVisibility(View.VISIBLE);
		            		creatOrder.setBackgroundColor(0xffe31436);
		            		hasInvalidGoods=false;
		            	}
		            	// A new adapter is built on every cart reply, so the list always matches
		            	// the latest reply.
		            	confirmOrderByselfAdapter=new ConfirmOrderByselfAdapter(ConfirmOrderPost.this,confirmOrderByselfBeanList);
		                confirm_order_byself_list.setAdapter(confirmOrderByselfAdapter);
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
     	    // Settlement reply with the price breakdown. It runs after the coupon reply and after
     	    // each coupon choice, because both call getMoney.
     	    case getConfirmData:
     	    	isGetMoneyFinish=true;
            	String confirmOrderMoneyData = getOrderMoneyResponse.toString();
    	    	JSONObject jsonObjectMoney;
				try {
					jsonObjectMoney = new JSONObject(confirmOrderMoneyData);
					int result=jsonObjectMoney.optInt("result");
					if(result==0){
						// Amounts are joined as Java doubles, so a goodsPrice of 12 is shown as
						// ￥12.0.
						confirmAllMoney.setText("￥"+jsonObjectMoney.optDouble("goodsPrice"));
						// A savePrice of zero hides the savings row and marks the coupon as
						// unused. Any other value is shown as a deduction both in the savings row
						// and on the coupon row.
						if(jsonObjectMoney.optDouble("savePrice")==0){
							orderSaveBox.setVisibility(View.GONE);
							selCouponMoney.setText("未使用");
						}else{
							orderSaveBox.setVisibility(View.VISIBLE);
							confirmSaveMoney.setText("-￥"+jsonObjectMoney.optDouble("savePrice"));
							selCouponMoney.setText("-￥"+jsonObjectMoney.optDouble("savePrice"));
						}
						if(jsonObjectMoney.optDouble("activitySavePrice")==0){
							promotionSaveBox.setVisibility(View.GONE);
							promotionMoney.setText("未使用");
						}else{
							promotionSaveBox.setVisibility(View.VISIBLE);
							promotionMoney.setText("-￥"+jsonObjectMoney.optDouble("activitySavePrice"));
						}
						// The freight, tax and service-fee rows each appear only for a non-zero
						// amount. At zero the row box is hidden and the matching None label is
						// shown in place of the amount.
						if(jsonObjectMoney.optDouble("freight")!=0){
							freight_box.setVisibility(View.VISIBLE);
							confirmPostMoney.setVisibility(View.VISIBLE);
							confirmPostMoneyNone.setVisibility(View.GONE);
							confirmPostMoney.setText("￥"+jsonObjectMoney.optDouble("freight"));
						}else{
							freight_box.setVisibility(View.GONE);
							confirmPostMoney.setVisibility(View.GONE);
							confirmPostMoneyNone.setVisibility(View.VISIBLE);
						}
						if(jsonObjectMoney.optDouble("taxPrice")!=0){
							tax_box.setVisibility(View.VISIBLE);
							confirmTaxMoneyNone.setVisibility(View.GONE);
							confirmTaxMoney.setVisibility(View.VISIBLE);
							confirmTaxMoney.setText("￥"+jsonObjectMoney.optDouble("taxPrice"));
						}else{
							tax_box.setVisibility(View.GONE);
							confirmTaxMoneyNone.setVisibility(View.VISIBLE);
							confirmTaxMoney.setVisibility(View.GONE);
						}
						if(jsonObjectMoney.optDouble("overseaPrice")!=0){
							oversea_box.setVisibility(View.VISIBLE);
							overseaPriceNone.setVisibility(View.GONE);
							overseaPrice.setVisibility(View.VISIBLE);
							overseaPrice.setText("￥"+jsonObjectMoney.optDouble("overseaPrice"));
						}else{
							oversea_box.setVisibility(View.GONE);
							overseaPriceNone.setVisibility(View.VISIBLE);
							overseaPrice.setVisibility(View.GONE);
						}
						confirmOrderPrice.setText("￥"+jsonObjectMoney.optDouble("actualPrice"));
				    }else if(result==400){
							if(!isHasAlert){
        						SharedPreferences.Editor editorlogin = getSharedPreferences("userInfo", 0).edit();
				        		editorlogin.putString("user", "");
				        		editorlogin.commit();
				        		isHasAlert=true;
				        		new AlertDialog.Builder(ConfirmOrderPost.this)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										isHasAlert=false;
										SharedPreferences afterLogin = getSharedPreferences("afterLogin", 0);
										SharedPreferences.Editor editor = afterLogin.edit();
										editor.putString("whichClass", "buyCart");
										editor.commit();
										Intent intent = new Intent(ConfirmOrderPost.this, LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}).show();
        					}
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
     	    // Address reply. A missing or null address shows the add-address prompt. Otherwise the
     	    // name, phone and full address are shown, and the id and name are kept for submitting.
     	    case getAddressData:
            	String confirmOrderAddressData = getAddressResponse.toString();
    	    	JSONObject jsonObjectAddress;
				try {
					jsonObjectAddress = new JSONObject(confirmOrderAddressData);
					if(jsonObjectAddress.optInt("result")==0){
						if(!jsonObjectAddress.isNull("address")){
							orderNoneAddress.setVisibility(View.GONE);
							orderAddress.setVisibility(View.VISIBLE);
							// The parts are joined with no separator. For example, province A,
							// city B, county C and detail D become ABCD.
							String detail = jsonObjectAddress.optJSONObject("address").optString("province")+jsonObjectAddress.optJSONObject("address").optString("city")+jsonObjectAddress.optJSONObject("address").optString("county")+jsonObjectAddress.optJSONObject("address").optString("detail");
							selAddressId=jsonObjectAddress.optJSONObject("address").optString("id");
							selAddressName=jsonObjectAddress.optJSONObject("address").optString("name");
							addressName.setText(jsonObjectAddress.optJSONObject("address").optString("name"));
							addressTel.setText(jsonObjectAddress.optJSONObject("address").optString("phone"));
							addressDetail.setText(detail);
						}else{
							orderNoneAddress.setVisibility(View.VISIBLE);
							orderAddress.setVisibility(View.GONE);
						}
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
     	    // Order-creation reply. The guard reopens first, so every outcome below allows another
     	    // submit.
     	    case creatOrderStatus:
            	submitFinish=true;
            	String creatOrderData = creatOrderResponse.toString();
    	    	JSONObject creatOrderDataObj;
				try {
					creatOrderDataObj =new JSONObject(creatOrderData);
					int result=creatOrderDataObj.optInt("result");
					if(result==0){
						JSONObject order = creatOrderDataObj.getJSONObject("order");
						// The analytics order total is passed in hundredths, so an actualPrice of
						// 12.5 becomes 1250. The scaled value is rounded to the nearest cent.
						double total = order.optDouble("actualPrice") * 100;
						Order orderTc = Order.createOrder(order.optString("id"),
								(int) Math.round(total), "HKD");
						// Each ordered good is added to the analytics order. Its price is scaled
						// to hundredths the same way as the total, so 3.99 becomes 399.
						for (int i = 0; i < order.optJSONArray("orderGoods").length(); i++) {
							JSONObject goodItem = order.optJSONArray("orderGoods").getJSONObject(i);
							double unitPrice = goodItem.optDouble("price") * 100;
							orderTc.addItem(goodItem.getString("goodinfoId"), "商品",
									goodItem.getString("title"),
									(int) Math.round(unitPrice),
									goodItem.optInt("quantity"));
						}
						app.setTCOrder(orderTc);
						// The created order is stored under orderPayInfo with the labels
						// confirmOrder and post. commit writes it synchronously before the payment
						// screen starts.
						SharedPreferences.Editor editor = getSharedPreferences("orderPayInfo", 0).edit();
						editor.putString("orderInfo", order.toString());
						editor.putString("nowType", "confirmOrder");
						editor.putString("payWay", "post");
		        		editor.commit();
						String orderId=order.optString("id");
		    			// Reports the order with the device brand and model, the channel resource
		    			// and the app version. Code 66 matches no handler case, so that reply is
		    			// never read. If the package info lookup fails, only this report is
		    			// skipped.
		    			try {
		    				StringBuilder getProDetailResponse=new StringBuilder();
		    				PackageManager manager;
		    			    PackageInfo info = null;
		    			    manager = ConfirmOrderPost.this.getPackageManager();
		    			    info = manager.getPackageInfo(ConfirmOrderPost.this.getPackageName(), 0);
		    			    sendHttpRequest(baseUrl+"/orderanalysis/insert?oa=0&appkey="+appkey+"&orderId="+orderId+"&model="+SystemUtil.getDeviceBrand()+"-"+SystemUtil.getSystemModel()+"&channel="+getResources().getString(R.string.channel)+"&versionNum="+info.versionName,66,"PUT",getProDetailResponse);
		    			} catch (NameNotFoundException e) {
		    				e.printStackTrace();
		    			}
		        		// Opens the payment screen and finishes this one, so going back does not
		        		// return to the confirmed order.
		        		Intent intent = new Intent(ConfirmOrderPost.this, PayCenter.class);
						startActivity(intent);
						finish();
				    }else if(result==2){
				    	err_con.setText("對不起，您還未進行實名認證");
				    	log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message=new Message();
						message.what=log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange=false;
				    }else if(result==3){
				    	err_con.setText("對不起，您選擇的地址不存在");
				    	log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message=new Message();
						message.what=log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange=false;
				    }else if(result==4){
				    	err_con.setText("對不起，您選擇商品库存不足");
				    	log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message=new Message();
						message.what=log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
				    }else if(result==5){
				    	err_con.setText("對不起，您選擇商品搶光了");
				    	log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message=new Message();
						message.what=log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
				    }else if(result==6){
				    	err_con.setText("您选择的收貨人信息今日已提交过直郵訂單");
				    	log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message=new Message();
						message.what=log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange=false;
				    }else if(result==400){
				    	SharedPreferences.Editor editorlogin = getSharedPreferences("userInfo", 0).edit();
		        		editorlogin.putString("user", "");
		        		editorlogin.commit();
				    	new AlertDialog.Builder(ConfirmOrderPost.this)
						.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
						.setPositiveButton("重新登录",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences afterLogin = getSharedPreferences("afterLogin", 0);
								SharedPreferences.Editor editor = afterLogin.edit();
								editor.putString("whichClass", "buyCart");
								editor.commit();
								Intent intent = new Intent(ConfirmOrderPost.this, LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}).show();
				    }else{
				    	err_con.setText(creatOrderDataObj.optString("msg"));
				    	log_err_hint.setVisibility(View.VISIBLE);
				    	log_err_hint.setAlpha((float) 0.9);
						Message message=new Message();
						message.what=log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
						pageChange=false;
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
     	    // Coupon reply. When a coupon is usable, the one with the largest money is
     	    // preselected. Only a strictly larger value replaces the current pick, so for 5, 10
     	    // and 10 the first 10 wins and the row shows —￥10.0.
     	    case money_coupon:
				try {
					String couponData = response_coupon.toString();
					JSONObject jsonObjectData = new JSONObject(couponData);
					if (jsonObjectData.optInt("result") == 0) {
						JSONObject jsonObjectCoupon = jsonObjectData
								.getJSONObject("couponList");
						if (jsonObjectCoupon.getInt("unusedCount") != 0) {
							selCoupon.setVisibility(View.VISIBLE);
							double money = 0;
							for (int i = 0; i < jsonObjectCoupon.optJSONArray(
									"couponList").length(); i++) {
								if (jsonObjectCoupon
										.optJSONArray("couponList")
										.getJSONObject(i).optDouble("money") > money) {
									money = jsonObjectCoupon
											.optJSONArray("couponList")
											.getJSONObject(i).optDouble("money");
									selectCouponId = jsonObjectCoupon
											.optJSONArray("couponList")
											.getJSONObject(i).optString("id");
								}
							}
							String coupon = jsonObjectCoupon.getInt("unusedCount")
									+ "";
							coupon_count.setVisibility(View.VISIBLE);
							coupon_count.setText(coupon + "張可用");
							selCouponMoney.setText("—￥" + money);
						}else{
							selCoupon.setVisibility(View.GONE);
							selCouponMoney.setTextColor(0xffa8a8a8);
							selectCouponId = "";
							coupon_count.setVisibility(View.GONE);
							selCouponMoney.setText("無可用");
						}
						// The settlement request is sent only after the coupon choice above, so
						// its prices already include the preselected coupon.
						couponList = jsonObjectCoupon.optJSONArray("couponList");
						getMoney();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
     	    	break;
     	    // Default real-name reply. A null or missing record hides the line. Otherwise its id
     	    // and name are kept; the id decides which screen the real-name box opens.
     	    case realNameStatus:
				try {
					String realNameData = realNameResponse.toString();
					JSONObject jsonObjectRealName = new JSONObject(realNameData);
					if (jsonObjectRealName.optInt("result") == 0) {
						if (jsonObjectRealName.isNull("userIDcard")) {
							realnameInfo.setVisibility(View.GONE);
						} else {
							realnameInfo.setVisibility(View.VISIBLE);
							JSONObject realNameResult = jsonObjectRealName.getJSONObject("userIDcard");
							selRealnameId = realNameResult.optString("id");
							selRealnameName = realNameResult.optString("realname");
							// An id of at least 8 characters shows its first four characters, ten
							// asterisks, then its last four. A shorter id shows only the asterisks.
							String idcard = realNameResult.optString("idcard");
							// For example, an id of ABCDEFGHIJ is shown as ABCD**********GHIJ
							// after the name and two spaces.
							realnameInfo.setText(realNameResult.optString("realname") + "  " +
									(idcard.length() >= 8 ? idcard.substring(0,4) +
									"**********" +
									idcard.substring(idcard.length() - 4) : "**********"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
     	    	break;
			// Notice reply. Literal backslash-n pairs in the content become line breaks. When the
			// server's modifyTime differs from the stored one, the don't-show-again choice is
			// reset so the notice appears on the next submit. The new modifyTime is then stored.
			case getAlertStatus:
				String dataAlert = getAlertData.toString();
		    	JSONObject jsonObjectAlert;
				try {
					jsonObjectAlert = new JSONObject(dataAlert);
					if(jsonObjectAlert.optInt("result")==0){
						String text=jsonObjectAlert.optJSONObject("data").optString("content");
						warm_tip_text.setText(text.replace("\\n", "\n"));
						SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
						String alertModifyTime=myPre.getString("alertModifyTimePost", "");
						SharedPreferences.Editor editor = myPre.edit();
						if(!alertModifyTime.equals(jsonObjectAlert.optJSONObject("data").optString("modifyTime"))){
							is_not_tip_again=false;
							editor.putBoolean("notTipAgainPost", is_not_tip_again);
						}
						editor.putString("alertModifyTimePost", jsonObjectAlert.optJSONObject("data").optString("modifyTime"));
						editor.commit();
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	break;
            // Sent 3 seconds after an error hint is shown.
            case log_err_out:
              log_err_hint.setVisibility(LinearLayout.GONE);
              // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing ManageFragment in
              // the task, this one included, and the tabTo extra asks for the cart tab.
              if(pageChange){
            	    Intent intent = new Intent();
  					intent.putExtra("tabTo", "cart");
  					intent.setClass(ConfirmOrderPost.this,
  	    					ManageFragment.class);
  					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  					startActivity(intent);
              }
              break;
     	    }
        }
	};

	/**
	 * Without a stored user, the screen redirects to login and finishes before any view or request
	 * is set up. Otherwise initial must run first, because it binds the views and sets userId,
	 * which the handler and the URLs need. The five requests run in parallel, and their replies
	 * may arrive in any order.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order_post);
		SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		String user=myPre.getString("user", "");      
		if (user.equals("")) {
			SharedPreferences afterLogin = getSharedPreferences("afterLogin",0);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(ConfirmOrderPost.this,LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			baseUrl=getResources().getString(R.string.baseurl);
			appkey=getResources().getString(R.string.appkey);
			initial();
			// The builder must exist before the request, because the worker thread appends to the
			// object passed in.
			getAlertData=new StringBuilder();
			sendHttpRequest(baseUrl+"/system/params/apppopup?name=oversea&appkey="+appkey,getAlertStatus,"GET",getAlertData);
			// The cart ids saved for this order; an empty value is sent as an empty cartIds
			// parameter.
			SharedPreferences myPrecart = getSharedPreferences("myCartIdPre",Context.MODE_PRIVATE);
		    cartIdList=myPrecart.getString("cartIdSel","");
	    	String getAddressDataUrl=baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
	    	getAddressResponse = new StringBuilder();
         	sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
         	
	    	String getCartDataUrl=baseUrl+"/order/cart?cartIds="+cartIdList+"&appkey="+appkey;
	    	getCartDataResponse = new StringBuilder();
         	sendHttpRequest(getCartDataUrl,getCartData,"GET",getCartDataResponse);
	    	// Starts the coupon request. Its reply then starts the settlement request, so prices
	    	// are not fetched directly here.
	    	getCouponCanUse();
			String getRealnameDataUrl=baseUrl+"/user/auth/default?userId="+userId+"&token="+token+"&appkey="+appkey;
			realNameResponse = new StringBuilder();
			sendHttpRequest(getRealnameDataUrl,realNameStatus,"GET",realNameResponse);
			back_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					ConfirmOrderPost.this.finish();
				}
			});
			// Request codes 1 to 5 are matched in onActivityResult together with the result code
			// each child screen is expected to return.
			orderAddress.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					Intent intent = new Intent(ConfirmOrderPost.this,AddressAdministration.class);
					startActivityForResult(intent, 1);
				}
			});
			orderNoneAddress.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					Intent intent = new Intent(ConfirmOrderPost.this,AddNewAddress.class);
					startActivityForResult(intent, 2);
				}
			});
			// The full item list opens only when every cart line is valid.
			many_good.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					if(!hasInvalidGoods){
						Intent intent = new Intent(ConfirmOrderPost.this,OrderGoodList.class);
						Bundle bundle = new Bundle();
						bundle.putString("isZiti","zhiyou");
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			// Without a default real-name record this opens the verification form; with one it
			// opens the list of saved records.
			realnameBox.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					if(selRealnameId.equals("")){
						Intent intent = new Intent(ConfirmOrderPost.this,RealNameTestify.class);
						intent.putExtra("info_data","");
						startActivityForResult(intent, 3);
					}else{
						Intent intent = new Intent(ConfirmOrderPost.this,RealNameList.class);
						startActivityForResult(intent, 4);
					}
				}
			});
			// Consumes clicks so they don't reach the views behind the tip overlay
			warm_tip_bg.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					
				}
			});
			// Saves the checkbox choice, hides the notice and sends the order request that the
			// submit button held back. This URL also carries empty rebateCardId and rebateValue
			// parameters, unlike the one built in the submit button handler.
			close_warm_tip.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = myPre.edit();
					editor.putBoolean("notTipAgainPost",is_not_tip_again);
					editor.commit();
					warm_tip_bg.setVisibility(View.GONE);
		        	String creatOrderUrl=baseUrl+"/order/add?userId="+userId+"&cartids="+cartIdList+"&addressId="+selAddressId+"&remarks=&userCouponId="+selectCouponId+"&storeType=2&rebateCardId=&rebateValue=&appkey="+appkey;
					creatOrderResponse = new StringBuilder();
					sendHttpRequest(creatOrderUrl,creatOrderStatus,"PUT",creatOrderResponse);
				}
			});
			// Toggles the don't-show-again choice and its check image; the choice is only saved
			// when the notice is closed.
			not_tip_again_box.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					if(is_not_tip_again){
						not_tip_img.setImageResource(R.drawable.address_gou_nor);
						is_not_tip_again=false;
					}else{
						not_tip_img.setImageResource(R.drawable.address_gou_sel);
						is_not_tip_again=true;
					}
				}
			});
			// The picker gets the current selection and the coupon array as text. If no coupon
			// reply has arrived yet, String.valueOf turns the null array into the text null.
			selCoupon.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					Intent intent = new Intent(ConfirmOrderPost.this,SelectCouponList.class);
					Bundle bundle = new Bundle();
					bundle.putString("selectCouponId", selectCouponId);
					bundle.putString("couponList", String.valueOf(couponList));
					intent.putExtras(bundle);
					startActivityForResult(intent, 5);
				}
			});
			// Hides any open tip first. With invalid goods the button only closes the screen.
			creatOrder.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					freightTip.setVisibility(View.GONE);
					if(hasInvalidGoods){
						ConfirmOrderPost.this.finish();
					}else{
						// The guard is closed at once, so quick repeated taps send at most one
						// order request.
						if(submitFinish){
			        		submitFinish=false;
			        		// An address is required. Without one a hint is shown, pageChange is
			        		// cleared so hiding it keeps this screen, and the guard reopens.
			        		if(selAddressId.length()!=0){
				        		SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
					        	boolean notTipAgain=myPre.getBoolean("notTipAgainPost", false);
				        		// When the user chose to skip the notice, the order is sent
				        		// directly. Otherwise the overlay is shown, and the request is
				        		// sent only when it is closed; the guard stays closed until then.
				        		if(notTipAgain){
						        	warm_tip_bg.setVisibility(View.GONE);
						        	String creatOrderUrl=baseUrl+"/order/add?userId="+userId+"&cartids="+cartIdList+"&addressId="+selAddressId+"&remarks=&userCouponId="+selectCouponId+"&storeType=2&appkey="+appkey;
						        	creatOrderResponse = new StringBuilder();
									sendHttpRequest(creatOrderUrl,creatOrderStatus,"PUT",creatOrderResponse);
				        		}else{
				        			warm_tip_bg.setVisibility(View.VISIBLE);
				        		}
					      }else{
					    	err_con.setText("請添加收貨地址");
					    	log_err_hint.setVisibility(View.VISIBLE);
							log_err_hint.setAlpha((float) 0.9);
							Message message=new Message();
							message.what=log_err_out;
							myHandler.sendMessageDelayed(message, 3000);
							pageChange=false;
							submitFinish=true;
					      }
			        	}
			   			
					}
				}
			});
			// Shows the freight tip with the postagedes text from the system settings. A parse
			// failure keeps the previous text. The tip is placed only after layout, through
			// getViewHeight, because its height depends on the new text.
			freightIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					if(systemSet.length()!=0){
						try {
							systemSetObj =new JSONObject(systemSet);
							String text=systemSetObj.optString("postagedes");
							freightTip.setText(text.replace("\\n", "\n"));
						} catch (Exception e) {
							
						}
					}
					// Position of the icon on screen in pixels, x first, then y.
					int[] location = new int[2];
					freightIcon.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
					freightTip.setBackgroundResource(R.drawable.chulifeitishi_bg);
					freightTip.setVisibility(View.VISIBLE);
					freightTip.setPadding(UiUtils.dipToPx(ConfirmOrderPost.this,12),
							UiUtils.dipToPx(ConfirmOrderPost.this,6),
							UiUtils.dipToPx(ConfirmOrderPost.this,12),
							UiUtils.dipToPx(ConfirmOrderPost.this,15));
					getViewHeight(freightTip,x,y);
				}
			});
			// Shows a fixed tax explanation at a fixed offset of 30 dp left and 80 dp up from the
			// icon, without measuring the tip.
			taxIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					freightTip.setBackgroundResource(R.drawable.chulifeitishi_bg);
					freightTip.setText("根據國家政策規定，跨境訂單稅費以商品實際交易價格（包括商品售價、運費）計算");
					int[] location = new int[2];
					taxIcon.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
					freightTip.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freightTip.getLayoutParams();
					layoutParams.setMargins(x - UiUtils.dipToPx(ConfirmOrderPost.this,30),y - UiUtils.dipToPx(ConfirmOrderPost.this,80), 0, 0);
					freightTip.setPadding(UiUtils.dipToPx(ConfirmOrderPost.this,12),
							UiUtils.dipToPx(ConfirmOrderPost.this,6),
							UiUtils.dipToPx(ConfirmOrderPost.this,12),
							UiUtils.dipToPx(ConfirmOrderPost.this,15));
					freightTip.setLayoutParams(layoutParams);
				}
			});
			// Shows the service-fee tip. The stored overseaCost rate is scaled to a percentage, so
			// 0.01 becomes 1.0 before TwoZero formats it. A parse failure keeps the previous text.
			overseaIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					if(systemSet.length()!=0){
						try {
							systemSetObj =new JSONObject(systemSet);
							double overseaCost=systemSetObj.optDouble("overseaCost")*100;
							TwoZero twoZero=new TwoZero(overseaCost);
							freightTip.setText("根據支付寶相關規定，每筆訂單收取定金的"+twoZero.SaveTwoZero()+"%的手續費，如有疑問請聯係客服");
						} catch (Exception e) {
							
						}
					}
					int[] location = new int[2];
					overseaIcon.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
					freightTip.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freightTip.getLayoutParams();
					// Fixed offset of 30 dp left and 75 dp up from the icon, with a narrower left
					// padding than the tax tip.
					layoutParams.setMargins(x - UiUtils.dipToPx(ConfirmOrderPost.this,30),y - UiUtils.dipToPx(ConfirmOrderPost.this,75), 0, 0);
					freightTip.setPadding(UiUtils.dipToPx(ConfirmOrderPost.this,8),
							UiUtils.dipToPx(ConfirmOrderPost.this,6),
							UiUtils.dipToPx(ConfirmOrderPost.this,12),
							UiUtils.dipToPx(ConfirmOrderPost.this,15));
					freightTip.setLayoutParams(layoutParams);
				}
			});
			// Any touch on the scroll view or on the bottom bar hides the tip. Returning false
			// lets the touch carry on to scrolling and clicks.
			postScroll.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View paramView, MotionEvent event) {
					freightTip.setVisibility(View.GONE);
		  			return false;
		  		}
			});
			bottomView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View paramView, MotionEvent event) {
					freightTip.setVisibility(View.GONE);
		  			return false;
		  		}
			});
		}
	}

	/**
	 * Places the tip after its next layout pass, when its height is known. The listener removes
	 * itself first, so it runs once per call. The tip's top margin is y minus its height minus 22
	 * dp, so it ends 22 dp above the icon. For example, y 900, height 120 and a density of 2 give
	 * a top of 736. The left margin is fixed at 17 dp.
	 */
	public void getViewHeight(final TextView view, final int x, final int y) {
		ViewTreeObserver getcartBottomH = view
				.getViewTreeObserver();
		getcartBottomH
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// 获取宽高之后调用该方法移除该监听
						view.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						textViewH = view.getHeight();
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) freightTip.getLayoutParams();
						DisplayMetrics metric = new DisplayMetrics();
						ConfirmOrderPost.this.getWindowManager().getDefaultDisplay().getMetrics(metric);
						int width = metric.widthPixels;
						int height = metric.heightPixels;
						switch(width){
						default:
							layoutParams.setMargins(UiUtils.dipToPx(ConfirmOrderPost.this,17), y - textViewH - UiUtils.dipToPx(ConfirmOrderPost.this,22), 0, 0);
							freightTip.setLayoutParams(layoutParams);
			            	break;
			            }
					}
				});
	}

	/**
	 * Ends the analytics page timing that onResume starts; both use the same page name.
	 */
	@Override
    public void onPause() {
       super.onPause();
       TCAgent.onPageEnd(ConfirmOrderPost.this, "直邮提交订单");
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(ConfirmOrderPost.this, "直邮提交订单");
     }
	/**
	 * Binds the views and reads the session. It also clears the coupon selection and the
	 * isSelectCoupon flag stored in userInfo, so a fresh screen starts with no coupon chosen.
	 */
	private void initial() {
		app = (MyApplication) getApplication();
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
		err_con = (TextView) findViewById(R.id.err_con);
		goods_num=(TextView)findViewById(R.id.goods_num);
		myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		mySystemPre = getSharedPreferences("mySystemPre",Context.MODE_PRIVATE);
		userInfo = myPre.getString("user", "");      
		token = myPre.getString("token", "");
		SharedPreferences.Editor editor = myPre.edit();
		editor.putString("selectCouponId", "");
		editor.putBoolean("isSelectCoupon", false);
		editor.commit();
		// userId is the id field of the stored user JSON. If the JSON does not parse, userId stays
		// null.
		if (userInfo.length() != 0) {
			try {
				user = new JSONObject(userInfo);
				userId = user.optString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		not_tip_img=(ImageView)findViewById(R.id.not_tip_img);
		more_good=(ImageView)findViewById(R.id.more_good);
		close_warm_tip=(ImageView)findViewById(R.id.close_warm_tip);
		not_tip_again_box=(LinearLayout)findViewById(R.id.not_tip_again_box);
		warm_tip_text=(TextView)findViewById(R.id.warm_tip_text);
		maxPrice=(TextView)findViewById(R.id.maxPrice);
		confirmSaveMoney=(TextView)findViewById(R.id.confirmSaveMoney);
		coupon_count=(TextView)findViewById(R.id.coupon_count);
		selCouponMoney=(TextView)findViewById(R.id.selCouponMoney);
		addressName=(TextView)findViewById(R.id.addressName);
		many_good=(RelativeLayout)findViewById(R.id.many_good);
		single_good=(LinearLayout)findViewById(R.id.single_good);
		creatOrder=(TextView)findViewById(R.id.creatOrder);
		addressTel=(TextView)findViewById(R.id.addressTel);
		addressDetail=(TextView)findViewById(R.id.addressDetail);
		title_name=(TextView)findViewById(R.id.message_title_name);
		postScroll = (ScrollView) findViewById(R.id.postScroll);
		orderAddress = (RelativeLayout) findViewById(R.id.orderAddress);
		orderNoneAddress = (RelativeLayout) findViewById(R.id.orderNoneAddress);
		selCoupon = (RelativeLayout) findViewById(R.id.selCoupon);
		warm_tip_bg = (RelativeLayout) findViewById(R.id.warm_tip_bg);
		orderSaveBox = (RelativeLayout) findViewById(R.id.orderSaveBox);
		tax_box = (RelativeLayout) findViewById(R.id.tax_box);
		freight_box = (RelativeLayout) findViewById(R.id.freight_box);
		oversea_box = (RelativeLayout) findViewById(R.id.oversea_box);
		promotionSaveBox = (RelativeLayout) findViewById(R.id.promotionSaveBox);
		promotionMoney=(TextView)findViewById(R.id.promotionMoney);
		bottomView = (RelativeLayout) findViewById(R.id.bottomView);
		confirmAllMoney=(TextView)findViewById(R.id.confirmAllMoney);
		confirmPostMoney=(TextView)findViewById(R.id.confirmPostMoney);
		overseaPriceNone=(TextView)findViewById(R.id.overseaPriceNone);
		realnameInfo=(TextView)findViewById(R.id.realnameInfo);
		overseaPrice=(TextView)findViewById(R.id.overseaPrice);
		realnameBox=(LinearLayout)findViewById(R.id.realnameBox);
		inviladBox=(LinearLayout)findViewById(R.id.inviladBox);
		imgs_box=(LinearLayout)findViewById(R.id.imgs_box);
		confirmPostMoneyNone=(TextView)findViewById(R.id.confirmPostMoneyNone);
		confirmTaxMoney=(TextView)findViewById(R.id.confirmTaxMoney);
		confirmTaxMoneyNone=(TextView)findViewById(R.id.confirmTaxMoneyNone);
		confirmOrderPrice=(TextView)findViewById(R.id.confirmOrderPrice);
		title_name.setText("確認訂單");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		freightIcon=(ImageView)findViewById(R.id.freightIcon);
		taxIcon=(ImageView)findViewById(R.id.taxIcon);
		overseaIcon=(ImageView)findViewById(R.id.overseaIcon);
		freightTip=(TextView)findViewById(R.id.freightTip);
		confirm_order_byself_list = (WrapListView) findViewById(R.id.confirm_order_byself_list);
		trade_price = (TextView) findViewById(R.id.byself_item_price);
		trade_num = (TextView) findViewById(R.id.byself_item_num);
		trade_title = (TagAndTextView) findViewById(R.id.byself_item_title);
		trade_img = (ImageView) findViewById(R.id.byself_item_img);
		confirm_order_byself_list.setDividerHeight(0);
		// Read once here. Later changes to the system settings are not seen until the screen is
		// created again.
		systemSet=mySystemPre.getString("systemSet", "");
	}

	/**
	 * Reloads the user and token first, because a child screen may have changed them. Address
	 * choices re-fetch that address, or the default one when the returned id is empty. Real-name
	 * screens re-fetch the default record. A coupon choice updates the label and re-runs the
	 * settlement. Any other result, cancel included, re-fetches the last picked or default
	 * address.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		userInfo = myPre.getString("user", "");          
		token = myPre.getString("token", "");
		if (requestCode == 1 && resultCode == 2) {
			String content = data.getStringExtra("data");
		    if(content.length()!=0){
		    	String getAddressDataUrl=baseUrl+"/address/"+content+"?userId="+userId+"&token="+token+"&appkey="+appkey;
		    	hasSelAddrId=content;
		    	getAddressResponse = new StringBuilder();
	         	sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
		    }else{
		    	String getAddressDataUrl=baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
		    	getAddressResponse = new StringBuilder();
	         	sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
		    }
		} else if (requestCode == 2 && resultCode == 3) {
			String getAddressDataUrl=baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
	    	getAddressResponse = new StringBuilder();
         	sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
		} else if (requestCode == 3 && resultCode == 4) {
			String getRealnameDataUrl=baseUrl+"/user/auth/default?userId="+userId+"&token="+token+"&appkey="+appkey;
	    	realNameResponse = new StringBuilder();
         	sendHttpRequest(getRealnameDataUrl,realNameStatus,"GET",realNameResponse);
		} else if (requestCode == 4 && resultCode ==5) {
			String getRealnameDataUrl=baseUrl+"/user/auth/default?userId="+userId+"&token="+token+"&appkey="+appkey;
	    	realNameResponse = new StringBuilder();
	    	sendHttpRequest(getRealnameDataUrl,realNameStatus,"GET",realNameResponse);
		} else if (requestCode == 5 && resultCode ==6) {
			// An empty couponId means the user chose no coupon. The couponMoney text is shown
			// exactly as the picker returned it.
			if(data.getStringExtra("couponId").equals("")){
				selectCouponId=data.getStringExtra("couponId");
				selCouponMoney.setText("未使用");
			}else{
				selectCouponId=data.getStringExtra("couponId");
				selCouponMoney.setText("—￥"+data.getStringExtra("couponMoney"));
			}
			getMoney();
         }else{
     		if(hasSelAddrId.equals("")){
     			String getAddressDataUrl=baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
     	    	getAddressResponse = new StringBuilder();
		    	sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
     		}else{
     			String getAddressDataUrl=baseUrl+"/address/"+hasSelAddrId+"?userId="+userId+"&token="+token+"&appkey="+appkey;
     	    	getAddressResponse = new StringBuilder();
		    	sendHttpRequest(getAddressDataUrl,getAddressData,"GET",getAddressResponse);
     		}
         }
	}
	/**
	 * Asks for the price breakdown of the cart lines with the current coupon. The reply is handled
	 * by the getConfirmData case; an empty coupon id is sent as an empty parameter.
	 */
	private void getMoney(){
    	String getMoneyDataUrl=baseUrl+"/order/settlement?cartIds="+cartIdList+"&storeType=3&appkey="+appkey+"&userId="+userId+"&userCouponId="+selectCouponId+"&rebateCardId=&rebateValue=";
    	getOrderMoneyResponse = new StringBuilder();
      	sendHttpRequest(getMoneyDataUrl,getConfirmData,"GET",getOrderMoneyResponse);
	}
	/**
	 * Asks for the coupons usable for these cart lines; the reply is handled by the money_coupon
	 * case.
	 */
	private void getCouponCanUse(){
		response_coupon=new StringBuilder();
		sendHttpRequest(baseUrl + "/v1.3/user/usablecoupon?userId=" + userId
				+ "&appkey=" + appkey+"&shipWay=3&cartIds="+cartIdList, money_coupon, "GET",
				response_coupon);	
	}
	/**
	 * Rereads the token and the stored user on each call. With no user it redirects to login and
	 * finishes without sending anything. Otherwise each call starts its own thread.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way, final StringBuilder response) {
		// The submit guard is reopened when the submit reply is handled, or when the submit
		// request fails.
		SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		token = myPre.getString("token", "");
		if (myPre.getString("user", "").equals("")) {
			SharedPreferences afterLogin = getSharedPreferences("afterLogin",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(ConfirmOrderPost.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			new Thread(new Runnable() {
				public void run() {
					HttpURLConnection connection = null;
					try {
						// The token is appended with an ampersand, so every address passed in must
						// already contain a query string.
						URL url = new URL(address + "&token=" + token);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod(way);
						// Connecting and reading each give up after 8 seconds and throw, which
						// ends in the catch below.
						connection.setConnectTimeout(8000);
						connection.setReadTimeout(8000);
						connection.connect();    
						// For HTTP error statuses getInputStream throws, so only successful
						// responses reach the handler.
						InputStream in = connection.getInputStream();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in, "UTF-8"));
						String line;

						// Lines are joined without line breaks into the builder the caller passed
						// in. Reusing a filled builder would mix two bodies, which is why callers
						// replace it first.
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						Message message = new Message();
						message.what = num;
						// The handler is told only after the whole body has been read. On any
						// exception no message is posted, so a failed request leaves the screen in
						// its previous state; a failed submit only reopens the submit guard.
						myHandler.sendMessage(message);
					} catch (Exception e) {
						if (num == creatOrderStatus) {
							myHandler.post(new Runnable() {
								public void run() {
									submitFinish = true;
								}
							});
						}
					} finally {
						// The connection is released on both success and failure.
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}).start();
		}
	}
}
