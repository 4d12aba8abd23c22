/*
 * Fills each row of a product list shown by ExpressDetail from a SearchBean: labels, country, up
 * to three promotion tags, a stock overlay, and one of three price layouts chosen by limitBuyFlag.
 * The constructor reads the base URL, app key, token, user id and stored system settings once. The
 * cart button later uses these values to build a PUT request, and sendHttpRequest runs that
 * request on a worker thread. The reply comes back through myHandler, which shows a toast or an
 * alert on the hosting activity and queues a second message that hides the alert two seconds
 * later. setItemBg switches rows between clickable and inert.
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
import com.cyvolin.yalong.ui.ExpressDetail;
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

public class ExpressTradeAdapter extends BaseAdapter {

	/**
	 * Typed as ExpressDetail rather than a plain Context because myHandler calls errorAlertShow
	 * and errorAlertHide on it.
	 */
	private ExpressDetail context;

	/**
	 * Static, so each new adapter replaces the array for every reader. Its length matches the list
	 * size at construction and does not follow later changes to the list.
	 */
	public static String[] URLS;

	private MyApplication app;

	private List<SearchBean> mList;

	private LayoutInflater mInflater;

	private String token;

	/**
	 * Read in getView on every bind, so a change through setItemBg only reaches rows that are
	 * bound again.
	 */
	private Boolean isCanClick = true;

	public ExpressTradeAdapter(ExpressDetail context, List<SearchBean> infos) {
		this.context = context;
		// baseUrl and appkey are declared near the end of the class but are set here. Only the
		// cart URL in getView uses them.
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
		this.mList = infos;
		app = (MyApplication) context.getApplication();
		mInflater = LayoutInflater.from(context);
		URLS = new String[infos.size()];
		for (int i = 0; i < infos.size(); i++) {
			URLS[i] = infos.get(i).tradeImg;
		}
		SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String name = myPre.getString("user", "");
		// token and userId are read once here and used for every later cart request. A login after
		// construction does not update them in this adapter.
		token = myPre.getString("token", "");
		userId = myPre.getString("userId", "");

		String systemSets = context.getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).getString("systemSet", "");
		// systemSetObj stays null when the stored settings string is empty or fails to parse,
		// because the exception is swallowed.
		if (systemSets.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSets);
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
		// The id is the row position, not the product's trade_id.
		return position;
	}

	/**
	 * Caches the child views of one row and is stored as the row's tag, so a recycled row skips
	 * the findViewById lookups.
	 */
	private static class ViewHolder {
		public ImageView countryImg;
		public TextView countryName;
		public ImageView tradeImg;
		public ImageView tradeCart;
		public TextView introduce;
		public TextView discount_box;
		public TextView price;
		public TextView priceOrigin;
		public ImageView no_stock_pic;
		public TagLayout pro_tags;
		public ImageView zhiyou_img;
		public LinearLayout bg_box;
		public RelativeLayout search_no_stock_img;
		public RelativeLayout search_is_zhiyou_img;
		public FrameLayout labelBox;

	}

	// 加入购物车的最小点击间隔
	private long cartDelayTime = 400;
	// 上次加入购物车的时间
	private long cartLastTime = 0;

	@Override
	public View getView(final int cartId, View convertView, ViewGroup parent) {
		final int position = cartId;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			holder.countryImg = (ImageView) convertView
					.findViewById(R.id.countryImg);
			holder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
			holder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			holder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
			holder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
			holder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
			holder.discount_box = (TextView) convertView.findViewById(R.id.discount_box);
			holder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			holder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
			holder.no_stock_pic = (ImageView) convertView
					.findViewById(R.id.no_stock_pic);
			holder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
			holder.zhiyou_img = (ImageView) convertView
					.findViewById(R.id.zhiyou_img);
			holder.bg_box = (LinearLayout) convertView
					.findViewById(R.id.result_item_bg);
			holder.search_no_stock_img = (RelativeLayout) convertView.findViewById(R.id.search_no_stock_img);
			holder.search_is_zhiyou_img = (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 标签
		JSONArray labels = mList.get(position).goodsLabels;
		// A recycled row still holds the previous item's label views, so they are removed before
		// new ones are added.
		holder.labelBox.removeAllViews();
		// Labels are added from the last index to the first. FrameLayout draws later children on
		// top, so the label at index 0 ends up drawn over the others.
		for (int i = labels.length() - 1; i >= 0; i--) {
			JSONObject objChild = labels.optJSONObject(i);
			View label = mInflater.inflate(R.layout.label_item, null);
			ImageView label_img = (ImageView) label.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) label.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) label.findViewById(R.id.zitijia);
			// Only labelType 0 shows the two price texts taken from the label object. Every other
			// type hides them and shows just the image.
			if (objChild.optInt("labelType") == 0) {
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				zhiyoujia.setTextSize(14);
				zitijia.setTextSize(14);
				zhiyoujia.setText(objChild.optString("priceOverseaVATTheir"));
				zitijia.setText(objChild.optString("priceAppTheir"));
			} else {
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context).load(objChild.optString("labelImg")).into(label_img);
			holder.labelBox.addView(label);
		}

		if (mList.get(position).country != null) {
			holder.countryName.setText(mList.get(position).country
					.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(holder.countryImg);
		}

		holder.pro_tags.removeAllViews();
		if (mList.get(position).promotionTags != null) {
			JSONArray newArr;
			// At most three promotion tags are shown. For example, with five tags, only indices 0
			// to 2 are copied into newArr.
			if (mList.get(position).promotionTags.length() > 3) {
				newArr = new JSONArray();
				for (int i = 0; i < 3; i++) {
					try {
						newArr.put(i,
								mList.get(position).promotionTags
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

		// An item counts as available only when stock is positive and dropFlag is not 1. Otherwise
		// the overlay is shown and the cart icon is switched to its disabled image.
		if (mList.get(position).stock > 0 && mList.get(cartId).dropFlag != 1) {
			holder.search_no_stock_img.setVisibility(View.GONE);
            holder.tradeCart.setImageResource(R.drawable.ic_cart);
		} else {
			holder.search_no_stock_img.setVisibility(View.VISIBLE);
            holder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			// The overlay picture depends on which of stockStore and stockStoreWp is positive.
			// There are four cases: neither, only stockStore, only stockStoreWp, or both.
			if (mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp <= 0) {
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
			} else if (mList.get(position).stockStore > 0 && mList.get(position).stockStoreWp <= 0) {
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
			} else if (mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp > 0) {
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
			} else {
				holder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}
		}

		// When overseaFlag is 1, dutyFreeFlag picks which of the two large tag images fills the
		// overlay.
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

		// Rows are recycled, and only the limitBuyFlag 1 branch sets strike-through. Clearing that
		// flag first keeps other rows from inheriting it. The same applies to hiding the
		// discount on the next line, which only some branches show again.
		holder.priceOrigin.getPaint().setFlags(holder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		holder.discount_box.setVisibility(View.GONE);
		// limitBuyFlag 1 shows originalPrice struck through in grey and the current price. Each
		// amount is split by UiUtils.divide, and its two parts are joined with a dot, the second
		// part set in smaller type.
		if (mList.get(position).limitBuyFlag == 1) {
			holder.priceOrigin.setVisibility(View.VISIBLE);
			holder.priceOrigin.setText(Html.fromHtml("原價"
					+ "<small><small>￥</small></small>"
					+ UiUtils.divide(mList.get(position).originalPrice)[0]
					+ "." + "<small><small>"
					+ UiUtils.divide(mList.get(position).originalPrice)[1]
					+ "</small></small>"));

			holder.price.setText(Html.fromHtml(UiUtils
					.divide(mList.get(position).price)[0]
					+ "."
					+ "<small><small>"
					+ UiUtils.divide(mList.get(position).price)[1]
					+ "</small></small>"));
			holder.priceOrigin.getPaint().setFlags(
					holder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.priceOrigin.setTextColor(0xff858585);

			// 折扣
			holder.discount_box.setVisibility(View.VISIBLE);
			// The discount is price times 10 divided by originalPrice, to one decimal place. For
			// example, price 68 and originalPrice 80 give 8.5.
			holder.discount_box.setText(String.format("%.1f",
					mList.get(position).price * 10
							/ mList.get(position).originalPrice)
					+ "折");

		} else if (mList.get(position).limitBuyFlag == 0) {

			// 没有b2b原价时只显示现价
			if (Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0.0) {
				// This is the limitBuyFlag 0 case. b2bOriginalPrice is a string, parsed here as a
				// double. Zero or less means there is no reference price, so only the current
				// price is shown.
				holder.priceOrigin.setVisibility(View.GONE);
				holder.price.setText(Html.fromHtml(UiUtils
						.divide(mList.get(position).price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).price)[1]
						+ "</small></small>"));
			} else {
				String setPriceNameOrigin = "";
				// The copywritingText prefix and a space are added only when copywritingEnable is
				// 0. Otherwise the prefix is empty.
				if (mList.get(position).copywritingEnable == 0) {
					setPriceNameOrigin = mList.get(position).copywritingText + " ";
				}
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin.setText(Html.fromHtml(setPriceNameOrigin+" "
						+ "<small><small>￥</small></small>"
						+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]
						+ "." + "<small><small>"
						+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]
						+ "</small></small>"));
				holder.price.setText(Html.fromHtml(UiUtils
						.divide(mList.get(position).price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).price)[1]
						+ "</small></small>"));
				// 折扣
				holder.discount_box.setVisibility(View.VISIBLE);
				// Same discount rule, measured against b2bOriginalPrice instead. For example,
				// price 45 and b2bOriginalPrice 60 give 7.5.
				holder.discount_box.setText(String.format("%.1f",
						mList.get(position).price * 10
								/ Double.parseDouble(mList.get(position).b2bOriginalPrice))
						+ "折");

				// Orange with no strike-through, because the flag was cleared before the branches
				// and this branch does not set it again.
				holder.priceOrigin.setTextColor(0xfff3a147);
			}

		} else if (mList.get(position).limitBuyFlag == 2){
			// This is the limitBuyFlag 2 case. originalPrice is shown in orange without
			// strike-through, and the discount box is kept hidden.
			holder.priceOrigin.setVisibility(View.VISIBLE);
			holder.priceOrigin.setText(Html.fromHtml("搶購價 "
					+ "<small><small>￥</small></small>"
					+ UiUtils.divide(mList.get(position).originalPrice)[0]
					+ "." + "<small><small>"
					+ UiUtils.divide(mList.get(position).originalPrice)[1]
					+ "</small></small>"));

			holder.price.setText(Html.fromHtml(UiUtils
					.divide(mList.get(position).price)[0]
					+ "."
					+ "<small><small>"
					+ UiUtils.divide(mList.get(position).price)[1]
					+ "</small></small>"));
			holder.priceOrigin.setTextColor(0xfff3a147);

			// 折扣
			holder.discount_box.setVisibility(View.GONE);
			holder.discount_box.setText(String.format("%.1f",
					mList.get(position).originalPrice * 10
							/ mList.get(position).price)
					+ "折");
		}

		holder.tradeImg.setImageResource(R.drawable.testtrade);
		String myLogo = mList.get(position).tradeImg;
		Picasso.with(context).load(myLogo).placeholder(R.drawable.zheng_zhangwei).into(holder.tradeImg);
		holder.introduce.setText(mList.get(position).tradeTitle);
		// When rows are inert, the background is set to white and both listeners are removed.
		// Without this, a recycled row would keep the click handlers from its clickable binding.
		if (isCanClick) {
			holder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			holder.bg_box.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Before opening ProDetail, the view is reported to TCAgent with the price
					// cast to int, so 68.9 is sent as 68. The trade id is passed to ProDetail as a
					// string under "proData".
					double dVal = mList.get(cartId).price;
					TCAgent.onViewItem(mList.get(cartId).trade_id + "", "商品",
							mList.get(cartId).tradeTitle, (int) dVal);

					Intent intent = new Intent(context, ProDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("proData", mList.get(cartId).trade_id + "");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			holder.tradeCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Login is checked at click time through the "user" preference, but userId and
					// token in the request still come from the constructor.
					SharedPreferences myPre = context.getSharedPreferences(
							"userInfo", Context.MODE_PRIVATE);
					String name = myPre.getString("user", "");

					if (!name.equals("")) {
						// 物品买完之后不能再加入购物车
						if (mList.get(cartId).stock > 0 && mList.get(cartId).dropFlag != 1) {
							long nowTime = System.currentTimeMillis();
							long deltaTime = nowTime - cartLastTime;
							// cartLastTime is shared by every row, so the throttle covers all cart
							// buttons together. For example, taps at 1000 ms and 1300 ms differ by
							// 300, which is not above 400, so the second tap is dropped. A tap at
							// 1500 ms differs by 500 and is sent.
							if (deltaTime > cartDelayTime) {
								// Builds the query with quantity 1 and promotionId 0, and takes
								// shipWay from the stored settings. sendHttpRequest appends the
								// token.
								sendHttpRequest(baseUrl + "/user/shopping?userId=" + userId + "&appkey=" + appkey + "&quantity=1&shipWay=" + systemSetObj.optInt("shipWay") + "&goodsId=" + mList.get(cartId).trade_id + "&promotionId=0", add_cart_num, "PUT");
								cartLastTime = System.currentTimeMillis();
							}
						} else {
							UiUtils.showToast(context, "該商品已被搶光咯~");
						}
					} else {
						// The "buyCart" marker is committed synchronously before LoginActivity
						// starts, so it is already stored when that activity opens.
						SharedPreferences isAfterLogin = context.getSharedPreferences(
								"afterLogin", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = isAfterLogin.edit();
						editor.putString("whichClass", "buyCart");

						editor.commit();
						Intent intent2 = new Intent(context,
								LoginActivity.class);
						context.startActivity(intent2);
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

	public void setItemBg(Boolean canClick) {
		// This only stores the flag. Rows already on screen keep their old state until getView
		// binds them again, for example after notifyDataSetChanged.
		isCanClick = canClick;
	}

	/**
	 * Runs the request on a new thread and appends the token, so the address must already contain
	 * a query string. The body is handed to myHandler as the object of message num.
	 * On any exception a failure toast is shown.
	 */
	public void sendHttpRequest(final String address, final int num, final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address + "&token=" + token);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// A connect or read that takes longer than eight seconds throws, and the catch
					// below shows the failure toast.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// HttpURLConnection throws here for error status codes, so those responses
					// reach the failure toast rather than myHandler.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							in, "UTF-8"));
					// Each request keeps its own body and passes it with its message.
					StringBuilder body = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body is joined into one string,
					// which does not affect JSON parsing.
					while ((line = reader.readLine()) != null) {
						body.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = body.toString();
					// Delivered on the looper myHandler was bound to, so handleMessage can touch
					// views even though this code runs on the worker thread.
					myHandler.sendMessage(message); // 将Message对象发送出去
				} catch (Exception e) {
					// The toast is posted through myHandler because this worker thread cannot show
					// UI itself.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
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

	private String baseUrl;

	private String appkey;

	private String userId = "";

	private JSONObject systemSetObj;

	/**
	 * add_cart_num and log_err_out are the message codes myHandler switches on. They are constant
	 * variables, which lets them serve as case labels.
	 */
	private final int add_cart_num = 2;

	private final int log_err_out = 20;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs the
	 * adapter.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case add_cart_num:
					try {
						String response1 = (String) msg.obj;
						JSONObject obj = new JSONObject(response1);
						// optInt returns 0 when "result" is missing, so such a reply is treated
						// like success. Every failure code except 400 shows an alert and queues
						// log_err_out to hide it after 2000 ms.
						int result = obj.optInt("result");
						if (result == 0) {
							UiUtils.showToast(context, "添加成功");
							app.setCartChange(true);
						} else if (result == 3) {
							context.errorAlertShow("庫存不足");
							Message secondMsg = new Message();
							secondMsg.what = log_err_out;
							myHandler.sendMessageDelayed(secondMsg, 2000);
						} else if (result == 4) {
							// shipWay 2 picks the store wording and storeLimitNum, and any other
							// value picks overSeaLimitNum. For example, shipWay 2 with
							// storeLimitNum 6 reports a limit of 6.
							String sendWay = systemSetObj.optInt("shipWay") == 2 ? "門店自提" : "国内直邮";
							int limitStock = systemSetObj.optInt("shipWay") == 2 ? systemSetObj.optInt("storeLimitNum") : systemSetObj.optInt("overSeaLimitNum");
							context.errorAlertShow("超過" + sendWay + "的限量" + limitStock + "件");
							Message secondMsg = new Message();
							secondMsg.what = log_err_out;
							myHandler.sendMessageDelayed(secondMsg, 2000);
						} else if (result == 5) {
							context.errorAlertShow("對不起，該商品已搶光");
							Message secondMsg = new Message();
							secondMsg.what = log_err_out;
							myHandler.sendMessageDelayed(secondMsg, 2000);
						} else if (result == 400) {
							// Only "user" is cleared, which makes later cart taps take the login
							// path. The dialog's button repeats that path's "buyCart" marker
							// before opening LoginActivity.
							SharedPreferences myPre = context.getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editorlogin = myPre.edit();
							editorlogin.putString("user", "");
							editorlogin.commit();
							new AlertDialog.Builder(context).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
									.setPositiveButton("重新登录",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													SharedPreferences isAfterLogin = context.getSharedPreferences(
															"afterLogin", Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = isAfterLogin.edit();
													editor.putString("whichClass", "buyCart");

													editor.commit();
													Intent intent2 = new Intent(context,
															LoginActivity.class);
													context.startActivity(intent2);
												}
											}).show();
						} else if (result == 7) {
							context.errorAlertShow("抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
							Message secondMsg = new Message();
							secondMsg.what = log_err_out;
							myHandler.sendMessageDelayed(secondMsg, 2000);
						} else if (result == 8) {
							context.errorAlertShow("抱歉，該商品暫不支持直郵！");
							Message secondMsg = new Message();
							secondMsg.what = log_err_out;
							myHandler.sendMessageDelayed(secondMsg, 2000);
						} else {
							// For any other code the server's "msg" is shown. optString gives an
							// empty string when that field is absent.
							context.errorAlertShow(obj.optString("msg"));
							Message secondMsg = new Message();
							secondMsg.what = log_err_out;
							myHandler.sendMessageDelayed(secondMsg, 2000);
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON is only logged, and the user sees no
						// alert.
						e.printStackTrace();
					}
					break;
				case log_err_out:
					// Hides the alert opened two seconds earlier by any of the failure branches.
					context.errorAlertHide();
					break;
			}
		}
	};
}
