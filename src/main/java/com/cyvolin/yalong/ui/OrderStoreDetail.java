/*
 * Shows one store-pickup order. It reads the order id saved under orderStoreId in the userInfo
 * preferences, fetches the order detail over HTTP each time the screen resumes, and fills prices,
 * the goods list, pickup details and a four-stage progress bar from the JSON reply. Every request
 * runs on its own thread through sendHttpRequest, which appends the body to a caller-supplied
 * StringBuilder field and then posts a message code to myHandler. The handler reads that same
 * field on the UI thread, so each request gets a fresh builder just before it is sent. Unpaid
 * orders get a 30-minute payment countdown driven by the server's nowtime, while buttons post
 * delete, cancel or buy-again requests or open the payment, refund, review and QR screens. A
 * draggable floating icon opens a red-packet dialog that shares a link through the WeChat SDK.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.cyvolin.yalong.adapter.OrderStoreAdapterIn;
import com.cyvolin.yalong.utils.OrderStoreBeanIn;
import com.cyvolin.yalong.utils.TwoZero;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity whose view references are bound once in initial(); all network replies come back
 * through myHandler on the UI thread, which is the only place the page content is redrawn.
 */
public class OrderStoreDetail extends Activity {
	private ImageView back_btn;
	private TextView see_QR_code;
	private ScrollView orderStoreDetailScroll;
	private ImageView serviceIcon;
	private ImageView serviceTip;
	private ImageView wait_img;
	private TextView wait_text;
	private WrapListView orderDetailProList;
	private OrderStoreAdapterIn orderStoreAdapterIn;
	private TextView order_store_num;
	private TextView order_store_status;
	private TextView tag_text;
	private TextView pay_text;
	private TextView pack_text;
	private TextView order_store_create_time;
	/**
	 * Loaded in initial() from userInfo key orderStoreId, and -1 when that key is absent; every
	 * request URL built in this class embeds it as orderId.
	 */
	private int order_store_id;
	private TextView order_store_totalPrice;
	private TextView order_store_depositPrice;
	private TextView order_store_waitPrice;
	private TextView order_store_actualPrice;
	/**
	 * One buffer per request kind: sendHttpRequest appends to whichever builder it is given and
	 * the matching handler case reads it back, so each builder is replaced before a send,
	 * otherwise a second reply would be joined onto the first and fail to parse.
	 */
	private StringBuilder response;
	private StringBuilder response_delete;
	private StringBuilder response_cancel;
	private StringBuilder buyAgainResponse;
	private StringBuilder response_custom;
	private String baseUrl;
	private String appkey;
	private TextView delete_oreder;
	private TextView delete_oreder_nopay;
	private LinearLayout delete_order_alert;
	private LinearLayout delete_order_box;
	private TextView cancel_delete;
	private TextView ensure_delete;
	private LinearLayout no_pay_box;
	private TextView to_evaluate;
	private TextView to_money_back;
	private TextView to_pay;
	private TextView to_buy_again;
	private ImageView pay_img;
	private ImageView pack_img;
	private ImageView complete_img;
	private LinearLayout progress_box;
	private LinearLayout progress_box_bg;
	private LinearLayout progress_box_big;
	private View progress_line1;
	private View progress_line2;
	private View progress_line3;
	private TextView complete_text;
	/**
	 * Drag limits for the floating red-packet icon, set in onCreate from the display metrics, with
	 * 50 px taken off the height so the icon stops 50 px above the bottom edge.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Latest order status from the detail reply; it picks which price rows are filled, while the
	 * same value passed as statu picks the progress and button state in intialPage.
	 */
	private int order_status;
	private int line_width;
	private int box_width;
	private int margin;
	private int box_margin;
	private int img_width;
	/**
	 * Raw display pixels from getScreenWidthAndHeight(); Width selects the progress-bar sizes in
	 * initial(), and Height is stored alongside it.
	 */
	private int Width;
	private int Height;
	private int text_box_width;
	/**
	 * The order JSON as text from the last detail reply; to_pay parses it for the statistics order
	 * and hands it to the payment screen through preferences.
	 */
	private String order_info;
	private RelativeLayout dingjin_box;
	private RelativeLayout oversea_box;
	private ImageView toast_icon;
	private LinearLayout log_err_hint;
	private TextView err_con;
	/**
	 * Server clock from the detail reply's nowtime; the countdown adds 1000 to it on each tick
	 * instead of reading the device clock, so the remaining time follows server time.
	 */
	private long nowTime;
	/**
	 * Set by the two buttons that open the confirm dialog; ensure_delete sends a delete for
	 * delete, a status change for cancel, and nothing while it is still empty.
	 */
	private String alert_type = "";
	/**
	 * systemSet and tuikuanSet are JSON strings cached in mySystemPre; the parsed objects below
	 * stay null when parsing fails.
	 */
	private String systemSet;
	private String tuikuanSet;
	private SharedPreferences mySystemPre;
	private JSONObject systemSetObj;
	private JSONObject tuikuanSetObj;
	private TextView alert_tip_text;
	private RelativeLayout promotionSave_box;
	private RelativeLayout order_store_refund_box;
	private TextView order_store_promotionSave;
	private RelativeLayout promotionSaveMoney_box;
	private TextView promotionSaveMoney;
	private TextView order_store_refund;
	private TextView order_store_shwc_time;
	private TextView order_store_sqtk_time;
	private TextView get_person_name;
	private TextView get_person_num;
	private TextView store_address;
	private TextView order_store_waitText;
	private RelativeLayout order_store_wait_pay_box;
	private TextView order_store_waitpay;
	private TextView store_wait_pay_text;
	private MyApplication app;
	private RelativeLayout orderPointSaveBox;
	private TextView confirmPointSaveMoney;
	private RelativeLayout orderCardSaveBox;
	private TextView confirmCardSaveMoney;
	private ImageView alertImg;
	private TextView alert_subTitle;
	private TextView alert_title;
	private RelativeLayout luckDrawBox;
	private TextView order_to_luck;
	private ImageView close_luck;
	private ImageView moveIv;
	private RelativeLayout storeOrderDetail;

	/**
	 * Message codes carried from sendHttpRequest to myHandler, each selecting the handler case
	 * that parses its own response buffer. Code 21, used for the delayed jump to the cart, has no
	 * constant.
	 */
	private final int get_order_num = 1;
	private final int delete_order_num = 2;
	private final int cancel_order_num = 3;
	private final int buyAgainStatus = 4;
	private final int custom_num = 7;
	private final int shareHongBaoStatus = 5;
	private final int log_err_out = 20;
	private StringBuilder hongbaoResponse = new StringBuilder();
	/**
	 * Shown in tag_text for statuses 24 and 25.
	 */
	private final String completeTag = "您的訂單已提貨，感謝您對示例商城的支持。";
	/**
	 * Shown for any status intialPage does not match, and right after a successful cancel.
	 */
	private final String failTag = "關閉原因：用戶延期後超時未取"
			+ "或用戶取消訂單 （刪除訂單）。";
	private final String otherTag = "您的訂單已提交，請在下單第二天起計算，"
			+ "10個工作日內到指定店面的地址取貨，"
			+ "逾期未取則訂單自動失效，款項不作退還。";
	private String countDownText;
	private Calendar mCalendar = Calendar.getInstance();
	private final int countDownNum = 9;
	private String createTime;

	/**
	 * timer_is_open turns true once a countdown has been created, so a later refresh with another
	 * status can cancel timer without it being null.
	 */
	private CountDownTimer timer;
	private boolean timer_is_open = false;

	/**
	 * The four share fields are filled only in the popupType 2 branch of the red-packet reply, and
	 * shareToWeChat reads them when the user taps the send button.
	 */
	private String shareIcon;

	private String shareTitle;

	private String shareUrl;

	private String shareDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_store_detail);
		// Every request URL starts with baseUrl and carries appkey as a query parameter.
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The api client created here is what shareToWeChat sends through, so registration has to
		// happen before any share.
		regToWx();
		// initial() binds the views and loads order_store_id, so it must run before the red-packet
		// request below, whose URL contains that id, and before any listener below touches a view.
		initial();

		mySystemPre = (SharedPreferences) getSharedPreferences("mySystemPre",
				MODE_PRIVATE);
		// Refund settings; intialPage reads storeRefundSwitch from the parsed object to decide
		// whether the refund button appears.
		tuikuanSet = mySystemPre.getString("tuikuanSet", "");
		// 系统设置的内容
		systemSet = mySystemPre.getString("systemSet", "");
		// Parsed only when non-empty; a parse failure leaves systemSetObj null, which skips the
		// red-packet request and leaves the floating icon as the layout sets it.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 退款设置的内容
		try {
			tuikuanSetObj = new JSONObject(tuikuanSet);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// 判断弹框按钮是否弹出
		if (systemSetObj != null && systemSetObj.optInt("openPopupFlag") == 1) {
			// 获取弹框信息
			hongbaoResponse = new StringBuilder();
			// The red-packet entry is fetched only when openPopupFlag is 1; its reply is handled
			// under shareHongBaoStatus, which decides whether moveIv is shown.
			String address = baseUrl + "/cashredpacket/share?" + "orderId="
					+ order_store_id + "&appkey=" + appkey;
			sendHttpRequest(address, shareHongBaoStatus, "GET", hongbaoResponse);
		}

		// The drag listener was attached to moveIv in initial(), before these are set, but it
		// reads them only during a touch, by then they hold the screen size.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels - 50;

		// 显示红包弹框
		moveIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reached through a normal click and also through the reflective call in
				// movingEventListener when a touch on the icon barely moves.
				luckDrawBox.setVisibility(View.VISIBLE);
			}
		});

		// 关闭抽奖
		close_luck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				luckDrawBox.setVisibility(View.GONE);
			}
		});

		// 发红包：分享到微信好友
		order_to_luck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Scene 0 is the WeChat SDK's chat-session scene, so the red-packet link is sent
				// to a chat rather than posted to moments.
				shareToWeChat(0);
			}
		});

		// 在线客服点击
		serviceIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 获得控件的绝对坐标
				int[] location = new int[2];
				// Screen coordinates of the service icon, used to place the tip beside it.
				serviceIcon.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];

				serviceTip.setVisibility(View.VISIBLE);
				android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) serviceTip
						.getLayoutParams();
				// The margins put the tip's top-left corner 29 dp left of and 88 dp above the
				// icon's corner; the cast expects serviceTip's parent to use FrameLayout
				// parameters.
				layoutParams.setMargins(x - UiUtils.dipToPx(OrderStoreDetail.this, 29),
						y - UiUtils.dipToPx(OrderStoreDetail.this, 88), 0, 0);
				serviceTip.setLayoutParams(layoutParams);
			}
		});

		// 隐藏在线客服
		storeOrderDetail.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false only hides the tip and lets the layout handle the touch as
				// usual.
				serviceTip.setVisibility(View.GONE);
				return false;
			}
		});
		// 隐藏在线客服
		orderStoreDetailScroll.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Same hiding for touches that land on the scroll view.
				serviceTip.setVisibility(View.GONE);
				return false;
			}
		});

		see_QR_code.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderStoreDetail.this,
						TwoDimensionCode.class);
				startActivity(intent);
			}
		});
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		to_evaluate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				// 门店订单
				editor.putInt("orderStoreId", order_store_id);
				editor.commit();
				Intent intent = new Intent(OrderStoreDetail.this,
						EvaluateShowList.class);
				startActivity(intent);
			}
		});
		to_money_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderStoreDetail.this,
						MoneyBackTip.class);
				Bundle bundle = new Bundle();
				// The refund screen gets the id as a string together with orderType store.
				bundle.putString("orderId", order_store_id + "");
				bundle.putString("orderType", "store");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		to_buy_again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Fresh buffer for this request; the reply is handled under buyAgainStatus, which
				// shows a hint and may open the cart.
				buyAgainResponse = new StringBuilder();
				String address = baseUrl + "/v1.6/user/shopping/again?"
						+ "orderId=" + order_store_id + "&appkey=" + appkey;
				sendHttpRequest(address, buyAgainStatus, "POST",
						buyAgainResponse);
			}
		});
		to_pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 生成统计用的订单

				try {
					// order_info comes from the last detail reply, so the statistics order
					// reflects the page as last loaded.
					JSONObject order = new JSONObject(order_info);
					// The statistics total is in hundredths, rounded to an int. For example,
					// actualPrice 12.5 gives 1250.
					double total = order.optDouble("actualPrice") * 100;
					Order orderTc = Order.createOrder(
							order.optString("id"),
							(int) Math.round(total), "HKD");
					// Each orderGoods entry becomes one statistics item, with category fixed to
					// 商品, the price in hundredths and the server's quantity.
					for (int i = 0; i < order.optJSONArray("orderGoods").length(); i++) {
						JSONObject good = order.optJSONArray("orderGoods")
								.getJSONObject(i);
						// Item prices are scaled to hundredths like the total, and rounded the
						// same way. For example, 12.5 gives 1250.
						double price = good.optDouble("price") * 100;
						orderTc.addItem(
								good.getString("goodinfoId"),
								"商品",
								good.getString("title"),
								(int) Math.round(price),
								good.optInt("quantity"));
					}
					// A JSONException anywhere above skips setTCOrder, but the code below still
					// saves the order and opens the payment screen.
					app.setTCOrder(orderTc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The order JSON and payWay store travel to the payment screen through
				// orderPayInfo preferences, not through the intent.
				SharedPreferences myPrePay = getSharedPreferences(
						"orderPayInfo", MODE_PRIVATE);
				SharedPreferences.Editor editorPay = myPrePay.edit();
				editorPay.putString("orderInfo", order_info);
				editorPay.putString("payWay", "store");
				editorPay.commit();
				Intent intent = new Intent(OrderStoreDetail.this,
						PayCenter.class);
				startActivity(intent);
			}
		});
		delete_oreder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete_order_alert.setVisibility(View.VISIBLE);
				alert_tip_text.setText("確定刪除該門店自提訂單嗎？");
				// One dialog serves both delete and cancel; alert_type records which request
				// ensure_delete should send.
				alert_type = "delete";
			}
		});
		delete_oreder_nopay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete_order_alert.setVisibility(View.VISIBLE);
				alert_tip_text.setText("確定取消該門店自提訂單嗎？");
				alert_type = "cancel";
			}
		});
		ensure_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete is sent with the DELETE method and its reply is handled under
				// delete_order_num.
				if (alert_type.equals("delete")) {
					response_delete = new StringBuilder();
					String address = baseUrl + "/order/delete?orderId="
							+ order_store_id + "&appkey=" + appkey;
					sendHttpRequest(address, delete_order_num, "DELETE",
							response_delete);
				} else if (alert_type.equals("cancel")) {
					// 统计事件
					TCAgent.onEvent(OrderStoreDetail.this, "取消订单点击");
					response_cancel = new StringBuilder();
					// Cancelling posts a status change to 26, which the detail view later shows as
					// closed; the reply is handled under cancel_order_num.
					String address = baseUrl + "/order/updatestatus?orderId="
							+ order_store_id + "&orderStatus=" + 26 + "&appkey="
							+ appkey;
					sendHttpRequest(address, cancel_order_num, "POST",
							response_cancel);
				}
			}
		});
		cancel_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete_order_alert.setVisibility(View.GONE);
			}
		});
		delete_order_alert.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the overlay dismisses it and is consumed.
				delete_order_alert.setVisibility(View.GONE);
				return true;
			}
		});
		delete_order_box.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch on the box itself so it is not passed on to an enclosing
				// view, such as the overlay's dismiss listener.
				return true;
			}
		});
	}

	// wx分享
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	private void regToWx() {
		// Creates the WeChat API client for APP_ID and registers the app so sendReq calls can
		// reach WeChat.
		api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
	}

	/*
	 * 微信分享到朋友/朋友圈
	 */
	public void shareToWeChat(int sceneCode) {
		// 标记为红包分享
		SharedPreferences myPre = getSharedPreferences("rebateId",
				MODE_PRIVATE);
		// Marks the coming share as a red-packet share by writing shareSucType hongbao into the
		// rebateId preferences before the request goes out.
		SharedPreferences.Editor editor = myPre.edit();
		editor.putString("shareSucType", "hongbao");
		editor.commit();

		WXWebpageObject webObj = new WXWebpageObject();
		// The page link, title and description come from fields that only the popupType 2
		// red-packet reply fills.
		webObj.webpageUrl = shareUrl;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		final WXMediaMessage msg = new WXMediaMessage(webObj);
		msg.title = shareTitle;
		msg.description = shareDesc;
		final int scene = sceneCode;
		// The thumbnail is built from shareIcon on a separate thread, and the request is sent from
		// that same thread once the image is attached.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = UiUtils.netPicToBmp(shareIcon);
				msg.setThumbImage(bitmap);

				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
				req.message = msg;
				// scene is copied into a final local so the thread's Runnable can read it.
				req.scene = scene;
				// 调用api接口发送数据到微信
				api.sendReq(req);
			}
		}).start();
	}

	private String buildTransaction(final String type) {
		// Returns the type followed by the current millisecond clock, so webpage gives webpage
		// plus that number; a null type gives the bare number.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 统计页面
		TCAgent.onPageStart(this, "订单详情（自提）");
		SharedPreferences myPre2 = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		// A userInfo flag written elsewhere; it switches evaluate off and delete on before the
		// refresh below redraws the page.
		boolean isEvaluateComplete = myPre2.getBoolean("isEvaluateComplete",
				false);
		if (isEvaluateComplete) {
			to_evaluate.setVisibility(View.GONE);
			delete_oreder.setVisibility(View.VISIBLE);
		}
		// The order is re-fetched on every resume, so coming back from payment, refund or review
		// redraws the page from the server.
		response = new StringBuilder();
		String address = baseUrl + "/order/detail?" + "orderId="
				+ order_store_id + "&appkey=" + appkey;
		sendHttpRequest(address, get_order_num, "GET", response);
	}
	@Override
	public void onPause() {
		super.onPause();
		// 统计页面
		TCAgent.onPageEnd(this, "订单详情（自提）");
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks and its finishing request do not keep running after the
		// activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void initial() {
		// The application object keeps the statistics order built by to_pay.
		app = (MyApplication) getApplication();
		storeOrderDetail = (RelativeLayout) findViewById(R.id.storeOrderDetail);
		order_store_servicePrice = (TextView) findViewById(R.id.servicePrice);
		order_store_dingjnPrice = (TextView) findViewById(R.id.order_store_dingjnPrice);
		order_store_shwc_time = (TextView) findViewById(R.id.order_store_shwc_time);
		order_store_sqtk_time = (TextView) findViewById(R.id.order_store_sqtk_time);
		dingjin_box = (RelativeLayout) findViewById(R.id.dingjin_box);
		oversea_box = (RelativeLayout) findViewById(R.id.oversea_box);
		orderStoreDetailScroll = (ScrollView) findViewById(R.id.orderStoreDetailScroll);
		serviceIcon = (ImageView) findViewById(R.id.serviceIcon);
		serviceTip = (ImageView) findViewById(R.id.serviceTip);
		progress_box = (LinearLayout) findViewById(R.id.progress_box);
		progress_line1 = (View) findViewById(R.id.progress_line1);
		progress_line2 = (View) findViewById(R.id.progress_line2);
		progress_line3 = (View) findViewById(R.id.progress_line3);
		tag_text = (TextView) findViewById(R.id.tag_text);
		see_QR_code = (TextView) findViewById(R.id.see_QR_code);
		back_btn = (ImageView) findViewById(R.id.orderDetailBack);
		order_store_num = (TextView) findViewById(R.id.order_store_num);
		order_store_status = (TextView) findViewById(R.id.order_store_status);
		order_store_create_time = (TextView) findViewById(R.id.order_store_create_time);
		pay_img = (ImageView) findViewById(R.id.pay_img);
		pack_img = (ImageView) findViewById(R.id.pack_img);
		wait_img = (ImageView) findViewById(R.id.wait_img);
		complete_img = (ImageView) findViewById(R.id.complete_img);
		progress_box_bg = (LinearLayout) findViewById(R.id.progress_box_bg);
		progress_box_big = (LinearLayout) findViewById(R.id.progress_box_big);
		pay_text = (TextView) findViewById(R.id.pay_text);
		pack_text = (TextView) findViewById(R.id.pack_text);
		wait_text = (TextView) findViewById(R.id.wait_text);

		err_con = (TextView) findViewById(R.id.err_con);
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);

		complete_text = (TextView) findViewById(R.id.complete_text);
		order_store_totalPrice = (TextView) findViewById(R.id.order_store_totalPrice);
		order_store_depositPrice = (TextView) findViewById(R.id.order_store_depositPrice);
		order_store_waitPrice = (TextView) findViewById(R.id.order_store_waitPrice);
		order_store_actualPrice = (TextView) findViewById(R.id.order_store_actualPrice);
		orderDetailProList = (WrapListView) findViewById(R.id.orderDetailProList);
		delete_oreder = (TextView) findViewById(R.id.delete_oreder);
		to_evaluate = (TextView) findViewById(R.id.to_evaluate);
		to_money_back = (TextView) findViewById(R.id.to_money_back);
		to_buy_again = (TextView) findViewById(R.id.to_buy_again);
		delete_order_alert = (LinearLayout) findViewById(R.id.delete_order_alert);
		delete_order_box = (LinearLayout) findViewById(R.id.delete_order_box);
		ensure_delete = (TextView) findViewById(R.id.ensure_delete);
		cancel_delete = (TextView) findViewById(R.id.cancel_delete);
		no_pay_box = (LinearLayout) findViewById(R.id.no_pay_box);
		delete_oreder_nopay = (TextView) findViewById(R.id.delete_oreder_nopay);
		to_pay = (TextView) findViewById(R.id.to_pay);
		order_store_waitText = (TextView) findViewById(R.id.order_store_waitText);
		alert_tip_text = (TextView) findViewById(R.id.alert_tip_text);
		promotionSave_box = (RelativeLayout) findViewById(R.id.promotionSave_box);
		promotionSaveMoney_box = (RelativeLayout) findViewById(R.id.promotionSaveMoney_box);
		order_store_refund_box = (RelativeLayout) findViewById(R.id.order_store_refund_box);
		order_store_refund = (TextView) findViewById(R.id.order_store_refund);
		promotionSaveMoney = (TextView) findViewById(R.id.promotionSaveMoney);
		order_store_promotionSave = (TextView) findViewById(R.id.order_store_promotionSave);
		get_person_name = (TextView) findViewById(R.id.get_person_name);
		get_person_num = (TextView) findViewById(R.id.get_person_num);
		store_address = (TextView) findViewById(R.id.store_address);
		order_store_wait_pay_box = (RelativeLayout) findViewById(R.id.order_store_wait_pay_box);
		order_store_waitpay = (TextView) findViewById(R.id.order_store_waitpay);
		store_wait_pay_text = (TextView) findViewById(R.id.store_wait_pay_text);

		toast_icon = (ImageView) findViewById(R.id.toast_icon);

		confirmPointSaveMoney = (TextView) findViewById(R.id.confirmPointSaveMoney);
		confirmCardSaveMoney = (TextView) findViewById(R.id.confirmCardSaveMoney);
		orderPointSaveBox = (RelativeLayout) findViewById(R.id.orderPointSaveBox);
		orderCardSaveBox = (RelativeLayout) findViewById(R.id.orderCardSaveBox);

		alertImg = (ImageView) findViewById(R.id.alertImg);
		alert_subTitle = (TextView) findViewById(R.id.alert_subTitle);
		alert_title = (TextView) findViewById(R.id.alert_title);
		order_to_luck = (TextView) findViewById(R.id.order_to_luck);
		close_luck = (ImageView) findViewById(R.id.close_luck);
		luckDrawBox = (RelativeLayout) findViewById(R.id.luckDrawBox);

		moveIv = (ImageView) findViewById(R.id.move_iv);
		// moveIv gets its drag listener here, while its click listener is set later in onCreate;
		// the drag listener calls that click listener by hand.
		moveIv.setOnTouchListener(movingEventListener);
		// 获取手机分辨率，对进度条，线的长度等进行自定义
		getScreenWidthAndHeight();
		// Display widths other than the four listed leave margin, box_margin and img_width at 0.
		switch (Width) {
		case 480:
			// 480*800
			margin = 20;
			box_margin = 10;
			img_width = 80;
			break;
		case 720:
			// 720*1200
			margin = 40;
			box_margin = 20;
			img_width = 160;
			break;
		case 1080:
			// 1080*1920
			margin = 60;
			box_margin = 30;
			img_width = 240;
			break;
		case 1440:
			// 1440*2560
			margin = 80;
			box_margin = 40;
			img_width = 320;
			break;
		default:
			break;
		}
		// Example for width 1080: margin 60 gives text_box_width 1020.
		text_box_width = Width - margin;
		// Continuing the example, 1020 / 8 is 127 by integer division, 127 - 30 = 97, and 1020 - 2
		// * 97 = 826 for box_width.
		box_width = text_box_width - (text_box_width / 8 - box_margin) * 2;
		// The three connecting lines share what is left after the images: (826 - 240) / 3 = 195
		// with integer division.
		line_width = (box_width - img_width) / 3;
		ViewGroup.LayoutParams para1 = progress_box.getLayoutParams();
		para1.width = box_width;
		progress_box.setLayoutParams(para1);
		// One LayoutParams instance is set on all three lines, so they always have the same width.
		ViewGroup.LayoutParams para2 = progress_line1.getLayoutParams();
		para2.width = line_width;
		progress_line1.setLayoutParams(para2);
		progress_line2.setLayoutParams(para2);
		progress_line3.setLayoutParams(para2);
		SharedPreferences myPre = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		// -1 when no id has been saved.
		order_store_id = myPre.getInt("orderStoreId", -1);
	}

	private void getScreenWidthAndHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Width and height come from the default display's metrics, in pixels.
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 宽度和高度单位为px
		Width = metrics.widthPixels;
		Height = metrics.heightPixels;
	}

	// 初始化页面
	private void intialPage(int statu, int refundStatus, JSONObject order) {
		// statu表示订单状态
		// refundStatus表示退款状态
		if (statu == 1) {
			// Status 1 awaits payment: only the pay label is lit, the pay-or-cancel box shows, and
			// the progress bar is hidden.
			order_store_status.setText("待付款");
			// 付款进度条
			pay_text.setTextColor(0xFFFFFFFF);
			// 去付款
			no_pay_box.setVisibility(View.VISIBLE);
			see_QR_code.setVisibility(View.GONE);
			delete_oreder.setVisibility(View.GONE);
			to_evaluate.setVisibility(View.GONE);
			progress_box_bg.setVisibility(View.GONE);
			progress_box_big.setVisibility(View.GONE);
		} else if (statu == 2) {
			// 这是已付款状态
			order_store_status.setText("已付款");

			// Each later status lights one more ball, line and label than the one before; status 2
			// lights the first stage.
			pay_img.setImageResource(R.drawable.jinduqiu);
			progress_line1.setBackgroundColor(0xFFFFFFFF);
			pay_text.setTextColor(0xFFFFFFFF);
			// 已付款没有去付款
			no_pay_box.setVisibility(View.GONE);
			// 显示取单二维码
			see_QR_code.setVisibility(View.VISIBLE);
			delete_oreder.setVisibility(View.GONE);
			to_evaluate.setVisibility(View.GONE);

			// refundStatus: 0 未申请退款, 1 退款中, 其他 已退款
			if (refundStatus == 0) {
				// With no refund applied, the refund button appears only when storeRefundSwitch is
				// 1 in the refund settings.
				if (tuikuanSetObj.optInt("storeRefundSwitch") == 1) {
					to_money_back.setVisibility(View.VISIBLE);
				} else {
					to_money_back.setVisibility(View.GONE);
				}
			} else if (refundStatus == 1) {
				// Refund in progress: a notice and the application time replace the refund button.
				tag_text.setText("申請退款受理中，預計需要1-3个工作日反饋結果。請耐心等待，如有問題請聯繫微信客服exampledesk01");
				tag_text.setTextColor(0xFFFFCE87);
				order_store_sqtk_time.setVisibility(View.VISIBLE);
				order_store_sqtk_time.setText("申請退款時間："
						+ order.optString("applyRefundTime"));
				to_money_back.setVisibility(View.GONE);
			} else {
				// 已退款
				order_store_refund_box.setVisibility(View.VISIBLE);
				// A refunded paid order is shown as cancelled, with the refund amount, both refund
				// times and the progress bar hidden.
				order_store_refund.setText("￥"
						+ order.optString("refundMoney"));
				tag_text.setText("退款信息：退款审核成功，款項已退回，請注意查收(如銀行處理需1-3個工作日，請耐心等待)");
				tag_text.setTextColor(0xFFFFCE87);
				to_money_back.setVisibility(View.GONE);
				order_store_sqtk_time.setVisibility(View.VISIBLE);
				order_store_sqtk_time.setText("申請退款時間："
						+ order.optString("applyRefundTime"));
				order_store_shwc_time.setVisibility(View.VISIBLE);
				order_store_shwc_time.setText("审核完成時間："
						+ order.optString("dealRefundTime"));
				order_store_status.setText("交易已取消");

				// 进度条消失
				progress_box_bg.setVisibility(View.GONE);
				progress_box_big.setVisibility(View.GONE);
			}
		} else if (statu == 19 || statu == 20 || statu == 21) {
			// Statuses 19 to 21 light the pay and pack stages.
			order_store_status.setText("待打包");
			pay_img.setImageResource(R.drawable.jinduqiu);
			pack_img.setImageResource(R.drawable.jinduqiu);

			progress_line1.setBackgroundColor(0xFFFFFFFF);
			progress_line2.setBackgroundColor(0xFFFFFFFF);

			pay_text.setTextColor(0xFFFFFFFF);
			pack_text.setTextColor(0xFFFFFFFF);

			no_pay_box.setVisibility(View.GONE);
			see_QR_code.setVisibility(View.VISIBLE);
			delete_oreder.setVisibility(View.GONE);
			to_evaluate.setVisibility(View.GONE);

			// Status 21 never offers a refund and shows no refund details.
			if (statu == 21) {
				see_QR_code.setVisibility(View.VISIBLE);
				to_money_back.setVisibility(View.GONE);
			} else {
				see_QR_code.setVisibility(View.VISIBLE);

				// refundStatus==0 未申请退款
				// printFlag==0 未打印
				if (refundStatus == 0) {
					// For 19 and 20 the refund button also needs printFlag 0 as well as the refund
					// switch.
					if (tuikuanSetObj.optInt("storeRefundSwitch") == 1 && order.optInt("printFlag") == 0) {
						to_money_back.setVisibility(View.VISIBLE);
					} else {
						to_money_back.setVisibility(View.GONE);
					}
				}
				// 退款中
				else if (refundStatus == 1) {
					tag_text.setText("申請退款受理中，預計需要1-3个工作日反饋結果。請耐心等待，如有問題請聯繫微信客服exampledesk01");
					tag_text.setTextColor(0xFFFFCE87);
					to_money_back.setVisibility(View.GONE);
					order_store_sqtk_time.setVisibility(View.VISIBLE);
					order_store_sqtk_time.setText("申請退款時間："
							+ order.optString("applyRefundTime"));
				} else {
					// 已退款
					order_store_refund_box.setVisibility(View.VISIBLE);
					order_store_refund.setText("￥"
							+ order.optString("refundMoney"));
					tag_text.setText("退款信息：退款审核成功，款項已退回，請注意查收(如銀行處理需1-3個工作日，請耐心等待)");
					tag_text.setTextColor(0xFFFFCE87);
					to_money_back.setVisibility(View.GONE);
					order_store_sqtk_time.setVisibility(View.VISIBLE);
					order_store_sqtk_time.setText("申請退款時間："
							+ order.optString("applyRefundTime"));
					order_store_shwc_time.setVisibility(View.VISIBLE);
					order_store_shwc_time.setText("审核完成時間："
							+ order.optString("dealRefundTime"));
					order_store_status.setText("交易已取消");

					// 进度条消失
					progress_box_bg.setVisibility(View.GONE);
					progress_box_big.setVisibility(View.GONE);
				}
			}
		} else if (statu == 22 || statu == 23) {
			// Statuses 22 and 23 light three stages and still show the pickup QR code.
			order_store_status.setText("待取貨");
			pay_img.setImageResource(R.drawable.jinduqiu);
			pack_img.setImageResource(R.drawable.jinduqiu);
			wait_img.setImageResource(R.drawable.jinduqiu);
			progress_line1.setBackgroundColor(0xFFFFFFFF);
			progress_line2.setBackgroundColor(0xFFFFFFFF);
			progress_line3.setBackgroundColor(0xFFFFFFFF);
			pay_text.setTextColor(0xFFFFFFFF);
			pack_text.setTextColor(0xFFFFFFFF);
			wait_text.setTextColor(0xFFFFFFFF);
			no_pay_box.setVisibility(View.GONE);
			see_QR_code.setVisibility(View.VISIBLE);
			delete_oreder.setVisibility(View.GONE);
			to_evaluate.setVisibility(View.GONE);
		} else if (statu == 24) {
			// Status 24 lights all four stages and offers both delete and evaluate.
			order_store_status.setText("已完成");
			pay_img.setImageResource(R.drawable.jinduqiu);
			pack_img.setImageResource(R.drawable.jinduqiu);
			wait_img.setImageResource(R.drawable.jinduqiu);

			complete_img.setImageResource(R.drawable.jinduqiu);

			progress_line1.setBackgroundColor(0xFFFFFFFF);
			progress_line2.setBackgroundColor(0xFFFFFFFF);
			progress_line3.setBackgroundColor(0xFFFFFFFF);

			pay_text.setTextColor(0xFFFFFFFF);
			pack_text.setTextColor(0xFFFFFFFF);
			wait_text.setTextColor(0xFFFFFFFF);
			complete_text.setTextColor(0xFFFFFFFF);

			tag_text.setText(completeTag);
			no_pay_box.setVisibility(View.GONE);
			see_QR_code.setVisibility(View.GONE);
			delete_oreder.setVisibility(View.VISIBLE);
			to_evaluate.setVisibility(View.VISIBLE);
		} else if (statu == 25) {
			// Status 25 looks the same as 24 except that evaluate is hidden.
			order_store_status.setText("已完成");
			pay_img.setImageResource(R.drawable.jinduqiu);
			pack_img.setImageResource(R.drawable.jinduqiu);
			wait_img.setImageResource(R.drawable.jinduqiu);

			complete_img.setImageResource(R.drawable.jinduqiu);

			progress_line1.setBackgroundColor(0xFFFFFFFF);
			progress_line2.setBackgroundColor(0xFFFFFFFF);
			progress_line3.setBackgroundColor(0xFFFFFFFF);

			pay_text.setTextColor(0xFFFFFFFF);
			pack_text.setTextColor(0xFFFFFFFF);
			wait_text.setTextColor(0xFFFFFFFF);
			complete_text.setTextColor(0xFFFFFFFF);

			tag_text.setText(completeTag);
			no_pay_box.setVisibility(View.GONE);
			see_QR_code.setVisibility(View.GONE);
			delete_oreder.setVisibility(View.VISIBLE);
			to_evaluate.setVisibility(View.GONE);
		} else {
			// Any other status, including 26 set by cancel, is shown as closed with the progress
			// bar hidden and only delete offered.
			order_store_status.setText("訂單關閉");
			// 进度条消失
			progress_box_bg.setVisibility(View.GONE);
			progress_box_big.setVisibility(View.GONE);
			tag_text.setText(failTag);
			no_pay_box.setVisibility(View.GONE);
			see_QR_code.setVisibility(View.GONE);
			delete_oreder.setVisibility(View.VISIBLE);
			to_evaluate.setVisibility(View.GONE);
		}
	}

	// 实现倒计时
	private void startCountDown(long times) {
		// Cancels any earlier countdown so repeated refreshes do not run several timers on the
		// same label.
		if (timer != null) {
			timer.cancel();
		}
		// times is the end stamp and also the timer's length; ticks come every second, and the
		// remaining time is worked out from nowTime rather than from millisUntilFinished.
		timer = new CountDownTimer(times, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Advances the server clock by one tick so the remaining time keeps shrinking.
				nowTime += 1000;
				// Remaining whole seconds, truncated by long division before the float cast; for
				// example 125,400 ms left gives 125.
				float time_long = (times - nowTime) / 1000;
				if (time_long < 1) {
					// Ends early by calling onFinish directly once less than a second is left.
					timer.onFinish();
				} else {

					// Hours are dropped by the modulo; for 125 s, Minute is 2 and second is 5,
					// shown as 02 and 05.
					int Minute = (int) Math
							.floor((time_long % 3600) / 60);
					int second = (int) ((time_long % 3600) % 60);
					String MinuteShow, secondShow;
					// Two-digit padding keeps the text length fixed, which the fixed span offsets
					// below depend on.
					if (Minute < 10) {
						MinuteShow = "0" + Minute;
					} else {
						MinuteShow = Minute + "";
					}
					if (second < 10) {
						secondShow = "0" + second;
					} else {
						secondShow = second + "";
					}

					countDownText = "您的訂單已提交，請在" + MinuteShow + "分"
							+ secondShow + "秒內完成支付，" + "如果超時訂單自動取消";
					// 调整该文字的颜色
					SpannableStringBuilder style = new SpannableStringBuilder(
							countDownText);
					ForegroundColorSpan fcs = new ForegroundColorSpan(
							0xFFFFCE87);
					// Offsets 8 to 21 colour the part of the text from the payment deadline
					// through the end of the pay phrase, since the padded digits never move it.
					style.setSpan(fcs, 8, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tag_text.setText(style);
				}
			}

			@Override
			public void onFinish() {
				// Re-fetches the detail so the page shows the server's new status, and sets
				// isDeleteOrder in userInfo.
				timer.cancel();
				response = new StringBuilder();
				String address = baseUrl + "/order/detail?" + "orderId="
						+ order_store_id + "&appkey=" + appkey;
				sendHttpRequest(address, get_order_num, "GET", response);
				SharedPreferences myPre = getSharedPreferences("userInfo",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putBoolean("isDeleteOrder", true);
				editor.commit();
			}
		};
		// A non-positive end stamp leaves the timer built but never started.
		if (times > 0) {
			timer.start();
		}
	}

	/**
	 * Runs one request on a new thread with 8 s connect and read timeouts, appends the UTF-8 body
	 * to response, then posts num to myHandler. Any exception, including an HTTP error status from
	 * getInputStream, posts nothing, so the page keeps its previous state.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way, final StringBuilder response) {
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
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine drops line breaks, so a multi-line body ends up joined into one
						// line in the buffer.
						response.append(line);
					}
					// The message is posted only after the whole body is read, so the handler
					// always sees a complete buffer.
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

	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread and may
	 * touch views; msg.what selects which buffer is parsed.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case log_err_out:
				// Hides the hint after the delayed message sent by the buy-again case.
				log_err_hint.setVisibility(View.GONE);
				break;
			case custom_num:
				try {
					String content = response_custom.toString();

					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.optInt("result") == 0) {
						JSONObject systemSet = jsonObject
								.getJSONObject("systemSet");

						// Replaces tag_text with the pickup notice built from system settings; the
						// font tag colours the pickup-time part once Html.fromHtml renders it.
						String otherTag = "您的訂單已提交，" + "<font color='#ffce87'>"
								+ systemSet.getString("storePickupTime")
								+ "，</font>" + systemSet.getInt("retainDay")
								+ "個工作日內到指定店面的地址取貨，" + "逾期未取則訂單自動失效，款項不作退還。";
						tag_text.setText(Html.fromHtml(otherTag));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case shareHongBaoStatus:
				try {
					String content = hongbaoResponse.toString();
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.optInt("result") == 0) {
						// With result 0, popupType 2 shows the floating entry and fills the share
						// fields; any other popupType leaves the entry as it was, while a non-zero
						// result hides it.
						switch (systemSetObj.optInt("popupType")) {
						case 2:
							// 显示红包入口
							moveIv.setVisibility(View.VISIBLE);
							alert_title.setText("獲得一個手氣紅包");
							alert_subTitle.setText("分享給好友，搶完還能當現金用");
							order_to_luck.setText("發紅包");
							alertImg.setImageResource(R.drawable.ic_hongbao);

							JSONObject paywinpopupSet = systemSetObj
									.optJSONObject("paywinpopupSet");
							shareTitle = paywinpopupSet.optString("title");
							// The share link wraps the configured shareUrl plus the order id as
							// the redirect_uri of a WeChat OAuth authorize URL.
							shareUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_OA_APP_ID&redirect_uri="
									+ paywinpopupSet.optString("shareUrl")
									+ "?orderId="
									+ order_store_id
									+ "&response_type=code&scope=snsapi_userinfo&state=123&connect_redirect=1#wechat_redirect";
							shareIcon = paywinpopupSet.optString("image");
							shareDesc = paywinpopupSet.optString("subTitle");

							break;

						default:
							break;
						}
					} else {
						// 不显示
						moveIv.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
				break;
			case get_order_num:
				try {
					String content = response.toString();

					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.getInt("result") == 0) {
						// Seeds the countdown's clock with the server's time from this reply.
						nowTime = jsonObject.getLong("nowtime");
						JSONObject order = jsonObject.getJSONObject("order");
						int statu = order.getInt("status");
						int refundStatus = order.getInt("refundStatus");
						// Kept so to_pay can pass the whole order to payment and statistics.
						order_info = order.toString();
						order_status = order.getInt("status");

						// 默认显示再次购买
						to_buy_again.setVisibility(View.VISIBLE);

						// The service-fee row shows only when servicePrice is non-zero.
						if (order.optDouble("servicePrice") == 0) {
							oversea_box.setVisibility(View.GONE);
						} else {
							oversea_box.setVisibility(View.VISIBLE);
							order_store_servicePrice.setText("￥"
									+ order.getString("servicePrice"));
						}

						// The deposit row depends on storeType: 2 hides it, any other value shows
						// orderBasePrice.
						if (order.getInt("storeType") == 2) {
							// storeType 1 预付定金 2不支持预付定金
							dingjin_box.setVisibility(View.GONE);
						} else {
							dingjin_box.setVisibility(View.VISIBLE);
							order_store_dingjnPrice.setText("￥"
									+ order.getDouble("orderBasePrice"));
						}

						if (order_status == 1) {
							// 待付款 不显示再次购买
							to_buy_again.setVisibility(View.GONE);
						}
						// Statuses 1 and 26 are unpaid: the paid deposit reads 0.00 and the amount
						// awaited is depositPrice.
						if (order_status == 1 || order_status == 26) {
							// 待付款或已取消：显示待付定金
							order_store_totalPrice.setText("￥"
									+ order.getDouble("totalPrice"));
							order_store_depositPrice.setText("￥0.00");
							order_store_waitText.setText("待付定金");
							order_store_waitPrice.setText("￥"
									+ order.getDouble("depositPrice"));
							order_store_actualPrice.setText("￥"
									+ order.getDouble("actualPrice"));
							if (order.getInt("storeType") == 1) {
								// 预付定金
								order_store_depositPrice.setText("￥0.00");
								order_store_waitText.setText("待付定金");
								order_store_wait_pay_box.setVisibility(View.VISIBLE);
								// Remaining balance is actualPrice - depositPrice; for example
								// 100.0 - 20.0 passes 80.0 to TwoZero, whose SaveTwoZero text is
								// shown.
								TwoZero twoZero = new TwoZero(order
										.getDouble("actualPrice")
										- order.getDouble("depositPrice"));
								order_store_waitpay.setText("￥"
										+ twoZero.SaveTwoZero());

							} else if (order.getInt("storeType") == 2) {
								// 不支持预付定金则显示全款
								order_store_waitText.setText("待付金額");
								order_store_wait_pay_box.setVisibility(View.GONE);
							}
						} else if (order_status == 2
								|| order_status == 19
								|| order_status == 20
								|| order_status == 21
								|| order_status == 22
								|| order_status == 23) {
							// Paid statuses 2 and 19 to 23 show the deposit as paid and label it
							// by storeType.
							order_store_totalPrice.setText("￥"
									+ order.getDouble("totalPrice"));
							order_store_depositPrice.setText("￥"
									+ order.getDouble("depositPrice"));
							if (order.getDouble("actualPrice")
									- order.getDouble("depositPrice") == 0) {
								order_store_waitPrice.setText("￥0.00");
							}
							order_store_actualPrice.setText("￥"
									+ order.getDouble("actualPrice"));
							if (order.getInt("storeType") == 1) {
								// 预付定金
								order_store_depositPrice.setText("￥"
										+ order.getDouble("depositPrice"));
								order_store_waitText.setText("已付定金");
								order_store_waitPrice.setText("￥"
										+ order.getDouble("depositPrice"));
								order_store_waitPrice.setTextColor(0xFF848484);
								order_store_wait_pay_box.setVisibility(View.VISIBLE);
								TwoZero twoZero = new TwoZero(order
										.getDouble("actualPrice")
										- order.getDouble("depositPrice"));
								order_store_waitpay.setText("￥"
										+ twoZero.SaveTwoZero());
							} else if (order.getInt("storeType") == 2) {
								// 不支持预付定金则显示全款
								order_store_waitText.setText("已付金額");
								order_store_wait_pay_box.setVisibility(View.GONE);
								order_store_waitPrice.setText("￥"
										+ order.getDouble("depositPrice"));
								order_store_waitPrice.setTextColor(0xFF848484);

							}

							// 未申请退款时请求取货提示
							if (refundStatus == 0) {
								// Pickup notice settings are fetched only when no refund has been
								// applied, so the notice never overwrites the refund text set by
								// intialPage.
								response_custom = new StringBuilder();
								String address = baseUrl + "/systemset/detail?"
										+ "appkey=" + appkey;
								sendHttpRequest(address, custom_num, "GET",
										response_custom);
							}

						} else if (order_status == 24 || order_status == 25) {
							// 已完成：显示总额
							order_store_totalPrice.setText("￥"
									+ order.getDouble("totalPrice"));
							// Completed statuses 24 and 25 show what was paid at the store as
							// well.
							order_store_depositPrice.setText("￥"
									+ order.getDouble("depositPrice"));

							order_store_waitText.setText("待付金額");
							if (order.getDouble("actualPrice")
									- order.getDouble("depositPrice") == 0) {
								order_store_waitPrice.setText("￥0.00");
							}
							// Same actualPrice minus depositPrice balance, reused below as the
							// amount paid at the store.
							TwoZero twoZero = new TwoZero(
									order.getDouble("actualPrice")
											- order.getDouble("depositPrice"));
							order_store_waitPrice.setText("￥"
									+ twoZero.SaveTwoZero());
							// 实际支付
							order_store_actualPrice.setText("￥"
									+ order.getDouble("actualPrice"));
							if (order.getInt("storeType") == 1) {
								// 预付定金 显示
								order_store_depositPrice.setText("￥"
										+ order.getDouble("depositPrice"));
								order_store_waitText.setText("已付定金");
								order_store_waitPrice.setText("￥"
										+ order.getDouble("depositPrice"));
								order_store_waitPrice.setTextColor(0xFF848484);

								// 门店已付
								store_wait_pay_text.setText("門店已付");
								order_store_wait_pay_box.setVisibility(View.VISIBLE);
								order_store_waitpay.setText("￥"
										+ twoZero.SaveTwoZero());
								order_store_waitpay.setTextColor(0xFF848484);
							} else if (order.getInt("storeType") == 2) {
								// 不支持预付定金则显示全款
								order_store_waitText.setText("已付金額");
								order_store_wait_pay_box.setVisibility(View.GONE);
								order_store_waitPrice.setText("￥"
										+ order.getDouble("depositPrice"));
								order_store_waitPrice.setTextColor(0xFF848484);
							}
						}

						// Each discount row is hidden when its value is 0, and otherwise shown
						// with a leading dash.
						if (order.optDouble("promotionSave") == 0) {
							promotionSave_box.setVisibility(View.GONE);
						} else {
							promotionSave_box.setVisibility(View.VISIBLE);
							order_store_promotionSave.setText("—￥"
									+ order.getDouble("promotionSave"));
						}
						if (order.optDouble("activitySave") == 0) {
							promotionSaveMoney_box.setVisibility(View.GONE);
						} else {
							promotionSaveMoney_box.setVisibility(View.VISIBLE);
							promotionSaveMoney.setText("—￥"
									+ order.getDouble("activitySave"));
						}

						if (order.optDouble("rebateValue") == 0) {
							orderPointSaveBox.setVisibility(View.GONE);
						} else {
							orderPointSaveBox.setVisibility(View.VISIBLE);
							confirmPointSaveMoney.setText("—￥"
									+ order.optDouble("rebateValue"));
						}
						if (order.optDouble("rebateCardPrice") == 0) {
							orderCardSaveBox.setVisibility(View.GONE);
						} else {
							orderCardSaveBox.setVisibility(View.VISIBLE);
							confirmCardSaveMoney.setText("—￥"
									+ order.optDouble("rebateCardPrice"));
						}

						// createTime is kept for the countdown below.
						createTime = order.getString("createTime");
						order_store_num
								.setText("訂單編號：" + order.getString("outOrderNo"));
						order_store_create_time.setText("下單時間："
								+ order.getString("createTime"));

						if (order_status == 1) {
							// 待付款状态，下单后30分钟内倒计时
							try {
								// The payment deadline is 30 minutes after creation: 1000 * 60 *
								// 30 = 1,800,000 ms added to the creation stamp from
								// UiUtils.dateToStamp.
								long end = UiUtils.dateToStamp(createTime)
										+ 1000 * 60 * 30;
								timer_is_open = true;
								startCountDown(end);
							} catch (ParseException e) {
								e.printStackTrace();
							}

						} else {
							// On a refresh with any other status, an earlier countdown is
							// cancelled.
							if (timer_is_open) {
								timer.cancel();
							}
						}
						get_person_name.setText(order.getString("name"));
						get_person_num.setText(order.getString("phone"));
						store_address.setText(order.getString("storeName")
								+ "-" + order.getString("province")
								+ order.getString("city")
								+ order.getString("country")
								+ order.getString("addrDetail"));
						// The goods list and its adapter are rebuilt from scratch on every detail
						// reply.
						List<OrderStoreBeanIn> orderStoreBeanInList = new ArrayList<OrderStoreBeanIn>();
						JSONArray goodsOrders = order
								.getJSONArray("orderGoods");
						for (int j = 0; j < goodsOrders.length(); j++) {
							JSONObject good = goodsOrders.getJSONObject(j);
							OrderStoreBeanIn orderStoreBeanIn = new OrderStoreBeanIn();
							orderStoreBeanIn.trade_img = good
									.getString("image");
							orderStoreBeanIn.trade_num = good
									.getInt("quantity");
							orderStoreBeanIn.trade_price = good
									.getDouble("price");
							orderStoreBeanIn.trade_title = good
									.getString("title");
							orderStoreBeanIn.goodinfoId = good
									.getString("goodinfoId");
							orderStoreBeanInList.add(orderStoreBeanIn);
						}
						orderStoreAdapterIn = new OrderStoreAdapterIn(
								OrderStoreDetail.this, orderStoreBeanInList,
								orderDetailProList);
						orderDetailProList.setAdapter(orderStoreAdapterIn);

						// intialPage runs after all prices are filled so its status text and
						// visibility choices come last; a JSONException earlier in this case skips
						// it entirely.
						intialPage(statu, refundStatus, order);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case delete_order_num:
				try {
					String content = response_delete.toString();
					System.out.println(content);
					JSONObject jsonObject = new JSONObject(content);
					int result = jsonObject.getInt("result");
					System.out.println(result);
					// On success, sets isDeleteOrder in userInfo and closes the screen; otherwise
					// shows a toast and stays.
					if (result == 0) {
						SharedPreferences myPre = getSharedPreferences(
								"userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = myPre.edit();
						editor.putBoolean("isDeleteOrder", true);
						editor.commit();
						finish();
					} else {
						UiUtils.showToast(OrderStoreDetail.this, "刪除失敗！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case cancel_order_num:
				try {
					String content = response_cancel.toString();
					System.out.println(content);
					JSONObject jsonObject = new JSONObject(content);
					if (jsonObject.optInt("result") == 0) {
						// On success, hides the dialog and pay box, stops the countdown, shows
						// failTag, and re-fetches the order so intialPage redraws the closed
						// status.
						delete_order_alert.setVisibility(View.GONE);
						no_pay_box.setVisibility(View.GONE);
						delete_oreder.setVisibility(View.VISIBLE);
						SharedPreferences myPre = getSharedPreferences(
								"userInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = myPre.edit();
						editor.putBoolean("isDeleteOrder", true);
						editor.commit();
						timer.cancel();
						tag_text.setText(failTag);
						// 执行取消订单之后，应该刷新页面，使该订单变成取消状态。
						response = new StringBuilder();
						String address = baseUrl + "/order/detail?orderId="
								+ order_store_id + "&appkey=" + appkey;
						sendHttpRequest(address, get_order_num, "GET", response);
					} else {
						UiUtils.showToast(OrderStoreDetail.this, "取消訂單失敗！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case buyAgainStatus:
				String buyAgainData = buyAgainResponse.toString();
				try {
					JSONObject buyAgainObj = new JSONObject(buyAgainData);
					// Starts as the warning icon; only result 0 switches it to the success icon.
					int resId = R.drawable.tishi;
					if (buyAgainObj.optInt("result") == 0) {
						resId = R.drawable.toast_success;
						err_con.setText("已添加至購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);

						Message message = new Message();
						// Code 21 after 2 s hides the hint and opens the cart; the failure
						// branches hide the hint after 1 s through log_err_out.
						message.what = 21;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (buyAgainObj.optInt("result") == 7) {
						err_con.setText("直郵功能未開通");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);

						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					} else if (buyAgainObj.optInt("result") == 11) {
						err_con.setText("商品由於活動等問題暫時無法加入購物車");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha(0.9f);

						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 1000);
					} else {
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

			case 21:
				// 进入购物车
				log_err_hint.setVisibility(View.GONE);
				// Opens ManageFragment with tabTo set to cart.
				Intent intent = new Intent(OrderStoreDetail.this,
						ManageFragment.class);
				intent.putExtra("tabTo", "cart");
				startActivity(intent);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Bound in initial() like the other views and filled from the detail reply.
	 */
	private TextView order_store_dingjnPrice;
	private TextView order_store_servicePrice;

	/**
	 * Drags moveIv inside the screen bounds. Since it returns true for every event, the view's own
	 * click handling never runs, so a short tap is turned into a click by hand.
	 */
	private OnTouchListener movingEventListener = new OnTouchListener() {
		int lastX, lastY; // 记录移动的最后的位置
		// Where the finger first went down, used on release to tell a tap from a drag.
		int x, y;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// 捕获手指触摸按下动作
				lastX = (int) event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
				lastY = (int) event.getRawY();
				x = (int) event.getRawX();
				y = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:// 捕获手指触摸移动动作
				// Movement since the last event, in raw screen pixels.
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;

				int left = v.getLeft() + dx;
				int top = v.getTop() + dy;
				int right = v.getRight() + dx;
				int bottom = v.getBottom() + dy;

				// 设置不能出界
				if (left < 0) {
					left = 0;
					right = left + v.getWidth();
				}
				// Example: screenWidth 1080, view width 150 and left 1000 give right 1150, so
				// right becomes 1080 and left 930.
				if (right > screenWidth) {
					right = screenWidth;
					left = right - v.getWidth();
				}
				if (top < 0) {
					top = 0;
					bottom = top + v.getHeight();
				}

				if (bottom > screenHeight) {
					bottom = screenHeight;
					top = bottom - v.getHeight();
				}

				// Repositions the view by setting its layout bounds directly.
				v.layout(left, top, right, bottom);

				// Tracking from the latest position makes each MOVE add only its own delta.
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();

				break;
			case MotionEvent.ACTION_UP:// 捕获手指触摸离开动作
				// Distance from the press point, not from the last move; under 10 px on both axes
				// counts as a tap.
				float dx1 = Math.abs(event.getRawX() - x);
				float dy1 = Math.abs(event.getRawY() - y);

				// 移动距离很小时视为点击，通过反射调用点击监听
				if (dx1 < 10 && dy1 < 10) {
					try {
						Field field;
						// Reads View's private mListenerInfo and its mOnClickListener through
						// reflection to call the click listener set in onCreate; if either field
						// cannot be read, the exception is swallowed and the tap does nothing.
						field = View.class.getDeclaredField("mListenerInfo");
						field.setAccessible(true);

						Object listenerInfo = field.get(v);
						field = listenerInfo.getClass().getDeclaredField(
								"mOnClickListener");
						field.setAccessible(true);
						Object onClickListener = field.get(listenerInfo);

						if (onClickListener != null) {
							if (onClickListener instanceof OnClickListener) {
								((OnClickListener) onClickListener)
										.onClick(v);
							}
						}
					} catch (Exception e) {
					}
				}
				break;

			default:
				break;
			}
			// Consumes every event, which keeps the drag going after DOWN.
			return true;
		}
	};

}
