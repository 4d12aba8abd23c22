/*
 * Shows the signed-in user's cart as two lists, one per shipping way: type "store" for store
 * pickup and "oversea" for direct post. From these lists the user can select, delete, collect and
 * re-quantity items, change their promotions, and move them to the other way before checkout.
 * Every server call goes through UiUtils.sendHttpRequest with a what code and a fresh
 * StringBuilder field, and myHandler parses that same builder under the matching case to update
 * the list, the bottom totals and the all-select icons. The adapters call back into click,
 * cartNumChange, cartLeftBox, changePromotion and goPromotion with position tags. Those positions
 * are kept in selPosition and selPositionParent so the later handler case knows which item a
 * response belongs to. Only the list of the current type is refilled by a load, and a tab switch
 * refetches only while firstChange is set.
 */
package com.cyvolin.yalong.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.CartPromotionAdapter;
import com.cyvolin.yalong.adapter.CartTradeAdapter;
import com.cyvolin.yalong.bean.BuyCartBean;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.CartPromotionSel;
import com.cyvolin.yalong.ui.ConfirmOrderByself;
import com.cyvolin.yalong.ui.ConfirmOrderPost;
import com.cyvolin.yalong.ui.CouponPromotionSel;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.SearchResultPromotion;
import com.cyvolin.yalong.ui.SelZitiAddr;
import com.cyvolin.yalong.utils.DisplayParams;
import com.cyvolin.yalong.utils.DisplayUtil;
import com.cyvolin.yalong.utils.TwoZero;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapGridView;
import com.cyvolin.yalong.utils.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车：发货方式 shipWay 2 门店自提，3 直邮
 */
public class BuyCartFragment extends Fragment implements com.cyvolin.yalong.utils.Callback {
	private String baseUrl; // 基础路径
	private String appkey; // 基础key
	/**
	 * Opened in init; the checkCart case writes the selected cart ids and the shipping way here
	 * for the order screens.
	 */
	SharedPreferences myCartIdPre; // 传递购物车参数的Key
	private LinearLayout haiwaizhiyou; // 海外直邮的盒子
	private LinearLayout mendianziti;// 门店自提的盒子
	private RelativeLayout selZitiBox;// 提货点
	private TextView selZitiAddr;// 提货点
	private PullToRefreshScrollView cart_body; // 可下拉刷新的购物车主体
	private TextView cart_to_pay; // 底部－结算按钮
	private WrapListView zitiList; // 自提购物车列表
	private WrapListView zhiyouList; // 直邮购物车列表
	private CartPromotionAdapter zitiCartAdapter; // 适配器，自提购物车使用
	private CartPromotionAdapter zhiyouCartAdapter;// 适配器，直邮购物车使用
	private MyApplication app;
	private ImageView edit_off_sel_all; // 底部－全选按钮
	private ImageView edit_on_sel_all; // 底部－全选按钮
	private TextView allPrice; // 底部－合计
	private TextView allSave; // 底部－已省
	private TextView cartAllMoney; // 底部－共计钱
	
	private TextView cart_zhiyou_title; // 国内直邮购物车标题
	private TextView cart_ziti_title; // 自提购物车标题
	private TextView cartCollectPro; // 收藏商品
	private TextView cartChangeMany; // 切换为门店自提
	private TextView toHomeSee; //逛逛首页

	private LinearLayout cartTabLine; // 标签下方的指示线
	private LinearLayout cartProgress; // 上部进度条

	private LinearLayout log_err_hint; // 提示错误信息的红色盒子
	private TextView err_con; // 购物车错误信息提示
	private RelativeLayout cart_numAlert; // 修改购买数目的弹框
	private LinearLayout cart_alert_bg;
	private EditText cart_numIn; // “修改购买数目”的输入框
	private TextView alert_cancel_num; // “修改购买数目”--取消按钮
	private TextView alert_sure_num; // “修改购买数目”--确定按钮
	/**
	 * Both tab listeners scroll this empty-cart view back to the top when the tab changes.
	 */
	private ScrollView no_cart_list; // 没有商品的时候
	private RelativeLayout cartBottom; // 最下面的盒子
	private RelativeLayout lastLine;
	/**
	 * Only "store" and "oversea" are handled by the branches below. The value picks the list,
	 * adapter and all-select flag that every action uses, and it is sent as the type parameter of
	 * each cart request.
	 */
	private String type = "oversea"; // 当前的发货方式
	/**
	 * Set from the systemSet shipWay in onCreateView. The first tab always stands for this way and
	 * the second for the other, so both tab listeners route through it.
	 */
	private String defaultType = "oversea"; // 默认的发货方式
	private String userId = ""; // 用户ID
	private String token = ""; // 用户token

	/**
	 * One flag per list, so switching tabs restores the right all-select icon; a reload of that
	 * list resets its flag to false.
	 */
	private boolean storeAllSel = false; // 当前底部全选的状态----门店自提
	private boolean postAllSel = false; // 当前底部全选的状态----海外直邮
	/**
	 * Cleared when changeCart sends and set again at the start of the changeCart handler case, so
	 * a quantity change is dropped while another is still waiting for its response.
	 */
	private boolean isChangeCartFinish = true; // 修改购物车时使用，判断修改的方法是否已经执行完毕
	private LinearLayout cartControllerBg; // 修改数目弹框中数量控件的背景
	private RelativeLayout cartEditOff; // 平常状态的底部
	private RelativeLayout cartEditOn; // 编辑状态的底部
	/**
	 * Each entry is a group bean whose cartList holds the item beans; items carry isSeled, price
	 * and quantity, which the totals and the request id lists are built from.
	 */
	List<BuyCartBean> zitiCartListData = new ArrayList<BuyCartBean>(); // “门店自提”购物车数据
	List<BuyCartBean> zhiyouCartListData = new ArrayList<BuyCartBean>(); // “海外直邮”购物车数据
	/**
	 * While true, the next tab switch that really changes the way fetches that way's cart instead
	 * of recomputing from the cached list. The switch clears it; changeWay and the getCart case
	 * can set it again.
	 */
	private boolean firstChange = true;// 第一次切换类型
	/**
	 * Marks that the pending changeCart response comes from a way switch or a promotion change
	 * rather than a plain quantity change, which picks the branch the handler applies.
	 */
	private boolean isChangeWay = false;// 发货方式的切换
	/**
	 * True for a per-item delete, whose success is applied locally by deleteSingleFinish; false
	 * for a batch delete, whose success reloads the whole cart.
	 */
	private boolean isSingleDelete = true;// 删除单条商品
	/**
	 * Same split for way switches: true patches the list locally after a single switch, false
	 * reloads the cart after a batch switch or a promotion change.
	 */
	private boolean isSingleChange = true;
	/**
	 * Holds "2" or "3", the shipWay value sent with the last quantity or promotion change.
	 */
	private String changeShipWay = "";
	private TextView editCart; // 顶部－编辑
	private TextView editCartDel; // 底部－删除
	/**
	 * True shows the normal bottom bar; false is edit mode, the only state in which the bottom
	 * delete button sends anything.
	 */
	private boolean editCartToggle = true; // 编辑状态的变换
	private View cartNumDec; // 底部数量--
	private View cartNumAdd; // 底部数量++
	private WrapGridView cart_tuijian_gridView;

	/**
	 * Minimum gap in milliseconds between two collect requests; with 1000, a tap 600 ms after the
	 * last sent request is ignored.
	 */
	private long collectDelayTime = 1000; // 收藏延时
	/**
	 * Time of the last collect request actually sent; 0 means the first tap always passes the gap
	 * check.
	 */
	private long collectLastTime = 0;
	private AlertDialog.Builder alertDialog;
	private double allMoney = 0;
	/**
	 * Each request replaces its builder before sending, and the handler case with the same what
	 * code reads the field, so only the latest request's builder is parsed.
	 */
	private StringBuilder getCartDataResponse = new StringBuilder();// 获取购物车商品
	private StringBuilder response_trade;// 获取推荐商品
	private StringBuilder changeCartDataResponse = new StringBuilder();// 修改购物车商品数量
	private StringBuilder deleteCartResponse = new StringBuilder();// 删除购物车商品
	private StringBuilder collectResponse = new StringBuilder();// 收藏商品
	private StringBuilder checkCartResponse = new StringBuilder();// 勾选的商品去结算，检测一下
	/**
	 * What codes passed to sendHttpRequest and switched on in myHandler. Codes 20 and 21 are only
	 * posted by the handler itself to hide the error banner, and 20 also reloads the cart.
	 */
	private final int getCart = 1;
	private final int changeCart = 2;
	private final int deleteCart = 3;
	private final int cartCollect = 4;
	private final int checkCart = 5;
	private final int err_need_update = 20;
	private final int err_noneed_update = 21;
	private final int trade_num = 6;
	/**
	 * Parsed in init from the systemSet string in mySystemPre. It supplies shipWay, the per-way
	 * limit counts, the maximum oversea weight, the pickup address and the copywriting settings.
	 */
	private JSONObject systemSetObj;// SystemSet参数，本地sharedpreference取出。
	/**
	 * Set from view tags by the adapter callbacks before a request and read again when the
	 * response arrives, so they must still point at the same item when the handler runs.
	 */
	private int selPosition;// 当前操作的第几个商品---二级
	private int selPositionParent;// 当前操作的第几个商品---一级
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.buycart_fragment, container,
				false);
		// The base URL and app key come from string resources and are part of every request URL
		// below.
		baseUrl = getActivity().getResources().getString(R.string.baseurl);
		appkey = getActivity().getResources().getString(R.string.appkey);
		// init must run first: it binds every view and loads systemSetObj, which the shipWay check
		// just below reads.
		init(view);
		// shipWay 3 makes direct post the default way and first tab; shipWay 2 makes store pickup
		// the default and swaps the tab titles; any other value keeps "oversea" and the layout as
		// init left it.
		if (systemSetObj.optInt("shipWay") == 3) {
			type = "oversea";
			defaultType = "oversea";
			mendianziti.setVisibility(View.GONE);
			haiwaizhiyou.setVisibility(View.VISIBLE);
			cart_zhiyou_title.setText("国内直邮");
			cart_ziti_title.setText("門店自提");
		} else if (systemSetObj.optInt("shipWay") == 2) {
			type = "store";
			defaultType = "store";
			mendianziti.setVisibility(View.VISIBLE);
			haiwaizhiyou.setVisibility(View.GONE);
			cart_zhiyou_title.setText("門店自提");
			cart_ziti_title.setText("国内直邮");
			cartChangeMany.setText("切換為直郵");
		}
		// An empty stored user means not signed in. In that case buyCart is written as whichClass
		// in the afterLogin preferences and LoginActivity is opened without loading the cart.
		// Otherwise token and userId are read and the cart for the current type is fetched.
		SharedPreferences myPre = getActivity().getSharedPreferences(
				"userInfo", getActivity().MODE_PRIVATE);
		if (myPre.getString("user", "").equals("")) {
			SharedPreferences afterLogin = getActivity().getSharedPreferences(
					"afterLogin", getActivity().MODE_PRIVATE);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		} else {
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			getCartData(userId, token, "cart");
		}
		// The recommendation request goes out in both branches, with an empty userId when nobody
		// is signed in; the trade_num handler case fills the grid from it.
		response_trade = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/order/shoppingCart/Recommend"+ "?userId="+userId+"&appkey="+appkey, trade_num, "GET", response_trade, myHandler);
		
		// 1、逛逛首页
		toHomeSee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ManageFragment) getActivity()).toHome();
			}
		});

		// 2、顶部-第一个标签
		cart_zhiyou_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (defaultType.equals("oversea")) {
					zhiyouWayClick(view);
				} else if (defaultType.equals("store")) {
					zitiWayClick(view);
				}
				cart_zhiyou_title.setTextColor(0xffe31438);
				cart_ziti_title.setTextColor(0xff333333);
				no_cart_list.scrollTo(0, 0);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cartTabLine
						.getLayoutParams();
				layoutParams.leftMargin = DisplayUtil
						.sp2px(27, DisplayParams.getInstance(view.getContext())
								.fontScale);
				cartTabLine.setLayoutParams(layoutParams);
			}
		});
		// 3、顶部-第二个标签
		cart_ziti_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				no_cart_list.scrollTo(0, 0);
				if (defaultType.equals("oversea")) {
					zitiWayClick(view);
				} else if (defaultType.equals("store")) {
					zhiyouWayClick(view);
				}
				cart_ziti_title.setTextColor(0xffe31438);
				cart_zhiyou_title.setTextColor(0xff333333);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cartTabLine
						.getLayoutParams();
				layoutParams.leftMargin = DisplayUtil
						.sp2px(152, DisplayParams.getInstance(view.getContext())
								.fontScale);
				cartTabLine.setLayoutParams(layoutParams);
			}
		});
		// 4、底部-全选-off
		edit_off_sel_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (type.equals("store")) {
					if (storeAllSel) {
						storeAllSel = false;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						// Two levels: the groups, then the items in each group's cartList; an
						// empty list leaves totals at zero.
						for (int i = 0; i < zitiCartListData.size(); i++) {
							for (int j = 0; j < zitiCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zitiCartListData.get(i).cartList
										.get(j);
								dataBean.isSeled = false;
								zitiCartListData.get(i).cartList.set(j,
										dataBean);
							}
						}
						calForPriceAndNum(zitiCartListData);
						zitiCartAdapter.addList(zitiCartListData, type);
						zitiCartAdapter.notifyDataSetChanged();
					} else {
						storeAllSel = true;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						for (int i = 0; i < zitiCartListData.size(); i++) {
							for (int j = 0; j < zitiCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zitiCartListData.get(i).cartList
										.get(j);
								dataBean.isSeled = true;
								zitiCartListData.get(i).cartList.set(j,
										dataBean);
							}
						}
						calForPriceAndNum(zitiCartListData);
						zitiCartAdapter.addList(zitiCartListData, type);
						zitiCartAdapter.notifyDataSetChanged();
					}
				} else if (type.equals("oversea")) {
					if (postAllSel) {
						postAllSel = false;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						for (int i = 0; i < zhiyouCartListData.size(); i++) {
							for (int j = 0; j < zhiyouCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zhiyouCartListData
										.get(i).cartList.get(j);
								dataBean.isSeled = false;
								zhiyouCartListData.get(i).cartList
										.set(j, dataBean);
							}
						}
						calForPriceAndNum(zhiyouCartListData);
						zhiyouCartAdapter.addList(zhiyouCartListData, type);
						zhiyouCartAdapter.notifyDataSetChanged();
					} else {
						postAllSel = true;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						for (int i = 0; i < zhiyouCartListData.size(); i++) {
							for (int j = 0; j < zhiyouCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zhiyouCartListData
										.get(i).cartList.get(j);
								dataBean.isSeled = true;
								zhiyouCartListData.get(i).cartList
										.set(j, dataBean);
							}
						}
						calForPriceAndNum(zhiyouCartListData);
						zhiyouCartAdapter.addList(zhiyouCartListData, type);
						zhiyouCartAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		// 5、底部-全选-on
		edit_on_sel_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (type.equals("store")) {
					if (storeAllSel) {
						storeAllSel = false;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						for (int i = 0; i < zitiCartListData.size(); i++) {
							for (int j = 0; j < zitiCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zitiCartListData.get(i).cartList
										.get(j);
								dataBean.isSeled = false;
								zitiCartListData.get(i).cartList.set(j,
										dataBean);
							}
						}
						calForPriceAndNum(zitiCartListData);
						zitiCartAdapter.addList(zitiCartListData, type);
						zitiCartAdapter.notifyDataSetChanged();
					} else {
						storeAllSel = true;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						for (int i = 0; i < zitiCartListData.size(); i++) {
							for (int j = 0; j < zitiCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zitiCartListData.get(i).cartList
										.get(j);
								dataBean.isSeled = true;
								zitiCartListData.get(i).cartList.set(j,
										dataBean);
							}
						}
						calForPriceAndNum(zitiCartListData);
						zitiCartAdapter.addList(zitiCartListData, type);
						zitiCartAdapter.notifyDataSetChanged();
					}
				} else if (type.equals("oversea")) {
					if (postAllSel) {
						postAllSel = false;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_nor);
						for (int i = 0; i < zhiyouCartListData.size(); i++) {
							for (int j = 0; j < zhiyouCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zhiyouCartListData
										.get(i).cartList.get(j);
								dataBean.isSeled = false;
								zhiyouCartListData.get(i).cartList
										.set(j, dataBean);
							}
						}
						calForPriceAndNum(zhiyouCartListData);
						zhiyouCartAdapter.addList(zhiyouCartListData, type);
						zhiyouCartAdapter.notifyDataSetChanged();
					} else {
						postAllSel = true;
						edit_off_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						edit_on_sel_all
								.setImageResource(R.drawable.address_gou_sel);
						for (int i = 0; i < zhiyouCartListData.size(); i++) {
							for (int j = 0; j < zhiyouCartListData.get(i).cartList
									.size(); j++) {
								BuyCartBean dataBean = zhiyouCartListData
										.get(i).cartList.get(j);
								dataBean.isSeled = true;
								zhiyouCartListData.get(i).cartList
										.set(j, dataBean);
							}
						}
						calForPriceAndNum(zhiyouCartListData);
						zhiyouCartAdapter.addList(zhiyouCartListData, type);
						zhiyouCartAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		// 6、底部-编辑-删除按钮
		editCartDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (editCartToggle == false) { // 如果在编辑状态下
					isSingleDelete = false;
					delete(null, deleteCart, false);
				}
			}
		});
		// 6、修改数目弹框，取消按钮
		alert_cancel_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cart_numAlert.setVisibility(View.GONE);
				cart_alert_bg.setVisibility(View.GONE);
			}
		});
		// 8、收藏商品
		cartCollectPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag_click = false;
				String goodsIds = "";
				if (type.equals("store")) {
					for (int i = 0; i < zitiCartListData.size(); i++) {
						for (int j = 0; j < zitiCartListData.get(i).cartList
								.size(); j++) {
							if (zitiCartListData.get(i).cartList.get(j).isSeled) {
								flag_click = true;
								goodsIds += zitiCartListData.get(i).cartList
										.get(j).goodsId
										+ ",";
							}
						}
					}
				} else if (type.equals("oversea")) {
					for (int i = 0; i < zhiyouCartListData.size(); i++) {
						for (int j = 0; j < zhiyouCartListData.get(i).cartList
								.size(); j++) {
							if (zhiyouCartListData.get(i).cartList.get(j).isSeled) {
								flag_click = true;
								goodsIds += zhiyouCartListData.get(i).cartList
										.get(j).goodsId
										+ ",";
							}
						}
					}
				}
				// Sends only when more than collectDelayTime ms have passed since the last sent
				// request; collectLastTime moves only when a request actually goes out.
				if (flag_click) {
					long time = System.currentTimeMillis() - collectLastTime;
					if (time > collectDelayTime) {
						// The trailing comma is cut off, so goodsIds "12,15," is sent as "12,15";
						// the PUT response is handled by the cartCollect case.
						String collectCartDataUrl = baseUrl
								+ "/goodcollect/addlist?userId=" + userId
								+ "&goodinfoIds=" + goodsIds.substring(0, goodsIds.length() - 1)
								+ "&appkey=" + appkey;
						collectResponse = new StringBuilder();
						UiUtils.sendHttpRequest(collectCartDataUrl,
								cartCollect, "PUT", collectResponse, myHandler);
						collectLastTime = System.currentTimeMillis();
					}
				} else {
					UiUtils.showToast(getActivity(), "請勾選需要收藏的商品");
				}
			}
		});
		// 7、切换为直邮或者自提
		cartChangeMany.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isSingleChange = false;
				changeWay(null, 3, false);
			}
		});
		// 9、修改数目弹框，确认按钮
		alert_sure_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cart_numAlert.setVisibility(View.GONE);
				cart_alert_bg.setVisibility(View.GONE);
				String numText = cart_numIn.getText().toString();
				// Empty input counts as 0, and anything below 1 sends no request.
				int numChange = numText.length() == 0 ? 0 : Integer.valueOf(numText);
				if (numChange > 0) { // 小于1不予修改
					if (type.equals("store")) {
						numChange("2", zitiCartListData, systemSetObj.optInt("storeLimitNum"), "門店自提", numChange);
					} else if (type.equals("oversea")) {
						numChange("3", zhiyouCartListData, systemSetObj.optInt("overSeaLimitNum"), "国内直邮", numChange);
					}
					// The control background mirrors the quantity: above 1 uses the control
					// drawable, at 1 the plain one.
					if (numChange > 1) {
						cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_control);
					} else {
						cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_con);
					}
				}
			}
		});
		// 10、加法
		cartNumAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String numText = cart_numIn.getText().toString();
				int numChange = numText.length() == 0 ? 0 : Integer.valueOf(numText);
				numChange++;
				cart_numIn.setText("" + numChange);
				if(numChange>1){
					cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_control);
				}else{
					cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_con);
				}
			}
		});
		// 11、减法
		cartNumDec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String numText = cart_numIn.getText().toString();
				int numChange = numText.length() == 0 ? 0 : Integer.valueOf(numText);
				if (numChange > 1) {
					numChange--;
					cart_numIn.setText("" + numChange);
					cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_control);
				} else {
					cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_con);
				}

			}
		});
		// 12、顶部-编辑-完成
		editCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editCartToggle) {
					editCart.setText("完成");
					cartEditOff.setVisibility(View.GONE);
					cartEditOn.setVisibility(View.VISIBLE);
					editCartToggle = false;
				} else {
					editCart.setText("編輯");
					cartEditOn.setVisibility(View.GONE);
					cartEditOff.setVisibility(View.VISIBLE);
					editCartToggle = true;
				}
			}
		});
		// 15、门店自提更换提货点
		selZitiBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 跳转到选择提货点的页面
				Intent intent = new Intent(getActivity(), SelZitiAddr.class);
				startActivity(intent);
			}
		});	
		// 16、去结算按钮
		cart_to_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(type.equals("store")){
					String ids="";
					for (int i = 0; i < zitiCartListData.size(); i++) {
						for (int j = 0; j < zitiCartListData.get(i).cartList.size(); j++) {
							if(zitiCartListData.get(i).cartList.get(j).isSeled){
								ids+=zitiCartListData.get(i).cartList.get(j).id+",";
							}
						}	
					}
					if(ids.length()>0){
						ids=ids.substring(0,ids.length()-1);
						String checkCartUrl = baseUrl + "/user/shopping/check?ids="
								+ ids + "&appkey=" + appkey
								+ "&token=" + token+"&userId="+userId;
						checkCartResponse = new StringBuilder();
						UiUtils.sendHttpRequest(checkCartUrl, checkCart,
								"GET", checkCartResponse, myHandler);
					}else{
						UiUtils.showToast(getActivity(), "請勾選需要结算的商品");
					}
				}else if(type.equals("oversea")){
					String ids="";
					for (int i = 0; i < zhiyouCartListData.size(); i++) {
						for (int j = 0; j < zhiyouCartListData.get(i).cartList.size(); j++) {
							if(zhiyouCartListData.get(i).cartList.get(j).isSeled){
								ids+=zhiyouCartListData.get(i).cartList.get(j).id+",";
							}
						}	
					}
					if(ids.length()>0){
						ids=ids.substring(0,ids.length()-1);
						String checkCartUrl = baseUrl + "/user/shopping/check?ids="
								+ ids + "&appkey=" + appkey
								+ "&token=" + token+"&userId="+userId;
						checkCartResponse = new StringBuilder();
						UiUtils.sendHttpRequest(checkCartUrl, checkCart,
								"GET", checkCartResponse, myHandler);
					}else{
						UiUtils.showToast(getActivity(), "請勾選需要结算的商品");
					}
				}
			}
		});
		
		return view;
	}
	/**
	 * Shows the store-pickup list. wayChanged is taken before type is overwritten, and type must
	 * be set before getCartData because the fetch uses the field.
	 */
	public void zitiWayClick(View view){
		boolean wayChanged = !type.equals("store");
		type = "store";
		mendianziti.setVisibility(View.VISIBLE);
		haiwaizhiyou.setVisibility(View.GONE);
		cartChangeMany.setText("切換為直郵");
		// Fetches only on the first real switch while firstChange is set; otherwise the totals
		// come from the cached list, which stays empty until store pickup has been loaded once.
		if (firstChange && wayChanged) {
			firstChange = false;
			getCartData(userId, token, "cart");
		}else{
			calForPriceAndNum(zitiCartListData);
		}
		// The icon is restored from the store flag, so each way keeps its own all-select state
		// across tab switches.
		if (storeAllSel) {
			edit_off_sel_all.setImageResource(R.drawable.address_gou_sel);
			edit_on_sel_all.setImageResource(R.drawable.address_gou_sel);
		} else {
			edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
			edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
		}
	}
	/**
	 * Mirror of zitiWayClick for direct post: sets type to "oversea", fetches on the first real
	 * switch, otherwise recomputes totals from the cached oversea list.
	 */
	public void zhiyouWayClick(View view){
		boolean wayChanged = !type.equals("oversea");
		type="oversea";
		mendianziti.setVisibility(View.GONE);
		haiwaizhiyou.setVisibility(View.VISIBLE);
		cartChangeMany.setText("切換為自提");
		if (firstChange && wayChanged) {
			firstChange = false;
			getCartData(userId, token, "cart");
		}else{
			calForPriceAndNum(zhiyouCartListData);
		}
		if (postAllSel) {
			edit_off_sel_all.setImageResource(R.drawable.address_gou_sel);
			edit_on_sel_all.setImageResource(R.drawable.address_gou_sel);
		} else {
			edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
			edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences myPre = getActivity().getSharedPreferences(
				"userInfo", getActivity().MODE_PRIVATE);
		if (!myPre.getString("user", "").equals("")) {
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			TCAgent.onPageStart(getActivity(), "购物车"); // 统计页面
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. Every request result and the delayed banner messages are handled here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted two or two and a half seconds after an error banner; this code also reloads
			// the cart so stale stock or quantities are replaced.
			case err_need_update: // 提示错误信息，之后要更新一下商品信息
				log_err_hint.setVisibility(View.GONE);
				getCartData(userId, token, "cart");
				break;
			case err_noneed_update: // 提示错误信息，无需更新商品信息
				log_err_hint.setVisibility(View.GONE);
				break;
			// The progress bar is hidden only once the response has parsed as JSON.
			case getCart: // 获取购物车信息

				try {
					String data = getCartDataResponse.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// The server time is copied into every item so it can be compared with that
					// item's beginTime and endTime.
					long nowtime=jsonObject.optLong("nowtime");
					cartProgress.setVisibility(View.GONE);
					if (result == 0) {
						// When the application flags the cart as changed and the current way is
						// not the default one, firstChange is set again so the next tab switch
						// refetches the other way.
						if(app.getCartChange()){
							if(type != defaultType){
								firstChange = true;
							}
						}
						app.setCartChange(false);
						// The total from data updates the application-wide cart count and the
						// ManageFragment badge through setCartNum.
						app.setAllCartNum(jsonObject.optJSONObject("data").optInt("total"));
						((ManageFragment) getActivity()).setCartNum();
						JSONArray shoppingList = jsonObject.optJSONObject("data").optJSONArray("shoppingList");
						// Only the list of the current type is cleared and refilled; the other
						// list keeps what it last held. All-select resets because every parsed
						// item starts unselected.
						if(type.equals("store")){//当前为自提
							zitiCartListData.clear();
							storeAllSel = false;
							edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
							edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
						}else if(type.equals("oversea")){
							zhiyouCartListData.clear();
							postAllSel = false;
							edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
							edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
						}
						for (int i = 0; i < shoppingList.length(); i++) {
							BuyCartBean newsBean=new BuyCartBean();
							JSONObject jsonObject1 = shoppingList.getJSONObject(i);
							// A JSON null promotionCart is stored as Java null; numChange checks
							// for it before reading promotionId.
							if(jsonObject1.isNull("promotionCart")){
								newsBean.promotionCart=null;
							}else{
								newsBean.promotionCart=jsonObject1.optJSONObject("promotionCart");
							}
							newsBean.couponFlag=jsonObject1.optInt("couponFlag");
							newsBean.saveMoney=0;
							List<BuyCartBean> cartList = new ArrayList<BuyCartBean>();
							JSONArray shoppingCartModel = jsonObject1.optJSONArray("shoppingCartModel");
							for (int j = 0; j < shoppingCartModel.length(); j++) {
								jsonObject1 = shoppingCartModel.optJSONObject(j);
								BuyCartBean listBean = new BuyCartBean();
								// These get* calls throw JSONException on a missing field, which
								// ends the parse in the catch below; groups already added stay in
								// the list.
								listBean.proUrl = jsonObject1.getString("imgpath");
								listBean.proTitle = jsonObject1.getString("title");
								listBean.proPrice = jsonObject1.getDouble("price");
								listBean.id = jsonObject1.getInt("id");
								listBean.giftFlag = jsonObject1.getInt("originalFlag");
								listBean.promotionId = jsonObject1.getInt("promotionId");
								listBean.promotionTag = jsonObject1.optJSONObject("promotionTag");
								listBean.promotionTags = jsonObject1.optJSONArray("promotionTags");
								listBean.goodsId = jsonObject1.getInt("goodsId");
								listBean.stock = jsonObject1.getInt("warestock1");
								listBean.stockStore = jsonObject1.getInt("warestock2");
								listBean.stockStoreWp = jsonObject1.getInt("wpStock");
								listBean.stockStoreBh = jsonObject1.getInt("bhStock");
								listBean.limitBuyFlag = jsonObject1.getJSONObject("salesFeatueres").getInt("limitBuyFlag");
								listBean.limitFlag = jsonObject1.getJSONObject("salesFeatueres").getInt("limitFlag");
								listBean.limitQty = jsonObject1.getJSONObject("salesFeatueres").getInt("limitQty");
								// A null endTime or beginTime is stored as 0.
								if (jsonObject1.getJSONObject("salesFeatueres").isNull("endTime") == true) {
									listBean.endTime = 0;
								} else {
									listBean.endTime = jsonObject1.getJSONObject("salesFeatueres").getLong("endTime");
								}
								if (jsonObject1.getJSONObject("salesFeatueres").isNull("beginTime") == true) {
									listBean.beginTime = 0;
								} else {
									listBean.beginTime = jsonObject1.getJSONObject("salesFeatueres").getLong("beginTime");
								}
								listBean.nowTime = nowtime;
								// Store items keep the server overseaFlag and get tax -1; oversea
								// items get overseaFlag 0 and the server's tax.
								if(type.equals("store")){//当前为自提
									listBean.overseaFlag = jsonObject1.getInt("overseaFlag");
									listBean.tax = -1;
								}else{
									listBean.overseaFlag =0;
									listBean.tax = jsonObject1.getDouble("tax");
								}
								listBean.dropFlag = jsonObject1.getInt("dropFlag");
								listBean.shipWay = jsonObject1.getInt("shipWay");
								listBean.isSeled = false;
								listBean.proQuantity = jsonObject1.getInt("quantity");
								cartList.add(listBean);
							}
							newsBean.cartList=cartList;
							if(type.equals("store")){//当前为自提
								zitiCartListData.add(newsBean);
							}else if(type.equals("oversea")){
								zhiyouCartListData.add(newsBean);
							}
						}
						// Totals and adapter are refreshed for the list just loaded; an empty list
						// makes calForPriceAndNum show the empty-cart view.
						if(type.equals("store")){
							if(zitiCartListData.size()<=0){
								selZitiBox.setVisibility(View.GONE);
							}else{
								selZitiBox.setVisibility(View.GONE);
							}
							calForPriceAndNum(zitiCartListData);
							zitiCartAdapter.addList(zitiCartListData, type);
							zitiCartAdapter.notifyDataSetChanged();
						}else if(type.equals("oversea")){
							calForPriceAndNum(zhiyouCartListData);
							zhiyouCartAdapter.addList(zhiyouCartListData, type);
							zhiyouCartAdapter.notifyDataSetChanged();
						}
					}else if (result == 400) {// 异地登录了
						SharedPreferences.Editor editorlogin = getActivity().getSharedPreferences("userInfo", getActivity().MODE_PRIVATE).edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						alertDialog.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,int arg1) {
										SharedPreferences afterLogin = getActivity().getSharedPreferences("afterLogin", getActivity().MODE_PRIVATE);
										SharedPreferences.Editor editor = afterLogin.edit();
										editor.putString("whichClass", "buyCart");
										editor.commit();
										Intent intent = new Intent(getActivity(),LoginActivity.class);
										startActivity(intent);
									}
								}).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The pull-to-refresh spinner is stopped after every response, whatever its result.
				cart_body.onRefreshComplete();
				break;
			// isChangeCartFinish is set back before parsing, so a response that fails to parse
			// still allows the next quantity change.
			case changeCart:// 更改购物车商品数量
				String data = changeCartDataResponse.toString(); 
				isChangeCartFinish = true;
				try {
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						// A way switch or promotion change: isChangeWay is cleared before the
						// result is applied.
						if(isChangeWay){
							isChangeWay = false;
							// A single switch removes the item from the current list, using
							// deletePosition and selPositionParent from cartLeftBox. A batch
							// switch or a promotion change reloads the cart instead.
							if(isSingleChange){
								if (type.equals("store")) {// 门店自提
									deleteSingleFinish(zitiCartListData,storeAllSel,zitiCartAdapter);
								} else if (type.equals("oversea")) {// 海外直邮
									deleteSingleFinish(zhiyouCartListData,postAllSel,zhiyouCartAdapter);
								}
							}else{
								getCartData(userId, token, "cart");
							}
						}else{
							// Plain quantity change: the new cart total first updates the badge,
							// then only the item at the stored indices is patched.
							app.setAllCartNum(jsonObject.optJSONObject("data").optInt("total"));
							((ManageFragment) getActivity()).setCartNum();
							if(type.equals("store")){
								// Stock counts and quantity are read from the server list at the
								// same indices, for example selPositionParent 1 and selPosition 0
								// read data.shoppingList[1].shoppingCartModel[0], so the server
								// order must match the local one.
								BuyCartBean newsBean=zitiCartListData.get(selPositionParent).cartList.get(selPosition);
								newsBean.stock = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("warestock1");
								newsBean.stockStore = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("warestock2");
								newsBean.stockStoreWp = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("wpStock");
								newsBean.stockStoreBh = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("bhStock");
								newsBean.proQuantity = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("quantity");
								// The dialog input is set to the quantity the server now holds, so
								// it matches the item after the change.
								cart_numIn.setText(String.valueOf(newsBean.proQuantity));
								
								if(newsBean.proQuantity>1){
									cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_control);
								}else{
									cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_con);
								}
								zitiCartListData.get(selPositionParent).cartList.set(selPosition, newsBean);
								calForPriceAndNum(zitiCartListData);
								zitiCartAdapter.addList(zitiCartListData, type);
								zitiCartAdapter.notifyDataSetChanged();
							}else if(type.equals("oversea")){
								BuyCartBean newsBean=zhiyouCartListData.get(selPositionParent).cartList.get(selPosition);
								newsBean.stock = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("warestock1");
								newsBean.stockStore = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("warestock2");
								newsBean.stockStoreWp = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("wpStock");
								newsBean.stockStoreBh = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("bhStock");
								newsBean.proQuantity = jsonObject.optJSONObject("data").optJSONArray("shoppingList").optJSONObject(selPositionParent).optJSONArray("shoppingCartModel").optJSONObject(selPosition).getInt("quantity");
								cart_numIn.setText(String.valueOf(newsBean.proQuantity));
								
								if(newsBean.proQuantity>1){
									cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_control);
								}else{
									cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_con);
								}
								zhiyouCartListData.get(selPositionParent).cartList.set(selPosition, newsBean);
								calForPriceAndNum(zhiyouCartListData);
								zhiyouCartAdapter.addList(zhiyouCartListData, type);
								zhiyouCartAdapter.notifyDataSetChanged();
							}
						}	
					} else if (result == 2) {
						err_con.setText("操作失败");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (result == 3) {
						err_con.setText("庫存不足");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_need_update;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (result == 4) {
						err_con.setText("超过限购数量");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_need_update;
						myHandler.sendMessageDelayed(message, 2000);
					} else if (result == 6) {
						err_con.setText("該商品已售完");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message, 2500);
					} else if (result == 10) {
						err_con.setText("超过限购数量");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_need_update;
						myHandler.sendMessageDelayed(message, 2000);
					} else {
						err_con.setText(jsonObject.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message, 2000);
					}
					// Cleared after every parsed response, so an error result also ends the
					// way-switch state.
					isChangeWay = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Any exception in this case, including a parse failure, is caught and dropped without
			// a trace.
			case deleteCart:// 删除购物车商品
				try {
					String data3 = deleteCartResponse.toString();
					JSONObject jsonObject3 = new JSONObject(data3);
					int result = jsonObject3.optInt("result");
					if (result == 0) {
						app.setAllCartNum(jsonObject3.optJSONObject("data").optInt("total"));
						((ManageFragment) getActivity()).setCartNum();
						// Single delete removes the one item locally via deletePosition; batch
						// delete reloads the current way's cart.
						if(isSingleDelete){
							if (type.equals("store")) {// 门店自提
								deleteSingleFinish(zitiCartListData,storeAllSel,zitiCartAdapter);
							} else if (type.equals("oversea")) {// 海外直邮
								deleteSingleFinish(zhiyouCartListData,postAllSel,zhiyouCartAdapter);
							}
						}else{
							getCartData(userId, token, "cart");
						}
						
					} else if (result == 400) {// 异地登录了
						SharedPreferences.Editor editorlogin = getActivity()
								.getSharedPreferences("userInfo",
										getActivity().MODE_PRIVATE)
								.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						alertDialog
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												SharedPreferences afterLogin = getActivity()
														.getSharedPreferences(
																"afterLogin",
																getActivity().MODE_PRIVATE);
												SharedPreferences.Editor editor = afterLogin
														.edit();
												editor.putString("whichClass",
														"buyCart");
												editor.commit();
												Intent intent = new Intent(
														getActivity(),
														LoginActivity.class);
												startActivity(intent);
											}
										}).show();
					}
				} catch (Exception e) {
				}
				break;
			// Success only shows a toast; no cart state changes.
			case cartCollect:// 收藏商品
				try {
					String data3 = collectResponse.toString();
					JSONObject jsonObject3 = new JSONObject(data3);
					int result = jsonObject3.optInt("result");
					if (result == 0) {
						UiUtils.showToast(getActivity(), "添加收藏夾成功");
					} else if (result == 400) {// 异地登录了
						SharedPreferences.Editor editorlogin = getActivity()
								.getSharedPreferences("userInfo",
										getActivity().MODE_PRIVATE)
								.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						alertDialog
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												SharedPreferences afterLogin = getActivity()
														.getSharedPreferences(
																"afterLogin",
																getActivity().MODE_PRIVATE);
												SharedPreferences.Editor editor = afterLogin
														.edit();
												editor.putString("whichClass",
														"buyCart");
												editor.commit();
												Intent intent = new Intent(
														getActivity(),
														LoginActivity.class);
												startActivity(intent);
											}
										}).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// On result 0 the selected items go to the order screen for the current way; every
			// other result shows a banner, and result 1 also reloads the cart.
			case checkCart:// 结算前检查勾选的商品
				try {
					String checkCartData = checkCartResponse.toString();
					JSONObject checkResult = new JSONObject(checkCartData);
					if (checkResult.optInt("result") == 0) {
						if (type.equals("store")) {// 门店自提
							// The ids are rebuilt from the selection at response time, so a
							// selection change made while the check was pending is what reaches
							// the order screen. The trim below expects at least one item still
							// selected.
							String ids="";
							for (int i = 0; i < zitiCartListData.size(); i++) {
								for (int j = 0; j < zitiCartListData.get(i).cartList.size(); j++) {
									if(zitiCartListData.get(i).cartList.get(j).isSeled){
										ids+=zitiCartListData.get(i).cartList.get(j).id+",";
									}
								}	
							}
							ids=ids.substring(0, ids.length()-1);
							// The ids and the way ("2" store, "3" oversea) reach the order screen
							// through myCartIdPre, and any coupon choice saved in userInfo is
							// cleared before it opens.
							SharedPreferences.Editor editor1 = myCartIdPre.edit();
							editor1.putString("cartIdSel", ids);
							editor1.putString("cartIdSelShip", "2");
							editor1.commit();	
							Intent intent = new Intent(getActivity(),ConfirmOrderByself.class);
							SharedPreferences.Editor editorCoupon = getActivity().getSharedPreferences("userInfo",getActivity().MODE_PRIVATE).edit();
							editorCoupon.putString("selectCouponId","");
							editorCoupon.putBoolean("isSelectCoupon",false);
							editorCoupon.commit();
							startActivity(intent);
						} else if (type.equals("oversea")) {// 海外直邮
							String ids="";
							for (int i = 0; i < zhiyouCartListData.size(); i++) {
								for (int j = 0; j < zhiyouCartListData.get(i).cartList.size(); j++) {
									if(zhiyouCartListData.get(i).cartList.get(j).isSeled){
										ids+=zhiyouCartListData.get(i).cartList.get(j).id+",";
									}
								}	
							}
							ids=ids.substring(0, ids.length()-1);
							SharedPreferences.Editor editor1 = myCartIdPre.edit();
							editor1.putString("cartIdSel", ids);
							editor1.putString("cartIdSelShip", "3");
							editor1.commit();
							Intent intent = new Intent(getActivity(),ConfirmOrderPost.class);
							SharedPreferences.Editor editorCoupon = getActivity().getSharedPreferences("userInfo",getActivity().MODE_PRIVATE).edit();
							editorCoupon.putString("selectCouponId","");
							editorCoupon.putBoolean("isSelectCoupon",false);
							editorCoupon.commit();
							startActivity(intent);
						} 
					}else if (checkResult.optInt("result") == 1) {
						err_con.setText("對不起，您挑選的商品中有已搶光或庫存不足的商品");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_need_update;
						myHandler.sendMessageDelayed(message,2000);
					}else if (checkResult.optInt("result") == 2) {
						String overWeightText="超重啦~選購商品已超過限定重量<strong><font color='#e31436'>"+systemSetObj.optInt("maxOverseaWeight")+"g</font></strong>";
						err_con.setText(Html.fromHtml(overWeightText));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message,2500);
					}else if (checkResult.optInt("result") == 4) {
						if (type.equals("store")) {// 门店自提
							err_con.setText("超過門店自提的限量"+systemSetObj.optInt("storeLimitNum") + "件");
						} else if (type.equals("oversea")) {// 海外直邮
							err_con.setText("超過直郵的限量"+systemSetObj.optInt("overSeaLimitNum") + "件");
						}
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message,2000);
					}else if (checkResult.optInt("result") == 400) {
						SharedPreferences.Editor editorlogin = getActivity()
								.getSharedPreferences("userInfo",
										getActivity().MODE_PRIVATE)
								.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						alertDialog
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												SharedPreferences afterLogin = getActivity()
														.getSharedPreferences(
																"afterLogin",
																getActivity().MODE_PRIVATE);
												SharedPreferences.Editor editor = afterLogin
														.edit();
												editor.putString("whichClass",
														"buyCart");
												editor.commit();
												Intent intent = new Intent(
														getActivity(),
														LoginActivity.class);
												startActivity(intent);
											}
										}).show();
					}else if(checkResult.optInt("result") == 6) {//该商品已卖完
						err_con.setText("您選擇的商品中有已售完的商品");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message,2500);
					}else if(checkResult.optInt("result") == 9) {
						err_con.setText("選擇的商品中有未到搶購時間的商品");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message,2500);
					}else if(checkResult.optInt("result") == 10) {
						err_con.setText("選擇的商品中有超過限購數量上限的商品");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message,2500);
					}else {
						err_con.setText(checkResult.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						Message message = new Message();
						message.what = err_noneed_update;
						myHandler.sendMessageDelayed(message,2000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Builds one SearchBean per goodInfoList entry and replaces the grid's adapter with a
			// new CartTradeAdapter; a non-zero result leaves the grid as it was.
			case trade_num:
				try {
					String dataTuijian = response_trade.toString();
					JSONObject jsonObjectTuijian = new JSONObject(dataTuijian);
					if (jsonObjectTuijian.optInt("result") == 0) {
						List<SearchBean> searchBeanList = new ArrayList<SearchBean>();
						JSONArray goodsList = jsonObjectTuijian.getJSONArray("goodInfoList");
						for (int i = 0; i < goodsList.length(); i++) {
							JSONObject goodObj = goodsList.getJSONObject(i);
							SearchBean searchBean = new SearchBean();
							searchBean.stock = goodObj.getInt("warestock1");
							searchBean.stockStore = goodObj.getInt("warestock2");
							searchBean.stockStoreWp = goodObj.getInt("wpStock");
							searchBean.stockStoreBh = goodObj.getInt("bhStock");
							searchBean.country = goodObj.getJSONObject("country");
							searchBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
							searchBean.promotionTags = goodObj.getJSONArray("promotionTags");
							searchBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");
							searchBean.overseaFlag = goodObj.getInt("overseaFlag");
							searchBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");
							searchBean.originalPrice=goodObj.getDouble("originalPrice");
							searchBean.dropFlag=goodObj.getInt("dropFlag");
							searchBean.tradeImg=goodObj.getString("imgpath");
							searchBean.tradeTitle=goodObj.getString("title");
							// The shown price follows the app-wide shipWay: priceApp for 2,
							// priceOverseaVAT for 3; any other value leaves price at its default.
							if (systemSetObj.optInt("shipWay") == 2) {
								searchBean.price = goodObj.getDouble("priceApp");
							} else if (systemSetObj.optInt("shipWay") == 3) {
								searchBean.price = goodObj.getDouble("priceOverseaVAT");
							}
							// A null or empty b2bOriginalPrice is stored as the string "0".
							if(goodObj.isNull("b2bOriginalPrice") || goodObj.getString("b2bOriginalPrice").equals(""))
								searchBean.b2bOriginalPrice = "0";
							else
								searchBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
							// The copywriting settings use getInt and getString, so a missing key
							// throws and the whole recommendation list is dropped.
							searchBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
							searchBean.copywritingText = systemSetObj.getString("copywritingText");
							searchBean.trade_id = goodObj.getInt("id");
							searchBean.all_message = goodObj.toString();
							searchBeanList.add(searchBean);
						}
						CartTradeAdapter tradeAdapter = new CartTradeAdapter(getActivity(),searchBeanList);
						cart_tuijian_gridView.setAdapter(tradeAdapter);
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


	/**
	 * 修改购物车商品类型---初始化
	 */
	private void changeWay(BuyCartBean item,int deleteItem,boolean isSingle) {
		// Sends a way switch under the changeCart what code. firstChange is set so the next tab
		// switch refetches, and isChangeWay is set so the handler applies the response as a
		// switch.
		String changeCartDataUrl;
		firstChange = true;
		isChangeWay = true;
		if(isSingle){
			// The target way flips the item's current one, so shipWay 2 sends 3 and 3 sends 2, and
			// any other value sends 2. The item's current quantity is sent along.
			int shipWay=2;
			if(item.shipWay==2){
				shipWay=3;
			}else if(item.shipWay==3){
				shipWay=2;
			}
			changeCartDataUrl = baseUrl+ "/v1.4/user/shopping?"+ "userId=" + userId + "&type=" + type
					+ "&id=" + item.id + "&shipWay=" + shipWay + "&quantity="
					+ item.proQuantity + "&token=" + token + "&appkey="+ appkey;
		}else{
			// Batch mode takes every selected item of the current list; with none selected it
			// clears isChangeWay and returns before any request.
			String ids="";
			if(type.equals("store")){
				for (int i = 0; i < zitiCartListData.size(); i++) {
					for (int j = 0; j < zitiCartListData.get(i).cartList.size(); j++) {
						if(zitiCartListData.get(i).cartList.get(j).isSeled){
							ids+=zitiCartListData.get(i).cartList.get(j).id+",";
						}
					}	
				}
			}else if(type.equals("oversea")){
				for (int i = 0; i < zhiyouCartListData.size(); i++) {
					for (int j = 0; j < zhiyouCartListData.get(i).cartList.size(); j++) {
						if(zhiyouCartListData.get(i).cartList.get(j).isSeled){
							ids+=zhiyouCartListData.get(i).cartList.get(j).id+",";
						}
					}	
				}
			}
			if(ids.length()>0){
				ids=ids.substring(0,ids.length()-1);
			}else{
				UiUtils.showToast(getActivity(),"請勾選需要切换的商品");
				isChangeWay = false;
				return;
			}
			// The batch switch posts to the switch endpoint with the comma-joined ids, for example
			// "7,9" for two selected items.
			changeCartDataUrl = baseUrl+ "/v1.4/user/shopping/switch?"+ "userId=" + userId + "&type=" + type
					+ "&ids=" + ids
					+ "&token=" + token + "&appkey="+ appkey;
		}
		changeCartDataResponse = new StringBuilder();
		UiUtils.sendHttpRequest(changeCartDataUrl, changeCart, "POST",changeCartDataResponse, myHandler);
	}

	/**
	 * 购物车商品类型---删除、全选、展开时刷新底部
	 */
	@Override
	public void calForPriceAndNum(List<BuyCartBean> cartListData) {
		// An empty group list shows the empty-cart view and hides the bottom bar, the edit button
		// and the last line.
		if (cartListData.size() > 0) {
			no_cart_list.setVisibility(View.GONE);
			cartBottom.setVisibility(View.VISIBLE);
			editCart.setVisibility(View.VISIBLE);
			lastLine.setVisibility(View.VISIBLE);
		} else {
			no_cart_list.setVisibility(View.VISIBLE);
			cartBottom.setVisibility(View.GONE);
			editCart.setVisibility(View.GONE);
			lastLine.setVisibility(View.GONE);
		}
		// Only selected items count. Example: selected items at 10.00 x2 and 5.00 x1 give allNum 3
		// and allMoney 25.00. If the second is a gift line (giftFlag 1) in a group with isManZeng,
		// its 5.00 also goes into the saving, so with group saveMoney 0 the bar shows total 25.00,
		// saved 5.00 and payable 20.00.
		int allNum = 0; // 购物车全部商品总数
		double allMoney = 0; // 购物车全部商品总钱
		double savaMoney=0; //已省
		for (int i = 0; i < cartListData.size(); i++) {
			for (int j = 0; j < cartListData.get(i).cartList.size(); j++) {
				if (cartListData.get(i).cartList.get(j).isSeled) {
					allNum += cartListData.get(i).cartList.get(j).proQuantity;
					double d=cartListData.get(i).cartList.get(j).proQuantity;
					allMoney += cartListData.get(i).cartList.get(j).proPrice*d;
				}
				if(cartListData.get(i).cartList.get(j).giftFlag==1&&cartListData.get(i).cartList.get(j).isSeled == true&&cartListData.get(i).isManZeng==true){
					double d=cartListData.get(i).cartList.get(j).proQuantity;
					savaMoney+=cartListData.get(i).cartList.get(j).proPrice*d;
				}
			}
			// Each group's saveMoney is added whether or not any of its items is selected; the
			// cart load sets it to 0 for every group.
			savaMoney += cartListData.get(i).saveMoney;
		}
		cart_to_pay.setText("去結算"+"(" + allNum + ")");
		// The payable amount is total minus saving, and each of the three amounts goes through
		// TwoZero before display.
		TwoZero twoZero=new TwoZero(allMoney-savaMoney);
		TwoZero twoZeroallMoney=new TwoZero(allMoney);
		TwoZero twoZeroSavaMoney=new TwoZero(savaMoney);
		allPrice.setText("總額:￥"+twoZeroallMoney.SaveTwoZero());
		allSave.setText("已減:￥"+twoZeroSavaMoney.SaveTwoZero());
		cartAllMoney.setText("￥"+twoZero.SaveTwoZero());
	}
	/**
	 * 设置下拉上拉的文字
	 */
	private void setPullToRefreshLable() {
		// getLoadingLayoutProxy(true,false) targets the header and (false,true) the footer; the
		// footer labels are set even though init allows only pulling from the start.
		ILoadingLayout startLoading = cart_body.getLoadingLayoutProxy(true,false);
		startLoading.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		startLoading.setRefreshingLabel("正在刷新中...");// 刷新时
		startLoading.setReleaseLabel("釋放刷新");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLoading = cart_body.getLoadingLayoutProxy(false,true);
		endLoading.setPullLabel("上拉加載更多");// 刚上拉时，显示的提示
		endLoading.setRefreshingLabel("拼命加載中...");// 刷新时
		endLoading.setReleaseLabel("釋放加載更多");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * Binds every view field and builds the adapters, so it must run before any listener, callback
	 * or handler case touches them.
	 */
	public void init(View view) {
		cart_zhiyou_title = (TextView) view.findViewById(R.id.cart_zhiyou_title);
		cartCollectPro = (TextView) view.findViewById(R.id.cartCollectPro);
		cartChangeMany = (TextView) view.findViewById(R.id.cartChangeMany);
		cart_ziti_title = (TextView) view.findViewById(R.id.cart_ziti_title);
		toHomeSee = (TextView) view.findViewById(R.id.toHomeSee);
		cartTabLine = (LinearLayout) view.findViewById(R.id.cartTabLine);
		haiwaizhiyou = (LinearLayout) view.findViewById(R.id.haiwaizhiyou);
		cart_tuijian_gridView = (WrapGridView) view.findViewById(R.id.cart_tuijian_gridView);
		mendianziti = (LinearLayout) view.findViewById(R.id.mendianziti);
		cartProgress = (LinearLayout) view.findViewById(R.id.cartProgress);
		// The application object holds the cart-changed flag and the overall cart count shared
		// with other screens.
		app = (MyApplication) getActivity().getApplication();

		zitiList = (WrapListView) view.findViewById(R.id.zitiList);
		zhiyouList = (WrapListView) view.findViewById(R.id.zhiyouList);
		cart_body = (PullToRefreshScrollView) view.findViewById(R.id.cart_body);
		
		edit_off_sel_all = (ImageView) view.findViewById(R.id.edit_off_sel_all);
		edit_on_sel_all = (ImageView) view.findViewById(R.id.edit_on_sel_all);
		allPrice = (TextView) view.findViewById(R.id.allPrice);
		allSave = (TextView) view.findViewById(R.id.allSave);

		log_err_hint = (LinearLayout) view.findViewById(R.id.log_err_hint);
		err_con = (TextView) view.findViewById(R.id.err_con);

		cart_numAlert = (RelativeLayout) view.findViewById(R.id.cart_numAlert);
		
		selZitiBox = (RelativeLayout) view.findViewById(R.id.selZitiBox);
		selZitiAddr = (TextView) view.findViewById(R.id.selZitiAddr);
		cartBottom = (RelativeLayout) view.findViewById(R.id.cartBottom);

		cart_alert_bg = (LinearLayout) view.findViewById(R.id.cart_alert_bg);
		no_cart_list = (ScrollView) view.findViewById(R.id.no_cart_list);
		cartControllerBg = (LinearLayout) view.findViewById(R.id.cartControllerBg);
		cart_numIn = (EditText) view.findViewById(R.id.cart_numIn);
		alert_cancel_num = (TextView) view.findViewById(R.id.alert_cancel_num);
		alert_sure_num = (TextView) view.findViewById(R.id.alert_sure_num);
		cartAllMoney = (TextView) view.findViewById(R.id.cartAllMoney);
		cart_to_pay = (TextView) view.findViewById(R.id.cart_to_pay);
		cartNumDec = view.findViewById(R.id.cartNumDec);
		cartNumAdd = view.findViewById(R.id.cartNumAdd);
		editCart = (TextView) view.findViewById(R.id.editCart);
		cartEditOn = (RelativeLayout) view.findViewById(R.id.cartEditOn);
		cartEditOff = (RelativeLayout) view.findViewById(R.id.cartEditOff);
		editCartDel = (TextView) view.findViewById(R.id.editCartDel);
		lastLine=(RelativeLayout) view.findViewById(R.id.lastLine);
		
		// One dialog builder is kept and reused by every re-login prompt in the handler.
		alertDialog = new AlertDialog.Builder(getActivity());
		myCartIdPre = getActivity().getSharedPreferences("myCartIdPre", getActivity().MODE_PRIVATE);
		cartChangeMany.setText("切換為自提");
		
		// With no stored systemSet, or one that fails to parse, systemSetObj stays null and the
		// address label keeps its layout text.
		SharedPreferences mySystemPre = getActivity().getSharedPreferences("mySystemPre", getActivity().MODE_PRIVATE);
		String systemSet = mySystemPre.getString("systemSet", "");
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
				selZitiAddr.setText("當前提貨點:"+systemSetObj.optString("address"));
			} catch (Exception e) {
			}
		}
		
		// Returning false leaves every touch on the dim background unconsumed.
		cart_alert_bg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				return false;
			}
		});

		// 下拉刷新
		setPullToRefreshLable();
		// Only pull-down is enabled; it reloads the current way's cart, and the getCart case ends
		// the refresh.
		cart_body.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		cart_body.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getCartData(userId, token, "cart");
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
		// Each adapter is built on its own list object and gets this fragment as its callback;
		// after changes the same list is passed again through addList.
		zitiCartAdapter = new CartPromotionAdapter(getActivity(), zitiCartListData, this);
		zitiList.setAdapter(zitiCartAdapter);
		
		zhiyouCartAdapter = new CartPromotionAdapter(getActivity(), zhiyouCartListData, this);
		zhiyouList.setAdapter(zhiyouCartAdapter);
	}

	/**
	 * Toggles the item at selPositionParent and selPosition. Selecting then scans for any
	 * unselected item, and only when none is left do the icons turn on and the current way's flag
	 * become true. Unselecting always turns both off. Example: with three items and two selected,
	 * selecting the third turns all-select on.
	 */
	public void selPro(List<BuyCartBean> cartListData, boolean allSel,CartPromotionAdapter zitiListGoodAdapter_son) {
		BuyCartBean dataBean = cartListData.get(selPositionParent).cartList.get(selPosition);
		if (dataBean.isSeled == false) {
			dataBean.isSeled = true;
			boolean isAllSel = true;
			// break leaves only the inner loop; later groups are still scanned, but isAllSel is
			// already false once any item is unselected.
			for (int i = 0; i < cartListData.size(); i++) {
				for (int j = 0; j < cartListData.get(i).cartList.size(); j++) {
					if (cartListData.get(i).cartList.get(j).isSeled == false) {
						isAllSel = false;
						edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
						edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
						break;
					}
				}
			}
			if (isAllSel) {
				edit_off_sel_all.setImageResource(R.drawable.address_gou_sel);
				edit_on_sel_all.setImageResource(R.drawable.address_gou_sel);
				if(type.equals("store")){
					storeAllSel = true;
				}else{
					postAllSel = true;
				}
			}
		} else {
			dataBean.isSeled = false;
			edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
			edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
			if(type.equals("store")){
				storeAllSel = false;
			}else{
				postAllSel = false;
			}
		}
		cartListData.get(selPositionParent).cartList.set(selPosition, dataBean);
		calForPriceAndNum(cartListData);
		zitiListGoodAdapter_son.addList(cartListData,type);
		zitiListGoodAdapter_son.notifyDataSetChanged();
	}

	/**
	 * 购物车商品--删除一个商品
	 */
	private void delete(BuyCartBean item,int deleteItem,boolean isSingle) {
		// A single delete uses the v1.5 path with one id. A batch delete uses v1.4 with every
		// selected id and returns with a toast when none is selected. Both send HTTP DELETE under
		// the what code the caller passes, deleteCart in the shown calls.
		String deleteCartUrl;
		if(isSingle){
			deleteCartUrl = baseUrl + "/v1.5/user/shopping?" + "userId=" + userId + "&ids=" + item.id + "&type=" + type + "&token=" + token + "&appkey=" + appkey;
		}else{
			String ids="";
			if(type.equals("store")){
				for (int i = 0; i < zitiCartListData.size(); i++) {
					for (int j = 0; j < zitiCartListData.get(i).cartList.size(); j++) {
						if(zitiCartListData.get(i).cartList.get(j).isSeled){
							ids+=zitiCartListData.get(i).cartList.get(j).id+",";
						}
					}	
				}
			}else if(type.equals("oversea")){
				for (int i = 0; i < zhiyouCartListData.size(); i++) {
					for (int j = 0; j < zhiyouCartListData.get(i).cartList.size(); j++) {
						if(zhiyouCartListData.get(i).cartList.get(j).isSeled){
							ids+=zhiyouCartListData.get(i).cartList.get(j).id+",";
						}
					}	
				}
			}
			if(ids.length()>0){
				ids=ids.substring(0,ids.length()-1);
			}else{
				UiUtils.showToast(getActivity(),"請勾選需要删除的商品");
				return;
			}
			deleteCartUrl = baseUrl + "/v1.4/user/shopping?" + "userId=" + userId + "&ids=" + ids + "&type=" + type + "&token=" + token + "&appkey=" + appkey;
		}
		deleteCartResponse = new StringBuilder();
		UiUtils.sendHttpRequest(deleteCartUrl, deleteItem, "DELETE",deleteCartResponse, myHandler);
	}


	/**
	 * Applies a successful single delete or single way switch locally. It removes the item at
	 * deletePosition from group selPositionParent, drops the group once it is empty, and checks
	 * all-select again. An empty list counts as all selected, so removing the last item turns the
	 * icons on.
	 */
	public void deleteSingleFinish(List<BuyCartBean> cartListData,boolean allSel,CartPromotionAdapter zitiCartAdapter2) {
		cartListData.get(selPositionParent).cartList.remove(deletePosition);
		if(cartListData.get(selPositionParent).cartList.size()<=0){
			cartListData.remove(selPositionParent);
		}
		boolean isAllSel2 = true;
		for (int i = 0; i < cartListData.size(); i++) {
			for (int j = 0; j < cartListData.get(i).cartList.size(); j++) {
				if (cartListData.get(i).cartList.get(j).isSeled == false) {
					isAllSel2 = false;
					edit_off_sel_all.setImageResource(R.drawable.address_gou_nor);
					edit_on_sel_all.setImageResource(R.drawable.address_gou_nor);
					break;
				}
			}
		}
		if (isAllSel2) {
			edit_off_sel_all.setImageResource(R.drawable.address_gou_sel);
			edit_on_sel_all.setImageResource(R.drawable.address_gou_sel);
			if(type.equals("store")){
				storeAllSel = true;
			}else{
				postAllSel = true;
			}
		}
		calForPriceAndNum(cartListData);
		zitiCartAdapter2.addList(cartListData,type);
		zitiCartAdapter2.notifyDataSetChanged();
	}
	
	/**
	 * 获得购物车商品信息
	 */
	public void getCartData(String userId, String token,String inter) {
		// Fetches the cart for the field type, not a parameter, so callers set type first; the
		// userId and token parameters shadow the fields.
		String getCartDataUrl = baseUrl + "/v1.5/user/shopping?" + "userId=" + userId + "&type=" + type + "&token=" + token + "&appkey=" + appkey;
		getCartDataResponse = new StringBuilder();
		UiUtils.sendHttpRequest(getCartDataUrl, getCart, "GET",getCartDataResponse, myHandler);
		// The adapters are notified right away and redraw the current lists; the fresh data
		// arrives later in the getCart case.
		zhiyouCartAdapter.notifyDataSetChanged();
		zitiCartAdapter.notifyDataSetChanged();
		// inter "cart" shows the top progress bar, which the getCart case hides once the response
		// parses.
		if(inter.equals("cart")){
			cartProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 修改购物车商品数目
	 */
	public void changeCart(String type, int id,String order_PromotionId, String shipway, int quantity) {
		// 上一次修改完成后才发起新的请求
		if (isChangeCartFinish) {
			isChangeCartFinish = false;
			// promotionId "-1" goes out when the group has no promotionCart; the changeCart case
			// then picks its branch from isChangeWay.
			String changeCartDataUrl = baseUrl + "/v1.5/user/shopping?"
					+ "userId=" + userId + "&type=" + type + "&id=" + id
					+ "&shipWay=" + shipway + "&quantity=" + quantity
					+ "&token=" + token + "&appkey=" + appkey
					+ "&promotionId=" + order_PromotionId;
			changeCartDataResponse = new StringBuilder();
			UiUtils.sendHttpRequest(changeCartDataUrl, changeCart, "POST",changeCartDataResponse, myHandler);
		}
	}
	
	/**
	 * Set by cartLeftBox to the item's index inside its group and read by deleteSingleFinish when
	 * the response arrives.
	 */
	private int deletePosition; // 当前删除的商品位置

	@Override
	public void click(View v) {
		// Select-box callback from the adapter; the positions come from tags the adapter sets on
		// the clicked view.
		selPosition = (Integer) v.getTag(R.id.tag_cartPosition);
		selPositionParent = (Integer) v.getTag(R.id.tag_cartPositionParent);
		if(type.equals("store")){
			selPro(zitiCartListData,storeAllSel, zitiCartAdapter);
		}else if(type.equals("oversea")){
			selPro(zhiyouCartListData,postAllSel, zhiyouCartAdapter);
		}
	}
	/**
	 * Sends a quantity change for the item at selPositionParent and selPosition, with the group's
	 * promotionCart promotionId or "-1" when it has none; shipWay is kept in changeShipWay first.
	 */
	public void numChange(String shipWay,List<BuyCartBean> cartListData,int limitNum,String msg,int num) {
		changeShipWay=shipWay;
		int changeId=cartListData.get(selPositionParent).cartList.get(selPosition).id;
		int changeNum = num;
		String promotionId = "-1";
		if(cartListData.get(selPositionParent).promotionCart != null){
			promotionId = String.valueOf(cartListData.get(selPositionParent).promotionCart.optInt("promotionId"));
		}
		changeCart(type,changeId,promotionId, changeShipWay, changeNum);
	}
	@Override
	public void cartNumChange(View v) {
		selPosition = (Integer) v.getTag(R.id.tag_cartPosition);
		selPositionParent = (Integer) v.getTag(R.id.tag_cartPositionParent);
		// tag_cartOpWay picks the action. "add" sends quantity+1 at once, and "dec" sends
		// quantity-1 only above 1. "input" opens the quantity dialog filled with the current
		// quantity and sends nothing until its confirm button.
		String editWay = (String) v.getTag(R.id.tag_cartOpWay);
		switch (editWay) {
		case "add":
			if(type.equals("store")){
				numChange("2",zitiCartListData, systemSetObj.optInt("storeLimitNum"),"門店自提",zitiCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity+1);
			}else if(type.equals("oversea")){
				numChange("3",zhiyouCartListData, systemSetObj.optInt("overSeaLimitNum"),"国内直邮",zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity+1);
			}
			break;
		case "dec":
			if(type.equals("store")){
				if (zitiCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity > 1) {
					numChange("2",zitiCartListData, systemSetObj.optInt("storeLimitNum"),"門店自提",zitiCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity-1);
				} else {
					return;
				}
			}else if(type.equals("oversea")){
				if (zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity > 1) {
					numChange("3",zhiyouCartListData, systemSetObj.optInt("overSeaLimitNum"),"国内直邮",zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity-1);
				} else {
					return;
				}
			}
			break;
		case "input":
			cart_numAlert.setVisibility(View.VISIBLE);
			cart_alert_bg.setVisibility(View.VISIBLE);
			int num;
			if(type.equals("store")){
				num=zitiCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity;
			}else{
				num=zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity;
			}
			// The dialog background follows the same rule as the plus and minus buttons: above 1
			// the control drawable, otherwise the plain one.
			if(num>1){
				cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_control);
			}else{
				cartControllerBg.setBackgroundResource(R.drawable.detail_quantitybig_con);
			}
			cart_numIn.setText(String.valueOf(num));
			break;
		default:
			break;
		}
		
	}
	@Override
	public void cartLeftBox(View v) {
		selPosition = (Integer) v.getTag(R.id.tag_cartPosition);
		selPositionParent = (Integer) v.getTag(R.id.tag_cartPositionParent);
		BuyCartBean item;
		// tag_cartId 0 switches this item to the other way and 1 deletes it. Both record
		// deletePosition so deleteSingleFinish can remove the item locally on success.
		int index=(Integer) v.getTag(R.id.tag_cartId);
		if(type.equals("store")){
			item=zitiCartListData.get(selPositionParent).cartList.get(selPosition);
		}else{
			item=zhiyouCartListData.get(selPositionParent).cartList.get(selPosition);
		}
		switch (index) {
		case 0:
			deletePosition=selPosition;
			isSingleChange = true;
			changeWay(item,changeCart,true);//逐条改变方式
			break;
		case 1:
			deletePosition=selPosition;
			isSingleDelete = true;
			delete(item,deleteCart,true);//逐条删除
			break;
		default:
			break;
		}
	}

	@Override
	public void changePromotion(View v) {
		// Opens CartPromotionSel with the item's current promotionId and its promotionTags as JSON
		// text under request code 1; the choice comes back through onActivityResult.
		selPosition = (Integer) v.getTag(R.id.tag_cartPosition);
		selPositionParent = (Integer) v.getTag(R.id.tag_cartPositionParent);
		String selectPromotionId; // 当前选中的促销Id
		String promotionList;// 当前商品可选的促销
		if(type.equals("store")){
			selectPromotionId = String.valueOf(zitiCartListData.get(selPositionParent).cartList.get(selPosition).promotionId);
			promotionList=zitiCartListData.get(selPositionParent).cartList.get(selPosition).promotionTags.toString();
		}else{
			selectPromotionId = String.valueOf(zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).promotionId);
			promotionList=zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).promotionTags.toString();
		}
		Intent intent = new Intent(getActivity(), CartPromotionSel.class);
		Bundle bundle = new Bundle();
		bundle.putString("selectPromotionId", selectPromotionId);
		bundle.putString("promotionList", promotionList);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with result code 2 is acted on. The chosen promotionId is sent with
		// the item's unchanged quantity through changeCart, and isChangeWay true with
		// isSingleChange false makes a success reload the whole cart.
		String promotionId = "-1";
		int changeId;
		int changeNum;
		if (requestCode == 1 && resultCode == 2) {
			if(type.equals("store")){
				changeShipWay="2";
				changeId=zitiCartListData.get(selPositionParent).cartList.get(selPosition).id;
				changeNum=zitiCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity;
			}else{
				changeShipWay="3";
				changeId=zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).id;
				changeNum=zhiyouCartListData.get(selPositionParent).cartList.get(selPosition).proQuantity;
			}
			isChangeWay = true;
			isSingleChange=false;
			promotionId = data.getStringExtra("promotionId");
			changeCart(type,changeId,promotionId, changeShipWay, changeNum);
		}
	}
	@Override
	public void goPromotion(int position, String type) {
		// Stores the group index in selPositionParent. The type parameter is the button label and
		// shadows the field, so the current way is read through this.type.
		selPositionParent = position;
		String shipWay;
		List<BuyCartBean> cartListData;
		if(this.type.equals("store")){
			cartListData=zitiCartListData;
			shipWay="2";
		}else{
			cartListData=zhiyouCartListData;
			shipWay="3";
		}
		// Each promotion label opens SearchResultPromotion with the group's lack, zongji and
		// promotionCart fields, using promotionType "0" for the two browse labels and "1" for the
		// two gift labels.
		switch (type) {
		case "再逛逛":
			Intent intent = new Intent(getActivity(), SearchResultPromotion.class);
			Bundle bundle = new Bundle();
			bundle.putString("promotionType", "0");
			bundle.putString("type", "再逛逛");
			bundle.putString("shipWay", shipWay);
			bundle.putString("lack", cartListData.get(selPositionParent).lack);
			bundle.putString("zongji", cartListData.get(selPositionParent).zongji);
			// promotionCart is read without a null check, so these labels expect the group to
			// carry one.
			bundle.putString("promotionId", cartListData.get(selPositionParent).promotionCart.optString("promotionId"));
			bundle.putString("saleTagName", cartListData.get(selPositionParent).promotionCart.optString("saleTagName"));
			bundle.putString("tagName", cartListData.get(selPositionParent).promotionCart.optString("tagName"));
			bundle.putString("saleNumber", cartListData.get(selPositionParent).promotionCart.optString("saleNumber"));
			intent.putExtras(bundle);
			startActivityForResult(intent, 2);
			break;
		case "挑選贈品":
			Intent intent2 = new Intent(getActivity(), SearchResultPromotion.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("promotionType", "1");
			bundle2.putString("type", "挑選贈品");
			bundle2.putString("shipWay", shipWay);
			bundle2.putString("lack", cartListData.get(selPositionParent).lack);
			bundle2.putString("zongji", cartListData.get(selPositionParent).zongji);
			bundle2.putString("promotionId", cartListData.get(selPositionParent).promotionCart.optString("promotionId"));
			bundle2.putString("saleTagName", cartListData.get(selPositionParent).promotionCart.optString("saleTagName"));
			bundle2.putString("tagName", cartListData.get(selPositionParent).promotionCart.optString("tagName"));
			bundle2.putString("saleNumber", cartListData.get(selPositionParent).promotionCart.optString("saleNumber"));
			intent2.putExtras(bundle2);
			startActivityForResult(intent2, 2);
			break;
		// The chosen-gift label opens the same gift picker, so its type extra is the pick-gift
		// label and not its own.
		case "已選贈品":
			Intent intent3 = new Intent(getActivity(), SearchResultPromotion.class);
			Bundle bundle3 = new Bundle();
			bundle3.putString("promotionType", "1");
			bundle3.putString("type", "挑選贈品");
			bundle3.putString("shipWay", shipWay);
			bundle3.putString("lack", cartListData.get(selPositionParent).lack);
			bundle3.putString("zongji", cartListData.get(selPositionParent).zongji);
			bundle3.putString("promotionId", cartListData.get(selPositionParent).promotionCart.optString("promotionId"));
			bundle3.putString("saleTagName", cartListData.get(selPositionParent).promotionCart.optString("saleTagName"));
			bundle3.putString("tagName", cartListData.get(selPositionParent).promotionCart.optString("tagName"));
			bundle3.putString("saleNumber", cartListData.get(selPositionParent).promotionCart.optString("saleNumber"));
			intent3.putExtras(bundle3);
			startActivityForResult(intent3, 2);
			break;
		case "去湊單":
			Intent intent4 = new Intent(getActivity(), SearchResultPromotion.class);
			Bundle bundle4 = new Bundle();
			bundle4.putString("promotionType", "0");
			bundle4.putString("type", "去湊單");
			bundle4.putString("lack", cartListData.get(selPositionParent).lack);
			bundle4.putString("shipWay", shipWay);
			bundle4.putString("zongji", cartListData.get(selPositionParent).zongji);
			bundle4.putString("promotionId", cartListData.get(selPositionParent).promotionCart.optString("promotionId"));
			bundle4.putString("saleTagName", cartListData.get(selPositionParent).promotionCart.optString("saleTagName"));
			bundle4.putString("tagName", cartListData.get(selPositionParent).promotionCart.optString("tagName"));
			bundle4.putString("saleNumber", cartListData.get(selPositionParent).promotionCart.optString("saleNumber"));
			intent4.putExtras(bundle4);
			startActivityForResult(intent4, 2);
			break;
		// The coupon label opens CouponPromotionSel with an empty goodId under request code 3
		// instead of the promotion search.
		case "去領券":
			Intent intent5 = new Intent(getActivity(), CouponPromotionSel.class);
			Bundle bundle5 = new Bundle();
			bundle5.putString("goodId", "");
			intent5.putExtras(bundle5);
			startActivityForResult(intent5, 3);
			// The transition uses the enteralpha and exitalpha animations in place of the default
			// one.
			getActivity().overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			break;
		default:
			break;
		}
	}
	
}
