/*
 * Binds a list of SearchBean products into recommendation cells and lets the cart icon add one
 * unit of a product to the shopping cart. getView fills each recycled cell from the item at its
 * position: label overlays, country, stock and shipping badges, up to three promotion tags, price
 * and image, plus a cart click handler when isCanClick is set. A cart click reads the login state
 * from the userInfo preferences, then either opens LoginActivity or calls sendHttpRequest.
 * sendHttpRequest sends a PUT on a new thread and passes the body to myHandler under the
 * add_cart_num code. myHandler parses the result code and either updates the cart totals in
 * MyApplication or shows a toast or a relogin dialog.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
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
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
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

public class ProDetailTuijianAdapter extends BaseAdapter {
	Context context;
	private List<SearchBean> mList;
	private LayoutInflater mInflater;
	/**
	 * Static, so each new adapter in the process replaces it; the constructor fills it with each
	 * item's tradeImg in list order.
	 */
	public static String[] URLS;
	// 标记第一次显示
	private Boolean mFirstIn;
	private int page;
	private int mStart, mEnd;
	private Boolean isCanClick = true;
	private int cols;
	private MyApplication app;
	private String userId = "";
	private String token = "";
	private String baseUrl;
	/**
	 * Message code attached to the add-to-cart request and matched in myHandler; myHandler ignores
	 * any other what value.
	 */
	private final int add_cart_num = 2;
	/**
	 * Minimum gap in milliseconds between two sent add-to-cart requests.
	 */
	private long cartDelayTime = 400;
	/**
	 * Time of the last sent request; starting at 0 lets the first click pass the gap check.
	 */
	private long cartLastTime = 0;
	/**
	 * Its shipWay value is sent with each cart request and also picks the limit named in the
	 * result 4 toast.
	 */
	private JSONObject systemSetObj;
	private String appkey;
	/**
	 * Runs on the thread that created the adapter, so the toasts, dialogs and setCartNum calls
	 * below touch views from that thread. It reads the body that the worker thread attached
	 * to the message.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case add_cart_num:
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					// optInt gives 0 when result is missing, so a body without it takes the
					// success branch.
					int result = jsonObject.optInt("result");
					if (result == 0) {
						app.setAllCartNum(jsonObject.optInt("total"));
						app.setCartChange(true);
						// Inside ProDetail (the only host) there is no main screen badge to refresh.
						if (context instanceof ManageFragment) {
							((ManageFragment) context).setCartNum();
						}
						UiUtils.showToast(context, "添加成功");
					}else if(result == 3){
						//库存不足
						UiUtils.showToast(context, "庫存不足");
					}else if(result == 4){
						//超过限制
						String way =systemSetObj.optInt("shipWay") == 2?"門店自提":"国内直邮";	
						int limitNum=systemSetObj.optInt("shipWay") == 2?systemSetObj.optInt("storeLimitNum"):systemSetObj.optInt("overSeaLimitNum");	
						UiUtils.showToast(context, "超過"
								+ way+"的限量"
										+  limitNum + "件");
					}else if(result == 5){
						UiUtils.showToast(context, "對不起，該商品已搶光");
					}else if(result == 400){		
						// Result 400 blanks the stored user, so later cart clicks take the
						// not-logged-in branch. A dialog then offers to log in again.
						SharedPreferences myPre = context.getSharedPreferences(
								"userInfo", 0);
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setMessage("当前账号在其他设备登录或登录失效，请重新登录！");
						alertDialog.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									//尚未登录的情况下
									SharedPreferences afterLogin = context.getSharedPreferences(
											"afterLogin", 0);
									SharedPreferences.Editor editor = afterLogin
											.edit();
									// Writes buyCart under whichClass in afterLogin before opening
									// LoginActivity, the same steps as the not-logged-in branch of
									// the cart click.
									editor.putString("whichClass", "buyCart");
									editor.commit();
									Intent intent = new Intent(context, LoginActivity.class);
									context.startActivity(intent);
							}
						}).show();	
					}else if(result == 7){
						//直邮功能暂停开放，请重启APP或切换配送方式！
						UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
					}else if(result == 8){
						
						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
					}else{
						// Any other result code shows the server's msg text as it is.
						UiUtils.showToast(context, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					// A body that is not valid JSON is only logged, and no toast appears.
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * The context must be an Activity, because its Application is cast to MyApplication. When page
	 * is 0, getView shows a numbered tag image on every cell.
	 */
	public ProDetailTuijianAdapter(Context context, List<SearchBean> data, int cols, int page) {
		this.context = context;
		this.page = page;
		Resources res = context.getResources();
		baseUrl = res.getString(R.string.baseurl);
		appkey = res.getString(R.string.appkey);
		mList = data;
		mInflater = LayoutInflater.from(context);
		URLS = new String[mList.size()];
		for(int i = 0;i< data.size();i++){
			URLS[i] = data.get(i).tradeImg;
		}
		app = (MyApplication) ((Activity) context).getApplication();
		this.cols = cols;

		SharedPreferences myPre = context.getSharedPreferences(
				"mySystemPre", 0);
		String systemSet = myPre.getString(
				"systemSet", "");
		// An empty systemSet skips parsing and leaves systemSetObj null; a parse failure is
		// ignored and leaves it null as well.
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
		return position;
	}

	private static class ViewHolder {
		public LinearLayout bg_box;
		public RelativeLayout searchProImgBox;
		public ImageView tradeImg;
		public ImageView zhiyou_img;
		public ImageView tradeCart;
		public TextView introduce;
		public TextView price;
		public TextView priceOrigin;
		public RelativeLayout search_no_stock_img;
		public RelativeLayout search_is_zhiyou_img;
		public TextView discount_box;
		public ImageView no_stock_pic;
		public ImageView countryImg;
		public TextView countryName;
		public TagLayout pro_tags;
		public FrameLayout labelBox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The cart listener reads mList at this index when it is clicked, so it sees the list
		// contents at click time.
		final int cartId = position;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pro_detail_tuijian_item,
					null);
			viewHolder.countryImg = (ImageView) convertView
					.findViewById(R.id.countryImg);
			viewHolder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			viewHolder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
			viewHolder.zhiyou_img = (ImageView) convertView
					.findViewById(R.id.zhiyou_img);
			viewHolder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
			viewHolder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			viewHolder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
			viewHolder.discount_box = (TextView) convertView
					.findViewById(R.id.discount_box);
			viewHolder.searchProImgBox = (RelativeLayout) convertView
					.findViewById(R.id.searchProImgBox);
			viewHolder.bg_box = (LinearLayout) convertView
					.findViewById(R.id.result_item_bg);
			viewHolder.no_stock_pic = (ImageView) convertView
					.findViewById(R.id.no_stock_pic);
			viewHolder.pro_tags = (TagLayout) convertView
					.findViewById(R.id.pro_tags);
			viewHolder.search_no_stock_img = (RelativeLayout) convertView
					.findViewById(R.id.search_no_stock_img);
			viewHolder.search_is_zhiyou_img = (RelativeLayout) convertView
					.findViewById(R.id.search_is_zhiyou_img);
			viewHolder.labelBox = (FrameLayout) convertView
							.findViewById(R.id.labelBox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		// Labels are rebuilt on every bind because the cell may be recycled from another item.
		viewHolder.labelBox.removeAllViews();
		// Runs from the last label to the first, so the first label is added last and the
		// FrameLayout draws it on top.
		for (int i = goodsLabels.length() - 1; i >= 0; i--) {
			JSONObject labelItem = goodsLabels.optJSONObject(i);
			View groupView = mInflater
					.inflate(R.layout.label_item ,null);
			ImageView label_img = (ImageView) groupView
					.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) groupView
					.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) groupView
					.findViewById(R.id.zitijia);						
			// labelType 0 shows the two small HTML prices, priceOverseaVATTheir and priceAppTheir.
			// Any other type hides both and shows only the label image.
			if (labelItem.optInt("labelType") == 0) {
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				zhiyoujia.setText(Html
						.fromHtml("<small>"
								+ labelItem
										.optString("priceOverseaVATTheir")
								+ "</small>"));
				zitijia.setText(Html
						.fromHtml("<small>"
								+ labelItem.optString("priceAppTheir")
								+ "</small>"));
			} else {
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context)
					.load(labelItem.optString("labelImg"))
					.into(label_img);					
			viewHolder.labelBox.addView(groupView);
		}
		
		// When country is null, the country name and logo views are left untouched.
		if (mList.get(position).country != null) {
			viewHolder.countryName.setText(mList.get(position).country
					.optString("cnName") + "品牌");
			Picasso.with(context)
					.load(mList.get(position).country
							.optString("logo"))
					.into(viewHolder.countryImg);
		}

		viewHolder.discount_box.setVisibility(View.GONE);

		// An item counts as buyable when stock is positive and dropFlag is not 1. The cart click
		// checks the same test again before sending.
		if (mList.get(position).stock > 0
				&& mList.get(cartId).dropFlag != 1) {
			viewHolder.search_no_stock_img
					.setVisibility(View.GONE);
			viewHolder.tradeCart
					.setImageResource(R.drawable.ic_cart);
		} else {
			viewHolder.search_no_stock_img
					.setVisibility(View.VISIBLE);
			viewHolder.tradeCart
					.setImageResource(R.drawable.ic_cart_disable);
			// The sold-out picture depends on stockStore and stockStoreWp. Both at or below 0
			// gives qiangguang, and only stockStore positive gives xinkang. Only stockStoreWp
			// positive gives xinxiang, and both positive gives the combined picture. For example,
			// stockStore 3 and stockStoreWp 0 selects pic_middle_xinkang.
			if (mList.get(position).stockStore <= 0
					&& mList.get(position).stockStoreWp <= 0) {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_qiangguang);
			} else if (mList.get(position).stockStore > 0
					&& mList.get(position).stockStoreWp <= 0) {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinkang);
			} else if (mList.get(position).stockStore <= 0
					&& mList.get(position).stockStoreWp > 0) {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinxiang);
			} else {
				viewHolder.no_stock_pic
						.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
			}
		}
		viewHolder.pro_tags.removeAllViews();
		if (mList.get(position).promotionTags != null) {
			JSONArray newArr = null;
			// 如果超过三个标签，只显示前3个
			if (mList.get(position).promotionTags.length() > 3) {
				// Copies the first three into a new array, so the item's own promotionTags keeps
				// all its entries.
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
				UiUtils.addTag(context, viewHolder.pro_tags, newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// overseaFlag 1 shows the direct-mail badge, using the bonded-duty variant when
		// dutyFreeFlag is 1.
		if (mList.get(position).overseaFlag == 1) {
			viewHolder.search_is_zhiyou_img
					.setVisibility(View.VISIBLE);
			if(mList.get(position).dutyFreeFlag == 1){
				viewHolder.zhiyou_img
				.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			}else{
				viewHolder.zhiyou_img
						.setImageResource(R.drawable.tag_zhiyou_large);
			}
		} else {
			viewHolder.search_is_zhiyou_img
					.setVisibility(View.GONE);
		}
		
		// This block overrides the overseaFlag result above. On page 0 the badge is always shown
		// with the tag for the position, so position 0 gets tag_1 and position 5 gets tag_6. On
		// any other page the badge is hidden.
		if(page == 0){
			viewHolder.search_is_zhiyou_img
			.setVisibility(View.VISIBLE);
			Integer[] mThumbIds = new Integer[] {
					R.drawable.tag_1,
					R.drawable.tag_2,
					R.drawable.tag_3,
					R.drawable.tag_4,
					R.drawable.tag_5,
					R.drawable.tag_6
			};
			viewHolder.zhiyou_img
			.setImageResource(mThumbIds[position]);
		}else{
			viewHolder.search_is_zhiyou_img
			.setVisibility(View.GONE);
		}

		// Clears only the strike-through flag; the paint's other flags are kept.
		viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		// price is appended to an empty string to turn it into text.
		viewHolder.price.setText(mList.get(position).price + "");

		// The local image is set first, so a recycled cell drops the previous item's picture
		// before Picasso loads the new one.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).tradeImg;
		viewHolder.tradeImg.setTag(url);
		Picasso.with(context).load(url)
				.placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);

		viewHolder.introduce.setText(mList.get(position).tradeTitle);

		// isCanClick, set through setItemBg, decides the background and whether the cart icon gets
		// a listener. When it is false, the listener is cleared so a recycled cell keeps no old
		// one.
		if (isCanClick) {
			viewHolder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			viewHolder.tradeCart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Login state, token and userId are read again on each click, so a login made
					// after binding is picked up. token and userId are stored in fields that
					// sendHttpRequest reads.
					SharedPreferences myPre = context.getSharedPreferences(
							"userInfo", 0);
					String user = myPre.getString("user", "");
					token = myPre.getString("token", "");
					userId = myPre.getString("userId", "");
					if (!user.equals("")) {
						if (mList.get(cartId).stock > 0
								&& mList.get(cartId).dropFlag != 1) {
							long currentTime = System.currentTimeMillis();
							long timediff = currentTime - cartLastTime;
							// A click that comes too soon after the last sent request is dropped
							// without a toast. For example, a click at 1300 ms after one at 1000
							// ms gives 300, which is not over 400, so nothing is sent.
							if (timediff > cartDelayTime) {
								// Needs systemSetObj to be parsed, since shipWay is read from it.
								// quantity is fixed at 1 and promotionId at 0.
								sendHttpRequest(
										baseUrl
												+ "/user/shopping?userId="
												+ userId+"&appkey="+appkey
												+ "&quantity=1&shipWay="
												+ systemSetObj.optInt("shipWay")
												+ "&goodsId=" + mList.get(cartId).trade_id
												+ "&promotionId=0",
										add_cart_num, "PUT");
								// The timestamp is taken once the request thread has started, not
								// when the reply arrives.
								cartLastTime = System.currentTimeMillis();
							}
						} else {
							UiUtils.showToast(
									context, "該商品已被搶光咯~");
						}
					} else {
						// 尚未登录的情况下
						SharedPreferences afterLogin = context.getSharedPreferences(
								"afterLogin", 0);
						SharedPreferences.Editor editor = afterLogin.edit();
						editor.putString("whichClass", "buyCart");
						editor.commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				}
			});
		} else {
			viewHolder.bg_box.setBackgroundColor(0xffffffff);
			viewHolder.tradeCart.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * Read only in getView, so already bound cells keep their background and listener until they
	 * are bound again.
	 */
	public void setItemBg(Boolean canClick) {
		this.isCanClick = canClick;
	}

	/**
	 * address must already hold a query string, since the token is appended with an ampersand. num
	 * becomes the message what, and way is the HTTP method.
	 */
	public void sendHttpRequest(final String address, final int num,
			final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address + "&token=" + token);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Both timeouts are 8 seconds; a timeout throws and ends in the failure toast.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					// 下面对获取到的输入流进行读取
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					// Each request reads into its own response, and its lines are joined without
					// separators.
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					// A message is posted only when the whole body was read. On any exception
					// a failure toast is shown to the user.
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					// sendMessage moves the body to myHandler's thread, where views may be
					// touched.
					myHandler.sendMessage(message);

				} catch (Exception e) {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					if (connection != null) {
						// Runs after both success and failure, so the connection is released
						// either way.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
