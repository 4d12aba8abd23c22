/*
 * Binds a list of product rows and sends add-to-cart requests for them. The constructor loads the
 * stored system settings and the item list. getView fills a recycled row from one
 * OfficialDetailBean and attaches the click handlers. A cart tap sets the token and userId fields
 * before calling sendHttpRequest, which reads the token on a worker thread. The worker hands the
 * response to myHandler, which shows a result toast or sends the user to login.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.OfficialDetailBean;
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

public class OfficialDetailAdapter extends BaseAdapter {

	Context context;

	private LayoutInflater mInflater;

	private MyApplication app;
	private List<OfficialDetailBean> mList;

	/**
	 * Static array of each item's trade_img, filled by the constructor; every new adapter replaces
	 * it for all users of the class.
	 */
	public static String URLS[];

	private String baseUrl;
	private String appkey;
	private String userId;
	private String token;
	/**
	 * Request code carried in Message.what; being a compile-time constant, it can serve as the
	 * case label in myHandler.
	 */
	private final int add_cart_num = 1;

	/**
	 * Stays null when the "systemSet" preference is empty or fails to parse; otherwise supplies
	 * shipWay and the purchase limits.
	 */
	private JSONObject systemSetObj;

	/**
	 * The context must be an Activity, because it is cast to one to reach MyApplication.
	 */
	public OfficialDetailAdapter(Context context, List<OfficialDetailBean> list) {

		this.context = context;
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey); // appkey

		mList = list;

		mInflater = LayoutInflater.from(context);
		URLS = new String[list.size()];
		app = (MyApplication) ((Activity) context).getApplication();

		for (int i = 0; i < list.size(); i++) {
			URLS[i] = list.get(i).trade_img;
		}
		// 获取存放系统设置的sharedPreferences文件
		SharedPreferences preferences = context.getSharedPreferences(
				"mySystemPre", 0);
		String systemSetStr = preferences.getString("systemSet", "");
		// 将返回的系统配置信息商品放进变量systemSetObj
		if (systemSetStr.length() != 0) {// 内容不为空
			// A parse failure is swallowed, leaving systemSetObj null.
			try {
				JSONObject object = new JSONObject(systemSetStr);
				systemSetObj = object;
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

		// Items have no own ids, so the position doubles as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final copy of the position so the click listeners created below can read the item they
		// belong to.
		final int cartId = position;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The view lookups below run only for a fresh row; a recycled row reuses its
			// ViewHolder from the tag.
			convertView = mInflater.inflate(R.layout.official_detail_item, null);
			// 国家
			holder.countryImg = (ImageView) convertView.findViewById(R.id.countryImg);
			holder.countryName = (TextView) convertView.findViewById(R.id.countryName);
			// 商品图片
			holder.tradeImg = (ImageView) convertView.findViewById(R.id.official_detail_img);
			// 商品上的为直邮
			holder.zhiyou_img = (ImageView) convertView.findViewById(R.id.zhiyou_img);
			// 售完遮罩层
			holder.no_stock_img = (RelativeLayout) convertView.findViewById(R.id.no_stock_img);
			holder.no_stock_pic = (ImageView) convertView.findViewById(R.id.no_stock_pic);
			holder.search_is_zhiyou_img = (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);
			// 加入购物车
			holder.tradeCart = (ImageView) convertView.findViewById(R.id.official_detail_cart);
			// 简介
			holder.introduce = (TextView) convertView.findViewById(R.id.official_detail_introduce);
			holder.discount_box = (TextView) convertView.findViewById(R.id.discount_box);
			holder.labelBox=(FrameLayout)convertView.findViewById(R.id.labelBox);
			holder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
			// 现价
			holder.price = (TextView) convertView.findViewById(R.id.official_detail_price);
			// 原价
			holder.priceOrigin = (TextView) convertView.findViewById(R.id.official_detail_price_new);

			// 设置view到convertView里面
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		JSONArray goodsLabels=mList.get(position).goodsLabels;
		// Rows are recycled, so labels from the previously shown item are removed before new ones
		// are added.
		holder.labelBox.removeAllViews();
		// Goes backwards, so label 0 is added last and FrameLayout draws it on top of the others.
		for (int i =goodsLabels.length()-1; i >=0; i--) {
			JSONObject item=goodsLabels.optJSONObject(i);
			View view=mInflater.inflate(R.layout.label_item, null);
			ImageView label_img=(ImageView) view.findViewById(R.id.label_img);
			TextView zhiyoujia=(TextView) view.findViewById(R.id.zhiyoujia);
			TextView zitijia=(TextView) view.findViewById(R.id.zitijia);
			// Only labelType 0 shows the two price texts; any other type shows just the label
			// image.
			if(item.optInt("labelType")==0){
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				zhiyoujia.setTextSize(14);
				zitijia.setTextSize(14);
				zhiyoujia.setText(item.optString("priceOverseaVATTheir"));
				zitijia.setText(item.optString("priceAppTheir"));
			}else{
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context).load(item.optString("labelImg")).into(label_img);
			holder.labelBox.addView(view);
		}
		
		// The country line is only written when the item has a country object.
		if (mList.get(position).country!=null) {
			holder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(holder.countryImg);
		}
		
		// Resets the image before Picasso loads, so a recycled row does not briefly show the
		// previous product.
		holder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).trade_img;
		
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei)
				.into(holder.tradeImg);

		holder.introduce.setText(mList.get(position).trade_title);

		// At zero or less stock the sold-out overlay is shown and the cart icon greys out; the
		// cart click still checks stock separately.
		if (mList.get(position).stock <= 0) {
			holder.no_stock_img.setVisibility(View.VISIBLE);
			holder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			// 当无库存时，判断是第几种售完情况
			if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp<=0){
				holder.no_stock_pic
				.setImageResource(R.drawable.pic_middle_qiangguang);
			}else if(mList.get(position).stockStore>0&&mList.get(position).stockStoreWp<=0){
				holder.no_stock_pic
				.setImageResource(R.drawable.pic_middle_xinkang);
			}else if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp>0){
				holder.no_stock_pic
				.setImageResource(R.drawable.pic_middle_xinxiang);
			}else{
				holder.no_stock_pic
				.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}
		} else {
			holder.no_stock_img.setVisibility(View.GONE);
			holder.tradeCart.setImageResource(R.drawable.ic_cart);
		}
		
		// 促销标签
		holder.pro_tags.removeAllViews(); // 先清空标签,再添加
		if (mList.get(position).promotionTags != null) {
			JSONArray proTags = new JSONArray();
			// At most three promotion tags are shown; with five tags only indices 0 to 2 are
			// copied, while three or fewer are passed as they are.
			if (mList.get(position).promotionTags.length() > 3) {
				for (int i = 0; i < 3; i++) {
					try {
						proTags.put(i, mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				proTags = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context, holder.pro_tags, proTags);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 是否为直邮商品
		if (mList.get(position).overseaFlag==1) {// 为直邮商品
			holder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			if(mList.get(position).dutyFreeFlag==1){
				holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			}else{
				holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
			}
		} else {
			holder.search_is_zhiyou_img.setVisibility(View.GONE);
		}
		/************** 商品价格 ********************/
		holder.priceOrigin.getPaint().setFlags(holder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		holder.discount_box.setVisibility(View.GONE);
		// Each price string joins the two parts from UiUtils.divide with a dot and draws the
		// second part smaller.
		if (mList.get(position).limitBuyFlag == 1) {
			switch (mList.get(position).limitStatus) {
			case 1:
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin.setText(Html.fromHtml("原價"
						+ "<small><small>￥</small></small>"
						+ UiUtils.divide(mList.get(position).originalPrice)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).originalPrice)[1]
						+ "</small></small>"));
				holder.price.setText(Html.fromHtml(UiUtils.divide(mList
						.get(position).trade_price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).trade_price)[1]
						+ "</small></small>"));
				holder.priceOrigin.getPaint().setFlags(holder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.priceOrigin.setTextColor(0xff858585);
				// Discount is trade price times ten over original price; 68 over 98 gives 6.938,
				// shown as "6.9折".
				holder.discount_box.setVisibility(View.VISIBLE);
				holder.discount_box.setText(String.format("%.1f",
						mList.get(position).trade_price * 10.0
								/ mList.get(position).originalPrice) + "折");

				break;
			case 2:
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin.setText(Html.fromHtml("搶購價 "
						+ "<small><small>￥</small></small>"
						+ UiUtils.divide(mList.get(position).originalPrice)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).originalPrice)[1]
						+ "</small></small>"));
				holder.price.setText(Html.fromHtml(UiUtils.divide(mList
						.get(position).trade_price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).trade_price)[1]
						+ "</small></small>"));
				holder.priceOrigin.setTextColor(0xfff3a147);
				// In this branch the discount text is still computed but the box stays hidden.
				holder.discount_box.setVisibility(View.GONE);
				holder.discount_box.setText(String.format("%.1f",
						mList.get(position).originalPrice * 10.0
								/ mList.get(position).trade_price) + "折");
				break;
			case 3:
				// b2bOriginalPrice is a string; a value of zero or less hides the original price
				// and shows only the trade price.
				if (Double
						.parseDouble(mList.get(position).b2bOriginalPrice) <= 0) {
					holder.priceOrigin.setVisibility(View.GONE);
					holder.price.setText("" + mList.get(position).trade_price);
				} else {
					String copywritingText = "";
					// The copywriting text prefixes the original price only when copywritingEnable
					// is 0.
					if (mList.get(position).copywritingEnable == 0) {
						copywritingText = mList.get(position).copywritingText
								+ " ";
					}
					holder.priceOrigin.setVisibility(View.VISIBLE);
					holder.priceOrigin
							.setText(Html
									.fromHtml(copywritingText
											+ " <small><small>￥</small></small>"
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
											+ "</small></small>"));
					// Unlike the other branches, this price is plain text from the double, without
					// the smaller fractional part.
					holder.price.setText("" + mList.get(position).trade_price);
					holder.discount_box.setVisibility(View.VISIBLE);
					// Discount against the B2B price; 45 over 60 gives "7.5折".
					holder.discount_box.setText(String.format("%.1f",
							mList.get(position).trade_price * 10.0
									/ Double.parseDouble(mList
											.get(position).b2bOriginalPrice))
							+ "折");
					holder.priceOrigin.setTextColor(0xfff3a147);
				}
				break;
			}
		} else if (mList.get(position).limitBuyFlag == 0) {
			if (Double
					.parseDouble(mList.get(position).b2bOriginalPrice) <= 0) {
				holder.priceOrigin.setVisibility(View.GONE);
				holder.price.setText(Html.fromHtml(UiUtils.divide(mList
						.get(position).trade_price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).trade_price)[1]
						+ "</small></small>"));
			} else {
				String copywritingText = "";
				if (mList.get(position).copywritingEnable == 0) {
					copywritingText = mList.get(position).copywritingText + " ";
				}
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin
						.setText(Html
								.fromHtml(copywritingText
										+ " <small><small>￥</small></small>"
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
										+ "</small></small>"));
				holder.price.setText(Html.fromHtml(UiUtils.divide(mList
						.get(position).trade_price)[0]
						+ "."
						+ "<small><small>"
						+ UiUtils.divide(mList.get(position).trade_price)[1]
						+ "</small></small>"));
				holder.discount_box.setVisibility(View.VISIBLE);
				holder.discount_box.setText(String.format("%.1f",
						mList.get(position).trade_price * 10.0
								/ Double.parseDouble(mList
										.get(position).b2bOriginalPrice))
						+ "折");
				holder.priceOrigin.setTextColor(0xfff3a147);
			}
		}
		holder.tradeCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences userInfo = context.getSharedPreferences(
						"userInfo", 0);
				String user = userInfo.getString("user", "");
				// Token and userId are stored in fields here because sendHttpRequest reads the
				// token later, on its worker thread.
				token = userInfo.getString("token", "");
				userId = userInfo.getString("userId", "");
				// An empty "user" value means not logged in; myHandler writes it empty on a result
				// of 400.
				if (!user.equals("")) {
					// A stock of zero or less shows the toast instead of sending the request.
					if (mList.get(cartId).stock <= 0) {
						UiUtils.showToast(context, "該商品已被搶光咯~");
					} else {
						// Taps within 400 ms of the last sent request are dropped: a send at 1000
						// ms blocks a tap at 1300 ms. The time only updates when a request is
						// sent, and it starts at 0, so the first tap always passes.
						if(System.currentTimeMillis()-cartLastTime>cartDelayTime){
							sendHttpRequest(
									baseUrl+"/user/shopping?userId="+userId+
									"&appkey="+appkey+
									"&quantity=1"+
									"&shipWay="+systemSetObj.optInt("shipWay")+
									"&goodsId="+mList.get(cartId).trade_id+
									"&promotionId=0", add_cart_num, "PUT");
							cartLastTime=System.currentTimeMillis();
						}
					}
				} else {
					// The afterLogin entry records that the cart flow started the login, before
					// LoginActivity opens.
					SharedPreferences afterLoginsp = context
							.getSharedPreferences("afterLogin", 0);
					SharedPreferences.Editor afterEdit = afterLoginsp.edit();
					afterEdit.putString("whichClass", "buyCart");
					afterEdit.commit();
					// 跳转到登陆页面
					Intent intent = new Intent(context,
							LoginActivity.class);
					context.startActivity(intent);

				}

			}
		});
		holder.tradeImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The price goes to TCAgent cast to int, so 68.9 is reported as 68.
				double d = mList.get(cartId).trade_price;
				TCAgent.onViewItem(new StringBuilder(mList.get(cartId).trade_id+"").toString(),"商品", mList.get(cartId).trade_title, (int) d);
				Intent intent = new Intent(context, ProDetail.class);
				Bundle bundle = new Bundle();

				// ProDetail receives only the trade id, as a string under "proData".
				bundle.putString("proData",
						new StringBuilder(mList.get(cartId).trade_id + "")
								.toString());
				intent.putExtras(bundle);
				context.startActivity(intent);

			}
		});

		return convertView;

	}

	/**
	 * Holds the row's child views so findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		// 国家
		public ImageView countryImg;
		public TextView countryName;
		// 商品图片
		public ImageView tradeImg;
		// 商品上的logo
		public ImageView zhiyou_img;
		// 售完遮罩层
		public RelativeLayout no_stock_img;
		public ImageView no_stock_pic;
		public RelativeLayout search_is_zhiyou_img;
		// 加入购物车
		public ImageView tradeCart;
		// 简介
		public TextView introduce;
		public TextView discount_box;
		public FrameLayout labelBox;
		public TagLayout pro_tags;
		// 现价
		public TextView price;
		// 原价
		public TextView priceOrigin;
	}

	/**
	 * Sends the request on a new thread with 8-second connect and read timeouts. On success it
	 * posts num to myHandler; on any failure a toast is shown to the user.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {

					// The token is appended here rather than by the caller, so it is the value the
					// field holds when the thread runs.
					URL url = new URL(address + "&token=" + token);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					// The worker thread fills this buffer; the handler reads it from the message on
					// the main thread after the message arrives.
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators; the JSON parse in myHandler does
						// not need them.
						response.append(line);
					}
					// message.what carries the caller's request code; only add_cart_num (add to
					// cart) is handled.
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// The failure toast is posted through myHandler so it runs on the handler's
					// thread, not the worker.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					if (connection != null) {
						connection.disconnect();// 关闭连接
					}
				}
			}
		}).start();
	}

	/**
	 * Minimum gap in milliseconds between two sent add-to-cart requests; cartLastTime holds the
	 * time of the last one.
	 */
	private long cartDelayTime=400;
	private long cartLastTime=0;
	
	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that built the adapter.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case add_cart_num:
				try {
					String resultString = (String) message.obj;
					JSONObject itemJb = new JSONObject(resultString);
					// A missing "result" key reads as 0 through optInt and counts as success.
					int result=itemJb.optInt("result");
					if (result == 0) {
						UiUtils.showToast(context,"添加成功");
						// Flags the shared application object that the cart contents changed.
						app.setCartChange(true);
					}else if (result == 3) {
						UiUtils.showToast(context,"庫存不足");
					}else if (result == 4) {
						String buyWay;
						int limitCount;
						// With shipWay 2 the limit comes from storeLimitNum, otherwise from
						// overSeaLimitNum.
						if(systemSetObj.optInt("shipWay")==2){
							buyWay="門店自提";
							limitCount=systemSetObj.optInt("storeLimitNum");
						}else{
							buyWay="国内直邮";
							limitCount=systemSetObj.optInt("overSeaLimitNum");
						}
						UiUtils.showToast(context, "超過"+buyWay+"的限量"+limitCount+"件");
					}else if (result == 5) {
						UiUtils.showToast(context,"對不起，該商品已搶光");
					} else if (result == 400) {
						// 清除sharedPreferences文件(userInfo)中的登录账号
						SharedPreferences myPre = context.getSharedPreferences(
								"userInfo", 0);
						SharedPreferences.Editor editorlogin = myPre.edit();
						// Clearing "user" makes the next cart tap take the login path in onClick.
						editorlogin.putString("user", "");// 存储一个标志，表示账号处于未登录状态
						editorlogin.commit(); // 提交修改

						new AlertDialog.Builder(context)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 记录登录完成后，应该跳转到哪个Activity，
												// 存放在sharedPreferences文件（afterLogin）里
												SharedPreferences myPre = context.getSharedPreferences(
														"afterLogin", 0);
												SharedPreferences.Editor editor = myPre.edit();
												editor.putString("whichClass","buyCart");
												editor.commit();

												// 跳转到登录页面
												Intent intent = new Intent(context,LoginActivity.class);
												context.startActivity(intent);
											}
										}).show();
					} else if (result == 7) {
						UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
					} else if (result == 8) {
						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
					} else {
						// Any unlisted result code shows the server's msg text.
						UiUtils.showToast(context, itemJb.optString("msg"));
					}

				} catch (JSONException e) {
					// A response that is not valid JSON is only logged; the user sees no toast.
					e.printStackTrace();
				}
				break;
			}
		}
	};

}
