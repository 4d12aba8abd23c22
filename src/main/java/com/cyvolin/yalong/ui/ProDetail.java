/*
 * Shows one product's detail screen: it reads the product id from the launching intent, sends many
 * HTTP requests on worker threads, and renders each JSON reply when its Message reaches myHandler
 * on the main thread. sendHttpRequest appends the body into the StringBuilder it is given and
 * posts a Message whose what is one of the int constants below, so each request kind owns a
 * response field that is replaced before every send. getProDetail is the central refresh, called
 * from onResume, the ship-way switches, the style tags and the countdown end. Click handlers and
 * reply handling share fields such as shipWay, proId, userId, noStock and proSelNum.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ProComAdapter;
import com.cyvolin.yalong.adapter.ProDetailAddressAdapter;
import com.cyvolin.yalong.adapter.ProDetailImgAdapter;
import com.cyvolin.yalong.adapter.ProDetailTuijianAdapter;
import com.cyvolin.yalong.bean.CommentListBean;
import com.cyvolin.yalong.bean.HomeNewsBean;
import com.cyvolin.yalong.bean.ProDetailImgBean;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.rollviewpager.RollPagerView;
import com.cyvolin.yalong.rollviewpager.adapter.StaticPagerAdapter;
import com.cyvolin.yalong.rollviewpager.hintview.ColorPointHintView;
import com.cyvolin.yalong.utils.CircleImageView;
import com.cyvolin.yalong.utils.HorizontalScrollview;
import com.cyvolin.yalong.utils.KeyboardChangeListener;
import com.cyvolin.yalong.utils.ObservableScrollView;
import com.cyvolin.yalong.utils.ObservableScrollView.OnScollChangedListener;
import com.cyvolin.yalong.utils.RoundImageView;
import com.cyvolin.yalong.utils.TagAndTextView;
import com.cyvolin.yalong.utils.TagLayout;
import com.cyvolin.yalong.utils.TagTextView;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapGridView;
import com.cyvolin.yalong.utils.WrapListView;
import com.cyvolin.yalong.utils.ZLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProDetail extends FragmentActivity {
	/**
	 * Message code used only to hide the error hint two seconds after it appears; this class posts
	 * it to myHandler itself, no request uses it, and its value must stay distinct from the
	 * request codes further down.
	 */
	private final int log_err_out = 20;
	// pro_detail_top_bar
	private ImageView proDetailBack, header_pic, footer_pic, toTopImg, pro_detail_share_icon;
	private TagAndTextView proDetailTitle; // 商品标题
	private TextView sel_num; // 已销
	private TextView explains_note_box; // 转发中的口令
	private TextView zhuanfa_explains; // 转发中的口令
	private RollPagerView mRollViewPager; // 商品轮播图
	private TextView alertGangBi, alertPrice, proCountry, toAllTuijian;
	private TextView pro_bug, pro_com, pro_goods, pro_info; // 顶部导航标签
	private TextView pro_type, bz_weight; // 具体类型、包装重量
	private TextView noStartSale1, noStartSale2;
	private TextView mainGangBi, mainGangBiNew, discount_box; // 商品在页面上显示的港币和折扣
	private ImageView kaiqiangTipImg, proSelImg, no_stock_pic;
	private RelativeLayout noneStockImg, kaiqiangTip, isZhiYou, selProType;
	private FrameLayout labelBox; // 一堆的促销标签
	/**
	 * Mirrors the server's favourite state; it decides whether a tap on proDetailCollect sends the
	 * add or the cancel request, and it changes only after a reply with result 0.
	 */
	private boolean collected; // 是否已收藏
	private TextView addCartPost, addCartZiti; // 添加购物车，直邮、自提
	private TextView typeAddCartPost, typeAddCartZiti; //type下的加入购物车的按钮
	private ImageView guoqi, close_sendWay, close_selType;
	private TextView timeDaojishi, home_timeout_hour, home_timeout_min, home_timeout_sec;
	private LinearLayout timeBoxDaojishi;
	private RelativeLayout yunfeiTextBox; // 运费说明的跳转栏
	private TextView yunfeiText; // 运费说明
	private TextView toCity; // 目的地城市
	/**
	 * Server time in milliseconds from the last detail reply; the flash-sale branches compare
	 * beginTime and endTime against it, and the countdown advances it by 1000 each tick instead of
	 * reading the device clock.
	 */
	private long timenow; // 当前时间
	private CountDownTimer timer; // 倒计时
	private TextView fanli_money; // 分享赚制赚的钱
	private ImageView fanLiPointTip; // 分享赚制赚的ICON的问号
	private RelativeLayout fanLiPointTipAlert; // 分享赚制赚的ICON的问号的弹窗的显示与否
	private TextView closeFanLiAlert; // 分享赚制赚的ICON的问号的弹窗的关闭按钮
	private TextView fanLiAlertRule; // 分享赚制赚的ICON的问号的弹窗的文字
	private RelativeLayout proDetailTag; // 促销标签
	private RelativeLayout proDetailCoupon;
	private TextView pro_coupon;
	private TextView limitBuyNum;
	private RelativeLayout proDetailSelType; // 选择类型
	private RelativeLayout proDetailPostBsc, proDetailPostWay; // 直邮和自提
	private LinearLayout tag_box; // 商品标签
	private TextView xinghao, guojia, gongxiao, fuzhi, youxiaoqi, fangfa, gushi, pinpai; // 商品的详细信息
	private ImageView gushiL, fangfaL, youxiaoqiL, fuzhiL, gongxiaoL, guojiaL, xinghaoL, pinpaiL;
	private LinearLayout gushiB, fangfaB, youxiaoqiB, fuzhiB, gongxiaoB, guojiaB, xinghaoB, pinpaiB;
	private WrapListView proIntroduce; // 商品图片列表
	private ObservableScrollView product_scrollview; // 页面滚动
	private RelativeLayout pro_detail_top_bar, pro_tab; // 滚动条变色绑定对象
	/**
	 * buyH, comH and proH are scroll offsets of the history, comment and spec sections, measured
	 * on the first scroll; nowTab is the highlighted tab (1 to 4) and oldTab the previous one, so
	 * changeTabStyle can skip restyling when nothing changed.
	 */
	int buyH, comH, proH, nowTab = 1, oldTab = 1; // 购买，留言，信息对标高度, 当前标，滚动前标
	private LinearLayout buy_his_box, fanli_box, comment_box, guigeBox; // 购买，分享返利，留言，信息
	private ViewFlipper buyList; // 购买历史，中间是循环轮播
	private TextView none_buy_list, none_com_list; // 购买历史，无购买时展示
	private HorizontalScrollview scrollView_com; // 留言内容
	private RoundImageView pro_img_small; // 留言模块中，商品头像
	private TextView allComNum; // 留言模块中，评价总数
	private RelativeLayout toProCom; // 查看更多评论按钮
	// end
	private LinearLayout proDetailBuyCart, proDetail_type_sel; // 底部的购物车栏，键盘弹起时使其高度为0
	private LinearLayout recormend; // 为你推荐部分，无推荐时隐藏
	private View proDetail_numSel_border; // 数量选择框，键盘弹起时使其高度为0
	private RollPagerView for_you_tuijian; // 为你推荐部分中下部分
	private RelativeLayout proDetailSel;
	private RelativeLayout catchPro; // 门店地址弹窗
	private ListView proSelStoreList; // 提货门店列表
	private ImageView ziTiShip, baoshuicangShip; // 物流下的自提和保税仓单选框
	private LinearLayout proDetailToCart, proDetailCollect; // 底部的购物车栏，主要的内容块
	private ImageView proDetailCollectStatus; // 底部的购物车栏，收藏的星
	private TextView proDetailZitiAddress; // 查看门店地址的按钮
	private LinearLayout proDetailCartNumBox; // 底部的购物车栏，购物车中数量计数box
	private TextView proDetailCartNum; // 底部的购物车栏，购物车中数量计数
	/**
	 * False while a logged-in add-to-cart request is in flight; all four cart buttons check it,
	 * and it returns to true on any parsed reply, on a failed request, and in onResume.
	 */
	private Boolean addCartFinish = true; // 是否已有请求未加入购物车完毕
	/**
	 * Set from each detail reply; addCart refuses with a toast while it is true. A flash sale that
	 * has not started but still has sale stock clears it even when warehouse stock is zero.
	 */
	private Boolean noStock = false; // 是否无货
	/**
	 * True when the product has no promotion tags; addCart then sends promotionId -1 instead of 0.
	 */
	private Boolean noPromotion = false; // 是否无促销
	/**
	 * Read from each detail reply; when it is 0 addCart rejects a ship-way-3 add with a toast and
	 * the ship-way-3 buttons get the alternate colour.
	 */
	private int overseaFlag = 0; // 是否外贸可购买,1可购买，0不可购买
	JSONObject proData;
	private List<ProDetailBean> proDetailAddressList = new ArrayList<ProDetailBean>(); // 提货地址查询出的地址
	private ProDetailAddressAdapter adapter; // 提货地址查询的适配
	private MyApplication app;// 全局类，用于数据购物车数据传递
	SharedPreferences myPre, myCartPre, myCartNumPre, myProPre, mySystemPre; // 缓存类
	private String systemSet, userInfo, userId = "", token, proId, proCartNum, ciqGmodel, hasSelType; // 用户信息，商品id，商品数量等
	private JSONArray tagArray, tuijianList; // 商品类型列表，为你推荐列表
	private JSONArray imgScroll, promotionTags; // 商品轮播列表，商品促销列表
	/**
	 * Quantity kept as a decimal string; the plus and minus buttons parse it with
	 * Integer.parseInt, while addCart sends the text of pro_detail_numIn as typed.
	 */
	private String proSelNum = "1"; //商品返选数量，默认为1
	private String appkey, baseUrl, proDetailUrl; // api地址，appkey，服务器地址和商品信息的api地址
	private List<String> titleNames; // 商品标题栏索引名
	List<String> pro_slogan_Lists;
	List<HomeNewsBean> topproList = new ArrayList<HomeNewsBean>();
	List<HomeNewsBean> sloganList = new ArrayList<HomeNewsBean>();
	List<ProDetailImgBean> detailImg = new ArrayList<ProDetailImgBean>(); // 商品详情图片
	/**
	 * Each response builder is replaced by a new one before its request is sent, and the worker
	 * thread appends to the builder it was handed, so the handler reads what the latest request of
	 * that kind filled.
	 */
	private StringBuilder responseProInfo = new StringBuilder(); // 商品详情的响应
	private StringBuilder responseAddCart = new StringBuilder(); // 加入购物车的响应
	private StringBuilder responseAddCollect = new StringBuilder(); // 添加收藏的响应
	private StringBuilder responseCancelCollect = new StringBuilder(); // 取消收藏的响应
	private StringBuilder responseCollected = new StringBuilder(); // 是否已收藏的响应
	private StringBuilder responseBuyHis = new StringBuilder(); // 购买历史的响应
	private StringBuilder responseCom = new StringBuilder(); // 商品评价的响应
	private StringBuilder responseStore = new StringBuilder(); // 门店地址的响应
	/**
	 * response is read by the shareUrlData branch and filled by every share-rebate request; the
	 * others hold the recommendation, default address, cart, footprint and reminder replies.
	 */
	private StringBuilder response,responseTuiJian,getAddressResponse,getCartData,addFootResponse,setTipResponse; // 获取分享之赚积分的响应
	private LinearLayout num_selBox; // 商品购买数量box，切换其背景图
	private EditText pro_detail_numIn; // 商品购买数量输入框
	private InputMethodManager mInputMethodManager; // 输入法控制键盘事情
	private View numDec, numAdd; // 加，减
	private LinearLayout promotionTagList; // 促销标签列表
	private LinearLayout proDetailPromotion; // 促销标签整体

	private List<CommentListBean> comList = new ArrayList<CommentListBean>(); // 留言列表
	private ProComAdapter comAdapter;
	private boolean isFirstScroll = true; // 第一次滚动为了取到导航标高度数据
	
	/**
	 * Set from each successful detail reply; addCart also writes quantity and shipWay into it for
	 * logged-out users.
	 */
	private JSONObject proInfo; // 当前商品信息
	private JSONObject user; //用户信息
	private ProDetailImgAdapter proDetailImgAdapter; // 商品详情页的适配器
	private ClipboardManager mClipboardManager; // 剪切板
	private ClipData mClipData;
	
	/**
	 * 2 means store pickup and 3 direct mail; it chooses which price pair a detail reply shows,
	 * which purchase limit the quantity controls enforce, and whether the rebate box can show. The
	 * cached setting shipWay sets the starting value in onCreate.
	 */
	private int shipWay = 2; // 商品是自提还是直邮
	private LinearLayout pro_share_fanli; //分享有礼
	
	private JSONObject systemSetObj; //系统设置对象
	/**
	 * 1 when share rebates are on, taken from the last shareUrlData reply; the pickup switch reads
	 * it to decide whether to show the rebate box.
	 */
	private int rebateSwitch; //分享返利开关
	
	/**
	 * Paging for the recommendation request; pageSize 24 also matches the threshold in
	 * tuijianForYou, which shows the see-all link only when more than 24 records exist.
	 */
	private int pageNo = 1, pageSize = 24;
	/**
	 * False while a flash-sale reminder can still be booked; taps on kaiqiangTipImg do nothing
	 * while it is true. Each detail reply resets it from salesFeatures.flag.
	 */
	private boolean hasSetTip = true;
	//收藏和加入购物车的点击间隔
	private long collectDelayTime = 800;
	/**
	 * A tap counts only when more than collectDelayTime (800 ms) has passed since the last
	 * accepted one; the cart uses cartDelayTime (400 ms). For example a second favourite tap 500
	 * ms after the first is ignored.
	 */
	private long collectLastTime = 0;
	private long cartDelayTime = 400;
	private long cartLastTime = 0;
	private int selIndex = 0;
	private double price = 0.0, priceOri = 0.0; // 当前配送方式下的售价和原价
	
	/**
	 * Heights saved when the soft keyboard opens, so the bars collapsed to zero can be restored
	 * when it closes.
	 */
	int selH;
	int buyCartH;
	int typeSelH;
	int numSel_borderH;
	/**
	 * Flash-sale session id from salesFeatures, sent with the reminder request.
	 */
	private int timesId;
	private LayoutInflater mInflater;
	
	private LinearLayout log_err_hint;
	private TextView err_con;
	
	/**
	 * Values for Message.what: each request is sent with one of these and myHandler switches on
	 * it, so a new request kind needs a new distinct value and a matching case.
	 */
	private final int getProInfo = 1;
	private final int addCartStatus = 2;
	private final int addCollectStatus = 4;
	private final int cancelCollectStatus = 5;
	private final int getUserCollected = 6;
	private final int getCart = 9;
	private final int addFoot = 10;
	private final int buyHis = 11;
	private final int comStatus = 12;
	private final int setTipStatus = 13;
	private final int getStoreStatus = 14;
	private final int getTuiJian = 15;
	private final int getAddressData = 16;
	private final int shareUrlData = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_detail);
		baseUrl = getResources().getString(R.string.baseurl); // api地址
		appkey = getResources().getString(R.string.appkey); // appkey
		app = (MyApplication) getApplication();
		myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		mySystemPre = getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
		myProPre = getSharedPreferences("proInfo", Context.MODE_PRIVATE);
		myCartPre = getSharedPreferences("myCartPre", Context.MODE_PRIVATE);
		myCartNumPre = getSharedPreferences("myCartNumPre", Context.MODE_PRIVATE);
		userInfo = myPre.getString("user", "");
		token = myPre.getString("token", "");
		systemSet = mySystemPre.getString("systemSet", "");
		// The extra holds only the product id; it goes into every product request and is replaced
		// when another style tag is chosen.
		proId = getIntent().getExtras().getString("proData");// 当前产品的ID
		mClipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

		titleNames = new ArrayList<String>();
		
		labelBox = (FrameLayout) findViewById(R.id.labelBox);
		catchPro = (RelativeLayout) findViewById(R.id.catchPro);
		proDetailBuyCart = (LinearLayout) findViewById(R.id.proDetailBuyCart);
		proDetail_type_sel = (LinearLayout) findViewById(R.id.proDetail_type_sel);
		yunfeiText = (TextView) findViewById(R.id.yunfeiText);
		yunfeiTextBox = (RelativeLayout) findViewById(R.id.yunfeiTextBox);
		recormend = (LinearLayout) findViewById(R.id.recormend);
		proDetail_numSel_border = findViewById(R.id.proDetail_numSel_border);
		for_you_tuijian = (RollPagerView) findViewById(R.id.for_you_tuijian);
		proDetailSel = (RelativeLayout) findViewById(R.id.proDetailSel);
		toCity = (TextView) findViewById(R.id.toCity);
		proDetailPromotion = (LinearLayout) findViewById(R.id.proDetailPromotion);
		promotionTagList = (LinearLayout) findViewById(R.id.promotionTagList);
		proDetailTag = (RelativeLayout) findViewById(R.id.proDetailTag);
		proDetailCoupon = (RelativeLayout) findViewById(R.id.proDetailCoupon);
		pro_coupon = (TextView) findViewById(R.id.pro_coupon);
		proDetailSelType = (RelativeLayout) findViewById(R.id.proDetailSelType);
		proDetailPostBsc = (RelativeLayout) findViewById(R.id.proDetailPostBsc);
		proDetailPostWay = (RelativeLayout) findViewById(R.id.proDetailPostWay);
		no_stock_pic = (ImageView) findViewById(R.id.no_stock_pic);
		selProType = (RelativeLayout) findViewById(R.id.selProType);
		proDetailBack = (ImageView) findViewById(R.id.proDetailBack);
		header_pic = (ImageView) findViewById(R.id.header_pic);
		footer_pic = (ImageView) findViewById(R.id.footer_pic);
		toTopImg = (ImageView) findViewById(R.id.toTopImg);
		pro_detail_share_icon = (ImageView) findViewById(R.id.pro_detail_share_icon);
		sel_num = (TextView) findViewById(R.id.pro_sales);
		explains_note_box = (TextView) findViewById(R.id.explains_note_box);
		zhuanfa_explains = (TextView) findViewById(R.id.zhuanfa_explains);
		proDetailTitle = (TagAndTextView) findViewById(R.id.proDetailTitle);
		fanli_box = (LinearLayout) findViewById(R.id.fanli_box);
		fanli_money = (TextView) findViewById(R.id.fanli_money);
		noStartSale1 = (TextView) findViewById(R.id.noStartSale1);
		noStartSale2 = (TextView) findViewById(R.id.noStartSale2);
		fanLiPointTip = (ImageView) findViewById(R.id.fanLiPointTip);
		pro_share_fanli = (LinearLayout) findViewById(R.id.pro_share_fanli);
		fanLiPointTipAlert = (RelativeLayout) findViewById(R.id.fanLiPointTipAlert);
		noneStockImg = (RelativeLayout) findViewById(R.id.noneStockImg);
		isZhiYou = (RelativeLayout) findViewById(R.id.isZhiYou);
		closeFanLiAlert = (TextView) findViewById(R.id.closeFanLiAlert);
		fanLiAlertRule = (TextView) findViewById(R.id.fanLiAlertRule);
		limitBuyNum = (TextView) findViewById(R.id.limitBuyNum);
		timeDaojishi = (TextView) findViewById(R.id.timeDaojishi);
		timeBoxDaojishi = (LinearLayout) findViewById(R.id.timeBoxDaojishi);
		home_timeout_hour = (TextView) findViewById(R.id.home_timeout_hour);
		home_timeout_min = (TextView) findViewById(R.id.home_timeout_min);
		home_timeout_sec = (TextView) findViewById(R.id.home_timeout_sec);
		guoqi = (ImageView) findViewById(R.id.guoqi);
		tag_box = (LinearLayout) findViewById(R.id.tag_box);
		bz_weight = (TextView) findViewById(R.id.bz_weight);
		proCountry = (TextView) findViewById(R.id.proCountry);
		pro_type = (TextView) findViewById(R.id.pro_type);
		proSelImg = (ImageView) findViewById(R.id.proSelImg);
		addCartPost = (TextView) findViewById(R.id.addCartPost);
		addCartZiti = (TextView) findViewById(R.id.addCartZiti);
		typeAddCartPost = (TextView) findViewById(R.id.typeAddCartPost);
		typeAddCartZiti = (TextView) findViewById(R.id.typeAddCartZiti);
		close_selType = (ImageView) findViewById(R.id.close_selType);
		close_sendWay = (ImageView) findViewById(R.id.close_sendWay);
		pro_detail_numIn = (EditText) findViewById(R.id.pro_detail_numIn);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		numDec = findViewById(R.id.numDec);
		numAdd = findViewById(R.id.numAdd);
		num_selBox = (LinearLayout) findViewById(R.id.num_selBox);

		proSelStoreList = (ListView) findViewById(R.id.proSelStoreList);
		ziTiShip = (ImageView) findViewById(R.id.ziTiShip);
		baoshuicangShip = (ImageView) findViewById(R.id.baoshuicangShip);
		proDetailCartNum = (TextView) findViewById(R.id.proDetailCartNum);
		proDetailCartNumBox = (LinearLayout) findViewById(R.id.proDetailCartNumBox);
		proDetailCollect = (LinearLayout) findViewById(R.id.proDetailCollect);
		proDetailCollectStatus = (ImageView) findViewById(R.id.proDetailCollectStatus);
		proDetailToCart = (LinearLayout) findViewById(R.id.proDetailToCart);
		proDetailZitiAddress = (TextView) findViewById(R.id.proDetailZitiAddress);
		alertGangBi = (TextView) findViewById(R.id.alertGangBi);
		alertPrice = (TextView) findViewById(R.id.alertPrice);
		mainGangBi = (TextView) findViewById(R.id.mainGangBi);
		mainGangBiNew = (TextView) findViewById(R.id.mainGangBiNew);
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
		err_con = (TextView) findViewById(R.id.err_con);
		discount_box = (TextView) findViewById(R.id.discount_box);
		toAllTuijian = (TextView) findViewById(R.id.toAllTuijian);
		pinpai = (TextView) findViewById(R.id.pinpai);
		kaiqiangTip = (RelativeLayout) findViewById(R.id.kaiqiangTip);
		kaiqiangTipImg = (ImageView) findViewById(R.id.kaiqiangTipImg);
		xinghao = (TextView) findViewById(R.id.xinghao);
		guojia = (TextView) findViewById(R.id.guojia);
		gongxiao = (TextView) findViewById(R.id.gongxiao);
		fuzhi = (TextView) findViewById(R.id.fuzhi);
		youxiaoqi = (TextView) findViewById(R.id.youxiaoqi);
		fangfa = (TextView) findViewById(R.id.fangfa);
		gushi = (TextView) findViewById(R.id.gushi);
		proIntroduce = (WrapListView) findViewById(R.id.proIntroduce);
		product_scrollview = (ObservableScrollView) findViewById(R.id.product_scrollview);
		pro_detail_top_bar = (RelativeLayout) findViewById(R.id.pro_detail_top_bar);
		pro_tab = (RelativeLayout) findViewById(R.id.pro_tab);
		buy_his_box = (LinearLayout) findViewById(R.id.buy_his_box);
		comment_box = (LinearLayout) findViewById(R.id.comment_box);
		guigeBox = (LinearLayout) findViewById(R.id.guigeBox);
		pro_goods = (TextView) findViewById(R.id.pro_goods);
		pro_bug = (TextView) findViewById(R.id.pro_bug);
		pro_com = (TextView) findViewById(R.id.pro_com);
		pro_info = (TextView) findViewById(R.id.pro_info);
		buyList = (ViewFlipper) findViewById(R.id.buyList);
		none_buy_list = (TextView) findViewById(R.id.none_buy_list);
		none_com_list = (TextView) findViewById(R.id.none_com_list);
		scrollView_com = (HorizontalScrollview) findViewById(R.id.scrollView_com);
		pro_img_small = (RoundImageView) findViewById(R.id.pro_img_small);
		allComNum = (TextView) findViewById(R.id.allComNum);
		toProCom = (RelativeLayout) findViewById(R.id.toProCom);

		gushiL = (ImageView) findViewById(R.id.gushiL);
		fangfaL = (ImageView) findViewById(R.id.fangfaL);
		youxiaoqiL = (ImageView) findViewById(R.id.youxiaoqiL);
		fuzhiL = (ImageView) findViewById(R.id.fuzhiL);
		gongxiaoL = (ImageView) findViewById(R.id.gongxiaoL);
		guojiaL = (ImageView) findViewById(R.id.guojiaL);
		xinghaoL = (ImageView) findViewById(R.id.xinghaoL);
		pinpaiL = (ImageView) findViewById(R.id.pinpaiL);
		gushiB = (LinearLayout) findViewById(R.id.gushiB);
		fangfaB = (LinearLayout) findViewById(R.id.fangfaB);
		youxiaoqiB = (LinearLayout) findViewById(R.id.youxiaoqiB);
		fuzhiB = (LinearLayout) findViewById(R.id.fuzhiB);
		gongxiaoB = (LinearLayout) findViewById(R.id.gongxiaoB);
		guojiaB = (LinearLayout) findViewById(R.id.guojiaB);
		xinghaoB = (LinearLayout) findViewById(R.id.xinghaoB);
		pinpaiB = (LinearLayout) findViewById(R.id.pinpaiB);
		mInflater = LayoutInflater.from(ProDetail.this);
		
		proDetailImgAdapter = new ProDetailImgAdapter(ProDetail.this, detailImg);
		proIntroduce.setAdapter(proDetailImgAdapter);
		proIntroduce.setDividerHeight(0);

		// userId is still empty when the adapter is built; onResume passes the real id through
		// setUserId.
		adapter = new ProDetailAddressAdapter(ProDetail.this, proDetailAddressList, userId); // 提货地址查询
		proSelStoreList.setAdapter(adapter);
		// A cached user JSON means logged in: the favourite state is requested, and its reply
		// chains the footprint request, while the badge shows the count kept in the application
		// object.
		if (userInfo.length() != 0) {// 已登录
			try {
				user = new JSONObject(userInfo);
				userId = user.optString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String isCollectUrl = baseUrl + "/goodcollect/item?userId=" + userId + "&goodinfoId=" + proId + "&appkey="
					+ appkey;
			responseCollected = new StringBuilder(); // 查看当前商品是否收藏
			sendHttpRequest(isCollectUrl, getUserCollected, "GET", responseCollected);
			proCartNum = app.getAllCartNum() + "";
			proDetailCartNumBox.setVisibility(View.VISIBLE);

			proDetailCartNum.setText(proCartNum);
		}else{ //未登录
			proDetailCartNumBox.setVisibility(View.GONE);
		}

		 // Recommendations are requested once per creation, logged in or not, and rendered by
		 // tuijianForYou.
		 String tuiJianUrl = baseUrl + "/goodinfo/apprecommend/page?pageNo="+pageNo+"&pageSize="+pageSize+"&goodInfoId="+proId+"&appkey="+appkey;
		 responseTuiJian = new StringBuilder();
		 sendHttpRequest(tuiJianUrl, getTuiJian, "GET", responseTuiJian);

		// Cached settings choose the starting ship way (2 shows the rebate box, 3 hides it), the
		// freight text and the optional header and footer images; any parse error is swallowed and
		// leaves the layout defaults. With no cached settings systemSetObj stays null.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
				if (systemSetObj.optInt("shipWay") == 2) {
					fanli_box.setVisibility(View.VISIBLE);
					shipWay = 2;
					ziTiShip.setImageResource(R.drawable.ic_xuanzhong2);
					baoshuicangShip.setImageResource(R.drawable.ic_weixuanzhong2);
				} else if (systemSetObj.optInt("shipWay") == 3) {
					fanli_box.setVisibility(View.GONE);
					shipWay = 3;
					ziTiShip.setImageResource(R.drawable.ic_weixuanzhong2);
					baoshuicangShip.setImageResource(R.drawable.ic_xuanzhong2);
				}
				// optString returns an empty string for a missing key, so the emptiness test is
				// what hides the footer image when no picture is configured.
				if(systemSetObj.optString("footPicture") != null && !systemSetObj.optString("footPicture").equals("") ){
					Picasso.with(ProDetail.this).load(systemSetObj.optString("footPicture")).placeholder(R.drawable.zhanweitu2).error(R.drawable.zhanweitu2).into(footer_pic);
				}else{
					footer_pic.setVisibility(View.GONE);
				}
				String text = systemSetObj.optString("postagedes");
				yunfeiText.setText("運費說明：" + text);

				if(systemSetObj.optString("headPicture")!= null &&!systemSetObj.optString("headPicture").equals("") ){
					Picasso.with(ProDetail.this).load(systemSetObj.optString("headPicture")).placeholder(R.drawable.zhanweitu2).error(R.drawable.zhanweitu2).into(header_pic);
				}else{
					header_pic.setVisibility(View.GONE);
				}
			} catch (Exception e) {

			}
		}

		yunfeiTextBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProDetail.this, ProDetailFreight.class);
				intent.putExtra("text", systemSetObj.optString("postagedes"));
				startActivity(intent);
				overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			}
		});

		toProCom.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ProDetail.this,CommentCenter.class);
				intent.putExtra("pro_id", proId);
				startActivity(intent);
			}
		});
		
		noStartSale1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UiUtils.showToast(ProDetail.this, "親，搶購活動即將開始");
			}
		});
		
		noStartSale2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UiUtils.showToast(ProDetail.this, "親，搶購活動即將開始");
			}
		});
		
		pro_goods.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				product_scrollview.scrollTo(0, 0);
			}
		});
		
		toTopImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				product_scrollview.scrollTo(0, 0);
			}
		});
		
		// buyH, comH and proH stay 0 until the first scroll event measures them, so before any
		// scroll these tab taps scroll to the top.
		pro_bug.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				product_scrollview.scrollTo(0, buyH);
			}
		});
		
		// Books a flash-sale reminder only while hasSetTip is false; a logged-out user is sent to
		// login with afterLogin.whichClass set to buyCart. A successful reply only swaps the icon,
		// hasSetTip itself changes on the next detail reply.
		kaiqiangTipImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(hasSetTip == false){
					if(!userId.equals("")){ //登录状态
						setTipResponse = new StringBuilder();
						
						String remindUrl = baseUrl+"/openremaindrecord/insert?appkey="+appkey+"&timesId="+timesId+"&goodsId="+proId+"&userId="+userId;
						UiUtils.sendHttpRequest(remindUrl, setTipStatus,"PUT", setTipResponse,myHandler);
					}else{ //未登录时
						SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
						afterLoginEditor.putString("whichClass","buyCart");
						afterLoginEditor.commit();
						Intent intent = new Intent(ProDetail.this,LoginActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		pro_com.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				product_scrollview.scrollTo(0, comH);
			}
		});

		pro_info.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				product_scrollview.scrollTo(0, proH);
			}
		});
		
		// Passes the whole current product JSON, not just its id, to the recommendation list
		// screen; tuijianForYou decides whether this link is visible.
		toAllTuijian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProDetail.this, ProDetailTuijianDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("proData", proInfo.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		// On each scroll the offset y picks a tab: below buyH tab 1 with the back-to-top button
		// hidden, below comH tab 2, below proH tab 3, else tab 4. Example: buyH 800, comH 1500,
		// proH 2200 and y 1000 give tab 2. Top bar and tab strip share one alpha from
		// UiUtils.deciMal of y and 182 dp.
		product_scrollview.setOnScollChangedListener(new OnScollChangedListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {

				float a_top = UiUtils.deciMal(y, UiUtils.dipToPx(ProDetail.this, 182));

				// Section tops are measured once, on the first scroll, as their on-screen top
				// minus 96 dp; they are not recomputed afterwards.
				if (isFirstScroll) {
					buyH = UiUtils.getTopOnScreen(buy_his_box) - UiUtils.dipToPx(ProDetail.this, 96);
					comH = UiUtils.getTopOnScreen(comment_box) - UiUtils.dipToPx(ProDetail.this, 96);
					proH = UiUtils.getTopOnScreen(guigeBox) - UiUtils.dipToPx(ProDetail.this, 96);
					isFirstScroll = false;

				}
				toTopImg.setVisibility(View.VISIBLE);
				if (y < buyH) {
					toTopImg.setVisibility(View.GONE);
					oldTab = nowTab;
					nowTab = 1;
				} else if (y < comH) {
					oldTab = nowTab;
					nowTab = 2;
				} else if (y < proH) {
					oldTab = nowTab;
					nowTab = 3;
				} else {
					oldTab = nowTab;
					nowTab = 4;
				}
				changeTabStyle(nowTab);
				pro_detail_top_bar.setAlpha(a_top);
				pro_tab.setAlpha(a_top);

			}
		});
		
		fanLiPointTip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fanLiPointTipAlert.setVisibility(View.VISIBLE);
			}
		});
		closeFanLiAlert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fanLiPointTipAlert.setVisibility(View.GONE);
			}
		});
		// A listener that does nothing still consumes taps, so touches on the open popup do not
		// reach the views beneath it.
		fanLiPointTipAlert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		// Login is re-read from preferences on each tap, so a login made elsewhere takes effect
		// without reloading this screen.
		pro_share_fanli.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user2 = myPre.getString("user", "");
				if (!user2.equals("")) { // 已登录
					Intent intent = new Intent(ProDetail.this, ShareFanLiSel.class);
					Bundle bundle = new Bundle();
					bundle.putString("shareType", "fanli");
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
				} else { // 未登录
					SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
					SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
					afterLoginEditor.putString("whichClass", "buyCart");
					afterLoginEditor.commit();
					Intent intent = new Intent(ProDetail.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		proDetailCollect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the tap to TCAgent analytics before the login check, so logged-out taps
				// are counted too.
				TCAgent.onEvent(ProDetail.this, "收藏点击");// 数据统计
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				if (!user.equals("")) {
					// Throttle: taps within 800 ms of the last accepted one are ignored even if
					// the earlier request has not returned.
					long time = System.currentTimeMillis()-collectLastTime;
					if (time > collectDelayTime) {
						collectLastTime = System.currentTimeMillis();
						// Adding is a PUT and cancelling a POST; collected only flips when the
						// reply reports result 0, so a failed request leaves the star unchanged.
						if (collected == false) { //此时为未收藏，点击后为添加收藏状态
							responseAddCollect = new StringBuilder();
							String addCollectUrl = baseUrl + "/goodcollect/add?userId=" + userId + "&goodinfoId=" + proId + "&appkey=" + appkey;
							sendHttpRequest(addCollectUrl, addCollectStatus, "PUT", responseAddCollect);
						} else { //此时为已收藏，点击后为取消收藏状态
							responseCancelCollect = new StringBuilder();
							String cancelCollectUrl = baseUrl + "/goodcollect/cancel?userId=" + userId + "&goodinfoId=" + proId + "&appkey=" + appkey;
							sendHttpRequest(cancelCollectUrl, cancelCollectStatus, "POST",	responseCancelCollect);
						}
					}
				} else {
					SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
					SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
					afterLoginEditor.putString("whichClass", "buyCart");
					afterLoginEditor.commit();
					Intent intent = new Intent(ProDetail.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		// Either way the application is told setCartBack(true) before leaving, including when the
		// user is sent to log in.
		proDetailToCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				if (!user.equals("")) {
					Intent intent = new Intent(ProDetail.this, ManageFragment.class);
					intent.putExtra("tabTo", "cart");
					startActivity(intent);
				} else {
					SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
					SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
					afterLoginEditor.putString("whichClass", "buyCart");
					afterLoginEditor.commit();
					Intent intent = new Intent(ProDetail.this, LoginActivity.class);
					startActivity(intent);
				}
				app.setCartBack(true);
			}
		});
		// Rebuilds the style tags from tagArray each time the panel opens, so the checked tag
		// matches the current proId; proDetailPostWay stays disabled until closeType runs.
		proDetailSelType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TagLayout tagLayout = (TagLayout) findViewById(R.id.tag_demo_tag);
				tagLayout.removeAllViews();
				try {
					addTag(tagLayout, tagArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				selProType.setVisibility(View.VISIBLE);
				proDetailPostWay.setEnabled(false);
			}
		});
		selProType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		// Opens the coupon list for this product with request code 3.
		proDetailCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent3 = new Intent(ProDetail.this, CouponPromotionSel.class);
				Bundle bundle3 = new Bundle();
				bundle3.putString("goodId", proId);
				intent3.putExtras(bundle3);
				startActivityForResult(intent3, 3);
				
			}
		});
		
		// Passes the promotion tags from the last detail reply as a JSON string, with request code
		// 1.
		proDetailTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ProDetail.this, ProDetailPromotion.class);
				Bundle bundle = new Bundle();
				bundle.putString("promotionList", promotionTags.toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
		// Switching to pickup sets shipWay 2 and refetches the detail so prices change to the
		// pickup pair; the rebate box follows rebateSwitch from the last share reply.
		proDetailPostWay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rebateSwitch == 1) {
					fanli_box.setVisibility(View.VISIBLE);
				} else {
					fanli_box.setVisibility(View.GONE);
				}
				shipWay = 2;
				ziTiShip.setImageResource(R.drawable.ic_xuanzhong2);
				baoshuicangShip.setImageResource(R.drawable.ic_weixuanzhong2);
				getProDetail();
			}
		});
		proDetailZitiAddress.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				adapter.notifyDataSetChanged();
				catchPro.setVisibility(View.VISIBLE);
				proDetailSelType.setEnabled(false);
			}
		});
		catchPro.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
			}
		});
		// Direct mail is refused with a toast while setting openOverseaFlag is 0; otherwise
		// shipWay becomes 3, the rebate box hides and the detail is refetched for the direct-mail
		// prices.
		proDetailPostBsc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (systemSetObj.getInt("openOverseaFlag") == 0) {
						UiUtils.showToast(ProDetail.this, "對不起~該功能暫停開放，我們會盡快恢復開放~");
					} else {
						fanli_box.setVisibility(View.GONE);
						shipWay = 3;
						ziTiShip.setImageResource(R.drawable.ic_weixuanzhong2);
						baoshuicangShip.setImageResource(R.drawable.ic_xuanzhong2);
						getProDetail();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		proDetailBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pro_detail_share_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The first ClipData argument is only a label; the clip text is the first
					// entry of the product's explains array.
					mClipData = ClipData.newPlainText("Simple test", proInfo.getJSONArray("explains").getString(0));
					mClipboardManager.setPrimaryClip(mClipData);
					Intent intent = new Intent(ProDetail.this, SharePageSel.class);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		zhuanfa_explains.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					mClipData = ClipData.newPlainText("Simple test", proInfo.getJSONArray("explains").getString(0));
					mClipboardManager.setPrimaryClip(mClipData);
					Intent intent = new Intent(ProDetail.this, ShareExplainsSel.class);
					startActivity(intent);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		close_selType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeType();
			}
		});
		close_sendWay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				catchPro.setVisibility(View.GONE);
				proDetailSelType.setEnabled(true);
			}
		});
		// Increments and clamps to the per-ship-way limit from settings: overSeaLimitNum for ship
		// way 3, storeLimitNum for 2. Example: storeLimitNum 5 and quantity 5 gives 6, which is
		// clamped back to 5 with a toast. Above 1 the box switches to its two-button background.
		numAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int num = Integer.parseInt(proSelNum, 10);
				num++;
				if (num > 1) {
					num_selBox.setBackgroundResource(R.drawable.detail_quantity_control);
				}
				
				if(shipWay == 3){
					if(num > systemSetObj.optInt("overSeaLimitNum")){
						num = systemSetObj.optInt("overSeaLimitNum");
						UiUtils.showToast(ProDetail.this, "国内直邮該商品最多只能購買"+num+"件");
					}
				}else if(shipWay == 2){
					if(num > systemSetObj.optInt("storeLimitNum")){
						num = systemSetObj.optInt("storeLimitNum");
						UiUtils.showToast(ProDetail.this, "門店自提該商品最多只能購買"+num+"件");
					}
				}
				proSelNum = String.valueOf(num);
				pro_detail_numIn.setText(proSelNum);

			}
		});
		// Never goes below 1: from 2 it drops to 1 and restores the single-control background; at
		// 1 it stays 1.
		numDec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int num = Integer.parseInt(proSelNum, 10);
				if (num > 2) {
					num--;
				} else if (num == 2) {
					num--;
					num_selBox.setBackgroundResource(R.drawable.detail_quantity_con);
				}
				proSelNum = String.valueOf(num);
				pro_detail_numIn.setText(proSelNum);

			}
		});
		
		// The four add buttons differ only in ship way: the Post buttons add with 3, the Ziti
		// buttons with 2. A tap while addCartFinish is false is ignored.
		typeAddCartPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				if (!user.equals("")) {
					if (addCartFinish) {
						addCart(3);
					}
				} else {
						SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
						afterLoginEditor.putString("whichClass","buyCart");
						afterLoginEditor.commit();
						Intent intent = new Intent(ProDetail.this,LoginActivity.class);
						startActivity(intent);
				}
			}
		});
		
		typeAddCartZiti.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				if (!user.equals("")) {
					if (addCartFinish) {
						addCart(2);
					}
				} else {
						SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
						afterLoginEditor.putString("whichClass","buyCart");
						afterLoginEditor.commit();
						Intent intent = new Intent(ProDetail.this,LoginActivity.class);
						startActivity(intent);
				}
			}
		});
		
		addCartPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				if (!user.equals("")) {
					if (addCartFinish) {
						addCart(3);
					}
				} else {
						SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
						afterLoginEditor.putString("whichClass","buyCart");
						afterLoginEditor.commit();
						Intent intent = new Intent(ProDetail.this,LoginActivity.class);
						startActivity(intent);
				}
			}
		});
		
		addCartZiti.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				String user = myPre.getString("user", "");
				if (!user.equals("")) {
					if (addCartFinish) {
						addCart(2);
					}
				} else {
						SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
						afterLoginEditor.putString("whichClass","buyCart");
						afterLoginEditor.commit();
						Intent intent = new Intent(ProDetail.this,LoginActivity.class);
						startActivity(intent);
				}
			}
		});
		// While the keyboard is open the bottom bar, type bar and quantity border collapse to 0
		// after their heights are saved, and the selection panel gets a fixed 290 px. On close the
		// saved heights return and the panel becomes selH + 3 × buyCartH − 22, e.g. 600 + 300 − 22
		// = 878 px for selH 600 and buyCartH 100.
		new KeyboardChangeListener(this).setKeyBoardListener(new KeyboardChangeListener.KeyBoardListener() {
			@Override
			public void onKeyboardChange(boolean isShow, int keyboardHeight) {
				ViewGroup.LayoutParams buyCart = proDetailBuyCart.getLayoutParams();
				ViewGroup.LayoutParams typeSel = proDetail_type_sel.getLayoutParams();
				ViewGroup.LayoutParams numSel_border = proDetail_numSel_border.getLayoutParams();
				ViewGroup.LayoutParams sel = proDetailSel.getLayoutParams();
				proDetailBuyCart.getViewTreeObserver();

				if (isShow) {
					buyCartH = proDetailBuyCart.getHeight();
					typeSelH = proDetail_type_sel.getHeight();
					numSel_borderH = proDetail_numSel_border.getHeight();
					selH = proDetailSel.getHeight();
					buyCart.height = 0;
					typeSel.height = 0;
					numSel_border.height = 0;
					sel.height = 290;
				} else {
					buyCart.height = buyCartH;
					typeSel.height = typeSelH;
					numSel_border.height = numSel_borderH;
					sel.height = selH + buyCartH * 3 - 22;
					// On close an empty field restores the last quantity; otherwise the typed text
					// becomes the quantity and is then clamped to the ship-way limit in the same
					// way as the plus button.
					String numText = pro_detail_numIn.getText().toString();
					if (numText.length() != 0) {
						proSelNum = numText;
					} else {
						pro_detail_numIn.setText(proSelNum);
					}
					if(shipWay == 3){
						int num = Integer.valueOf(proSelNum);
						if(num > systemSetObj.optInt("overSeaLimitNum")){
							proSelNum = String.valueOf(systemSetObj.optInt("overSeaLimitNum"));
							pro_detail_numIn.setText(proSelNum);
							UiUtils.showToast(ProDetail.this, "国内直邮該商品最多只能購買"+proSelNum+"件");
						}
					}else if(shipWay == 2){
						int num = Integer.valueOf(proSelNum);
						if(num > systemSetObj.optInt("storeLimitNum")){
							proSelNum = String.valueOf(systemSetObj.optInt("storeLimitNum"));
							pro_detail_numIn.setText(proSelNum);
							UiUtils.showToast(ProDetail.this, "門店自提該商品最多只能購買"+proSelNum+"件");
						}
					}
				}
				proDetailSel.setLayoutParams(sel);
				proDetailBuyCart.setLayoutParams(buyCart);
				proDetail_type_sel.setLayoutParams(typeSel);
				proDetail_numSel_border.setLayoutParams(numSel_border);
			}
		});
	}
		/**
		 * Fills the purchase-history flipper with pages of three records. More than three records
		 * start auto-flipping: every page but the last takes records in order, and the last always
		 * shows the final three, highest index first, so it can repeat earlier ones. Example: 7
		 * records give ceil(7/3.0) = 3 pages: 0-2, 3-5, then 6, 5, 4. One to three records make
		 * one still page; none shows the empty text.
		 */
		private void buyListDataDeal(JSONArray list){
			int dataNum = list.length();
			buyList.removeAllViews();
			buyList.setVisibility(View.VISIBLE);
			none_buy_list.setVisibility(View.GONE);
			if(dataNum>3 ){
				buyList.startFlipping();
				int groupNum =(int) Math.ceil(dataNum/3.0);
				for(int i = 0 ; i < groupNum-1 ; i++){
					View buy_List_item = mInflater.inflate(R.layout.pro_buy_group_item, null);
					LinearLayout buy_group = (LinearLayout) buy_List_item.findViewById(R.id.buy_group);
					for(int j = 0 ; j< 3 ; j++){
						JSONObject obj = list.optJSONObject(i*3+j);
						buy_group.addView(addViewToBuyList(obj));
					}
					buyList.addView(buy_group);
				}
				// 最后一组固定取末尾的三条记录
				View buy_List_item = mInflater.inflate(R.layout.pro_buy_group_item, null);
				LinearLayout buy_group = (LinearLayout) buy_List_item.findViewById(R.id.buy_group);
				JSONObject obj1 = list.optJSONObject(dataNum -1);
				JSONObject obj2 = list.optJSONObject(dataNum -2);
				JSONObject obj3 = list.optJSONObject(dataNum -3);

				buy_group.addView(addViewToBuyList(obj1));
				buy_group.addView(addViewToBuyList(obj2));
				buy_group.addView(addViewToBuyList(obj3));

				buyList.addView(buy_group);
			}else if(dataNum > 0){
				buyList.stopFlipping();
				View buy_List_item = mInflater.inflate(R.layout.pro_buy_group_item, null);
				LinearLayout buy_group = (LinearLayout) buy_List_item.findViewById(R.id.buy_group);
				for(int i = 0 ; i < dataNum; i++ ){
					JSONObject obj = list.optJSONObject(i);
					buy_group.addView(addViewToBuyList(obj));
				}
				buyList.addView(buy_group);
			}else{
				buyList.setVisibility(View.GONE);
				none_buy_list.setVisibility(View.VISIBLE);
			}
			
		}
		
		/**
		 * Builds one history row; a null or empty image falls back to the default avatar, which
		 * Picasso also uses as placeholder and error image.
		 */
		private View addViewToBuyList(JSONObject obj){
			View view_list = mInflater.inflate(R.layout.pro_buy_list_item, null);
			CircleImageView img =  (CircleImageView) view_list.findViewById(R.id.userHeadPic);
			TextView time = (TextView) view_list.findViewById(R.id.buy_time);
			TextView user = (TextView) view_list.findViewById(R.id.buy_user);
			TextView num = (TextView) view_list.findViewById(R.id.buy_num);
			time.setText(obj.optString("createTime"));
			user.setText(obj.optString("nickname")+"購買了此商品");
			num.setText("x"+obj.optString("amount"));
			if(obj.isNull("image") || obj.optString("image").equals("")){
				img.setImageResource(R.drawable.morentouxiang2);
			}else{
				String userImg = obj.optString("image");
				Picasso.with(ProDetail.this).load(userImg).placeholder(R.drawable.morentouxiang2).error(R.drawable.morentouxiang2).into(img);
			}
			return view_list;
		}
		/**
		 * Rebuilds comList from the reply and gives the horizontal list a new adapter each time.
		 * The header count is the total passed in, not the number of items shown, which onResume
		 * requests as a page of 8.
		 */
		private void comDataDeal(JSONArray comData,int all){
			comList.clear(); //先清除缓存再用
			if(comData.length() > 0 ) { //有留言
				none_com_list.setVisibility(View.GONE);
				scrollView_com.setVisibility(View.VISIBLE);
				for(int i = 0 ; i < comData.length() ; i++){
					JSONObject comObj = comData.optJSONObject(i);
					CommentListBean bean = new CommentListBean();
					bean.username = comObj.optString("nickname");
					bean.headPortrait = comObj.optString("image");
					bean.stars = comObj.optInt("stars");
					bean.content = comObj.optString("content");
					bean.commentImages = comObj.optJSONArray("commentImages");
					comList.add(bean);
				}
				comAdapter = new ProComAdapter(ProDetail.this, comList,proId);
				scrollView_com.setAdapter(comAdapter);
			}else {
				none_com_list.setVisibility(View.VISIBLE);
				scrollView_com.setVisibility(View.GONE);
			}
			allComNum.setText("商品評價（"+all+"）");
		}
		/**
		 * The adapter holds proDetailAddressList itself, which getAddressListData refills in
		 * place, so a notify is enough to redraw it.
		 */
		private void updateAddressData() { // 为适配器提供可以更改的数据
			adapter.notifyDataSetChanged();
		}

		/**
		 * Refetches the logged-in user's store list; the getStoreStatus branch handles the reply.
		 */
		public void getAddressData(){
			String storeAddrUrl = baseUrl + "/address/userstorelist?appkey="+appkey+"&userId="+userId;
			responseStore = new StringBuilder(); // 门店地址列表
			sendHttpRequest(storeAddrUrl, getStoreStatus, "GET", responseStore);
		}

	/**
	 * Hides the style panel, resets the quantity to 1, hides the keyboard, shows the model from
	 * the last detail reply and re-enables the pickup switch. A successful add to cart also calls
	 * it.
	 */
	public void closeType() {
		selProType.setVisibility(View.GONE);
		String serch_textip = pro_detail_numIn.getText().toString().trim();
		if (serch_textip.length() != 0) {
			proSelNum = pro_detail_numIn.getText().toString();
		} else {
			pro_detail_numIn.setText(proSelNum);
		}
		proSelNum = "1";
		pro_detail_numIn.setText(proSelNum);
		if (mInputMethodManager.isActive()) {
			mInputMethodManager.hideSoftInputFromWindow(pro_detail_numIn.getWindowToken(), 0); // 强制隐藏键盘
		}
		hasSelType = ciqGmodel;
		pro_type.setText(hasSelType);
		proDetailPostWay.setEnabled(true);
	}

	/**
	 * Restyles only when the tab differs from the one before this scroll: all four labels go back
	 * to 13 sp in the base colour, then the chosen one gets 18 sp and the highlight colour. A
	 * value outside 1-4 leaves every label at the base style.
	 */
	private void changeTabStyle(int type) {
		if (oldTab != type) {
			pro_goods.setTextColor(0xff666666);
			pro_bug.setTextColor(0xff666666);
			pro_com.setTextColor(0xff666666);
			pro_info.setTextColor(0xff666666);
			pro_goods.setTextSize(13);
			pro_bug.setTextSize(13);
			pro_com.setTextSize(13);
			pro_info.setTextSize(13);
			switch (type) {
			case 1:
				pro_goods.setTextColor(0xff333333);
				pro_goods.setTextSize(18);
				break;
			case 2:
				pro_bug.setTextColor(0xff333333);
				pro_bug.setTextSize(18);
				break;
			case 3:
				pro_com.setTextColor(0xff333333);
				pro_com.setTextSize(18);
				break;
			case 4:
				pro_info.setTextColor(0xff333333);
				pro_info.setTextSize(18);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page analytics start here and end in onPause, so every visible period is counted.
		TCAgent.onPageStart(this, "商品详情页");// 数据统计
		addCartFinish = true;
		
		SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userInfo = myPre.getString("user", "");
		if (!userInfo.equals("")) {
			token = myPre.getString("token", "");
			// userId is read here from the separate userId key, whereas onCreate took it from the
			// user JSON.
			userId = myPre.getString("userId", "");
			adapter.setUserId(userId);
			proCartNum = app.getAllCartNum() + "";
			// The badge is only shown here for a positive cached count; the getCart reply then
			// shows or hides it from the server total.
			if(app.getAllCartNum() > 0){
				proDetailCartNumBox.setVisibility(View.VISIBLE);
			}
			proDetailCartNum.setText(proCartNum);			
			String getCartDataUrl = baseUrl + "/user/shopping?userId="+ userId + "&token=" + token + "&appkey=" + appkey;
			getCartData = new StringBuilder();
		    sendHttpRequest(getCartDataUrl, getCart, "GET", getCartData);
		    
			response = new StringBuilder();
			UiUtils.sendHttpRequest(
					baseUrl + "/v1.0/rebate/share/before?appkey=" + appkey + "&userId=" + userId, shareUrlData, "GET",
					response,myHandler);

			responseCom = new StringBuilder();
			// Asks for page 1 of 8 comments with level 1; CommentCenter, opened by toProCom, shows
			// the full list.
			String comUrl = baseUrl+"/v1.8/comment/goodlist?goodinfoId="+proId+"&pageNo=1&pageSize=8&level=1&userId="+userId+"&appkey="+appkey;
			sendHttpRequest(comUrl,comStatus,"GET",responseCom);
		}else{
			proDetailCartNumBox.setVisibility(View.GONE);
			response = new StringBuilder();
			UiUtils.sendHttpRequest(
					baseUrl + "/v1.0/rebate/share/before?appkey=" + appkey, shareUrlData, "GET",
					response,myHandler);

			responseCom = new StringBuilder();
			String comUrl = baseUrl+"/v1.8/comment/goodlist?goodinfoId="+proId+"&pageNo=1&pageSize=8&level=1&userId=&appkey="+appkey;
			sendHttpRequest(comUrl,comStatus,"GET",responseCom);
		}

		if (userId.equals("")) { // 未登录时取全部门店

			String storeAddrUrl = baseUrl + "/address/storelist?appkey="+appkey;
			responseStore = new StringBuilder(); // 门店地址列表

			sendHttpRequest(storeAddrUrl, getStoreStatus, "GET", responseStore);
			toCity.setText("目的地");
		} else {
			String storeAddrUrl = baseUrl + "/address/userstorelist?appkey="+appkey+"&userId="+userId;
			responseStore = new StringBuilder(); // 门店地址列表

			sendHttpRequest(storeAddrUrl, getStoreStatus, "GET", responseStore);

			String getAddressDataUrl = baseUrl + "/address/default?userId="+userId+"&appkey="+appkey;
			getAddressResponse = new StringBuilder(); // 默认收货地址
			sendHttpRequest(getAddressDataUrl, getAddressData, "GET", getAddressResponse);

		}
		getProDetail();
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "商品详情页");// 数据统计
	}

	@Override
	protected void onDestroy() {
		// The countdown is cancelled so it stops ticking and its finish cannot send another detail
		// request after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Adds the current quantity under ship way 2 or 3. Refuses with a toast when out of stock or
	 * when a product with overseaFlag 0 is added for ship way 3. Logged in: a PUT throttled to one
	 * per 400 ms, with addCartFinish cleared until the reply. Logged out: the product JSON with
	 * quantity and shipWay is appended to the unLoginCart preference.
	 */
	private void addCart(int shipWayCart) {

		if (noStock == false) {
			if(!(overseaFlag==0 && shipWayCart == 3)){ //不支持直邮的商品不能加入直邮购物车
				if(userInfo.length() != 0){  //已登錄加入購物車
					long time = System.currentTimeMillis()-cartLastTime;
					if (time > cartDelayTime) { 
						responseAddCart = new StringBuilder();
						// The quantity sent is the field's text as typed, which also becomes
						// proSelNum.
						proSelNum = pro_detail_numIn.getText().toString();
						String promotionId = "0";
						if(noPromotion == true){
							promotionId = "-1";
						}
						String addCartUrl = baseUrl + "/user/shopping?userId=" + userId + "&token=" + token + "&goodsId="
								+ proId + "&quantity=" + proSelNum + "&shipWay=" + shipWayCart + "&appkey=" + appkey+"&promotionId="+promotionId;
						sendHttpRequest(addCartUrl, addCartStatus, "PUT", responseAddCart);
						addCartFinish = false;
						cartLastTime = System.currentTimeMillis();
					}
				}else{ // 未登錄添加到购物车
					JSONObject cartInfo = null;
					try {
						// JSONObject.put returns the same object, so these keys are written into
						// proInfo itself and cartInfo is proInfo.
						cartInfo = proInfo.put("quantity", proSelNum);
						cartInfo = cartInfo.put("shipWay", shipWayCart);
					} catch (Exception e) {
					}
					// Entries are concatenated with no separator, so the stored value is a run of
					// JSON objects such as {...}{...}, not a JSON array.
					String nowProCart = myCartPre.getString("unLoginCart", "") + cartInfo.toString();
					SharedPreferences.Editor editor = myCartPre.edit();
					editor.putString("unLoginCart", nowProCart);
					editor.commit();
				}
			}else{
				UiUtils.showToast(ProDetail.this, "該商品暫不支持直郵");
			}
		}else{
			UiUtils.showToast(ProDetail.this, "該商品搶光了");
		}
		
	}
	/**
	 * Refills the list shared with the address adapter in place. Each entry's text is HTML: the
	 * store name in bold, a dash, then province, city, county and detail joined without spaces.
	 * isDefault is read only when logged in; an entry missing any field is logged and skipped.
	 */
	private List<ProDetailBean> getAddressListData(JSONArray list) {
		proDetailAddressList.clear();
		for (int i = 0; i < list.length(); i++) {
			ProDetailBean newBean = new ProDetailBean();
			try {
				newBean.address = "<b>"+list.getJSONObject(i).getString("name") + "</b>—" + list.getJSONObject(i).getString("province")
						+ list.getJSONObject(i).getString("city") + list.getJSONObject(i).getString("county")
						+ list.getJSONObject(i).getString("detail");
				newBean.storeId = list.getJSONObject(i).getString("id");
				if(!userId.equals("")){
					newBean.isDefault = list.getJSONObject(i).getInt("isDefault");
				}
				proDetailAddressList.add(newBean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proDetailAddressList;
	}

	/**
	 * Adds one checkable tag per product style, labelled with its model, with 10 px margins on
	 * every side. The tag whose id equals proId starts checked. Tapping an unchecked tag switches
	 * proId to that style, refetches the detail and updates the model text; tapping a checked one
	 * does nothing.
	 */
	private void addTag(TagLayout tagLayout, JSONArray tagArray) throws JSONException {
		for (int i = 0; i < tagArray.length(); i++) {
			final JSONObject tagItem = tagArray.getJSONObject(i);
			final TagTextView tagView = new TagTextView(getApplicationContext(), tagLayout);
			tagView.setEllipsize(TextUtils.TruncateAt.END);
			tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tagView.setTextColor(getResources().getColorStateList(R.color.tag_color));
			tagView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_tag));
			tagView.setPadding(25, 15, 25, 15);
			tagView.setText(tagItem.getString("ciqGmodel"));
			tagView.setSingleLine(true);
			if (proId.equals(tagItem.getString("id"))) {
				tagView.setChecked(true);
			}
			tagView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!tagView.isChecked()){
						try {	
							tagView.setChecked(true);
							proId = tagItem.getString("id");
							getProDetail();
							hasSelType = tagItem.getString("ciqGmodel");
							pro_type.setText(hasSelType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			ZLayout.LayoutParams lp = new ZLayout.LayoutParams(
					ZLayout.LayoutParams.WRAP_CONTENT,
					ZLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 10;
			lp.topMargin = 10;
			lp.rightMargin = 10;
			lp.bottomMargin = 10;
			tagLayout.addView(tagView, lp);
		}
	}

	/**
	 * Runs on the main thread and handles every reply. Each case parses the builder field of its
	 * kind and mostly acts only when result is 0; parse errors are printed or swallowed and leave
	 * the screen as it was.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case getProInfo:
				// 只显示最后一次请求的响应，旧的响应丢弃
				if (message.obj != responseProInfo) {
					break;
				}
				try {
					String data = responseProInfo.toString();
					JSONObject jsonObject = new JSONObject(data);
					// The raw reply is cached under proData before result is checked, so it is
					// stored even when the product is unavailable.
					SharedPreferences.Editor editor = myProPre.edit();
					editor.putString("proData", jsonObject.toString());
					editor.commit();
					int result = jsonObject.optInt("result");
					timenow = jsonObject.optLong("nowtime");
					if (result == 0) {
						discount_box.setVisibility(View.GONE);
						kaiqiangTip.setVisibility(View.GONE);
						pro_detail_share_icon.setVisibility(View.VISIBLE);
						proInfo = jsonObject.getJSONObject("goodinfo"); // 获取当前商品信息
						final JSONObject salesFeatures = proInfo.optJSONObject("salesFeatures");
						overseaFlag = proInfo.optInt("overseaFlag"); // 是否外贸可购买
						String priceZhuanGui = proInfo.optString("b2bOriginalPrice"); //转柜后的价格
						// Prices follow shipWay: pickup uses priceApp with originalPrice, direct
						// mail priceOverseaVAT with originalOverseaPrice.
						if (shipWay == 2) { // 若选择了自提
							
							price = Double.parseDouble(proInfo.optString("priceApp"));
							priceOri = Double.parseDouble(proInfo.optString("originalPrice"));
						} else if (shipWay == 3) { // 若选择了直邮
							price = Double.parseDouble(proInfo.optString("priceOverseaVAT"));
							priceOri = Double.parseDouble(proInfo.optString("originalOverseaPrice"));
						}

						if (proInfo.optInt("sales") > 0) {
							sel_num.setVisibility(View.VISIBLE);
							sel_num.setText("已售 " + proInfo.optInt("sales") + "件");
						} else {
							sel_num.setVisibility(View.GONE);
							sel_num.setText("已售0件");
						}
						//----------------------------促销
						JSONArray couponList = jsonObject.optJSONArray("couponList");
						// Coupon descriptions each get a trailing semicolon, e.g. A and B give
						// A;B;.
						String couponText = "";
						if(couponList.length() != 0){
							proDetailCoupon.setVisibility(View.VISIBLE);
							for(int i = 0; i < couponList.length(); i++){
								JSONObject coupon= couponList.getJSONObject(i);
								couponText = couponText + coupon.optString("description")+";";
								
							}
							pro_coupon.setText(couponText);
						}else{
							proDetailCoupon.setVisibility(View.GONE);
						}
						JSONArray goodsLabels = proInfo.optJSONArray("goodsLabels");
						labelBox.removeAllViews();
						// Labels are added last to first into a FrameLayout, which draws later
						// children on top, so the first label in the array ends up topmost. Type 0
						// labels also show their direct-mail and pickup prices.
						for(int j = goodsLabels.length() -1 ; j >= 0 ;j--){
							JSONObject labelItem = goodsLabels.optJSONObject(j);
							View groupView = mInflater.inflate(R.layout.label_item, null);
							ImageView label_img = (ImageView) groupView.findViewById(R.id.label_img);
							TextView zhiyoujia = (TextView) groupView.findViewById(R.id.zhiyoujia);
							TextView zitijia = (TextView) groupView.findViewById(R.id.zitijia);
							
							if(labelItem.optInt("labelType") == 0){
								zhiyoujia.setVisibility(View.VISIBLE);
								zitijia.setVisibility(View.VISIBLE);
								zhiyoujia.setText(labelItem.optString("priceOverseaVATTheir"));
								zitijia.setText(labelItem.optString("priceAppTheir"));
								zhiyoujia.setTextSize(22);
								zitijia.setTextSize(22);
								zhiyoujia.setPadding(0, 0, 15, 30);
								zitijia.setPadding(0, 0, 15, 30);
							}else{
								zhiyoujia.setVisibility(View.GONE);
								zitijia.setVisibility(View.GONE);
							}
							
							Picasso.with(ProDetail.this).load(labelItem.optString("labelImg")).into(label_img);
							labelBox.addView(groupView);
						}
						promotionTags = proInfo.optJSONArray("promotionTags");
						promotionTagList.removeAllViews();
						// An empty promotionTags array hides the promotion row and makes addCart
						// send promotionId -1; the whole promotion block hides only when there are
						// no coupons either.
						if (promotionTags.length() == 0) { // 无促销
							proDetailTag.setVisibility(View.GONE);
							noPromotion = true;
						} else {
							noPromotion = false;
							proDetailTag.setVisibility(View.VISIBLE);
							promotionTagList.removeAllViews();
							for (int j = 0; j < promotionTags.length(); j++) {
								final JSONObject tagItem = promotionTags.getJSONObject(j);
								View groupView = mInflater.inflate(R.layout.pro_detail_promotion_item, null);
								TextView tag_name = (TextView) groupView.findViewById(R.id.tag_name);
								TextView tag_desc = (TextView) groupView.findViewById(R.id.tag_desc);
								tag_name.setText(tagItem.optString("saleTagName"));
								tag_desc.setText(tagItem.optString("tagName"));
								promotionTagList.addView(groupView);
							}

						}
						if(promotionTags.length() == 0 && couponList.length() == 0){
							proDetailPromotion.setVisibility(View.GONE);
						}else{
							proDetailPromotion.setVisibility(View.VISIBLE);
						}
						//----------------------------促销
						mainGangBiNew.getPaint().setFlags(mainGangBiNew.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						kaiqiangTip.setVisibility(View.GONE);
						// Available means warestock1 above 0 and dropFlag not 1. Pickup buttons
						// then get the active colour, and direct-mail buttons only when
						// overseaFlag is 1. Otherwise noStock is set and all four buttons get the
						// alternate colours.
						if (proInfo.optInt("warestock1") > 0 && proInfo.optInt("dropFlag") != 1) {
							noneStockImg.setVisibility(View.GONE);
							addCartPost.setText("加入直邮購物車");
							addCartZiti.setText("加入自提購物車");
							typeAddCartPost.setText("加入直邮購物車");
							typeAddCartZiti.setText("加入自提購物車");
							noStock = false;
							typeAddCartZiti.setBackgroundColor(0xffe31436);
							addCartZiti.setBackgroundColor(0xffe31436);
							if (overseaFlag == 1) {
								isZhiYou.setVisibility(View.VISIBLE);
								typeAddCartPost.setBackgroundColor(0xfff56755);
								addCartPost.setBackgroundColor(0xfff56755);
							} else {
								
								isZhiYou.setVisibility(View.GONE);
								typeAddCartPost.setBackgroundColor(0xffbbbbbb);
								addCartPost.setBackgroundColor(0xffbbbbbb);
							}
						} else {
							addCartPost.setText("加入直邮購物車");
							addCartZiti.setText("加入自提購物車");
							typeAddCartPost.setText("加入直邮購物車");
							typeAddCartZiti.setText("加入自提購物車");
							noStock = true;
							typeAddCartPost.setBackgroundColor(0xffbbbbbb);
							typeAddCartZiti.setBackgroundColor(0xffa8a8a8);
							addCartPost.setBackgroundColor(0xffbbbbbb);
							addCartZiti.setBackgroundColor(0xffa8a8a8);
						}
						
						proDetailTitle.setSingleTagAndContent("",proInfo.optString("title"));
						noStartSale1.setVisibility(View.GONE);
						noStartSale2.setVisibility(View.GONE);
						// Flash sales (limitBuyFlag 1) split on server time: before beginTime,
						// between beginTime and endTime, or after. flag 1 means a reminder can
						// still be booked, which re-enables kaiqiangTipImg.
						if (salesFeatures.optInt("limitBuyFlag") == 1) {
							if(salesFeatures.optInt("flag") == 1){
								hasSetTip = false;
								kaiqiangTipImg.setImageResource(R.drawable.bt_kaiqiang);
							}else{
								hasSetTip = true;
								kaiqiangTipImg.setImageResource(R.drawable.bt_kaiqiang_hui);
							}
							timesId = salesFeatures.optInt("timesId");
							// Before the start: a countdown to beginTime, both prices shown and
							// the discount box hidden. If the sale has stock while the warehouse
							// has none, noStock is cleared and all four buttons read coming soon.
							if (salesFeatures.optLong("beginTime") > timenow) { // 还不在秒杀的时间段中
								kaiqiangTip.setVisibility(View.VISIBLE);
								timeBoxDaojishi.setVisibility(View.VISIBLE);
								timeDaojishi.setText("距開始");
								mainGangBi.setText(Html.fromHtml(UiUtils.divide(price)[0] + "." + "<small><small>"+UiUtils.divide(price)[1]+"</small></small>"));
								mainGangBiNew.setVisibility(View.VISIBLE);
								mainGangBiNew.setText(Html.fromHtml("搶購價 <small><small>￥</small></small>"+UiUtils.divide(priceOri)[0] + ".<small><small>" + UiUtils.divide(priceOri)[1]+"</small></small>"));
								discount_box.setVisibility(View.GONE);
								discount_box.setText(String.format("%.1f",(priceOri*10.0/price))+"折");
								if(salesFeatures.optInt("totalStock")>0 && noStock == true){ //抢购有库存但当前无货时显示即将开抢
									noStock = false;
									noStartSale1.setVisibility(View.VISIBLE);
									noStartSale2.setVisibility(View.VISIBLE);
									addCartPost.setText("即將開搶");
									addCartZiti.setText("即將開搶");
									typeAddCartPost.setText("即將開搶");
									typeAddCartZiti.setText("即將開搶");
									typeAddCartPost.setBackgroundColor(0xffbbbbbb);
									typeAddCartZiti.setBackgroundColor(0xffa8a8a8);
									addCartPost.setBackgroundColor(0xffbbbbbb);
									addCartZiti.setBackgroundColor(0xffa8a8a8);
								}
								startCountDown(salesFeatures.optLong("beginTime"), home_timeout_hour, home_timeout_min, home_timeout_sec);
							} else if (salesFeatures.optLong("beginTime") < timenow && salesFeatures.optLong("endTime") > timenow){ // 在秒杀时间段中

								// During the sale the title gets a tag, the original price is
								// struck through, and the discount is price × 10 ÷ original to one
								// decimal, e.g. 80 and 100 give 8.0折. The countdown runs to
								// endTime and the per-user limit limitQty is shown.
								proDetailTitle.setSingleTagAndContent("限時購"," "+proInfo.optString("title"));
								timeBoxDaojishi.setVisibility(View.VISIBLE);
								timeDaojishi.setText("距結束");
								mainGangBi.setText(Html.fromHtml(UiUtils.divide(price)[0] + "." + "<small><small>"+UiUtils.divide(price)[1]+"</small></small>"));
								mainGangBiNew.setVisibility(View.VISIBLE);
								mainGangBiNew.setText(Html.fromHtml("原價<small><small>￥</small></small>"+UiUtils.divide(priceOri)[0] + ".<small><small>" + UiUtils.divide(priceOri)[1]+"</small></small>"));
								mainGangBiNew.getPaint().setFlags(mainGangBiNew.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
								discount_box.setVisibility(View.VISIBLE);
								discount_box.setText(String.format("%.1f",(price*10.0/priceOri))+"折");
								// When sale stock is gone: with no warehouse stock the buttons
								// keep the out-of-stock look; with warehouse stock the countdown
								// hides and a positive b2bOriginalPrice is shown with a discount
								// computed against it.
								if(salesFeatures.optInt("totalStock") <= 0){ 
									if(noStock == true){
										
										addCartPost.setText("加入直邮購物車");
										addCartZiti.setText("加入自提購物車");
										typeAddCartPost.setText("加入直邮購物車");
										typeAddCartZiti.setText("加入自提購物車");
										noStock = true;
										typeAddCartPost.setBackgroundColor(0xffbbbbbb);
										typeAddCartZiti.setBackgroundColor(0xffa8a8a8);
										addCartPost.setBackgroundColor(0xffbbbbbb);
										addCartZiti.setBackgroundColor(0xffa8a8a8);
									}else{
										
										timeBoxDaojishi.setVisibility(View.GONE);
										mainGangBi.setText(Html.fromHtml(UiUtils.divide(price)[0] + "." + "<small><small>"+UiUtils.divide(price)[1]+"</small></small>"));
										if(Double.parseDouble(priceZhuanGui) <=0){
											mainGangBiNew.setVisibility(View.GONE);
											discount_box.setVisibility(View.GONE);
										}else{
											
											mainGangBiNew.getPaint().setFlags(mainGangBiNew.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
											mainGangBiNew.setVisibility(View.VISIBLE);
											String priceText = "";
											if (systemSetObj.optInt("copywritingEnable") == 0) {
												priceText = systemSetObj.optString("copywritingText") + " ";
											}
											mainGangBiNew.setText(Html.fromHtml(priceText+" <small><small>￥</small></small>"+UiUtils.divide(Double.parseDouble(priceZhuanGui))[0] + ".<small><small>" + UiUtils.divide(Double.parseDouble(priceZhuanGui))[1]+"</small></small>"));
											discount_box.setVisibility(View.VISIBLE);
											discount_box.setText(String.format("%.1f",(price*10.0/Double.parseDouble(priceZhuanGui)))+"折");
										}
									}
								}
								limitBuyNum.setVisibility(View.VISIBLE);
								limitBuyNum.setText("此商品每個用戶限購"+salesFeatures.optInt("limitQty")+"件");
								startCountDown(salesFeatures.optLong("endTime"), home_timeout_hour, home_timeout_min, home_timeout_sec);
							}else{
								// After the sale ended only the counter-price line changes: a
								// positive b2bOriginalPrice is shown with the optional copy text
								// and a discount against it.
								if(Double.parseDouble(priceZhuanGui) <=0){
									mainGangBiNew.setVisibility(View.GONE);
								}else{
									mainGangBiNew.setVisibility(View.VISIBLE);
									String priceText = "";
									if (systemSetObj.optInt("copywritingEnable") == 0) {
										priceText = systemSetObj.optString("copywritingText") + " ";
									}
									mainGangBiNew.setText(Html.fromHtml(priceText+" <small><small>￥</small></small>"+UiUtils.divide(Double.parseDouble(priceZhuanGui))[0] + ".<small><small>" + UiUtils.divide(Double.parseDouble(priceZhuanGui))[1]+"</small></small>"));
									discount_box.setVisibility(View.VISIBLE);
									discount_box.setText(String.format("%.1f",(price*10.0/Double.parseDouble(priceZhuanGui)))+"折");
								}
							}
						} else {
							// Not a flash sale: no countdown, and the per-user limit line shows
							// only when limitFlag is 1.
							timeBoxDaojishi.setVisibility(View.GONE);
							mainGangBi.setText(Html.fromHtml(UiUtils.divide(price)[0] + "." + "<small><small>"+UiUtils.divide(price)[1]+"</small></small>"));
							String priceText = "";
							// The configured copy text is prefixed to the counter price only when
							// copywritingEnable is 0.
							if (systemSetObj.optInt("copywritingEnable") == 0) {
								priceText = systemSetObj.optString("copywritingText") + " ";
							}
							if(Double.parseDouble(priceZhuanGui) > 0){
								mainGangBiNew.setVisibility(View.VISIBLE);
								mainGangBiNew.setText(Html.fromHtml(priceText+" <small><small>￥</small></small>"+UiUtils.divide(Double.parseDouble(priceZhuanGui))[0] + ".<small><small>" + UiUtils.divide(Double.parseDouble(priceZhuanGui))[1]+"</small></small>"));
								discount_box.setVisibility(View.VISIBLE);
								discount_box.setText(String.format("%.1f",(price*10.0/Double.parseDouble(priceZhuanGui)))+"折");
							}else{
								mainGangBiNew.setVisibility(View.GONE);
							}
							
							if(salesFeatures.optInt("limitFlag") == 1){
								limitBuyNum.setVisibility(View.VISIBLE);
								limitBuyNum.setText("此商品每個用戶限購"+salesFeatures.optInt("limitQty")+"件");
							}else{
								
								limitBuyNum.setVisibility(View.GONE);
							}
							
						}
						// Out of stock: the overlay image depends on whether warestock2 and
						// wpStock are positive, one picture for each of the four combinations.
						if (noStock) {
							noneStockImg.setVisibility(View.VISIBLE);
							if (proInfo.optInt("warestock2") > 0 && proInfo.optInt("wpStock") > 0) {
								no_stock_pic.setImageResource(R.drawable.pic_large_xinkangxinxiang);
							} else if (proInfo.optInt("warestock2") > 0 && proInfo.optInt("wpStock") <= 0) {
								no_stock_pic.setImageResource(R.drawable.pic_large_xinkang);
								
							} else if (proInfo.optInt("warestock2") <= 0 && proInfo.optInt("wpStock") > 0) {
								no_stock_pic.setImageResource(R.drawable.pic_large_xinxiang);
								
							} else {
								no_stock_pic.setImageResource(R.drawable.pic_large_qiangguang);
							}
						} else {
							noneStockImg.setVisibility(View.GONE);
						}

						// alertGangBi shows the raw double, e.g. 99.0, unlike the main price,
						// which UiUtils.divide splits into whole and fractional parts.
						alertGangBi.setText("￥ " + price);
						proCountry.setText(proInfo.getJSONObject("country").optString("cnName") + "品牌");
						Picasso.with(ProDetail.this).load(proInfo.getJSONObject("country").optString("logo")).into(guoqi);
						bz_weight.setText("包装重量：" + proInfo.optInt("weight") + "g");

						// With no explains the placeholder text is shown and the copy-and-share
						// button hidden.
						if (proInfo.getJSONArray("explains").length() > 0) {
							String explains = proInfo.getJSONArray("explains").getString(0);
							explains_note_box.setText(Html.fromHtml(explains));
						} else {
							String explains = "暂无宣传标语";
							explains_note_box.setText(Html.fromHtml(explains));
							zhuanfa_explains.setVisibility(View.GONE);
						}
						tag_box.removeAllViews();
						// The tag box is cleared first and then gets one tag only for duty-free
						// products, so a style switch cannot leave a stale tag.
						if (proInfo.optInt("dutyFreeFlag") == 1) {
							TextView tv = new TextView(ProDetail.this);
							tv.setText("包税");
							tv.setPadding(5, UiUtils.dipToPx(ProDetail.this, 1), 5,
									UiUtils.dipToPx(ProDetail.this, 1));
							tv.setTextSize(12);
							tv.setTextColor(0xffffffff);
							tv.setBackgroundDrawable(ProDetail.this.getResources().getDrawable(R.drawable.background_pro_tag));
		                    LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
		                            LinearLayout.LayoutParams.WRAP_CONTENT,
		                            LinearLayout.LayoutParams.WRAP_CONTENT);
		                    lp.leftMargin = 10;
		                    lp.rightMargin = 10;
							tag_box.addView(tv, lp);
						}

						ciqGmodel = proInfo.optString("ciqGmodel");
						hasSelType = ciqGmodel;
						pro_type.setText(hasSelType);
						// Purchase history is keyed by barcode and requested after each detail
						// reply, so switching style reloads it.
						responseBuyHis = new StringBuilder();
						String buyHisUrl = baseUrl+"/app/fakesale/list?barCode="+proInfo.optString("barCode")
								+"&pageSize=20&pageNo=1&appkey="+appkey;
						sendHttpRequest(buyHisUrl, buyHis, "GET", responseBuyHis);

						if (overseaFlag == 1) {
							isZhiYou.setVisibility(View.VISIBLE);
						} else {
							isZhiYou.setVisibility(View.GONE);
						}
						// tagArray comes from the top-level reply, not from goodinfo; the style
						// panel reads it when opened.
						tagArray = jsonObject.optJSONArray("goodStyles");
						Picasso.with(ProDetail.this).load(proInfo.optString("imgpath")).into(proSelImg);

						imgScroll = proInfo.optJSONArray("goodimages");

						// The first gallery image doubles as the small picture in the comment
						// section.
						Picasso.with(ProDetail.this).load(imgScroll.optString(0)).placeholder(R.drawable.zheng_zhangwei).into(pro_img_small);

						// A new TestNormalAdapter is set on every reply and captures imgScroll
						// when created, so each adapter keeps its own reply's images. Page dots
						// are shown only with more than one image.
						mRollViewPager = (RollPagerView) findViewById(R.id.roll_view_pager);
						mRollViewPager.setPlayDelay(0);
						mRollViewPager.setAnimationDurtion(0);
						mRollViewPager.setAdapter(new TestNormalAdapter());
						if(imgScroll.length()>1){
							mRollViewPager.setHintView(new ColorPointHintView(ProDetail.this, 0xffe31436, 0x2a000000));
						}else{
							mRollViewPager.setHintView(null);
						}


						// The share-rebate request is sent again here because its reward is
						// computed from price, which this reply has just set.
						if (!userInfo.equals("")) {
							response = new StringBuilder();
							UiUtils.sendHttpRequest(
									baseUrl + "/v1.0/rebate/share/before?appkey=" + appkey + "&userId=" + userId, shareUrlData, "GET",
									response,myHandler);

						} else {
							UiUtils.sendHttpRequest(
									baseUrl + "/v1.0/rebate/share/before?appkey=" + appkey, shareUrlData, "GET",
									response,myHandler);

						}
						
						//品牌、型号、国家等详细信息
						pinpai.setText(proInfo.optJSONObject("brand").optString("name")); 
						xinghao.setText(proInfo.optString("ciqGmodel")); 
						guojia.setText(proInfo.optJSONObject("country").optString("cnName"));
						gongxiao.setText(proInfo.optString("efficiency"));
						fuzhi.setText(proInfo.optString("skinType"));
						youxiaoqi.setText(proInfo.optString("validPeriod"));
						fangfa.setText(proInfo.optString("usageMethod"));
						gushi.setText(proInfo.optString("brandStory"));
						// Detail images are refilled in the shared list and the adapter notified.
						getProDetailPic(proInfo.optJSONArray("details"));
						
						
				        // Each spec row and its divider line hide when the field is null or empty.
				        if(proInfo.isNull("ciqGmodel") || proInfo.optString("ciqGmodel").equals("")){ 
				        	xinghaoB.setVisibility(View.GONE); 
				        	xinghaoL.setVisibility(View.GONE); 
				        	
				        }
				        if(proInfo.optJSONObject("brand").isNull("name") || proInfo.optJSONObject("brand").optString("name").equals("")){
				        	pinpaiB.setVisibility(View.GONE);
				        	pinpaiL.setVisibility(View.GONE);
				        }
				        if(proInfo.optJSONObject("country").isNull("cnName") || proInfo.optJSONObject("country").optString("cnName").equals("")){
				        	guojiaB.setVisibility(View.GONE);
				        	guojiaL.setVisibility(View.GONE);
				        }
				        if(proInfo.isNull("efficiency") || proInfo.optString("efficiency").equals("")){
				        	gongxiaoB.setVisibility(View.GONE);
				        	gongxiaoL.setVisibility(View.GONE);
				        }
				        if(proInfo.isNull("skinType") || proInfo.optString("skinType").equals("")){
				        	fuzhiB.setVisibility(View.GONE);
				        	fuzhiL.setVisibility(View.GONE);
				        }
				        if(proInfo.isNull("validPeriod") || proInfo.optString("validPeriod").equals("")){
				        	youxiaoqiB.setVisibility(View.GONE);
				        	youxiaoqiL.setVisibility(View.GONE);
				        }
				        if(proInfo.isNull("usageMethod")  || proInfo.optString("usageMethod").equals("")){
				        	fangfaB.setVisibility(View.GONE);
				        	fangfaL.setVisibility(View.GONE);
				        }
				        if(proInfo.isNull("brandStory") || proInfo.optString("brandStory").equals("")){
				        	gushiB.setVisibility(View.GONE);
				        	gushiL.setVisibility(View.GONE);
				        }
					} else {
						UiUtils.showToast(ProDetail.this, "该商品已下架");
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				break;
			case addCartStatus:
				try {
					String data = responseAddCart.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// addCartFinish is set back before the result is examined, so every parsed
					// reply re-enables the cart buttons.
					addCartFinish = true;

					switch (result) {
					
					case 0: // 加入購物车成功
						// Success: the server total updates the application counter, the cached
						// count and the badge, then closeType resets the quantity and closes the
						// style panel.
						app.setAllCartNum(jsonObject.optInt("total"));
						app.setCartChange(true);
						proDetailCartNumBox.setVisibility(View.VISIBLE);
						SharedPreferences.Editor editor = myCartNumPre.edit();
						editor.putString("proCartNum", jsonObject.optString("total"));
						editor.commit();
						proCartNum = jsonObject.optString("total");
						proDetailCartNum.setText(proCartNum);
						UiUtils.showToast(ProDetail.this, "添加成功");
						closeType();
						break;
					case 2: // token过期
						// Token expired: user, userId and token are cleared and login opens with
						// afterLogin.whichClass buyCart.
						SharedPreferences userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorloginclear = userInfo.edit();
						editorloginclear.putString("user", "");
						editorloginclear.putString("userId", "");
						editorloginclear.putString("token", ""); // 用户登录密钥
						editorloginclear.commit();
						SharedPreferences afterLogin = getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor afterLoginEditor = afterLogin.edit();
						afterLoginEditor.putString("whichClass", "buyCart");
						afterLoginEditor.commit();
						Intent intent = new Intent(ProDetail.this, LoginActivity.class);
						startActivity(intent);
						break;
					case 3: // 超庫存
						// Stock and limit failures show the hint, which the delayed log_err_out
						// message hides after 2000 ms; a stock shortage also resets the field to
						// 1.
						err_con.setText("庫存不足");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message2 = new Message();
						message2.what = log_err_out;
						myHandler.sendMessageDelayed(message2, 2000);
						pro_detail_numIn.setText("1");
						break;
					case 4://超自提限量
						err_con.setText("超過門店自提的限量"+systemSetObj.optInt("storeLimitNum")+"件");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message3 = new Message();
						message3.what = log_err_out;
						myHandler.sendMessageDelayed(message3, 2000);
						break;
						
					case 5: //商品搶光
						err_con.setText("對不起，該商品已搶光");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message4 = new Message();
						message4.what = log_err_out;
						myHandler.sendMessageDelayed(message4, 2000);
						break;
					case 400: // 登录失效
						// Result 400 clears only the user entry and asks for a new login through a
						// dialog.
						SharedPreferences.Editor editorlogin = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(ProDetail.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										SharedPreferences afterLogin = getSharedPreferences("afterLogin",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor afterLoginEdit = afterLogin.edit();
										afterLoginEdit.putString("whichClass", "buyCart");
										afterLoginEdit.commit();
										Intent intent = new Intent(ProDetail.this, LoginActivity.class);
										startActivity(intent);
									}
								}).show();
						break;
					default:
						err_con.setText(jsonObject.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message7 = new Message();
						message7.what = log_err_out;
						myHandler.sendMessageDelayed(message7, 2000);
						break;
					}
				} catch (Exception e) {
				}
				break;
				
			case shareUrlData:
				try {
					String dataFanli = response.toString();
					JSONObject jsonObjectFanli = new JSONObject(dataFanli);
					// The reward is rebatePercent × price truncated to one decimal, e.g. 0.05 ×
					// 99.0 = 4.95 shows 4.9. The box shows only for pickup.
					if (jsonObjectFanli.optInt("result") == 0) { // 设置成功
						JSONObject dataFanliObj = jsonObjectFanli.optJSONObject("data");
						rebateSwitch = dataFanliObj.optInt("rebateSwitch");
						if (rebateSwitch == 1) { // 积分返利可用
							if (shipWay == 2) {
								fanli_box.setVisibility(View.VISIBLE);
							} else {
								fanli_box.setVisibility(View.GONE);
							}
							fanLiAlertRule.setText(dataFanliObj.optString("regulations"));
							BigDecimal value = new BigDecimal(dataFanliObj.optDouble("rebatePercent") * price).setScale(1,
									BigDecimal.ROUND_DOWN);
							fanli_money.setText("分享可得獎勵￥" + value);
						} else {
							fanli_box.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case addCollectStatus:
				try {
					String data = responseAddCollect.toString();
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.optInt("result") == 0) { // 设置成功
						collected = true;
						proDetailCollectStatus.setImageResource(R.drawable.detail_collect_sel);
					}
				} catch (Exception e) {
				}
				break;
			case cancelCollectStatus:
				try {
					String data = responseCancelCollect.toString();
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.optInt("result") == 0) { // 设置成功
						collected = false;
						proDetailCollectStatus.setImageResource(R.drawable.detail_collect_nor);
					}
				} catch (Exception e) {
				}
				break;
			case getStoreStatus:
				try {
					String data = responseStore.toString();
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.optInt("result") == 0) { // 设置成功
						// The store list replaces the adapter's data in place and the link text is
						// set once a reply arrives.
						getAddressListData(jsonObject.optJSONArray("addressList"));
						proDetailZitiAddress.setText("查看門店地址");
						updateAddressData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getUserCollected:
				try {
					String data = responseCollected.toString();
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.optInt("result") == 0) { // 设置成功
						// A null goodCollect means not favourited. A successful check also records
						// this view as a footprint with a POST whose reply is ignored.
						if (jsonObject.optJSONObject("goodCollect") == null) {
							collected = false;
							proDetailCollectStatus.setImageResource(R.drawable.detail_collect_nor);
						} else {
							proDetailCollectStatus.setImageResource(R.drawable.detail_collect_sel);
							collected = true;
						}
						String addFootUrl = baseUrl + "/V1.6/footprint?userId=" + userId + "&goodsId="
								+ proId + "&appkey=" + appkey;
						addFootResponse = new StringBuilder();
						sendHttpRequest(addFootUrl, addFoot, "POST", addFootResponse);
					}
				} catch (Exception e) {
				}
				break;
				
			case getCart:
				String data = getCartData.toString();
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");

					// The server total replaces the cached count in the application object; a
					// total of zero hides the badge.
					if (result == 0) { // 获取购物车列表
						app.setAllCartNum(jsonObject.optInt("total"));
						if(jsonObject.optInt("total") != 0){
							proDetailCartNum.setText(jsonObject.optInt("total")+"");
							proDetailCartNumBox.setVisibility(View.VISIBLE);
						}else{
							proDetailCartNumBox.setVisibility(View.GONE);
						}
					} else if (result == 400) {
						SharedPreferences.Editor editorlogin = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(ProDetail.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										SharedPreferences afterLogin = getSharedPreferences("afterLogin",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor afterLoginEdit = afterLogin.edit();
										afterLoginEdit.putString("whichClass", "buyCart");
										afterLoginEdit.commit();
										Intent intent = new Intent(ProDetail.this, LoginActivity.class);
										startActivity(intent);
									}
								}).show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				break;
			case addFoot:
				break;
			case buyHis:
				try {
					String buyHisData = responseBuyHis.toString();
					JSONObject jsonObjectBuyHis = new JSONObject(buyHisData);
					if(jsonObjectBuyHis.optInt("result") == 0){
						buyListDataDeal(jsonObjectBuyHis.optJSONArray("fakeSaleRecords"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case comStatus:
				try {
					String comData = responseCom.toString();
					JSONObject jsonObjectCom = new JSONObject(comData);
					if(jsonObjectCom.optInt("result") == 0 ){
						// The header count sums good, middle and poor counts, independent of how
						// many comments the page returned.
						int all = jsonObjectCom.optInt("goodCount")+jsonObjectCom.optInt("middleCount")+jsonObjectCom.optInt("poorCount");
						comDataDeal(jsonObjectCom.optJSONArray("commentlist"),all);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case setTipStatus:
				try {
					String comData = setTipResponse.toString();
					JSONObject jsonObjectCom = new JSONObject(comData);
					if(jsonObjectCom.optInt("result") == 0 ){
						// A successful booking only greys the icon; hasSetTip is refreshed from
						// the next detail reply.
						kaiqiangTipImg.setImageResource(R.drawable.bt_kaiqiang_hui);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case getAddressData:
				try {
					String confirmOrderAddressData = getAddressResponse.toString();
					JSONObject jsonObjectAddress = new JSONObject(confirmOrderAddressData);
					if(jsonObjectAddress.optInt("result") == 0){
						if(jsonObjectAddress.optJSONObject("address")!=null){
							// The destination shows the default address's city, or the placeholder
							// when the user has none.
							toCity.setText(jsonObjectAddress.optJSONObject("address").optString("city"));
						}else{
							
							toCity.setText("目的地");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 继续执行下一分支，隐藏错误提示

			case log_err_out:
				log_err_hint.setVisibility(View.GONE);
				break;
			case getTuiJian:
				try {
					String tuijianData = responseTuiJian.toString();
					JSONObject jsonObjectCom = new JSONObject(tuijianData);
					if (jsonObjectCom.optInt("result") == 0) {
						tuijianList = jsonObjectCom.optJSONArray("goodInfoList");
						// records is the server's total, which may exceed the items in
						// goodInfoList; tuijianForYou uses it for the see-all link.
						tuijianForYou(jsonObjectCom.optInt("records"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}
		};
	};
	/**
	 * Gallery pager adapter: one center-cropped ImageView per URL in the imgScroll array captured
	 * when the adapter is created; an entry that cannot be read as a string leaves its view empty.
	 */
	private class TestNormalAdapter extends StaticPagerAdapter {
		private JSONArray imgs = imgScroll;

		@Override
		public View getView(ViewGroup container, int position) {
			ImageView view = new ImageView(container.getContext());
			try {
				Picasso.with(ProDetail.this).load(imgs.getString(position)).into(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}

		@Override
		public int getCount() {
			
			return imgs.length();
		}

	}

	@SuppressLint("NewApi")
	private void startCountDown(long endTime,final TextView hourView,final TextView minView,final TextView secView) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new CountDownTimer(endTime, 1000) {

			@SuppressLint("NewApi")
			@Override
			public void onTick(long millisUntilFinished) {
				timenow += 1000;
				// Integer division by 1000 truncates to whole seconds before the value becomes a
				// float.
				float val = (endTime - timenow) / 1000;
				if (val <= 0) {
					timer.onFinish();
				} else {
					int hour = (int) Math.floor(val / 3600);
					int min = (int) Math.floor(val % 3600 / 60);
					int sec = ((int) val % 3600) % 60;
					String HourShow = hour < 10 ? "0" + hour : hour + "";
					String MinuteShow = min < 10 ? "0" + min : min + "";
					String s = sec < 10 ? "0" + sec : sec + "";
					hourView.setText(HourShow);
					minView.setText(MinuteShow);
					secView.setText(s);
				}
			}

			@Override
			public void onFinish() {
				timer.cancel();
				//倒计时完毕时即秒杀状态发生变化时，重新获取详情
				getProDetail();
			}
		};
		if(endTime - timenow > 0){
			timer.start();
		}
	}
	/**
	 * Sends the detail request for the current proId and userId with a fresh builder; the handler
	 * ignores replies whose builder is no longer the current one.
	 */
	private void getProDetail() {
		responseProInfo = new StringBuilder(); // 获取商品详情
		proDetailUrl = baseUrl + "/goodinfo/appdetail?id=" + proId +  "&appkey=" + appkey+"&userId="+userId;
		sendHttpRequest(proDetailUrl, getProInfo, "GET", responseProInfo);
	}

	/**
	 * Replaces the detail-image list in place and notifies its adapter; each array entry becomes
	 * one image URL.
	 */
	public void getProDetailPic(JSONArray detailsPhoto) {
		detailImg.clear(); //每次添加前，清除数据缓存
		for (int i = 0; i < detailsPhoto.length(); i++) {
			ProDetailImgBean bean = new ProDetailImgBean();
			bean.imgUrl = detailsPhoto.optString(i);
			
			detailImg.add(bean);
		}
		proDetailImgAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Runs one request on a new thread with 8-second connect and read timeouts, appends the UTF-8
	 * body line by line to the given builder (line breaks dropped), then posts a Message with what
	 * set to num and obj set to the builder. On any failure no message is sent; only a failed add
	 * to cart re-enables the cart buttons.
	 */
	public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
		// 开启线程来发起网络请求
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
					// 下面对获取到的输入流进行读取
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = response;
					myHandler.sendMessage(message);
				} catch (Exception e) {
					if (num == addCartStatus) {
						// The flag is written through myHandler.post so the change happens on the
						// main thread, where the buttons read it.
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								addCartFinish = true;
							}
						});
					}
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Each page inflates a three-column grid for one HomeNewsBean's items; tapping an item reports
	 * it to TCAgent with the price truncated to int and opens another detail screen for that id.
	 */
	private class ForYouTuijianAdapter extends StaticPagerAdapter {
		private List<HomeNewsBean> templates;

		public ForYouTuijianAdapter(List<HomeNewsBean> newsBean) {
			templates = newsBean;
		}

		@Override
		public View getView(ViewGroup container, final int position) {
			TuijianViewHolder modelReMai = new TuijianViewHolder();
			View convertView = View.inflate(ProDetail.this, R.layout.pro_detail_tuijian, null);
			modelReMai.home_pro_item = (WrapGridView) convertView.findViewById(R.id.home_remaipro_item);
			modelReMai.home_pro_item.setNumColumns(3);

			ProDetailTuijianAdapter tradeAdapter = new ProDetailTuijianAdapter(ProDetail.this,templates.get(position).newsBeanReMaiList, 3, templates.get(position).page);
			modelReMai.home_pro_item.setAdapter(tradeAdapter);
			modelReMai.home_pro_item.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
					String proData = templates.get(position).newsBeanReMaiList.get(position1).trade_id+"";
					String proTitle = templates.get(position).newsBeanReMaiList.get(position1).tradeTitle;
					double proPrice = templates.get(position).newsBeanReMaiList.get(position1).price;
					TCAgent.onViewItem(proData, "商品", proTitle, (int) proPrice);// 数据统计
					Intent intent = new Intent(ProDetail.this, ProDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("proData", proData);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class TuijianViewHolder {
			public WrapGridView home_pro_item; // 推荐商品的表格布局
		}

		@Override
		public int getCount() {
			return templates.size();
		}

	}

	/**
	 * Turns tuijianList into SearchBeans, skipping entries missing a required field, then splits
	 * them into pages of six. Example: 14 items give ceil(14/6.0) = 3 pages holding items 0-5,
	 * 6-11 and 12-13. Three or fewer items shrink the pager to 213 dp; dots show only with more
	 * than one page. allNum 0 hides the section.
	 */
	@SuppressLint("NewApi")
	public void tuijianForYou(int allNum) {
		if (allNum > 0) {
				List<HomeNewsBean> templateList = new ArrayList<HomeNewsBean>();
				List<SearchBean> newsBeanReMaiList_new = new ArrayList<SearchBean>();
				for (int i = 0; i < tuijianList.length(); i++) {
					SearchBean newsBeanReMai = new SearchBean();
					try {
						JSONObject jsonObject = tuijianList.getJSONObject(i);
						newsBeanReMai.stock = jsonObject.getInt("warestock1");
						newsBeanReMai.stockStore = jsonObject.getInt("warestock2");
						newsBeanReMai.stockStoreWp = jsonObject.getInt("wpStock");
						newsBeanReMai.stockStoreBh = jsonObject.getInt("bhStock");
						newsBeanReMai.promotionTags = jsonObject.getJSONArray("promotionTags");
						newsBeanReMai.overseaFlag = jsonObject.getInt("overseaFlag");
						newsBeanReMai.dutyFreeFlag = jsonObject.getInt("dutyFreeFlag");

						newsBeanReMai.limitBuyFlag = jsonObject.getInt("limitBuyFlag");

						newsBeanReMai.goodsLabels = jsonObject.getJSONArray("goodsLabels");
						newsBeanReMai.originalPrice = jsonObject.getDouble("originalPrice");

						newsBeanReMai.limitStatus = 0;
						newsBeanReMai.b2bOriginalPrice = 0 + "";
						// Copy settings come from systemSetObj and b2bOriginalPrice is fixed at 0,
						// so every card uses the configured copy and no counter price.
						newsBeanReMai.copywritingEnable = systemSetObj.getInt("copywritingEnable");
						newsBeanReMai.copywritingText = systemSetObj.getString("copywritingText");
						newsBeanReMai.tradeImg = jsonObject.getString("imgpath");
						newsBeanReMai.tradeTitle = jsonObject.getString("title");
						newsBeanReMai.price = jsonObject.getDouble("priceApp");
						newsBeanReMai.trade_id = jsonObject.getInt("id");
						newsBeanReMaiList_new.add(newsBeanReMai);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 每页3列2行
				int page = (int) Math.ceil(newsBeanReMaiList_new.size() * 1.0 / (3 * 2));
				for (int i = 0; i < page; i++) {
					HomeNewsBean newsBean = new HomeNewsBean();
					if (i == page - 1) {
						// subList returns views backed by newsBeanReMaiList_new, so that list must
						// not change structurally after paging.
						newsBean.newsBeanReMaiList = newsBeanReMaiList_new.subList(i * 3 * 2, newsBeanReMaiList_new.size());
					} else {
						newsBean.newsBeanReMaiList = newsBeanReMaiList_new.subList(i * 3 * 2, (i + 1) * 3 * 2);
					}
					newsBean.page = i;
					templateList.add(newsBean);

				}
				ViewGroup.LayoutParams tuijianHeight = for_you_tuijian.getLayoutParams();
				for_you_tuijian.setPlayDelay(0);
				for_you_tuijian.setAnimationDurtion(0);
				for_you_tuijian.setAdapter(new ForYouTuijianAdapter(templateList));
				
				if(newsBeanReMaiList_new.size()<=3){
					tuijianHeight.height = UiUtils.dipToPx(ProDetail.this, 213);
					for_you_tuijian.setLayoutParams(tuijianHeight);
				}
				// 24 matches pageSize, so the link appears only when the server has more records
				// than were requested.
				if(allNum > 24){
					toAllTuijian.setVisibility(View.VISIBLE);
				}
				if(page>1){
					for_you_tuijian.setHintView(new ColorPointHintView(ProDetail.this, 0xffe31436, 0x2a000000));
				}else{
					for_you_tuijian.setHintView(null);
				}
		}else{
			recormend.setVisibility(View.GONE);
		}
	}

}
