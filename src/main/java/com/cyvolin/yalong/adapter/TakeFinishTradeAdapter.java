/*
 * Renders product search results as grid rows for the TakeFinish screen and lets each row open a
 * product detail screen or add one unit to the cart. The constructor reads the stored login and
 * system settings, and getView binds labels, stock state, badges, promotion tags and one of three
 * price layouts onto a cached ViewHolder. A cart tap calls sendHttpRequest, which runs the request
 * on a new thread and hands the response body to myHandler. myHandler turns the result code into a
 * toast, an error alert or a re-login dialog, and a delayed LOG_ERR_OUT message hides an error
 * alert two seconds later.
 */
package com.cyvolin.yalong.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.TakeFinish;
import com.cyvolin.yalong.utils.TagLayout;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapGridView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeFinishTradeAdapter extends BaseAdapter {

	private TakeFinish context;
	private List<SearchBean> mList;
	private LayoutInflater mInflater;
	/**
	 * Image URLs taken from each item's tradeImg when the constructor runs, in list order. The
	 * field is static, so each new adapter replaces the array, and later changes to the list do
	 * not update it.
	 */
	public static String[] URLS;

	/**
	 * When false, getView binds rows with a white background and removes both click listeners. A
	 * change through setItemBg only shows on rows bound after it.
	 */
	private Boolean isCanClick = true;

	private String token;
	/**
	 * Stays -1 when the stored user JSON cannot be parsed or has no "id". The cart click does not
	 * use this field or token; it reads the preferences again when tapped.
	 */
	private int userId = -1;
	private MyApplication app;
	private String baseUrl;
	private String appkey;
	/**
	 * Stays null when no "systemSet" string is stored or it fails to parse. Once set, its
	 * "shipWay" value goes into each cart request and picks the limit text for result code 4.
	 */
	private JSONObject systemSetObj;
	
	/**
	 * Cart taps are debounced. A request is sent only when more than 400 ms have passed since the
	 * last request was sent; for example, taps at 1000 and 1300 ms send one request, and a tap at
	 * 1500 ms sends another.
	 */
	private long cartDelayTime = 400;
	private long cartLastTime = 0;

	public TakeFinishTradeAdapter(TakeFinish context, List<SearchBean> data,
			WrapGridView gridView) {
		this.context = context;
		this.baseUrl = context.getResources().getString(R.string.baseurl);
		this.appkey = context.getResources().getString(R.string.appkey);
		this.mList = data;
		app = (MyApplication) context.getApplication();

		mInflater = LayoutInflater.from(context);
		// Sized to the list, so an empty list gives an empty array.
		URLS = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			URLS[i] = data.get(i).tradeImg;
		}

		SharedPreferences mySPreLogin = context.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		String user = mySPreLogin.getString("user", "");
		token = mySPreLogin.getString("token", "");

		// A logged-out user is stored as "", which makes the JSONObject constructor throw; the
		// exception is caught and userId keeps -1.
		try {
			JSONObject userObj = new JSONObject(user);
			userId = userObj.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// =======初始化系统设置系统_start==============================
		SharedPreferences sPreSet = context.getSharedPreferences("mySystemPre",
				Context.MODE_PRIVATE);
		String systemSet = sPreSet.getString("systemSet", "");
		// An empty setting is not parsed at all, which leaves systemSetObj null.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (Exception e) {
			}
		}
		// =======初始化系统设置系统_end==============================
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A final copy of position so the click listeners created below can read the item when
		// they fire.
		final int cartId = position;
		// Views are inflated only when the list has none to recycle; a recycled view brings its
		// holder back through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			holder.countryImg = (ImageView) convertView.findViewById(R.id.countryImg);
			holder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			
			holder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
			holder.zhiyou_img = (ImageView) convertView
					.findViewById(R.id.zhiyou_img);
			holder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
			holder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
			
			holder.discount_box = (TextView) convertView
					.findViewById(R.id.discount_box);
			holder.no_stock_pic = (ImageView) convertView
					.findViewById(R.id.no_stock_pic);
			holder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			holder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
			holder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);

			holder.bg_box = (LinearLayout) convertView
					.findViewById(R.id.result_item_bg);
			holder.search_no_stock_img = (RelativeLayout) convertView
					.findViewById(R.id.search_no_stock_img);
			holder.search_is_zhiyou_img = (RelativeLayout) convertView
					.findViewById(R.id.search_is_zhiyou_img);
			holder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		
		// Cleared because a recycled view still holds the previous row's labels. The loop runs
		// from the last label to the first, and each one is added on top in the FrameLayout, so
		// label 0 ends up drawn uppermost.
		holder.labelBox.removeAllViews();
		for (int i = goodsLabels.length() - 1; i >= 0; i--) {
			JSONObject labelItem = goodsLabels.optJSONObject(i);
			
			View groupView = mInflater.inflate(R.layout.label_item, null);
			ImageView label_img = (ImageView) groupView.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) groupView.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) groupView.findViewById(R.id.zitijia);
			// Only labelType 0 shows the two label price texts, at 14sp; any other type hides them
			// and shows just the image.
			if (labelItem.optInt("labelType") == 0) {
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				zhiyoujia.setTextSize(14);
				zitijia.setTextSize(14);
				zhiyoujia.setText(labelItem.optString("priceOverseaVATTheir"));
				zitijia.setText(labelItem.optString("priceAppTheir"));
			} else {
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context).load(labelItem.optString("labelImg")).into(label_img);
			holder.labelBox.addView(groupView);
		}
		
		if(mList.get(position).country != null){
			holder.countryName.setText(mList.get(position).country.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(holder.countryImg);
		}
	
		// The tag layout is cleared for recycling, and at most three tags are shown. For example,
		// with five tags newArr holds copies of entries 0, 1 and 2; with three or fewer the
		// original array is passed as it is.
		holder.pro_tags.removeAllViews();
		if (mList.get(position).promotionTags != null) {
			JSONArray newArr = null;
			if (mList.get(position).promotionTags.length() > 3) {
				newArr = new JSONArray();
				for (int i = 0; i < 3; i++) {
					try {
						newArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				newArr = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context, holder.pro_tags, newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// An item can be bought only with positive stock and dropFlag not 1. Otherwise the
		// sold-out overlay and disabled cart icon are shown, and the overlay image is chosen from
		// whether store stock and warehouse stock are each positive, giving four cases.
		if (mList.get(position).stock > 0
				&& mList.get(cartId).dropFlag != 1) {
			holder.search_no_stock_img.setVisibility(View.GONE);
			holder.tradeCart.setImageResource(R.drawable.ic_cart);
		} else {
			holder.search_no_stock_img.setVisibility(View.VISIBLE);
			holder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			if(mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp <= 0){
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
			}else if(mList.get(position).stockStore > 0 && mList.get(position).stockStoreWp <= 0){
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
			}else if(mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp > 0){
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
			}else{
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}			
		}

		if (mList.get(position).overseaFlag == 1) {
			holder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			if (mList.get(position).dutyFreeFlag == 1) {
				holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			} else {
				holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
			}
		} else {
			holder.search_is_zhiyou_img.setVisibility(View.GONE);
		}
		
		// The strike-through flag and discount box are reset first, because a recycled view may
		// carry them from a limitBuyFlag 1 row.
		holder.priceOrigin.getPaint().setFlags(holder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		holder.discount_box.setVisibility(View.GONE);
		// Each price is split by UiUtils.divide into two parts joined with a dot, the second in
		// smaller text. For limitBuyFlag 1 the original price is struck through and the discount
		// is price*10/originalPrice, so 80 against 100 shows "8.0折".
		if (mList.get(position).limitBuyFlag == 1) {
			holder.priceOrigin.setVisibility(View.VISIBLE);
			holder.priceOrigin
					.setText(Html
							.fromHtml("原價<small><small>￥</small></small>"
									+ UiUtils.divide(mList.get(position).originalPrice)[0]
									+ "."
									+ "<small><small>"
									+ UiUtils.divide(mList.get(position).originalPrice)[1]
									+ "</small></small>"));
			holder.price
					.setText(Html
							.fromHtml(UiUtils.divide(mList.get(position).price)[0]
									+ "."
									+ "<small><small>"
									+ UiUtils.divide(mList.get(position).price)[1]
									+ "</small></small>"));
			holder.priceOrigin.getPaint().setFlags(
					holder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.priceOrigin.setTextColor(0xff858585);
			holder.discount_box.setVisibility(View.VISIBLE);
			holder.discount_box.setText(String.format("%.1f", mList.get(position).price * 10 / mList.get(position).originalPrice) + "折");
		} else if (mList.get(position).limitBuyFlag == 0) {
			// For limitBuyFlag 0, b2bOriginalPrice is a string parsed to a number. A value of zero
			// or less hides the original price and shows only the price; a positive one shows it
			// with the discount, so price 45 against 60 shows "7.5折".
			if(Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0){
				holder.priceOrigin.setVisibility(View.GONE);
				holder.price
						.setText(Html
								.fromHtml(UiUtils.divide(mList.get(position).price)[0]
										+ "."
										+ "<small><small>"
										+ UiUtils.divide(mList.get(position).price)[1]
										+ "</small></small>"));
			}else{
				String textPrice = "";
				// The copywriting text is used as a prefix only when copywritingEnable is 0.
				if(mList.get(position).copywritingEnable == 0){
					textPrice = mList.get(position).copywritingText + " ";
				}
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin
				.setText(Html
						.fromHtml(textPrice+" <small><small>￥</small></small>"
								+UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]
								+ "."
								+ "<small><small>"
								+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]
								+ "</small></small>"));
				holder.price
				.setText(Html
						.fromHtml(UiUtils.divide(mList.get(position).price)[0]
								+ "."
								+ "<small><small>"
								+ UiUtils.divide(mList.get(position).price)[1]
								+ "</small></small>"));
				
				holder.discount_box.setVisibility(View.VISIBLE);
				holder.discount_box.setText(String.format("%.1f", mList.get(position).price * 10 / Double.parseDouble(mList.get(position).b2bOriginalPrice)) + "折");
				holder.priceOrigin.setTextColor(0xfff3a147);
			}
		} else if (mList.get(position).limitBuyFlag == 2) {
			holder.priceOrigin.setVisibility(View.VISIBLE);
			holder.priceOrigin
					.setText(Html
							.fromHtml("搶購價 <small><small>￥</small></small>"
									+ UiUtils.divide(mList.get(position).originalPrice)[0]
									+ "."
									+ "<small><small>"
									+ UiUtils.divide(mList.get(position).originalPrice)[1]
									+ "</small></small>"));
			holder.price
					.setText(Html
							.fromHtml(UiUtils.divide(mList.get(position).price)[0]
									+ "."
									+ "<small><small>"
									+ UiUtils.divide(mList.get(position).price)[1]
									+ "</small></small>"));
			holder.priceOrigin.setTextColor(0xfff3a147);
			holder.discount_box.setVisibility(View.GONE);
			holder.discount_box.setText(String.format("%.1f", mList.get(position).originalPrice * 10 / mList.get(position).price) + "折");
		}

		// A fixed image is set before Picasso starts loading, so the recycled view stops showing
		// the old row's picture at once.
		holder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).tradeImg;
		Picasso.with(context)
				.load(url)
				.placeholder(R.drawable.zheng_zhangwei)
				.into(holder.tradeImg);
		
		holder.introduce.setText(mList.get(position).tradeTitle);

		// New listeners are attached on every bind, so each listener reads the item at the
		// position it was bound for.
		if (isCanClick) {
			holder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			holder.bg_box.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//talking date add
					double price = mList.get(cartId).price;
					// The int cast truncates the price for the analytics call. For example, 19.9
					// is reported as 19.
					TCAgent.onViewItem(mList.get(cartId).trade_id+"","商品",mList.get(cartId).tradeTitle,(int) price);
					//talking date add_end
					Intent intent = new Intent(context, ProDetail.class);
					Bundle b = new Bundle();
					// ProDetail receives the product id as a string under the "proData" key.
					b.putString("proData", mList.get(cartId).trade_id+"");
					intent.putExtras(b);
					context.startActivity(intent);
				}
			});
			// 点击加入购物车
			holder.tradeCart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// login check
					SharedPreferences mySPreLogin = context
							.getSharedPreferences("userInfo",
									Context.MODE_PRIVATE);
					String user = mySPreLogin.getString("user", "");
					String token_new = mySPreLogin.getString("token", "");
					String userId = mySPreLogin.getString("userId", "");
					if (!user.equals("")) {
						if (mList.get(cartId).stock > 0
								&& mList.get(cartId).dropFlag != 1) {
							long currentTime = System.currentTimeMillis();
							if((currentTime - cartLastTime) > cartDelayTime){
								// A PUT request for one unit with promotionId 0. The response is
								// handled in myHandler under ADD_CART_NUM.
								sendHttpRequest(baseUrl
										+ "/user/shopping?userId=" + userId
										+ "&appkey=" + appkey + "&token="
										+ token_new + "&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="
										+ mList.get(cartId).trade_id+"&promotionId=0",ADD_CART_NUM, "PUT");
								cartLastTime = System.currentTimeMillis();
							}
						} else {
							UiUtils.showToast(context, "該商品已被搶光咯~");
						}
					} else {
						// Saves "buyCart" under "whichClass" in the "afterLogin" preferences
						// before opening the login screen, the same marker the re-login dialog
						// saves.
						SharedPreferences myPre = context.getSharedPreferences(
								"afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("whichClass", "buyCart");
						editorlogin.commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				}
			});
		} else {
			holder.bg_box.setBackgroundColor(0xffffffff);
			holder.bg_box.setOnClickListener(null);
			holder.tradeCart.setOnClickListener(null);
		}

		return convertView;
	}
	
	/**
	 * Sets isCanClick; the adapter only reads it in getView.
	 */
	public void setItemBg(Boolean canClick) {
		this.isCanClick = canClick;
	}

	/**
	 * Holds the row's child views so findViewById runs once per inflated view and not on every
	 * bind.
	 */
	private static class ViewHolder {
		public ImageView countryImg;
		public TextView countryName;
		
		public ImageView tradeImg;
		public ImageView tradeCart;
		public ImageView zhiyou_img;
		public TextView discount_box;
		public ImageView no_stock_pic;
		public TextView introduce;
		public TextView price;
		public TextView priceOrigin;
		public LinearLayout bg_box;
		public RelativeLayout search_no_stock_img;
		public RelativeLayout search_is_zhiyou_img;
		public TagLayout pro_tags;
		public FrameLayout labelBox;
	}

	/**
	 * Not written by requests. Each request passes its own body to the handler in the message,
	 * and the handler reads it later on its own thread.
	 */
	private StringBuilder response;
	/**
	 * Message codes: ADD_CART_NUM carries a response body, and LOG_ERR_OUT hides the error alert.
	 */
	private final int ADD_CART_NUM = 2;
	private final int LOG_ERR_OUT = 20;
	/**
	 * The no-argument Handler runs on the Looper of the thread that builds the adapter, so the UI
	 * updates here run on that thread and not on the request thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_CART_NUM: {
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// Result 0 is success and flags the cart as changed on the application object.
					// Results 3, 4 and 5 show an error alert that a LOG_ERR_OUT message sent 2000
					// ms later hides.
					if (result == 0) {
						UiUtils.showToast(context, "添加成功");
						app.setCartChange(true);
					} else if (result == 3) { // 库存不足
						context.errorAlertShow("庫存不足");
						Message message = new Message();
						message.what = LOG_ERR_OUT;
						myHandler.sendMessageDelayed(message, 2000L);
					} else if (result == 4) {
						String way = "";
						int limitNum = 0;
						// The limit depends on shipWay: with 2 it is storeLimitNum under the
						// store-pickup label, otherwise overSeaLimitNum. For example, shipWay 2
						// and storeLimitNum 5 give "超過門店自提的限量5件".
						if(systemSetObj.optInt("shipWay") == 2){
							way = "門店自提";
						}else{
							way = "国内直邮";
						}
						if(systemSetObj.optInt("shipWay") == 2){
							limitNum = systemSetObj.optInt("storeLimitNum");
						}else{
							limitNum = systemSetObj.optInt("overSeaLimitNum");
						}
						context.errorAlertShow("超過"+way+"的限量"+limitNum+"件");
						Message message = new Message();
						message.what = LOG_ERR_OUT;
						myHandler.sendMessageDelayed(message, 2000L);
					} else if (result == 5) { // 该商品已抢光
						context.errorAlertShow("對不起，該商品已搶光");
						Message message = new Message();
						message.what = LOG_ERR_OUT;
						myHandler.sendMessageDelayed(message, 2000L);
					} else if (result == 400) { // 登录过期提示用户重新登录
						// Clearing "user" makes the next cart tap take the logged-out path even if
						// the dialog is dismissed.
						SharedPreferences myPre = context
								.getSharedPreferences("userInfo",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();

						new AlertDialog.Builder(context)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												SharedPreferences myPre = context
														.getSharedPreferences(
																"afterLogin",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editorlogin = myPre
														.edit();
												editorlogin.putString(
														"whichClass",
														"buyCart");
												editorlogin.commit();
												Intent intent = new Intent(
														context,
														LoginActivity.class);
												context.startActivity(intent);
											}
										}).show();
					}else if (result == 7) { // 运输方式暂停
						UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
					}else if (result == 8) { // 商品不支持此物流
						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
					}  else {
						// Any other result code shows the server's "msg" text.
						UiUtils.showToast(context, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case LOG_ERR_OUT: {
				context.errorAlertHide();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Each call starts its own thread, so several requests can run at once. The response lines are
	 * joined without newlines and sent to myHandler with what set to num. Any exception, including
	 * a timeout after 8 seconds on connect or read, posts a network error toast instead.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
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
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					myHandler.sendMessage(message);
				} catch (Exception e) {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					// The connection is released whether the request succeeded or failed.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

}
