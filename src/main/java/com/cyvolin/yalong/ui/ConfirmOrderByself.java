/*
 * Confirms a store-pickup order. It loads the selected cart goods, shop settings, the default
 * recipient and the pickup stores through background HTTP calls, then lets the user choose the
 * payment mode, coupons, rebate points and store before submitting. sendHttpRequest fills a
 * caller-owned StringBuilder on a worker thread and posts a message code to myHandler, whose
 * switch parses that buffer on the main thread and updates the views. Prices come from a fixed
 * chain: getCouponCanUse asks for default coupons, its money_coupon reply stores the chosen ids
 * and calls getMoney, and the money_num settlement reply fills the price rows. A successful submit
 * saves the order to preferences and opens PayCenter, and onResume later sees the saved flag and
 * moves on to the order detail screen.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.cyvolin.yalong.utils.SystemUtil;
import com.cyvolin.yalong.utils.TagAndTextView;
import com.cyvolin.yalong.utils.TwoZero;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all page state in fields shared by the click listeners, myHandler and onActivityResult,
 * all of which run on the main thread. The worker threads started by sendHttpRequest append to the
 * response buffers and hand their results back through myHandler.
 */
public class ConfirmOrderByself extends Activity {
	private TextView title_name;
	private ImageView back_btn;
	private String token = "";
	private String userId = "";
	SharedPreferences myPre;
	/**
	 * Buffer for the cart goods reply, read by the good_num case of the handler.
	 */
	private StringBuilder response;
	private MyApplication app;
	/**
	 * Message code that hides the error banner three seconds after a failed submit. It is posted
	 * with a delay and never comes from a request.
	 */
	private final int log_err_out = 20;
	private LinearLayout log_err_hint;
	private TextView err_con;
	private RelativeLayout no_person_box;
	private RelativeLayout select_people_box;
	private RelativeLayout pay_price_select;
	private RelativeLayout select_pay_price_box;
	private RelativeLayout zfb_box;
	private LinearLayout select_price_box;
	private LinearLayout imgs_box;
	private ImageView close_select_btn;
	private TextView pay_all_money;
	private TextView pay_half_money;
	private TextView goodsPrice;
	private TextView special_money;
	private TextView depositPrice;
	private TextView servicePrice;
	private TextView dingjinPrice;
	private TextView coupon_count;
	private TextView selCouponMoney;
	private RelativeLayout coupon_money_box;
	private RelativeLayout promotion_money_box;
	private RelativeLayout dingjinBox;
	private TextView promotion_money;
	private TextView order_submit;
	private ImageView not_tip_img;
	private ImageView close_warm_tip;
	private TextView pay_way;
	private ImageView serviceIcon;
	private TextView serviceTip;
	private TextView pay_money_text;
	/**
	 * Reply buffers, one per kind of request. Each call site assigns a fresh builder before
	 * sending, because sendHttpRequest only appends and the handler reads whichever builder the
	 * field holds when the message arrives.
	 */
	private StringBuilder response_money;
	private StringBuilder response_coupon;
	private StringBuilder response_address;
	private StringBuilder response_people_address;
	private StringBuilder response_submit;
	private StringBuilder response_verify;
	private StringBuilder response_custom;
	private TextView store_address;
	private TextView store_name;
	private RelativeLayout to_select_coupon;
	private RelativeLayout to_select_store;
	private TextView phone_num;
	private TextView person_name;
	private LinearLayout pay_all_box;
	private LinearLayout store_pay_box;
	private TextView half_depositPrice;
	private TextView store_pay_money;
	private LinearLayout not_tip_again_box;
	private LinearLayout single_good;
	private TextView tip_text;
	private TextView goods_num;
	private LinearLayout confirmOrder;
	private TextView warm_tip_text;
	private TextView couponCard_count;
	private TextView couponPoint_count;
	private ScrollView scroll_view;
	private LinearLayout main_box;
	/**
	 * Screen size in pixels, set once by getScreenWidthAndHeight and used by first_buy to place
	 * the first-purchase tip.
	 */
	private int Width;
	private int Height;
	private RelativeLayout tip_box;
	private LinearLayout tip_img;
	private TextView confirmPointSaveMoney;
	private TextView confirmCardSaveMoney;
	private RelativeLayout warm_tip_bg;
	private TextView storeNum;
	/**
	 * Service fee as a whole percent: serviceFee times 100, cut toward zero. It is shown in the
	 * fee tip text.
	 */
	private int serviceFeePercent;
	/**
	 * Value from the coupon reply, 1 when the cart holds activity goods. It is passed on to the
	 * exchange-coupon picker.
	 */
	private int goodsInActivity;
	
	private TextView trade_price;
	private TextView trade_num;
	private TextView fanLi_activity;
	private ImageView trade_img;
	private RelativeLayout selCouponCard;
	private TextView selCouponCardMoney;
	private RelativeLayout orderPointSaveBox;
	private RelativeLayout orderCardSaveBox;
	private RelativeLayout fanLiPointTipAlert;
	private TagAndTextView trade_title;
	private ImageView fanLiPointTip;
	private TextView closeFanLiAlert;
	private TextView fanLiAlertRule;
	private TextView selCouponPointMoney;
	private ImageView selCouponPointIcon;
	/**
	 * Raw lists from the coupon reply, handed as JSON text to the coupon pickers. Before that
	 * reply arrives, String.valueOf passes the text "null".
	 */
	private JSONArray couponCardList;
	private JSONArray couponList;
	private String selectCouponCardId = "";//兑换券使用的券的Id
	private double usableRebateValue = 0;//可用的返利点
	private RelativeLayout many_good;//多商品布局
	/**
	 * Store list from the store reply, passed as JSON text to StoreSel.
	 */
	private JSONArray storeList;
	private ConfirmOrderByselfAdapter confirmOrderByselfAdapter;
	/**
	 * Id of the chosen recipient address. It stays null until an address reply carries one, and
	 * submit refuses to send while it is null.
	 */
	private Integer address_id;
	/**
	 * Deposit share as a whole percent, from orderFee. At 0 the payment-mode row is hidden, the
	 * mode panel never opens and first_buy shows nothing.
	 */
	private int percent = 0;//定金占比
	/**
	 * False while a points toggle waits for its settlement reply. It becomes true again after
	 * money_num or after a failed coupon or settlement request.
	 */
	private boolean isGetMoneyFinish = true;
	/**
	 * False from a submit tap until the submit reply is handled or the request fails, so a second
	 * tap in between sends nothing.
	 */
	private boolean submitFinish = true;
	/**
	 * Chosen pickup store id. An empty value, or "-1" when no recipient is set, makes the submit
	 * button open StoreSel instead of submitting.
	 */
	private String storeId = "";//门店对应的id
	private String selectCouponId = "";//代金券使用的券的Id
	private int storeType = 2;//付款方式,1为定金，2为全款
	private String cartIds;
	/**
	 * storePayType from the settings reply: 1 starts the page in full-payment mode, and any other
	 * value starts it in deposit mode.
	 */
	private int isAllPay;// 0为定金模式，1为全款；
	private String baseUrl;
	private String appkey;
	SharedPreferences mySystemPre;
	private String systemSet;
	/**
	 * Message codes, one per kind of request, matched by the handler's switch. Each must stay
	 * distinct from log_err_out and from 66, which the order-analysis call uses and no case
	 * handles.
	 */
	private final int good_num = 1;
	private final int money_num = 2;
	private final int money_coupon = 3;
	private final int address_num = 4;
	private final int submit_num = 5;
	private final int verify_num = 6;
	private final int custom_num = 7;
	private final int people_address_num = 8;
	private final int getAlertStatus = 9;
	/**
	 * Set while the relogin dialog from a 400 settlement reply is open, so repeated replies do not
	 * stack dialogs. The dialog button clears it.
	 */
	private boolean isHasAlert = false;
	private StringBuilder getAlertData;
	/**
	 * State of the "do not remind again" box in the warm tip. It is written to notTipAgain when
	 * the tip is closed.
	 */
	private boolean is_not_tip_again = false;
	SharedPreferences myCartIdPre;
	/**
	 * Recipient address id picked in AddressAdministration. While it is empty, returning from
	 * other screens reloads the default address.
	 */
	private String hasSelAddrId = "";
	/**
	 * When true, the error banner's timeout sends the user back to the cart tab. Submit results 2,
	 * 3 and unlisted failures set it false, and nothing sets it true again.
	 */
	private boolean pageChange = true;//监听页面是否会跳转
	/**
	 * Sent in the coupon request. useCoupon and useRebateCard drop to 0 when the user picks none
	 * in a picker and go back to 1 when one is picked.
	 */
	private int useRebateCard = 1;//检查是否使用兑换券，1为使用，0为不使用
	/**
	 * Whether rebate points are applied. When true, getMoney and the submit URL send the whole
	 * usableRebateValue, otherwise 0.
	 */
	private boolean isUsePoint = false;
	private int useCoupon = 1;//检查是否使用代金券,1为使用，0为不使用
	private int useRebate = 0;//检查是否使用返利点，1为使用，0为不使用
	/**
	 * Binds every view, clears the saved coupon id and the order-created flag, then, when a user
	 * is logged in, starts four independent requests: cart goods, settings, default recipient and
	 * store list. Replies can arrive in any order, which is why each handler case calls first_buy
	 * again. baseUrl and appkey must already be set, so onCreate reads them before calling this.
	 * With nobody logged in, it opens LoginActivity and finishes instead.
	 */
	private void initial(){
		app = ((MyApplication) this.getApplication());
		 log_err_hint=(LinearLayout)findViewById(R.id.log_err_hint);
		 servicePrice = (TextView) findViewById(R.id.servicePrice);
		 dingjinPrice = (TextView) findViewById(R.id.dingjinPrice);
		 serviceIcon = (ImageView) findViewById(R.id.serviceIcon);
		 serviceTip = (TextView) findViewById(R.id.serviceTip);
		 confirmOrder = (LinearLayout) findViewById(R.id.confirmOrder);
		 err_con=(TextView)findViewById(R.id.err_con);
		 dingjinBox = (RelativeLayout) findViewById(R.id.dingjinBox);
		 title_name=(TextView)findViewById(R.id.message_title_name);
		 storeNum = (TextView) findViewById(R.id.storeNum);
		 title_name.setText("確認訂單");
		 back_btn=(ImageView)findViewById(R.id.message_back_btn);
		 pay_price_select = (RelativeLayout) findViewById(R.id.pay_price_select);
		 select_pay_price_box = (RelativeLayout) findViewById(R.id.select_pay_price_box);
		 zfb_box = (RelativeLayout) findViewById(R.id.zfb_box);
		 select_price_box = (LinearLayout) findViewById(R.id.select_price_box);
		 imgs_box = (LinearLayout) findViewById(R.id.imgs_box);
		 close_select_btn = (ImageView) findViewById(R.id.close_select_btn);
		 pay_all_money = (TextView) findViewById(R.id.pay_all_money);
		 pay_half_money = (TextView) findViewById(R.id.pay_half_money);
		 pay_money_text = (TextView) findViewById(R.id.pay_money_text);
		 goodsPrice = (TextView) findViewById(R.id.goodsPrice);
		 special_money = (TextView) findViewById(R.id.special_money);
		 depositPrice = (TextView) findViewById(R.id.depositPrice);
		 pay_way = (TextView) findViewById(R.id.pay_way);
		 selCouponMoney = (TextView) findViewById(R.id.selCouponMoney);
		 coupon_count = (TextView) findViewById(R.id.coupon_count);
		 to_select_coupon = (RelativeLayout) findViewById(R.id.to_select_coupon);
		 to_select_store = (RelativeLayout) findViewById(R.id.to_select_store);
		 coupon_money_box = (RelativeLayout) findViewById(R.id.coupon_money_box);
		 promotion_money_box = (RelativeLayout) findViewById(R.id.promotion_money_box);
		 promotion_money = (TextView) findViewById(R.id.promotion_money);
		 order_submit = (TextView) findViewById(R.id.order_submit);
		 warm_tip_bg = (RelativeLayout) findViewById(R.id.warm_tip_bg);
		 many_good = (RelativeLayout) findViewById(R.id.many_good);
		 close_warm_tip = (ImageView) findViewById(R.id.close_warm_tip);
		 not_tip_again_box = (LinearLayout) findViewById(R.id.not_tip_again_box);
		 single_good = (LinearLayout) findViewById(R.id.single_good);
		 not_tip_img = (ImageView) findViewById(R.id.not_tip_img);
		 storeType = 2;
		 store_address = (TextView) findViewById(R.id.store_address);
		 store_name = (TextView) findViewById(R.id.store_name);
		 person_name = (TextView) findViewById(R.id.person_name);
		 phone_num = (TextView) findViewById(R.id.phone_num);
		 select_people_box = (RelativeLayout) findViewById(R.id.select_people_box);
		 no_person_box = (RelativeLayout) findViewById(R.id.no_person_box);
		 pay_all_box = (LinearLayout) findViewById(R.id.pay_all_box);
		 store_pay_box = (LinearLayout) findViewById(R.id.store_pay_box);
		 half_depositPrice = (TextView) findViewById(R.id.half_depositPrice);
		 store_pay_money = (TextView) findViewById(R.id.store_pay_money);
		 tip_text = (TextView) findViewById(R.id.tip_text);
		 goods_num = (TextView) findViewById(R.id.goods_num);
		 warm_tip_text = (TextView) findViewById(R.id.warm_tip_text);
		 couponCard_count = (TextView) findViewById(R.id.couponCard_count);
		 couponPoint_count = (TextView) findViewById(R.id.couponPoint_count);
		 confirmPointSaveMoney = (TextView) findViewById(R.id.confirmPointSaveMoney);
		 confirmCardSaveMoney = (TextView) findViewById(R.id.confirmCardSaveMoney);
		 selCouponCardMoney = (TextView) findViewById(R.id.selCouponCardMoney);
		 selCouponCard = (RelativeLayout) findViewById(R.id.selCouponCard);
		 orderPointSaveBox = (RelativeLayout) findViewById(R.id.orderPointSaveBox);
		 orderCardSaveBox = (RelativeLayout) findViewById(R.id.orderCardSaveBox);
		 fanLiPointTipAlert = (RelativeLayout) findViewById(R.id.fanLiPointTipAlert);
		 trade_price = (TextView) findViewById(R.id.byself_item_price);
		 trade_num = (TextView) findViewById(R.id.byself_item_num);
		 trade_title = (TagAndTextView) findViewById(R.id.byself_item_title);
		 trade_img = (ImageView) findViewById(R.id.byself_item_img);
		 fanLiPointTip = (ImageView) findViewById(R.id.fanLiPointTip);
		 closeFanLiAlert = (TextView) findViewById(R.id.closeFanLiAlert);
		 fanLiAlertRule = (TextView) findViewById(R.id.fanLiAlertRule);
		 selCouponPointMoney = (TextView) findViewById(R.id.selCouponPointMoney);
		 fanLi_activity = (TextView) findViewById(R.id.fanLi_activity);
		 selCouponPointIcon = (ImageView) findViewById(R.id.selCouponPointIcon);
		 scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		 main_box = (LinearLayout) findViewById(R.id.main_box);
		 tip_box = (RelativeLayout) findViewById(R.id.tip_box);
		 tip_img = (LinearLayout) findViewById(R.id.tip_img);		 
		 
		 // This local hides the myPre field, which is assigned in onActivityResult.
		 SharedPreferences myPre = this.getSharedPreferences("userInfo",MODE_PRIVATE);
	     SharedPreferences.Editor editor= myPre.edit();
	     // Reset so that a stale coupon choice or order-created flag from an earlier visit does
	     // not carry over. Without it, onResume could jump straight to the order detail screen.
	     editor.putString("selectCouponId", "");
	     editor.putBoolean("isCreateOrderSuccess", false);
		 editor.commit();
		 // A non-empty "user" string counts as logged in. onResume and sendHttpRequest use the
		 // same test.
		 if(!myPre.getString("user", "").equals("")){
				token = myPre.getString("token", "");
				userId = myPre.getString("userId", "");
				String getGoodsDataUrl;
		    	myCartIdPre = this.getSharedPreferences("myCartIdPre", this.MODE_PRIVATE);
		    	// The saved cartIdSel value is sent unchanged in the goods, settlement, coupon and
		    	// submit URLs.
		    	cartIds = myCartIdPre.getString("cartIdSel","");
				 //获得商品的信息
		    	response = new StringBuilder();
			 	// sendHttpRequest appends "&token=" itself, so each URL built here must already
			 	// contain a query string.
			 	getGoodsDataUrl = baseUrl+"/order/cart?cartIds="+cartIds+"&appkey="+appkey;
			 	sendHttpRequest(getGoodsDataUrl,good_num,"GET",response);

			 	response_custom = new StringBuilder();
			 	String getCustomSetUrl = baseUrl+"/systemset/detail?appkey="+appkey;
			 	sendHttpRequest(getCustomSetUrl,custom_num,"GET",response_custom);
			 	
			 	//获取默认为收件人得的信息
			 	response_people_address = new StringBuilder();
			 	String getGoodsDataUrl1 = baseUrl+"/address/default?appkey="+appkey+"&userId="+userId+"&token="+token;
			 	sendHttpRequest(getGoodsDataUrl1,people_address_num,"GET",response_people_address);
			 	
			 	//获取选择门店的地址信息
			 	response_address = new StringBuilder();
			 	String getGoodsDataUrl2 = baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId;
			 	sendHttpRequest(getGoodsDataUrl2,address_num,"GET",response_address);
			 	
			 	// Points start off, which matches useRebate 0 in the first coupon request.
			 	selCouponPointIcon.setImageResource(R.drawable.address_gou_nor); 
			 	selCouponPointMoney.setText("不使用");
			 	selCouponPointMoney.setTextColor(0xFFA8A8A8);
			 	isUsePoint = false;
		 }else{
			 	// Remembers the origin for the login flow, then leaves this page.
			 	editor.putString("whichClass", "buyCart");
				editor.commit();
				Intent intent = new Intent(ConfirmOrderByself.this,LoginActivity.class);
				startActivity(intent);
				finish();
		 }
	}
	/**
	 * Shows the first-purchase tip over the payment-mode row, only when a deposit option exists
	 * and isFirstBuy is still true. It waits for the next layout pass so heights are measured, and
	 * the listener removes itself, so each call acts once. Several replies call this method, and
	 * each registers its own one-shot listener.
	 */
	private void first_buy(){
		if(percent > 0){
			ViewTreeObserver getcartBottomH = main_box.getViewTreeObserver();
			 getcartBottomH.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){  
		            @Override  
		            public void onGlobalLayout() {  
		            	main_box.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            	boolean isFirstOpen = ConfirmOrderByself.this.getSharedPreferences("userInfo",MODE_PRIVATE).getBoolean("isFirstBuy", true);
		    			if(isFirstOpen){
		    				int height = scroll_view.getHeight();
		            		int mean_height = main_box.getMeasuredHeight();
		            		// How far the content overflows the scroll view. The value is negative
		            		// when everything fits.
		            		int offset = mean_height - height;
		            		// When the content fits, nothing scrolls and the tip image is moved
		            		// with margins to line up with the row. When it overflows, the page
		            		// scrolls to the bottom and the tip is shown as laid out.
		            		if(offset < 0){
		            			offset = 0;
		            			tip_box.setVisibility(View.VISIBLE);
		            			// Scale factor from screen width: 480, 720, 1080 and 1440 pixels
		            			// give 1 to 4, and any other width keeps 1.
		            			int danwei = 1;
		            			switch(Width){
		            				case 480:
		            					danwei = 1;
		            					break;
		            				case 720:
		            					danwei = 2;
		            					break;
		            				case 1080:
		            					danwei = 3;
		            					break;
		            				case 1440:
		            					danwei = 4;
		            					break;
		            			}
		            			float site = pay_price_select.getTop();
		            			// Example at 1080 px wide (factor 3), with the row's top at 600,
		            			// offset 0 and a 1920 px screen: H = 600 + 144 = 744, the bottom
		            			// margin is 1920 - 744 - 291 = 885 and the top margin is 744 - 621
		            			// = 123.
		            			float H = site - offset + 48*danwei;//offsetY
		            			int bottomH = (int) (Height - H - 97*danwei);//底部
		            			int topH = (int) (H - 207*danwei);//立即购买顶部宽度
		            			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);  
		            			lp.setMargins(0, topH, 0,  bottomH);
		            			tip_img.setLayoutParams(lp); 
		            		}else{
		            			scroll_view.scrollTo(0, offset);
		            			tip_box.setVisibility(View.VISIBLE);
		            		}
		    			}
		            }
		        });  
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order_byself);
		// Read before initial(), which builds every request URL from these two values.
		baseUrl = this.getResources().getString(R.string.baseurl);
		appkey = this.getResources().getString(R.string.appkey);
		mySystemPre = this.getSharedPreferences("mySystemPre", this.MODE_PRIVATE);
		systemSet = mySystemPre.getString("systemSet", "");
		initial();
		// Fetches the warm-tip text shown before submitting. Its reply also decides whether
		// notTipAgain is reset.
		getAlertData = new StringBuilder();//门店自提弹窗提示
		String getAlertUrl = baseUrl + "/system/params/apppopup?name=store&appkey=" + appkey;
		sendHttpRequest(getAlertUrl,getAlertStatus,"GET",getAlertData);
		// Runs after initial(). first_buy reads Width and Height only in a later layout pass,
		// after the network replies.
		getScreenWidthAndHeight();
		back_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		 		 finish();
			}
		});
		//点击选择价格
		pay_price_select.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				serviceTip.setVisibility(View.GONE);
				select_box_show_close(true);
			}
		});
		// Shows the fee tip beside the icon, with its top-left placed 97 dp left of and 88 dp
		// above the icon's screen position. The tip's layout params must be FrameLayout ones, or
		// the cast fails.
		serviceIcon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				int[] location = new int[2];
                serviceIcon.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
				serviceTip.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams layoutParams =
						(FrameLayout.LayoutParams) serviceTip.getLayoutParams();
				layoutParams.setMargins(x-UiUtils.dipToPx(ConfirmOrderByself.this, 97), y-UiUtils.dipToPx(ConfirmOrderByself.this, 88), 0, 0);
				serviceTip.setLayoutParams(layoutParams);
			}
		});
		// Toggles rebate points. It flips useRebate, the check icon and the label, then asks again
		// for default coupons, because the coupon request carries useRebate.
		selCouponPointMoney.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!isGetMoneyFinish){
					return;
				}
				// Blocks further toggles until the settlement response arrives. The chain is
				// getCouponCanUse(), then money_coupon, then getMoney(), then money_num, and
				// money_num sets isGetMoneyFinish back to true, as does a failure of either
				// request.
				isGetMoneyFinish = false;
				if(isUsePoint){
					useRebate = 0;
					selCouponPointIcon.setImageResource(R.drawable.address_gou_nor); 
					selCouponPointMoney.setText("不使用");
					selCouponPointMoney.setTextColor(0xFFA8A8A8);
				}else{
					useRebate = 1;
					selCouponPointIcon.setImageResource(R.drawable.address_gou_sel);
					selCouponPointMoney.setText("使用");
					selCouponPointMoney.setTextColor(0xFF333333);
				}
				// Flipped after the branch, so the branch above still reads the old state.
				isUsePoint = isUsePoint == true ? false : true;
				getCouponCanUse();
			}
		});
		// The same toggle as the label above, bound to the check icon and sharing the same guard.
		selCouponPointIcon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!isGetMoneyFinish){
					return;
				}
				isGetMoneyFinish = false;
				if(isUsePoint){
					useRebate = 0;
					selCouponPointIcon.setImageResource(R.drawable.address_gou_nor); 
					selCouponPointMoney.setText("不使用");
					selCouponPointMoney.setTextColor(0xFFA8A8A8);
				}else{
					useRebate = 1;
					selCouponPointIcon.setImageResource(R.drawable.address_gou_sel);
					selCouponPointMoney.setText("使用");
					selCouponPointMoney.setTextColor(0xFF333333);
				}
				isUsePoint = isUsePoint == true ? false : true;
				getCouponCanUse();
			}
		});
		//点击外部删除提示
		confirmOrder.setOnTouchListener(new View.OnTouchListener(){
			// Returns false, so after the fee tip is hidden the touch still reaches scrolling and
			// the child views.
			public boolean onTouch(View v, MotionEvent event) {
				serviceTip.setVisibility(View.GONE);
				return false;
			}
		});
		//点击外部删除提示
		scroll_view.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				serviceTip.setVisibility(View.GONE);
				return false;
			}
		});
		//点击背景收起选择价格
		select_pay_price_box.setOnTouchListener(new View.OnTouchListener(){
			// Touching the backdrop closes the payment-mode panel. Returning false leaves the
			// event to other handlers.
			public boolean onTouch(View arg0, MotionEvent arg1) {
				select_box_show_close(false);
				return false;
			}
		});
		// An empty click listener makes the panel consume taps, so taps inside it do not reach the
		// backdrop listener that closes it.
		select_price_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			}
		});
		close_select_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				select_box_show_close(false);
			}
		});
		pay_all_money.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				pay_all_click();
			}
		});
		pay_half_money.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				pay_half_click();
			}
		});
		// Submit. Without a recipient or a store, it sends the user to whatever is missing instead
		// of sending the order.
		order_submit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(address_id == null || storeId.equals("")){
					// An empty or "-1" store opens StoreSel as request 7. Otherwise the store is
					// set and the recipient is missing, so a toast asks for it.
					if(storeId.equals("") || storeId.equals("-1")){
						Intent intent = new Intent(ConfirmOrderByself.this,StoreSel.class);
						Bundle bundle = new Bundle();
						bundle.putString("selectStoreId", storeId);
						bundle.putString("storeList", String.valueOf(storeList));
			        	intent.putExtras(bundle);
						startActivityForResult(intent,7);
					}else{
						UiUtils.showToast(ConfirmOrderByself.this, "請先填寫提貨人信息");
					}
					return;	
				}
				// Blocks a second submit until the reply is handled or the request fails.
				if(!submitFinish){
					return;
				}
				submitFinish = false;
				serviceTip.setVisibility(View.GONE);
				SharedPreferences myPre = ConfirmOrderByself.this.getSharedPreferences("userInfo",MODE_PRIVATE);
				// With notTipAgain set, the order is sent at once. Otherwise the warm tip opens
				// and its close button sends the order, and submitFinish stays false in between.
				boolean notTipAgain = myPre.getBoolean("notTipAgain", false);
				if(notTipAgain){
					warm_tip_bg.setVisibility(View.GONE);
					double point = 0;
					if(isUsePoint){
						point = usableRebateValue;
					}
					response_submit = new StringBuilder();
					// Points are sent as the whole usable balance when the toggle is on, and
					// remarks is always empty.
					String getGoodsDataUrl = baseUrl+"/order/add?userId="+userId+"&appkey="+appkey+"&cartids="+cartIds+"&addressId="+address_id+"&userCouponId="+selectCouponId+"&storeId="+storeId+
									 "&remarks="+""+"&storeType="+storeType+"&rebateCardId="+selectCouponCardId+"&rebateValue="+point;
					sendHttpRequest(getGoodsDataUrl,submit_num,"PUT",response_submit);
				}else{
					warm_tip_bg.setVisibility(View.VISIBLE);
				}
			 }
		});
		// Opens the coupon picker with the current choice. A result with code 6 comes back as
		// request 5 in onActivityResult.
		to_select_coupon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,SelectCouponList.class);
				Bundle bundle = new Bundle();
				bundle.putString("selectCouponId", selectCouponId);
				bundle.putString("couponList", String.valueOf(couponList));
				intent.putExtras(bundle);
				startActivityForResult(intent,5);
			 }
		});
		// Store picker: request 7, expecting result code 8.
		to_select_store.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,StoreSel.class);
				Bundle bundle = new Bundle();
				 bundle.putString("selectStoreId", storeId);
				 bundle.putString("storeList", String.valueOf(storeList));
		         intent.putExtras(bundle);
				startActivityForResult(intent,7);
				ConfirmOrderByself.this.overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}
		});
		// Exchange-coupon picker: request 6, expecting result code 7. It gets the current card id,
		// goodsInActivity and the card list.
		selCouponCard.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,CouponCardSel.class);
				Bundle bundle = new Bundle();
				bundle.putString("selectCouponCardId", selectCouponCardId);
				bundle.putInt("goodsInActivity", goodsInActivity);
				bundle.putString("couponCardList", String.valueOf(couponCardList));
				intent.putExtras(bundle);
				startActivityForResult(intent,6);
				ConfirmOrderByself.this.overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}
		});
		// Opens the full goods list from the thumbnail strip shown for carts with several goods,
		// passing the "isZiti" extra as given.
		many_good.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,OrderGoodList.class);
				Bundle bundle = new Bundle();
				bundle.putString("isZiti", "ziti");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		fanLiPointTip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				fanLiPointTipAlert.setVisibility(View.VISIBLE);
			}
		});
		closeFanLiAlert.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				fanLiPointTipAlert.setVisibility(View.GONE);
			}
		});
		// An empty listener, so taps on the alert body are consumed and do not reach the views
		// beneath it.
		fanLiPointTipAlert.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			}
		});
		// Dismissing the tip saves isFirstBuy as false, so first_buy never shows it again while
		// that preference stays.
		tip_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				serviceTip.setVisibility(View.GONE);
				SharedPreferences myPre = ConfirmOrderByself.this.getSharedPreferences("userInfo",MODE_PRIVATE);
				SharedPreferences.Editor editor= myPre.edit();
				editor.putBoolean("isFirstBuy", false);
				editor.commit();
				tip_box.setVisibility(View.GONE);
			}
		});
		// Consumes taps on the warm tip's backdrop, so only the close button dismisses it.
		warm_tip_bg.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			}
		});
		// Closing the warm tip stores the checkbox choice and then sends the order with the same
		// URL the submit button builds.
		close_warm_tip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				SharedPreferences myPre = ConfirmOrderByself.this.getSharedPreferences("userInfo",MODE_PRIVATE);
				SharedPreferences.Editor editor= myPre.edit();
				editor.putBoolean("notTipAgain", is_not_tip_again);
				editor.commit();
				warm_tip_bg.setVisibility(View.GONE);
				response_submit = new StringBuilder();
				double point = 0;
				if(isUsePoint){
					point = usableRebateValue;
				}
				String getGoodsDataUrl = baseUrl+"/order/add?userId="+userId+"&appkey="+appkey+"&cartids="+cartIds+"&addressId="+address_id+"&userCouponId="+selectCouponId+"&storeId="+storeId+
						 "&remarks="+""+"&storeType="+storeType+"&rebateCardId="+selectCouponCardId+"&rebateValue="+point;
				sendHttpRequest(getGoodsDataUrl,submit_num,"PUT",response_submit);
			}
		});
		// Only flips the checkbox. Nothing is saved until the tip is closed.
		not_tip_again_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(is_not_tip_again){
					not_tip_img.setImageResource(R.drawable.address_gou_nor); 
					is_not_tip_again = false;
				}else{
					not_tip_img.setImageResource(R.drawable.address_gou_sel); 
					is_not_tip_again = true;
				}
			}
		});
		// Recipient picker: request 1, expecting result code 2 with the address id in "data".
		select_people_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				serviceTip.setVisibility(View.GONE);
				Intent intent = new Intent(ConfirmOrderByself.this,AddressAdministration.class);
				startActivityForResult(intent,1);
			}
		});
		// Add-address screen: request 2, expecting result code 3, after which the default address
		// is reloaded.
		no_person_box.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmOrderByself.this,AddNewAddress.class);
				startActivityForResult(intent,2);
			}
		});
	}
	
	//全款支付
	public void pay_all_click(){
		// Full-payment mode sets storeType 2 and hides the deposit rows. Settlement is then
		// fetched directly with getMoney, skipping the coupon request.
		serviceTip.setVisibility(View.GONE);
		dingjinBox.setVisibility(View.GONE);
		select_box_show_close(false);
		storeType = 2;
		pay_all_money.setBackgroundResource(R.drawable.red_btn_bg);
		pay_half_money.setBackgroundResource(R.drawable.red_border_radius_bg);
		pay_half_money.setTextColor(0xFFE31436);
		pay_all_money.setTextColor(0xFFFFFFFF);
		getMoney();
		pay_money_text.setText("全款支付");
		pay_way.setText("全款:");
		pay_all_box.setVisibility(View.VISIBLE);
		store_pay_box.setVisibility(View.GONE);
		serviceTip.setText("根據支付寶相關規定，每筆訂單收取商品金額"+serviceFeePercent+"%的手續費，如有疑問請聯系客服。");
	}
	
	//定金支付
	public void pay_half_click(){
		// Deposit mode sets storeType 1 and shows the deposit rows. The label uses percent, so 30
		// gives "30%定金".
		serviceTip.setVisibility(View.GONE);
		dingjinBox.setVisibility(View.VISIBLE);
		select_box_show_close(false);
		storeType = 1;
		response_money = new StringBuilder();
		pay_half_money.setBackgroundResource(R.drawable.red_btn_bg);
		pay_all_money.setBackgroundResource(R.drawable.red_border_radius_bg);
		pay_half_money.setTextColor(0xFFFFFFFF);
		pay_all_money.setTextColor(0xFFE31436);
		getMoney();
		pay_money_text.setText(""+percent+"%定金");
		pay_way.setText("定金:");
		pay_all_box.setVisibility(View.GONE);
		store_pay_box.setVisibility(View.VISIBLE);
		serviceTip.setText("根據支付寶相關規定，每筆訂單收取定金的"+serviceFeePercent+"%的手續費，如有疑問請聯系客服。");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume under the same page name.
		TCAgent.onPageEnd(this, "门店自提提交订单");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the page rereads the login state and credentials before anything else.
		SharedPreferences myPre = this.getSharedPreferences("userInfo",MODE_PRIVATE);
		if(!myPre.getString("user", "").equals("")){//只有登陆的时候才可以提交
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			TCAgent.onPageStart(this, "门店自提提交订单");
			serviceTip.setVisibility(View.GONE);
			// Set by a successful submit. Once seen, it is cleared and the page hands over to
			// OrderStoreDetail, so coming back from PayCenter does not show this form again.
			boolean isCreateOrderSuccess = myPre.getBoolean("isCreateOrderSuccess", false);
			SharedPreferences.Editor editor= myPre.edit();
			if(isCreateOrderSuccess){//订单已生成则跳转到订单详情并关闭本页
				editor.putBoolean("isCreateOrderSuccess", false);
				Intent intent = new Intent(ConfirmOrderByself.this,OrderStoreDetail.class);
				startActivity(intent);
				editor.commit();
				finish();
			}
			editor.commit();
		}
	}
	//请求地址后会追加当前的token
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response) {
		// Runs one request on a new worker thread, appends the body line by line without line
		// breaks to the given builder, then posts num to myHandler. The token is reread from
		// preferences and appended, so address must already hold a query string. With no logged-in
		// user, nothing is sent: the login screen opens and this page finishes. A failed request
		// posts no message, so its handler case never runs, and only submit, coupon and settlement
		// failures release their guards.
		final SharedPreferences myPre = this.getSharedPreferences("userInfo",MODE_PRIVATE);
		 token = myPre.getString("token", "");
		 if(myPre.getString("user", "").equals("")){
				SharedPreferences afterLogin = this.getSharedPreferences("afterLogin",MODE_PRIVATE);
				SharedPreferences.Editor editor= afterLogin.edit();
				editor.putString("whichClass", "buyCart");
				editor.commit();
				Intent intent = new Intent(ConfirmOrderByself.this,LoginActivity.class);
				startActivity(intent);
				finish();
		 }else{
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	                HttpURLConnection connection = null;
	                try {
	                	// For example, "…/systemset/detail?appkey=K" becomes
	                	// "…/systemset/detail?appkey=K&token=T".
	                	URL url = new URL(address + "&token=" + token);
	                	connection = (HttpURLConnection)url.openConnection();
	                	connection.setRequestMethod(way);
	                	// Connect and read limits of 8 seconds. A timeout lands in the catch like
	                	// any other failure.
	                	connection.setConnectTimeout(8000);
	                	connection.setReadTimeout(8000);
	                	connection.connect();
	                	InputStream in = connection.getInputStream();
	                	BufferedReader reader = new BufferedReader(
	                			new InputStreamReader(in,"UTF-8"));
	                	String line;
	                	while((line = reader.readLine()) != null){
	                		response.append(line);
	                	}
	                	// Sent only after the whole body is read, so the handler sees a complete
	                	// buffer.
	                	Message message = new Message();
	                	message.what = num;
		                myHandler.sendMessage(message);
	                }catch(Exception e){
	                	// Flag changes go through myHandler.post so they happen on the main
	                	// thread, where the listeners read them.
	                	if(num == submit_num){
	                		myHandler.post(new Runnable() {
	                			public void run() {
	                				submitFinish = true;
	                			}
	                		});
	                	}
	                	// A failed coupon or settlement request unlocks the points toggle again.
	                	if(num == money_coupon || num == money_num){
	                		myHandler.post(new Runnable() {
	                			public void run() {
	                				isGetMoneyFinish = true;
	                			}
	                		});
	                	}
	                } finally {
	                    if(connection != null){
	                        connection.disconnect();
	                    }
	                }
	            }
	        }).start();
		 }
    }
	/**
	 * Created as a field on the main thread, so every case runs there and may touch views. Each
	 * case reads its own buffer field, parses the JSON and mostly acts on result 0. A
	 * JSONException is printed and ends the case.
	 */
	private Handler myHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case good_num:
				try {
					String data = response.toString();
					JSONObject jsonObject = null;
					JSONObject proData;
					JSONObject shoppingCart;
					jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
						JSONArray idcardList = jsonObject.getJSONArray("orderShoppingCarts");
						// With more than one cart entry, the page shows thumbnails and a total
						// count: quantities 2 and 3 show "共5件". An empty list fails at index 0 in
						// the other branch, and that exception is caught.
						if(idcardList.length() > 1){
							LayoutInflater mInflater = LayoutInflater.from(ConfirmOrderByself.this);
							single_good.setVisibility(View.GONE);
		            		many_good.setVisibility(View.VISIBLE);
		            		imgs_box.removeAllViews();
		            		View imgV;
		            		int num = 0;
		            		for(int i=0;i<idcardList.length();i++){
		            			JSONObject cartObject = idcardList.getJSONObject(i);
		            			proData = cartObject.getJSONObject("goodinfo");
		            			shoppingCart = cartObject.getJSONObject("shoppingCart");
		            			imgV = mInflater.inflate(R.layout.order_img_item, null);
		                		ImageView img = (ImageView)imgV.findViewById(R.id.pro_img);
		                		Picasso.with(ConfirmOrderByself.this)
		            			.load(proData.getString("imgpath"))
		            			.placeholder(R.drawable.zheng_zhangwei)
		            			.into(img);
		                		num = num + shoppingCart.getInt("quantity");
		                		imgs_box.addView(imgV);
		            		}
		            		goods_num.setText("共"+num+"件");
						}else{
							single_good.setVisibility(View.VISIBLE);
		            		many_good.setVisibility(View.GONE);
		            		JSONObject proData1 = idcardList.getJSONObject(0);
		            		proData = proData1.getJSONObject("goodinfo");
		            		shoppingCart = idcardList.getJSONObject(0).getJSONObject("shoppingCart");
		            		String url = proData.getString("imgpath");
		            		Picasso.with(ConfirmOrderByself.this)
	            			.load(url)
	            			.placeholder(R.drawable.zheng_zhangwei)
	            			.into(trade_img);
		            		// goodsInActivity 0 shows the plain title, and any other value
		            		// prefixes an "活動" tag.
		            		if(idcardList.getJSONObject(0).optInt("goodsInActivity") == 0){
		            			trade_title.setText(proData.optString("title"));
		            		}else{
		            			trade_title.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
		            			trade_title.setSingleTagAndContent("活動"," "+proData.optString("title"));
		            		}
		            		trade_price.setText("￥"+proData.optString("priceApp"));
		            		trade_num.setText("x"+shoppingCart.optInt("quantity"));
						}
						
			    		// Checks the first-purchase tip again now that the goods area has its
			    		// height.
			    		first_buy();
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case money_num:
				// Cleared before parsing, so even an unreadable reply unlocks the points toggle.
				isGetMoneyFinish = true;
				try {
					String data = response_money.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
	                	goodsPrice.setText("￥"+jsonObject.getDouble("goodsPrice"));
	                	// Zero discounts hide their rows, and nonzero ones show as a minus amount.
	                	if(jsonObject.getDouble("savePrice") == 0){
	                		coupon_money_box.setVisibility(View.GONE);
	                	}else{
	                		special_money.setText("—￥"+jsonObject.getDouble("savePrice"));
		                	coupon_money_box.setVisibility(View.VISIBLE);
	                	}
	                	if(jsonObject.getDouble("activitySavePrice") == 0){
	                		promotion_money_box.setVisibility(View.GONE);
	                	}else{
	                		promotion_money.setText("—￥"+jsonObject.getDouble("activitySavePrice"));
	                		promotion_money_box.setVisibility(View.VISIBLE);
	                	}
	                	fanLiAlertRule.setText(jsonObject.optString("regulations"));
	                	
	                	dingjinPrice.setText("￥"+jsonObject.getDouble("orderBasePrice"));
	                	if(jsonObject.optDouble("servicePrice") == 0){
	                		zfb_box.setVisibility(View.GONE);
	                	}else{
	                		zfb_box.setVisibility(View.VISIBLE);
		                	servicePrice.setText("￥"+jsonObject.getDouble("servicePrice"));
	                	}
	                	depositPrice.setText("￥"+jsonObject.getDouble("depositPrice"));
	                	half_depositPrice.setText("￥"+jsonObject.getDouble("depositPrice"));
	                	// Amount left to pay at the store: actualPrice 500 and depositPrice 150
	                	// give 350, which is formatted by TwoZero.
	                	double wait_pay_money = jsonObject.getDouble("actualPrice")-jsonObject.getDouble("depositPrice");
	                	TwoZero twoZero = new TwoZero(wait_pay_money);
	                	store_pay_money.setText("￥"+twoZero.SaveTwoZero());
	                	
	                	if(jsonObject.optDouble("rebateValue") == 0){
	                		orderPointSaveBox.setVisibility(View.GONE);
	                	}else{
	                		orderPointSaveBox.setVisibility(View.VISIBLE);
		                	confirmPointSaveMoney.setText("—￥"+jsonObject.optDouble("rebateValue"));
	                	}
	                	
	                	if(jsonObject.optDouble("rebateCardPrice") == 0){
	                		orderCardSaveBox.setVisibility(View.GONE);
	                	}else{
	                		orderCardSaveBox.setVisibility(View.VISIBLE);
	                		confirmCardSaveMoney.setText("—￥"+jsonObject.optDouble("rebateCardPrice"));
	                	}
	                	first_buy();
	                }else if(result == 400 && !isHasAlert){
	                	SharedPreferences.Editor editorlogin= getSharedPreferences("userInfo",MODE_PRIVATE).edit();
    					editorlogin.putString("user", "");
    					editorlogin.commit();
	                	isHasAlert = true;
	                	new AlertDialog.Builder(ConfirmOrderByself.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
							.setPositiveButton("重新登录",new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog,int which){
							    	isHasAlert = false;
							    	SharedPreferences afterLogin = ConfirmOrderByself.this.getSharedPreferences("afterLogin",MODE_PRIVATE);
							    	SharedPreferences.Editor editor= afterLogin.edit();
							    	editor.putString("whichClass", "buyCart");
									editor.commit();
							    	Intent intent = new Intent(ConfirmOrderByself.this,LoginActivity.class);
									startActivity(intent);
									finish();
							    }}).show();
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case money_coupon:
				try {
					String data = response_coupon.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
	                	JSONObject jsonObjectCoupon=jsonObject.getJSONObject("data");
	                	// Activity goods: points and exchange coupons are hidden and marked
	                	// unusable, and isUsePoint is forced off, so settlement sends no points.
	                	goodsInActivity = jsonObjectCoupon.optInt("goodsInActivity");
	                	if(jsonObjectCoupon.optInt("goodsInActivity") == 1){
	                		selCouponPointIcon.setVisibility(View.GONE);
	                		selCouponPointMoney.setVisibility(View.GONE);
	                		couponCard_count.setVisibility(View.GONE);
	                		fanLi_activity.setVisibility(View.VISIBLE);
	                		fanLi_activity.setText("不可用於活動商品");
	                		selCouponCardMoney.setVisibility(View.VISIBLE);
	                		selCouponCardMoney.setText("不可用於活動商品");
	                		selCouponCardMoney.setTextColor(0xFFA8A8A8);
	                		isUsePoint = false;
	                	}else{
	                		/*兑换券*/
		                	if(jsonObjectCoupon.getInt("usableRebateCardCount")==0){
		                		couponCard_count.setVisibility(View.GONE);
		                		selCouponCardMoney.setTextColor(0xFFA8A8A8);
		                		selCouponCardMoney.setText("無可用");
		                	}else{
		                		String couponCard = new StringBuilder(String.valueOf(jsonObjectCoupon.getInt("usableRebateCardCount"))).toString();
			                	couponCard_count.setVisibility(View.VISIBLE);
		                		selCouponCardMoney.setTextColor(0xFF333333);
			                	couponCard_count.setText(couponCard + "張可用");
			                	if(useRebateCard == 1){
				                	selectCouponCardId = jsonObjectCoupon.optString("defaultRebateCardId");
				                	selCouponCardMoney.setText("—" + jsonObjectCoupon.getString("savePercent")+"商品總價");
			                	}else{
			                		selectCouponCardId = "";
			                		selCouponCardMoney.setText("未使用");
			                	}
		                	}
	                	}
	                	
	                	/*代金券*/
	                	if(jsonObjectCoupon.getInt("usableCouponCount")==0){
	                		selCouponMoney.setTextColor(0xFFA8A8A8);
	                		selectCouponId = "";
	                		coupon_count.setVisibility(View.GONE);
	                		selCouponMoney.setText("無可用");
	                	}else{
	                		// Keeps the coupon chosen before while it is usable, and none after the
	                		// user cleared it (useCoupon 0). Otherwise picks the coupon with the
	                		// largest "money". Because the comparison is strict, the first of
	                		// several equal amounts wins. If no entry is above 0, selectCouponId
	                		// keeps its previous value and the label shows "—￥0.0".
	                		double maxMoney = 0;
	                		String chosenCouponId = selectCouponId;
	                		for(int i=0;useCoupon == 1 && i<jsonObjectCoupon.optJSONArray("couponList").length();i++){
	                			if(jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optString("id").equals(chosenCouponId)){
	                				maxMoney = jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money");
	                				selectCouponId = chosenCouponId;
	                				break;
	                			}
	                			if(jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money") > maxMoney){
	                				maxMoney = jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optDouble("money");
	                				selectCouponId = jsonObjectCoupon.optJSONArray("couponList").getJSONObject(i).optString("id");
	                			}
			                }
	                		String coupon = new StringBuilder(String.valueOf(jsonObjectCoupon.getInt("usableCouponCount"))).toString();
			                coupon_count.setVisibility(View.VISIBLE);
			                coupon_count.setText(coupon + "張可用");
			                selCouponMoney.setText(useCoupon == 1 ? "—￥"+maxMoney : "未使用");
	                	}
	                	/*返利点*/
	                	usableRebateValue = jsonObjectCoupon.optDouble("usableRebateValue");
	                	couponPoint_count.setText("當前可用共"+usableRebateValue);
	                	couponList = jsonObjectCoupon.optJSONArray("couponList");
	                	couponCardList = jsonObjectCoupon.optJSONArray("rebateCardList");
	                	// Settlement runs only now, so its URL carries the coupon and card ids
	                	// just chosen.
	                	getMoney();
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case address_num:
				try {
					String data = response_address.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
						// Takes the first store whose isDefault is 1, shows its bold name and
						// address through Html.fromHtml and keeps its id. If none is flagged,
						// storeId keeps its earlier value.
						JSONArray idcardList = jsonObject.getJSONArray("addressList");
						storeList = idcardList;
						for(int i=0;i<idcardList.length();i++){
							// optDouble compares the value as a number, so both 1 and 1.0 count as
							// default.
							if(idcardList.getJSONObject(i).optDouble("isDefault") == 1){
								String address_text = idcardList.getJSONObject(i).getString("province")+idcardList.getJSONObject(i).getString("city")+
							  			idcardList.getJSONObject(i).getString("county")+idcardList.getJSONObject(i).getString("detail");	
								String storeName = "<b>"+idcardList.getJSONObject(i).getString("name")+"</b>";
								store_address.setText(Html.fromHtml(storeName+"-"+address_text));
								storeNum.setVisibility(View.GONE);
								store_address.setTextColor(0xFF333333);
								storeId = idcardList.getJSONObject(i).getString("id");
								break;
							}
						}
						// Still no store, so a prompt asks the user to choose one, and a submit
						// tap will open StoreSel.
						if(storeId.equals("")){
							store_address.setText("請選擇提貨門店");
							storeNum.setVisibility(View.GONE);
							storeNum.setText("共"+idcardList.length()+"個門店可提貨");
							store_address.setTextColor(0xFFE41135);
						}else{
							storeNum.setVisibility(View.GONE);
							store_address.setTextColor(0xFF333333);
						}
	                	first_buy();
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case submit_num:
				// Cleared first, so any reply, good or bad, allows another submit.
				submitFinish = true;
				try {
					String data = response_submit.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
	                	JSONObject order = jsonObject.getJSONObject("order");
	                	// Total in cents, rounded to the nearest cent. For example, 123.45 becomes
	                	// 12345, and 1.15 becomes 115 although 1.15 * 100 is 114.99999999999999 as
	                	// a double.
	                	double total = order.optDouble("actualPrice") * 100;
	                	Order orderTc = Order.createOrder(order.optString("id"), (int) Math.round(total), "HKD");
	                	for(int i=0;i<order.optJSONArray("orderGoods").length();i++){
	                		JSONObject goodItem= order.optJSONArray("orderGoods").getJSONObject(i);
	                		double unitPrice = goodItem.optDouble("price") * 100;
	                		// The unit price is in cents too, so a price of 99.9 is recorded
	                		// as 9990.
	                		orderTc.addItem(goodItem.getString("goodinfoId"), "商品", goodItem.getString("title"), (int) Math.round(unitPrice), goodItem.optInt("quantity"));
	                	}
                		// Keeps the TCAgent order on the application object.
                		app.setTCOrder(orderTc);
                		// Saves the order JSON with fixed nowType and payWay markers under
                		// orderPayInfo.
                		SharedPreferences.Editor editorPay= getSharedPreferences("orderPayInfo",MODE_PRIVATE).edit();
						editorPay.putString("orderInfo", order.toString());
						editorPay.putString("nowType", "confirmOrder");
						editorPay.putString("payWay", "store");
						editorPay.commit();
	                	
	                	// isCreateOrderSuccess makes onResume move on to OrderStoreDetail on
	                	// return, and orderStoreId keeps the new order's id.
	                	SharedPreferences.Editor editor4= getSharedPreferences("userInfo",MODE_PRIVATE).edit();
						editor4.putBoolean("isCreateOrderSuccess", true);
						editor4.putInt("orderStoreId", order.getInt("id"));
						editor4.commit();
						   StringBuilder response_upSendOrder = new StringBuilder();
			        		try {
			        			PackageManager packageManager = getPackageManager();
			    				PackageInfo packageInfo;
								packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			                // Reports the order with device brand, model, channel and app version.
			                // It uses message code 66, which no handler case matches, so its reply
			                // is never parsed. If the package lookup fails, the report is skipped
			                // and the flow continues.
			                sendHttpRequest(baseUrl+"/orderanalysis/insert?"+
				    				"oa=0&appkey="+ appkey + "&orderId=" + order.getInt("id") + "&model=" + SystemUtil.getDeviceBrand() +
				    				"-" + SystemUtil.getSystemModel() + "&channel="+ ConfirmOrderByself.this.getResources().getString(R.string.channel) +
				    				"&versionNum="+ packageInfo.versionName, 66, "PUT", response_upSendOrder);
			                
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						// Opens payment without finishing this page. onResume closes it later
						// through isCreateOrderSuccess.
						Intent intent=new Intent(ConfirmOrderByself.this,PayCenter.class);
						startActivity(intent);
	                	app.setCartChange(true);
	                }else if(result == 2){
	                	// Results 2 to 5 and unlisted results show the banner for three seconds
	                	// through a delayed log_err_out. Results 2, 3 and unlisted ones clear
	                	// pageChange so the user stays, while 4 and 5 leave it as it is, so the
	                	// timeout can return to the cart.
	                	err_con.setText("對不起，您還未進行實名認證");
	                	log_err_hint.setVisibility(View.VISIBLE);
	                	log_err_hint.setAlpha(0.9f);
                        Message message = new Message();
                        message.what = log_err_out;
                        myHandler.sendMessageDelayed(message,3000);
                        pageChange = false;
	                }else if(result == 3){
	                	err_con.setText("對不起，您選擇的地址不存在");
	                	log_err_hint.setVisibility(View.VISIBLE);
	                	log_err_hint.setAlpha(0.9f);
                        Message message = new Message();
                        message.what = log_err_out;
                        myHandler.sendMessageDelayed(message,3000);
                        pageChange = false;
	                }else if(result == 4){
	                	err_con.setText("對不起，您選擇商品库存不足");
	                	log_err_hint.setVisibility(View.VISIBLE);
	                	log_err_hint.setAlpha(0.9f);
                        Message message = new Message();
                        message.what = log_err_out;
                        myHandler.sendMessageDelayed(message,3000);
	                }else if(result == 5){
	                	err_con.setText("對不起，您選擇商品搶光了");
	                	log_err_hint.setVisibility(View.VISIBLE);
	                	log_err_hint.setAlpha(0.9f);
                        Message message = new Message();
                        message.what = log_err_out;
                        myHandler.sendMessageDelayed(message,3000);
	                }else if(result == 400){
	                	SharedPreferences.Editor editorlogin= getSharedPreferences("userInfo",MODE_PRIVATE).edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
	                	new AlertDialog.Builder(ConfirmOrderByself.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
	    				.setPositiveButton("重新登录",new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog,int which){
	    				    	SharedPreferences afterLogin = ConfirmOrderByself.this.getSharedPreferences("afterLogin",MODE_PRIVATE);
	    				    	SharedPreferences.Editor editor= afterLogin.edit();
	    				    	editor.putString("whichClass", "buyCart");
	    						editor.commit();
	    				    	Intent intent = new Intent(ConfirmOrderByself.this,LoginActivity.class);
	    						startActivity(intent);
	    						finish();
	    				    }}).show();
			        }else{
			        	// Unlisted results show the server's msg text.
			        	err_con.setText(jsonObject.optString("msg"));
	                	log_err_hint.setVisibility(View.VISIBLE);
	                	log_err_hint.setAlpha(0.9f);
                        Message message = new Message();
                        message.what = log_err_out;
                        myHandler.sendMessageDelayed(message,3000);
                        pageChange = false;
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case verify_num:
				try {
					String data = response_verify.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
	                	JSONObject result_data = jsonObject.getJSONObject("data");
	                	int code = result_data.getInt("code");
	                	// Code 0 opens real-name verification. Code 1 submits an order whose URL
	                	// carries no store, card or points.
	                	if(code == 0){
							Intent intent= new Intent(ConfirmOrderByself.this,RealNameTestify.class);
							startActivity(intent);
	                	}else if(code == 1){
		                	response_submit = new StringBuilder();
		                	String getGoodsDataUrl = baseUrl+"/order/add?userId="+userId+"&appkey="+appkey+"&cartids="+cartIds+"&addressId="+address_id+"&userCouponId="+selectCouponId+
										 "&remarks="+""+"&storeType="+storeType;
							sendHttpRequest(getGoodsDataUrl,submit_num,"PUT",response_submit);
	                	}
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case custom_num:
				try {
					String data = response_custom.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
	                	JSONObject systemSet = jsonObject.getJSONObject("systemSet");
	                	double orderFee = systemSet.getDouble("orderFee");
	                	// Turns the orderFee fraction into a whole percent, cut toward zero: 0.3
	                	// gives 30. A value of 0 hides the payment-mode row.
	                	percent = (int) (orderFee*100);
	                	if(percent == 0){
	                		pay_price_select.setVisibility(View.GONE);
	                	}
	                	pay_half_money.setText("支付"+percent+"%定金");
	                	// The same conversion for the fee: serviceFee 0.5 gives 50.
	                	double servicePer = systemSet.optDouble("serviceFee")*100;
	                	serviceFeePercent = (int) servicePer;
	                	// The pickup notice is built from storePickupTime and retainDay.
	                	tip_text.setText(systemSet.getString("storePickupTime")+"。您的訂單提交後，請在"+systemSet.getInt("retainDay")+"個工作日到指定店面地址取貨。如逾期未取，則訂單自動失效");
	    				first_buy();
	                	// storePayType 1 sets up full payment and any other value sets up deposit.
	                	// Both branches mirror pay_all_click and pay_half_click but call
	                	// getCouponCanUse, so the first load runs the whole coupon-then-settlement
	                	// chain.
	                	isAllPay = systemSet.getInt("storePayType");
	                	if(isAllPay == 1){
	                		serviceTip.setVisibility(View.GONE);
	                		dingjinBox.setVisibility(View.GONE);
	                		select_box_show_close(false);
	                		storeType = 2;
	                		pay_all_money.setBackgroundResource(R.drawable.red_btn_bg);
	                		pay_half_money.setBackgroundResource(R.drawable.red_border_radius_bg);
	                		pay_half_money.setTextColor(0xFFE31436);
	                		pay_all_money.setTextColor(0xFFFFFFFF);
	                		getCouponCanUse();
	                		pay_money_text.setText("全款支付");
	                		pay_way.setText("全款:");
	                		pay_all_box.setVisibility(View.VISIBLE);
	                		store_pay_box.setVisibility(View.GONE);
	                		serviceTip.setText("根據支付寶相關規定，每筆訂單收取商品金額"+serviceFeePercent+"%的手續費，如有疑問請聯系客服。");
		                }else{
		                	serviceTip.setVisibility(View.GONE);
		                	dingjinBox.setVisibility(View.VISIBLE);
		                	select_box_show_close(false);
		                	storeType = 1;
		                	response_money = new StringBuilder();
		                	pay_half_money.setBackgroundResource(R.drawable.red_btn_bg);
		            		pay_all_money.setBackgroundResource(R.drawable.red_border_radius_bg);
		            		pay_half_money.setTextColor(0xFFFFFFFF);
		            		pay_all_money.setTextColor(0xFFE31436);
		            		getCouponCanUse();
		            		pay_money_text.setText(""+percent+"%定金");
		            		pay_way.setText("定金:");
		            		pay_all_box.setVisibility(View.GONE);
		            		store_pay_box.setVisibility(View.VISIBLE);
		            		serviceTip.setText("根據支付寶相關規定，每筆訂單收取定金的"+serviceFeePercent+"%的手續費，如有疑問請聯系客服。");
		                }
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case people_address_num:
				try {
					String data = response_people_address.toString();
					JSONObject jsonObject = new JSONObject(data);
				    int result = jsonObject.optInt("result");
	                if(result==0){
	                	// A non-null address fills the recipient row and address_id. A null one
	                	// shows the add-address box and leaves address_id as it was.
	                	if(!jsonObject.isNull("address")){
	                		select_people_box.setVisibility(View.VISIBLE);
	                		no_person_box.setVisibility(View.GONE);
		                	JSONObject address = jsonObject.getJSONObject("address");
		                	String name = address.getString("name");
		                	String phone = address.getString("phone");
		                	// This id is what submit sends as addressId.
		                	address_id = address.getInt("id");
		                	person_name.setText(name);
		                	phone_num.setText(phone);
	                	}else{
	                		select_people_box.setVisibility(View.GONE);
	                		no_person_box.setVisibility(View.VISIBLE);
	                	}
	                	first_buy();
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getAlertStatus:
				String data = getAlertData.toString();
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if(result == 0){
						String text = jsonObject.optJSONObject("data").optString("content");
						// Literal backslash-n pairs in the server text become real line breaks.
						warm_tip_text.setText(text.replace("\\n", "\n"));
						SharedPreferences myPref = getSharedPreferences("userInfo",MODE_PRIVATE);
						String alertModifyTime = myPref.getString("alertModifyTimeStore", "");
						SharedPreferences.Editor editorNot= myPref.edit();
						// When modifyTime differs from the saved one, notTipAgain is reset so the
						// tip shows on the next submit. The new time is saved either way.
						if(!alertModifyTime.equals(jsonObject.optJSONObject("data").optString("modifyTime"))){
	                		is_not_tip_again = false;
                    		editorNot.putBoolean("notTipAgain", is_not_tip_again);
                    	}
						editorNot.putString("alertModifyTimeStore", jsonObject.optJSONObject("data").optString("modifyTime"));
						editorNot.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case log_err_out:
			      // Hides the banner. With pageChange still true, it returns to the cart tab of
			      // ManageFragment and clears the activities above it.
			      log_err_hint.setVisibility(View.GONE);
			      if(pageChange){
						Intent intent= new Intent();  
						intent.putExtra("tabTo","cart");
						intent.setClass(ConfirmOrderByself.this, ManageFragment.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
			      }
			      break;
			}
    	}
    };
    
    //弹窗内的选择按钮的运动
    private void select_box_show_close(boolean isShow){
    	// Opening needs a deposit option (percent above 0), while closing always works.
    	if(isShow){
    		if(percent > 0){
    			select_pay_price_box.setVisibility(View.VISIBLE);	
    		}
    	}else{
    		select_pay_price_box.setVisibility(View.GONE);
    	}
    }
    private void getScreenWidthAndHeight(){
         DisplayMetrics  dm = new DisplayMetrics();
         // Pixel size of the default display.
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         Width = dm.widthPixels;
         Height = dm.heightPixels;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		myPre = this.getSharedPreferences("userInfo",MODE_PRIVATE);
		 token = myPre.getString("token", "");
		 String getAddressDataUrl;
		 // Recipient picker returned. A non-empty id loads that address and is remembered in
		 // hasSelAddrId, and an empty one falls back to the default address.
		 if(requestCode == 1 && resultCode == 2){
			 String content=data.getStringExtra("data");//getThePerson
			 if(content.length() != 0){
				 getAddressDataUrl = baseUrl+"/address/"+content+"?userId="+userId+"&token="+token+"&appkey="+appkey;
				 hasSelAddrId = content;
				 response_people_address = new StringBuilder();
				 sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			 }else{
				 getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
				 response_people_address = new StringBuilder();
				 sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			 }
		 }else if(requestCode == 2 && resultCode == 3){
			 getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
			 response_people_address = new StringBuilder();
			 sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
		}else if(requestCode == 5 && resultCode == 6){
			// An empty couponId means "no coupon". The id is still stored as empty, so the
			// settlement request sends no coupon, and useCoupon tells the next money_coupon
			// response to keep none.
			if(data.getStringExtra("couponId").equals("")){
				useCoupon = 0;
				selectCouponId = data.getStringExtra("couponId");
				selCouponMoney.setText("未使用");
			}else{
				useCoupon = 1;
				selectCouponId = data.getStringExtra("couponId");
				selCouponMoney.setText("—￥"+data.getStringExtra("couponMoney"));
			}
			getMoney();//执行使用代金券后的金额获取接口
		}else if(requestCode == 6 && resultCode == 7){
			if(data.getStringExtra("couponCardId").equals("")){
				useRebateCard = 0;
				selectCouponCardId = data.getStringExtra("couponCardId");
				selCouponCardMoney.setText("未使用");
			}else{
				useRebateCard = 1;
				selectCouponCardId = data.getStringExtra("couponCardId");
				selCouponCardMoney.setText("—"+data.getStringExtra("couponCardMoney")+"%商品總價");
			}
			getCouponCanUse();//执行使用兑换券后的金额获取接口
		}else if(requestCode == 7 && resultCode == 8){
			//地址选择后获取返回的id信息
				storeId = data.getStringExtra("storeId");
				store_address.setText(Html.fromHtml(data.getStringExtra("address")));//获取到返回的信息，set到区域
				if(!storeId.equals("")){
					storeNum.setVisibility(View.GONE);
					store_address.setTextColor(0xFF333333);
				}
		}else{
			if(hasSelAddrId.equals("")){
				getAddressDataUrl = baseUrl+"/address/default?userId="+userId+"&token="+token+"&appkey="+appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			}else{
				getAddressDataUrl = baseUrl+"/address/"+hasSelAddrId+"?userId="+userId+"&token="+token+"&appkey="+appkey;
				response_people_address = new StringBuilder();
				sendHttpRequest(getAddressDataUrl,people_address_num,"GET",response_people_address);
			}
		}
	}
	
	/**
	 * Requests the settlement for the current payment mode, coupons and points. money_num parses
	 * the reply from response_money, so that field is reassigned here before sending.
	 */
	private void getMoney() {
		double point = 0;
		if(isUsePoint){
			point = usableRebateValue;
		}
		response_money = new StringBuilder();
		String getMoneyDataUrl = baseUrl+"/order/settlement?cartIds="+cartIds+
				"&storeType="+storeType+"&appkey="+appkey+"&userId="+userId+
				"&userCouponId="+selectCouponId+"&rebateCardId="+selectCouponCardId+"&rebateValue="+point;
		sendHttpRequest(getMoneyDataUrl,money_num,"GET",response_money);
	}
	
	/**
	 * Requests default coupons and cards. money_coupon parses the reply and then calls getMoney.
	 */
	private void getCouponCanUse() {
		response_coupon = new StringBuilder();
		// useCoupon is 0 after the user chose no coupon, and useRebate follows the points toggle.
		String getMoneyDataUrl = baseUrl+"/v1.8/rebate/default?userId="+userId+"&appkey="+appkey+"&useRebateCard="+useRebateCard+"&useCoupon="+useCoupon+
				"&useRebate="+useRebate+"&cartids="+cartIds+"&rebateCardId="+selectCouponCardId;
		sendHttpRequest(getMoneyDataUrl,money_coupon,"GET",response_coupon);
	}
}
