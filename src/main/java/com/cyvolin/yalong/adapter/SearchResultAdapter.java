/*
 * Shows search results as list rows and lets the user open a product or add it to the cart from a
 * row. The constructor reads the login user, token and system settings from SharedPreferences.
 * getView binds one SearchBean per row and attaches click listeners. A cart tap calls
 * sendHttpRequest, which sends a PUT on a new thread and passes the response body to myHandler,
 * and myHandler maps the server's result code to a toast, a cart-change flag or a login prompt.
 * Fields shared across these steps are shipWay, cartLastTime and isCanClick, which read and write
 * them across taps.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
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
import com.cyvolin.yalong.utils.TagLayout;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果列表adapter
 */
public class SearchResultAdapter extends BaseAdapter {
	public static String[] URLS;
	/**
	 * Read in getView on every bind, so a change made through setItemBg only affects rows bound
	 * after it.
	 */
	private Boolean isCanClick = true;// 绑定禁止点击事件
	/**
	 * Minimum gap in milliseconds between two cart requests. For example, taps at 1000 and 1300 ms
	 * are 300 apart, so the second is ignored.
	 */
	private long cartDelayTime = 400;// 加入购物车延迟时间
	/**
	 * Starts at 0, so the first tap's gap (the current time minus 0) always exceeds cartDelayTime.
	 */
	private long cartLastTime = 0;
	/**
	 * Used both as the message what in sendHttpRequest and as the only case in handleMessage, so
	 * the two must stay equal.
	 */
	private final int add_cart_num = 2;

	private String baseUrl;
	private JSONObject systemSetObj;
	/**
	 * Empty means the first sent cart request fills it from systemSetObj, and the filled value is
	 * reused by later taps.
	 */
	private String shipWay = "";
	private String promotionId;
	private MyApplication app;
	/**
	 * Stays -1 when the stored user is empty or has no id, because the JSONException is caught in
	 * the constructor.
	 */
	private int userId = -1;
	private String token = "";
	private String appkey;

	/**
	 * This Handler has no Looper argument, so it binds to the thread that builds the adapter.
	 * handleMessage therefore shows toasts and dialogs there. It reads the body that the worker
	 * thread passes in msg.obj.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Messages with any other what are ignored, since this is the only case.
			case add_cart_num:
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");

					if (result == 0) {
						UiUtils.showToast(context, "添加成功");
						app.setCartChange(true);
					} else if (result == 3) {
						UiUtils.showToast(context, "庫存不足");
					} else if (result == 4) {
						String way;
						int i;
						// A system shipWay of 2 selects the pickup label and storeLimitNum, and
						// any other value selects the direct-mail label and overSeaLimitNum. For
						// example, shipWay 2 with storeLimitNum 5 builds a toast naming a limit of
						// 5 items.
						if (systemSetObj.optInt("shipWay") == 2) {
							way = "門店自提";
						} else {
							way = "国内直邮";
						}
						if (systemSetObj.optInt("shipWay") == 2) {
							i = systemSetObj.optInt("storeLimitNum");
						} else {
							i = systemSetObj.optInt("overSeaLimitNum");
						}
						UiUtils.showToast(context, "超過" + way + "的限量" + i + "件");
					} else if (result == 5) {
						UiUtils.showToast(context, "對不起，該商品已搶光");
					} else if (result == 400) {
						// 修改本地保存的登录状态
						SharedPreferences myPre = context
								.getSharedPreferences("userInfo",
										context.MODE_PRIVATE);
						// Clearing the stored user makes the next cart tap take the not-logged-in
						// branch of the tradeCart listener.
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(context)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton(
										"重新登录",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 设置登陆页的参数
												SharedPreferences afterLogin = context
														.getSharedPreferences(
																"afterLogin",
																context.MODE_PRIVATE);
												// Same preference write as the not-logged-in branch
												// of the cart listener, so the login screen gets the
												// same whichClass value from both paths.
												SharedPreferences.Editor editor = afterLogin
														.edit();
												// 记录登录后跳转的页面
												editor.putString("whichClass",
														"buyCart");
												editor.commit();
												Intent intent = new Intent(
														context,
														LoginActivity.class);
												context.startActivity(intent);
											}
										}).show();
					} else if (result == 7) {
						UiUtils.showToast(context,
								"抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
					} else if (result == 8) {
						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
					} else if (result == 11) {
						// Unlike the final else, result 11 also marks the cart as changed, so the
						// server message follows a request that still changed the cart.
						UiUtils.showToast(context, jsonObject.optString("msg"));
						app.setCartChange(true);
					} else {
						UiUtils.showToast(context, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	private List<SearchBean> mList;

	private LayoutInflater mInflater;
	Context context;

	/**
	 * The context must be an Activity, because it is cast to Activity to reach MyApplication. A
	 * plain Context throws ClassCastException here.
	 */
	public SearchResultAdapter(Context context, List<SearchBean> data,
			String shipWay, String promotionId) {
		this.context = context;
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);

		this.shipWay = shipWay;
		this.promotionId = promotionId;
		/**** 搜索结果列表信息 ****/
		mList = data;
		mInflater = LayoutInflater.from(context);

		// 获取用户信息
		SharedPreferences myPre = context.getSharedPreferences("userInfo",
				context.MODE_PRIVATE);
		String user = myPre.getString("user", "");
		// Later taps read the login state from preferences again instead of using this constructor
		// snapshot.
		app = (MyApplication) ((Activity)context).getApplication();
		token = myPre.getString("token", "");

		try {
			// 获取user对象
			JSONObject userObj = new JSONObject(user);
			userId = userObj.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 读取系统设置
		SharedPreferences pre = context.getSharedPreferences("mySystemPre",
				context.MODE_PRIVATE);
		String systemSet = pre.getString("systemSet", "");
		// With no saved settings, systemSetObj stays null. A parse failure is swallowed and also
		// leaves it null.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (Exception e) {

			}
		}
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

		// Positions double as ids, since SearchBean carries no id used here.
		return position;
	}

	/**
	 * 获取各个控件并绑定列表项数据，封装ViewHolder
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Captured by the row's listeners, so a tap acts on the item this row was last bound to.
		final int cartId = position;

		// Views are looked up only when a row is inflated. Recycled rows reuse the ViewHolder
		// stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			holder.countryImg = (ImageView) convertView
					.findViewById(R.id.countryImg);
			holder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			holder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
			holder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
			holder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
			holder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			holder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
			holder.discount_box = (TextView) convertView
					.findViewById(R.id.discount_box);
			holder.pro_tags = (TagLayout) convertView
					.findViewById(R.id.pro_tags);
			holder.no_stock_pic = (ImageView) convertView
					.findViewById(R.id.no_stock_pic);
			holder.zhiyou_img = (ImageView) convertView
					.findViewById(R.id.zhiyou_img);
			holder.bg_box = (LinearLayout) convertView
					.findViewById(R.id.result_item_bg);
			holder.search_no_stock_img = (RelativeLayout) convertView
					.findViewById(R.id.search_no_stock_img);
			holder.search_is_zhiyou_img = (RelativeLayout) convertView
					.findViewById(R.id.search_is_zhiyou_img);
			holder.labelBox = (FrameLayout) convertView
					.findViewById(R.id.labelBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		
		// Recycled rows still hold the previous item's labels, so they are removed before the new
		// ones are added.
		holder.labelBox.removeAllViews();
		// Walks the labels from last to first, so they are added to the FrameLayout in reverse
		// order. Each label gets a freshly inflated view.
		for(int i= goodsLabels.length()-1;i>=0 ;i--){
			JSONObject labelItem = goodsLabels.optJSONObject(i);
			
			View groupView = mInflater.inflate(R.layout.label_item,
					null);
			ImageView label_img = (ImageView) groupView
					.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) groupView
					.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) groupView
					.findViewById(R.id.zitijia);
			
			
			
			// Only labelType 0 shows the two price texts at size 14, and any other type hides
			// both.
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
		if (mList.get(position).country != null) {
			holder.countryName.setText(mList.get(position).country
					.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(holder.countryImg);
		}

		// A row counts as available only when stock is above 0 and dropFlag is not 1. Otherwise
		// the overlay and the disabled cart icon are shown.
		if (mList.get(position).stock > 0 && mList.get(cartId).dropFlag != 1) {
			holder.search_no_stock_img.setVisibility(View.GONE);
			holder.tradeCart.setImageResource(R.drawable.ic_cart);
		} else {
			holder.search_no_stock_img.setVisibility(View.VISIBLE);
			holder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			// The overlay image depends on stockStore and stockStoreWp. Neither positive, only
			// stockStore positive, only stockStoreWp positive, and both positive each pick a
			// different drawable.
			if (mList.get(position).stockStore <= 0
					&& mList.get(position).stockStoreWp <= 0) {
				holder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_qiangguang);
			} else if (mList.get(position).stockStore > 0
					&& mList.get(position).stockStoreWp <= 0) {
				holder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinkang);
			} else if (mList.get(position).stockStore <= 0
					&& mList.get(position).stockStoreWp > 0) {
				holder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinxiang);
			} else {
				holder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}
		}

		// Cleared on every bind so tags from a recycled row don't stay behind.
		holder.pro_tags.removeAllViews();

		if (mList.get(position).promotionTags != null) {
			JSONArray newArr;
			// At most three tags are shown. For example, five tags are copied down to indexes 0, 1
			// and 2 before UiUtils.addTag.
			if (mList.get(position).promotionTags.length() > 3) {
				newArr = new JSONArray();
				for (int i = 0; i < 3; i++) {
					try {
						newArr.put(i, mList.get(position).promotionTags
								.optJSONObject(i));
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

		// Overseas items show the large badge, and the duty-free variant is chosen when
		// dutyFreeFlag is 1.
		if (mList.get(position).overseaFlag == 1) {
			holder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			if (mList.get(position).dutyFreeFlag == 1) {
				holder.zhiyou_img
						.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			} else {
				holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
			}
		} else {
			holder.search_is_zhiyou_img.setVisibility(View.GONE);
		}
		// Strike-through and the discount box are reset first, because a recycled row may still
		// carry them from a limit-buy item.
		holder.priceOrigin.getPaint().setFlags(holder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		holder.discount_box.setVisibility(View.GONE);
		// 普通限购商品
		if (mList.get(position).limitBuyFlag == 1) {
			holder.priceOrigin.setVisibility(View.VISIBLE);
			// Element 0 of UiUtils.divide goes before the dot and element 1 after it, wrapped in
			// double small tags so that part is drawn smaller.
			holder.priceOrigin.setText(Html
					.fromHtml("原價<small><small>￥</small></small>"
							+ UiUtils.divide(mList.get(position).originalPrice)[0]
							+ "."
							+ "<small><small>"
							+ UiUtils
									.divide(mList.get(position).originalPrice)[1]
							+ "</small></small>"));
			holder.price.setText((Html
					.fromHtml(UiUtils.divide(mList.get(position).price)[0]
							+ "."
							+ "<small><small>"
							+ UiUtils.divide(mList.get(position).price)[1]
							+ "</small></small>")));

			holder.priceOrigin.getPaint().setFlags(
					holder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.priceOrigin.setTextColor(0xff858585);
			holder.discount_box.setVisibility(View.VISIBLE);
			// Discount is price times ten over the original price, with one decimal. For example,
			// 68 and 98 give 680 / 98 = 6.938…, shown as 6.9.
			holder.discount_box.setText(String.valueOf(String.format("%.1f",
					(mList.get(position).price * 10.0)
							/ mList.get(position).originalPrice))
					+ "折");

		} else if (mList.get(position).limitBuyFlag == 0) {
			// b2bOriginalPrice is a string and is parsed on each use. A value of 0 or below hides
			// the original price and shows only the current price.
			if (Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0) {
				holder.priceOrigin.setVisibility(View.GONE);
				holder.price.setText((Html
						.fromHtml(UiUtils.divide(mList.get(position).price)[0]
								+ "."
								+ "<small><small>"
								+ UiUtils.divide(mList.get(position).price)[1]
								+ "</small></small>")));
			} else {
				
				
				String textPrice="";
				// The copywriting text is prefixed only when copywritingEnable is 0.
				if(mList.get(position).copywritingEnable==0){
					textPrice = mList.get(position).copywritingText +" ";
				}
				
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin
						.setText((Html
								.fromHtml(textPrice + " <small><small>￥</small></small>"
										+ UiUtils
												.divide(Double
														.parseDouble(mList
																.get(position).b2bOriginalPrice))[0]
										+ "."
										+ "<small><small>"
										+ UiUtils
												.divide(Double
														.parseDouble(mList
																.get(position).b2bOriginalPrice))[1]
										+ "</small></small>")));

				holder.price.setText((Html
						.fromHtml(UiUtils.divide(mList.get(position).price)[0]
								+ "."
								+ "<small><small>"
								+ UiUtils.divide(mList.get(position).price)[1]
								+ "</small></small>")));
				holder.discount_box.setVisibility(View.VISIBLE);
				// Same one-decimal ratio as above, but measured against b2bOriginalPrice. For
				// example, price 45 against 50 gives 9.0.
				holder.discount_box
						.setText(String.valueOf(String.format(
								"%.1f",
								(mList.get(position).price * 10.0)
										/ Double.parseDouble(mList
												.get(position).b2bOriginalPrice)))
								+ "折");
				holder.priceOrigin.setTextColor(0xfff3a147);
			}
		} else if (mList.get(position).limitBuyFlag == 2) {
			holder.priceOrigin.setVisibility(View.VISIBLE);
			holder.priceOrigin
					.setText((Html
							.fromHtml("搶購價 <small><small>￥</small></small>"
									+ UiUtils
											.divide(mList
													.get(position).originalPrice)[0]
									+ "."
									+ "<small><small>"
									+ UiUtils
											.divide(mList
													.get(position).originalPrice)[1]
									+ "</small></small>")));

			holder.price.setText((Html
					.fromHtml(UiUtils.divide(mList.get(position).price)[0]
							+ "."
							+ "<small><small>"
							+ UiUtils.divide(mList.get(position).price)[1]
							+ "</small></small>")));
			holder.priceOrigin.setTextColor(0xfff3a147);
			holder.discount_box.setVisibility(View.GONE);
			holder.discount_box.setText(String.valueOf(String.format("%.1f",
					(mList.get(position).originalPrice * 10.0)
							/ mList.get(position).price))
					+ "折");
		}

		// Resets the image first so a recycled row doesn't keep the previous product while Picasso
		// loads.
		holder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).tradeImg;
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei)
				.into(holder.tradeImg);
		holder.introduce.setText(mList.get(position).tradeTitle);

		if (isCanClick) {
			holder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			holder.bg_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The price is cast to int, so 68.9 is reported as 68.
					TCAgent.onViewItem(mList.get(cartId).trade_id + "", "商品",
							mList.get(cartId).tradeTitle,
							((int) mList.get(cartId).price));
					Intent intent = new Intent(context, ProDetail.class);
					Bundle bundle = new Bundle();
					// The product id is passed to ProDetail as a string under proData.
					bundle.putString("proData", mList.get(cartId).trade_id + "");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			holder.tradeCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login state is read again at tap time, so a login or logout after the
					// adapter was built is seen here.
					SharedPreferences myPre = context.getSharedPreferences(
							"userInfo", context.MODE_PRIVATE);
					String user = myPre.getString("user", "");
					String token_new = myPre.getString("token", "");
					String userId = myPre.getString("userId", "");

					if (!user.equals("")) {
						// The tap is refused for stock of 0 or less or for a dropFlag of 1.
						if (mList.get(cartId).stock <= 0
								|| mList.get(cartId).dropFlag == 1) {
							UiUtils.showToast(context, "該商品已被搶光咯~");
						} else {
							long cartNewTime = System.currentTimeMillis();// 记录当前时间
							long cartEndTime = cartNewTime - cartLastTime;
							// A request is sent only when more than cartDelayTime has passed since
							// the last sent request. Refused taps don't move cartLastTime.
							if (cartEndTime > cartDelayTime) {
								if (shipWay.equals("")) {
									shipWay = systemSetObj.optString("shipWay");
								}
								// The URL takes the userId string from preferences and the token
								// read at tap time. The quantity is always 1, and the request is a
								// PUT whose reply is handled under add_cart_num.
								sendHttpRequest(baseUrl + "/user/shopping?userId="
										+ userId + "&appkey=" + appkey
										+ "&token=" + token_new
										+ "&quantity=1&shipWay=" + shipWay
										+ "&goodsId="
										+ mList.get(cartId).trade_id
										+ "&promotionId=" + promotionId,
										add_cart_num, "PUT");
								// Stamped after the request thread is started, so the next window
								// counts from now.
								cartLastTime = System.currentTimeMillis();
							}
						}
					} else {
						SharedPreferences afterLogin = context
								.getSharedPreferences("afterLogin",
										context.MODE_PRIVATE);
						SharedPreferences.Editor editor = afterLogin.edit();
						editor.putString("whichClass", "buyCart");
						editor.commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				}
			});
		} else {
			// Rows that can't be clicked lose both listeners, so recycled rows don't keep
			// listeners from an earlier clickable bind.
			holder.bg_box.setBackgroundColor(0xffffffff);
			holder.bg_box.setOnClickListener(null);
			holder.tradeCart.setOnClickListener(null);
		}
		return convertView;
	}

	/**
	 * 设置item是否可点击
	 */
	public void setItemBg(Boolean canClick) {
		// Takes effect as rows are bound again through getView.
		isCanClick = canClick;
	}

	/**
	 * 小封装类，封装控件
	 */
	private static class ViewHolder {
		/**
		 * One instance per inflated row, kept in the row's tag.
		 */
		public ImageView tradeImg, tradeCart, countryImg, no_stock_pic,
				zhiyou_img;
		public TextView introduce, price, priceOrigin, discount_box,
				countryName;
		public LinearLayout bg_box;
		public TagLayout pro_tags;
		public RelativeLayout search_no_stock_img, search_is_zhiyou_img;
		public FrameLayout labelBox;
	}

	/**
	 * 获取网络返回的内容
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
		// Each call starts a new thread. Nothing here limits how many requests run at the same
		// time apart from the tap throttle.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connect and read each time out after 8000 ms, and a timeout reaches the
					// catch block like any other failure.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					// Each request builds its own body and hands it to the handler in the message.
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, which is enough for a single JSON
						// body.
						response.append(line);
					}
					// A message is posted only after the whole body was read. Any exception in the
					// request shows a toast instead.
					Message message = new Message();
					// The caller's num becomes msg.what, and handleMessage uses it to choose the
					// branch.
					message.what = num;
					message.obj = response.toString();
					myHandler.sendMessage(message);

				} catch (Exception e) {
					// request failures show a toast on the handler thread
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					if (connection != null) {
						// The connection is released on both success and failure.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
