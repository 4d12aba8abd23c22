/*
 * Binds a list of product search results to recycled search_result_item rows and lets the user add
 * an item to the cart from a row. getView fills each row from its SearchBean: stock state, at most
 * three promotion tags, badge, price and discount text, and image labels, with a compact variant
 * when cols is 3. A cart click reads login data from the "userInfo" preferences and sends a
 * throttled PUT on a new thread through sendHttpRequest. The reply comes back through myHandler,
 * which updates the application's cart count or shows a message. The context must be an Activity,
 * because the constructor casts it, and the success path also casts it to ManageFragment.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.cyvolin.yalong.utils.DisplayUtil;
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

public class HomeGrideAdapter extends BaseAdapter {
    private Boolean mFirstIn;
    /**
     * Set by setItemBg and read by getView, which decides from it whether a row gets the clickable
     * background and cart listeners.
     */
    private Boolean isCanClick = true;
	private LayoutInflater mInflater;
	private List<SearchBean> mList;

	/**
	 * Static, so each new adapter replaces it with its own list of image URLs, one per item at
	 * construction time.
	 */
	public static String[] URLS;
	private int mStart, mEnd;
	private MyApplication app;
	/**
	 * A value of 3 selects the compact row layout in getView; any other value gives the wider
	 * layout.
	 */
	private int cols;
	Context context;
	private String baseUrl, appkey;
	/**
	 * userId and token are reloaded from preferences on each cart click; the worker thread in
	 * sendHttpRequest reads token when it builds the URL.
	 */
	private String userId="";
	private String token="";
	/**
	 * Parsed from the "systemSet" preference in the constructor; it stays null when that
	 * preference is empty or cannot be parsed.
	 */
	private JSONObject systemSetObj;
	/**
	 * Used as both the message.what tag and a case label in myHandler, so it must stay a
	 * compile-time constant.
	 */
	private final int add_cart_num = 2;
	/**
	 * Both cart buttons on every row share this throttle. Example: a request sent at t=1000 makes
	 * a click at 1300 (300 ms, not over 400) do nothing, while a click at 1401 sends again.
	 */
	private long cartDelayTime = 400;
	private long cartLastTime = 0;

	/**
	 * Holds the views found once when a row is inflated, so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		public TextView introduce;
		public TextView price;
		public ImageView tradeImg;
        public ImageView zhiyou_img;
		public ImageView tradeCart;
		public ImageView tradeCart1;
		public ImageView countryImg;
		public TextView countryName;
		public TextView priceOrigin;
		public RelativeLayout col3;
		public FrameLayout labelBox;
		public TextView discount_box;
		public TextView discount_box1;
		public RelativeLayout searchProImgBox;
		public LinearLayout bg_box;
		public ImageView no_stock_pic;
		public TagLayout pro_tags;
        public RelativeLayout search_is_zhiyou_img;
        public RelativeLayout search_no_stock_img;
	}

	/**
	 * Keeps the given list itself, so getCount follows later changes to it, but URLS is filled
	 * only here.
	 */
	public HomeGrideAdapter(Context context, List<SearchBean> data, int cols) {
		this.context = context;
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
		mList = data;
		mInflater = LayoutInflater.from(context);
		URLS = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			URLS[i] = data.get(i).tradeImg;
		}
		app = (MyApplication) ((Activity) context).getApplication();
		this.cols = cols;
		SharedPreferences myPre;
		myPre = context.getSharedPreferences("mySystemPre", 0);
		String systemSet = myPre.getString("systemSet", "");
		// An empty string means no setting was saved; parse errors are ignored.
		if (systemSet.length() != 0) {//有
			try {
				this.systemSetObj = new JSONObject(systemSet);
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
		// The row position doubles as the item id.
		return position;
	}

	/**
	 * Rows are recycled, so each view this method may show or change is first reset (discount
	 * boxes, strike-through, tags, labels) before the item's own state is applied.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Index captured by the cart listeners to look up the item when clicked.
		final int cartId = position;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			holder.countryImg = (ImageView) convertView
					.findViewById(R.id.countryImg);
			holder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			holder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
			holder.zhiyou_img = (ImageView) convertView
                    .findViewById(R.id.zhiyou_img);
			holder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
            holder.col3 = (RelativeLayout) convertView.findViewById(R.id.col3);
            holder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
            holder.tradeCart1 = (ImageView) convertView.findViewById(R.id.search_result_cart1);
			holder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
			holder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			holder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
			holder.discount_box = (TextView) convertView
					.findViewById(R.id.discount_box);
			holder.discount_box1 = (TextView) convertView
					.findViewById(R.id.discount_box1);
			holder.searchProImgBox = (RelativeLayout) convertView.findViewById(R.id.searchProImgBox);
			holder.bg_box = (LinearLayout) convertView.findViewById(R.id.result_item_bg);
			holder.no_stock_pic = (ImageView) convertView.findViewById(R.id.no_stock_pic);
			holder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
            holder.search_no_stock_img = (RelativeLayout) convertView.findViewById(R.id.search_no_stock_img);
            holder.search_is_zhiyou_img = (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (mList.get(position).country != null) {
			holder.countryName.setText(mList.get(position).country
					.optString("cnName")
					+ "品牌");
			Picasso.with(context)
					.load(mList.get(position).country.optString("logo"))
					.into(holder.countryImg);
		}
		// Hidden first because a recycled row may still show a previous item's discount; the price
		// branches below turn them back on.
		holder.discount_box.setVisibility(View.GONE);
		holder.discount_box1.setVisibility(View.GONE);

		// An item counts as in stock only when stock is above zero and dropFlag is not 1;
		// otherwise the sold-out overlay and disabled cart icons are shown.
		if(mList.get(position).stock > 0 && mList.get(cartId).dropFlag != 1){
            holder.search_no_stock_img.setVisibility(View.GONE);
            holder.tradeCart.setImageResource(R.drawable.ic_cart);
            holder.tradeCart1.setImageResource(R.drawable.ic_cart);
		}else{
            //缺货
            holder.search_no_stock_img.setVisibility(View.VISIBLE);
            holder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
            holder.tradeCart1.setImageResource(R.drawable.ic_cart_disable);
			// Chooses the overlay picture from the two store stocks. Example: stockStore=2 and
			// stockStoreWp=0 takes the second branch.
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

		// Cleared on each bind so tags from a recycled row's earlier item are not kept.
		holder.pro_tags.removeAllViews();
		if(mList.get(position).promotionTags != null){
			JSONArray newArr;
			// Only the first three promotion tags are shown. Example: five tags are copied into
			// indices 0 to 2 of a new array.
			if(mList.get(position).promotionTags.length() > 3){
				newArr = new JSONArray();
				for(int i = 0; i < 3; i ++){
					try {
						newArr.put(i,mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				newArr = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context, holder.pro_tags, newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


        // overseaFlag controls whether the badge container shows; dutyFreeFlag picks which badge
        // image it uses.
        if(mList.get(position).overseaFlag == 1){
            holder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
            if(mList.get(position).dutyFreeFlag == 1){
                holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
            }else{
                holder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
            }
        }else{
            holder.search_is_zhiyou_img.setVisibility(View.GONE);
        }

		// Clears strike-through left by limitStatus 1 on a recycled row; only that case sets it
		// again.
		holder.priceOrigin.getPaint().setFlags(holder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		if(mList.get(position).limitBuyFlag == 1){
			switch(mList.get(position).limitStatus){
				// The two parts from UiUtils.divide are joined with a dot, and the second part is
				// shrunk by nested small tags. The discount is price*10/originalPrice to one
				// decimal. Example: price 68 and originalPrice 85 give 680/85 = 8.0.
				case 1 :
					holder.priceOrigin.setVisibility(View.VISIBLE);
					holder.priceOrigin.setText(Html
							.fromHtml("原價"+"<small><small>￥</small></small>"+ (UiUtils.divide(mList.get(position).originalPrice)[0]) + "."+ "<small><small>" + (UiUtils.divide(mList.get(position).originalPrice)[1]) +"</small></small>"));
					holder.price.setText(Html
							.fromHtml(UiUtils.divide(mList.get(position).price)[0]+ "."+ "<small><small>" + (UiUtils.divide(mList.get(position).price)[1]) +"</small></small>"));
					holder.priceOrigin.getPaint().setFlags(
							holder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.priceOrigin.setTextColor(0xFF858585);

					holder.discount_box.setVisibility(View.VISIBLE);
					holder.discount_box.setText(String.format("%.1f",(mList.get(position).price * 10.0) / mList.get(position).originalPrice)+ "折");

					holder.discount_box1.setVisibility(View.VISIBLE);
					holder.discount_box1.setText(String.format("%.1f",(mList.get(position).price * 10.0) / mList.get(position).originalPrice)+ "折");
					break;
				// Orange original-price text; the discount boxes stay hidden even though their
				// text is set from originalPrice*10/price.
				case 2 :
					holder.priceOrigin.setVisibility(View.VISIBLE);
					holder.priceOrigin.setText(Html
							.fromHtml("搶購價 "+"<small><small>￥</small></small>"+(UiUtils.divide(mList.get(position).originalPrice)[0])+"."+ "<small><small>" + (UiUtils.divide(mList.get(position).originalPrice)[1]) +"</small></small>"));
					holder.price.setText(Html
							.fromHtml(UiUtils.divide(mList.get(position).price)[0]+ "."+ "<small><small>" + (UiUtils.divide(mList.get(position).price)[1]) +"</small></small>"));
					holder.priceOrigin.setTextColor(0xFFF3A147);

					holder.discount_box.setVisibility(View.GONE);
					holder.discount_box.setText(String.format("%.1f",(mList
							.get(position).originalPrice * 10.0) / mList.get(position).price)
							+ "折");

					holder.discount_box1.setVisibility(View.GONE);
					holder.discount_box1.setText(String.format("%.1f",(mList
							.get(position).originalPrice * 10.0) / mList.get(position).price)
							+ "折");
					break;
				case 3 :
					// b2bOriginalPrice is a string and must parse as a number, or
					// Double.parseDouble throws. A value of zero or less shows only the current
					// price.
					if(Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0){
						holder.priceOrigin.setVisibility(View.GONE);
						holder.price.setText(Html
								.fromHtml(UiUtils.divide(mList.get(position).price)[0]+ "."+ "<small><small>" + (UiUtils.divide(mList.get(position).price)[1]) +"</small></small>"));
					}else {
						String textPrice = "";
						// When copywritingEnable is 0, copywritingText plus a space is put before
						// the original price.
						if(mList.get(position).copywritingEnable == 0){
							textPrice = mList.get(position).copywritingText + " ";
						}
						holder.priceOrigin.setVisibility(View.VISIBLE);
						holder.priceOrigin
								.setText(Html
										.fromHtml(textPrice + " <small><small>￥</small></small>"
												+ (UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]) + "."+ "<small><small>" + (UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]) +"</small></small>"));
						holder.price.setText(Html
								.fromHtml(UiUtils.divide(mList.get(position).price)[0]+ "."+ "<small><small>" + (UiUtils.divide(mList.get(position).price)[1]) +"</small></small>"));
						holder.discount_box.setVisibility(View.VISIBLE);
						// Example: price 45 and b2bOriginalPrice 60 give 450/60 = 7.5.
						holder.discount_box.setText(String.format("%.1f",(mList.get(position).price * 10)
								/ Double.parseDouble(mList.get(position).b2bOriginalPrice)) + "折");
						holder.discount_box1.setVisibility(View.VISIBLE);
						holder.discount_box1.setText(String.format("%.1f",(mList.get(position).price * 10)
								/ Double.parseDouble(mList.get(position).b2bOriginalPrice)) + "折");
						holder.priceOrigin.setTextColor(0xFFF3A147);
					}
					break;
			}
		}else if(mList.get(position).limitBuyFlag == 0){
			if(Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0){
				holder.priceOrigin.setVisibility(View.GONE);
				holder.price.setText(Html
						.fromHtml(UiUtils.divide(mList.get(position).price)[0]+ "."+ "<small><small>" + (UiUtils.divide(mList.get(position).price)[1]) +"</small></small>"));
			}else {
				String textPrice = "";
				if(mList.get(position).copywritingEnable == 0){
					textPrice = mList.get(position).copywritingText + " ";
				}
				holder.priceOrigin.setVisibility(View.VISIBLE);
				holder.priceOrigin
						.setText(Html
								.fromHtml(textPrice + " <small><small>￥</small></small>"
										+ (UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]) + "."
										+ "<small><small>" + (UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]) +"</small></small>"));
				holder.price.setText(Html
						.fromHtml(UiUtils.divide(mList.get(position).price)[0]+ "."+ "<small><small>" + (UiUtils.divide(mList.get(position).price)[1]) +"</small></small>"));

				holder.discount_box.setVisibility(View.VISIBLE);
				holder.discount_box.setText(String.format("%.1f",(mList
						.get(position).price * 10)
						/ Double.parseDouble(mList.get(position).b2bOriginalPrice))
						+ "折");

				holder.discount_box1.setVisibility(View.VISIBLE);
				holder.discount_box1.setText(String.format("%.1f",(mList
						.get(position).price * 10)
						/ Double.parseDouble(mList.get(position).b2bOriginalPrice))
						+ "折");
				holder.priceOrigin.setTextColor(0xFFF3A147);
			}
		}
		// The fixed image shows at once so a recycled row does not keep the old picture while
		// Picasso loads the new URL.
		holder.tradeImg.setImageResource(R.drawable.testtrade);
		Object obj = mList.get(position).tradeImg;
		holder.tradeImg.setTag(obj);
		Picasso.with(context).load(mList.get(position).tradeImg)
				.placeholder(R.drawable.zheng_zhangwei).into(holder.tradeImg);
		holder.introduce.setText(mList.get(position).tradeTitle);
		// Compact layout: the image, its box and the label box all get the same computed height,
		// and discount_box and tradeCart are hidden.
		if(cols==3){
			 RelativeLayout.LayoutParams paraImg = (RelativeLayout.LayoutParams) holder.tradeImg.getLayoutParams();
			 paraImg.height = DisplayUtil.px2dip(180, (float) 0.5);
			 holder.tradeImg.setLayoutParams(paraImg);

             holder.search_is_zhiyou_img.setPadding(0, 0, 0, 0);

			 holder.discount_box.setVisibility(View.GONE);
			 holder.tradeCart.setVisibility(View.GONE);

			 LinearLayout.LayoutParams paraRela = (LinearLayout.LayoutParams) holder.searchProImgBox.getLayoutParams();
			 paraRela.height = DisplayUtil.px2dip(180, (float) 0.5);
			 holder.searchProImgBox.setLayoutParams(paraRela);

			 FrameLayout.LayoutParams paraLabelBox = (FrameLayout.LayoutParams) holder.labelBox.getLayoutParams();
			 paraLabelBox.height = DisplayUtil.px2dip(180, (float) 0.5);
			 holder.labelBox.setLayoutParams(paraLabelBox);

			 // goodsLabels must not be null, since its length is read.
			 JSONArray goodsLabels =  mList.get(position).goodsLabels;
			 holder.labelBox.removeAllViews();
			 // Walks from last to first, so the first label is added last and FrameLayout draws it
			 // on top.
			 for(int i = goodsLabels.length() - 1;i >= 0;i --){
				 JSONObject labelItem = goodsLabels.optJSONObject(i);
				 View groupView = mInflater.inflate(R.layout.label_item, null);
				 ImageView label_img = (ImageView) groupView
						 .findViewById(R.id.label_img);
				 TextView zhiyoujia = (TextView) groupView
						 .findViewById(R.id.zhiyoujia);
				 TextView zitijia = (TextView) groupView
						 .findViewById(R.id.zitijia);
				 // Only labels with labelType 0 show the two price texts; other types show just
				 // the image.
				 if(labelItem.optInt("labelType") == 0){
					 zhiyoujia.setVisibility(View.VISIBLE);
					 zitijia.setVisibility(View.VISIBLE);
					 zhiyoujia.setText(Html.fromHtml("<small>" +labelItem.optString("priceOverseaVATTheir") + "</small>"));
					 zitijia.setText(Html.fromHtml("<small>" +labelItem.optString("priceAppTheir") + "</small>"));
				 }else{
					 zhiyoujia.setVisibility(View.GONE);
					 zitijia.setVisibility(View.GONE);
				 }
				 Picasso.with(context)
						 .load(labelItem.optString("labelImg")).into(label_img);
				 holder.labelBox.addView(groupView);
			 }
			 holder.col3.setVisibility(View.VISIBLE);
		 }else{
			 // Wide layout: the same labels, but the prices are plain text at size 14 (in sp, as
			 // setTextSize(float) uses sp).
			 holder.col3.setVisibility(View.GONE);
			 JSONArray goodsLabels =  mList.get(position).goodsLabels;
			 holder.labelBox.removeAllViews();
			 for(int i = goodsLabels.length() - 1;i >= 0;i --){
				 JSONObject labelItem = goodsLabels.optJSONObject(i);
				 View groupView = mInflater.inflate(R.layout.label_item, null);
				 ImageView label_img = (ImageView) groupView
						 .findViewById(R.id.label_img);
				 TextView zhiyoujia = (TextView) groupView
						 .findViewById(R.id.zhiyoujia);
				 TextView zitijia = (TextView) groupView
						 .findViewById(R.id.zitijia);
				 if(labelItem.optInt("labelType") == 0){
					 zhiyoujia.setVisibility(View.VISIBLE);
					 zitijia.setVisibility(View.VISIBLE);
					 zhiyoujia.setTextSize(14);
					 zitijia.setTextSize(14);
					 zhiyoujia.setText(labelItem.optString("priceOverseaVATTheir"));
					 zitijia.setText(labelItem.optString("priceAppTheir"));
				 }else{
					 zhiyoujia.setVisibility(View.GONE);
					 zitijia.setVisibility(View.GONE);
				 }
				 Picasso.with(context)
						 .load(labelItem.optString("labelImg")).into(label_img);
				 holder.labelBox.addView(groupView);
			 }
		}
		

		// When rows are not clickable, listeners are removed below, so recycled rows drop the ones
		// set while clickable.
		if(isCanClick){
			holder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			// Without a saved user, "buyCart" is stored under "whichClass" in the "afterLogin"
			// preferences before LoginActivity starts. A sold-out item shows a message and sends
			// nothing. Otherwise a throttled PUT is sent for one unit with shipWay from
			// systemSetObj and promotionId 0; the token is appended later.
			holder.tradeCart.setOnClickListener(new View.OnClickListener() {// 添加購物車

				@Override
				public void onClick(View arg0) {
					SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
					String user = myPre.getString("user", "");
					token = myPre.getString("token", "");
					userId = myPre.getString("userId", "");
					if (user.equals("")){//沒登錄不成功
						SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = afterLogin.edit();
						editor.putString("whichClass", "buyCart");
						editor.commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else if(mList.get(cartId).stock <= 0 || mList.get(cartId).dropFlag == 1) {
						UiUtils.showToast(context, "該商品已被搶光咯~");
					}else{
						long time = System.currentTimeMillis() - cartLastTime;
						if (time > cartDelayTime){
							sendHttpRequest(baseUrl
									+ "/user/shopping?userId=" + userId
									+ "&appkey=" + appkey + "&quantity=1" + "&shipWay="+systemSetObj.optInt("shipWay") +"&goodsId="
									+ mList.get(cartId).trade_id
									+ "&promotionId=0",add_cart_num,"PUT");
							// Stamped right after the thread starts, so the throttle counts from
							// the click that sent, not from the reply.
							cartLastTime = System.currentTimeMillis();
						}
					}
				}
			});
			// Same steps as tradeCart, sharing userId, token and the throttle with it.
			holder.tradeCart1.setOnClickListener(new View.OnClickListener() {// 添加購物車

				@Override
				public void onClick(View v) {
					SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
					String user = myPre.getString("user", "");
					token = myPre.getString("token", "");
					userId = myPre.getString("userId", "");
					if (user.equals("")){//沒登錄不成功
						SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = afterLogin.edit();
						editor.putString("whichClass", "buyCart");
						editor.commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else if(mList.get(cartId).stock <= 0 || mList.get(cartId).dropFlag == 1) {
						UiUtils.showToast(context, "該商品已被搶光咯~");
					}else{
						long time = System.currentTimeMillis() - cartLastTime;
						if (time > cartDelayTime){
							sendHttpRequest(baseUrl
									+ "/user/shopping?userId=" + userId
									+ "&appkey=" + appkey + "&quantity=1" + "&shipWay="+systemSetObj.optInt("shipWay") +"&goodsId="
									+ mList.get(cartId).trade_id
									+ "&promotionId=0",add_cart_num,"PUT");
							cartLastTime = System.currentTimeMillis();
						}
					}
				}
			});
		}else{
			holder.bg_box.setBackgroundColor(Color.WHITE);
			holder.tradeCart.setOnClickListener(null);
			holder.tradeCart1.setOnClickListener(null);
		}
        
		return convertView;
	}

    /**
     * Rows already on screen keep their listeners and background until getView binds them again.
     */
    public void setItemBg(Boolean canClick){
        isCanClick = canClick;
    }


    /**
     * Each call starts its own thread. num becomes the reply message's what, and way is the HTTP
     * method. If any step throws, nothing is posted to myHandler, so the user gets no message.
     */
    public void sendHttpRequest(final String address, final int num,final String way) {//添加购物车请求
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                	// token is read here on the worker thread, so a click's value is the one used
                	// unless another click changes it first.
                	URL url = new URL(address + "&token=" + token);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    // Connect and read each time out after 8 seconds.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    // HttpURLConnection throws here for HTTP error statuses, which ends in the
                    // empty catch.
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, "UTF-8"));
                    // Each request reads into its own buffer and hands the text to the handler
                    // with its message, so overlapping requests keep their replies apart.
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so lines are joined with nothing between them;
                    // this suits a JSON body.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = num;
                    message.obj = response.toString();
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
     * Created with the Looper of the thread that builds the adapter, so the adapter must be built
     * on the UI thread for the toasts, dialog and ManageFragment call in handleMessage.
     */
    private Handler myHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case add_cart_num:
                    try {
                        String data = (String) msg.obj;
                        JSONObject jsonObject = new JSONObject(data);
                        // The server's result code picks the response. 0 updates the app's cart
                        // total and change flag, refreshes the count on the ManageFragment context
                        // and confirms. Other codes show a specific message; unknown codes show
                        // the server's msg.
                        int result = jsonObject.optInt("result");
                        if (result == 0) {
                            app.setAllCartNum(jsonObject.optInt("total"));
                            app.setCartChange(true);
                            ((ManageFragment) context).setCartNum();
                            UiUtils.showToast(context, "添加成功");
                        }else if (result == 3) {
                            UiUtils.showToast(context, "庫存不足");
                        }else if(result == 4 ){
                            String way = "門店自提";
                            if(systemSetObj.optInt("shipWay") == 2){
                                way = "門店自提";
                            }else{
                                way = "国内直邮";
                            }
                            // The limit shown depends on shipWay. Example: shipWay 2 with
                            // storeLimitNum 5 shows a limit of 5; any other shipWay uses
                            // overSeaLimitNum.
                            int i = 0;
                            if(systemSetObj.optInt("shipWay") == 2){
                                i = systemSetObj.optInt("storeLimitNum");
                            }else{
                                i = systemSetObj.optInt("overSeaLimitNum");
                            }
                            UiUtils.showToast(context, "超過"+way+"的限量"+i+"件");
                        }else if(result == 5){//商品已搶光
                            UiUtils.showToast(context, "對不起，該商品已搶光");
                        }  else if (result == 400) {
                            // Clears the saved user first, so the next cart click goes to login
                            // even if the dialog is dismissed.
                            SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorlogin = myPre.edit();
                            editorlogin.putString("user", "");
                            editorlogin.commit();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("当前账号在其他设备登录或登录失效，请重新登录！");
                            builder.setPositiveButton("重新登录",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);

                                            SharedPreferences.Editor editor = afterLogin.edit();
                                            // Records "buyCart" in the "afterLogin" preferences,
                                            // as the not-logged-in click path does.
                                            editor.putString("whichClass", "buyCart");
                                            editor.commit();
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            context.startActivity(intent);
                                        }
                                    });
                            builder.show();
                        } else if(result == 7){
                            UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
                        } else if(result == 8){
                            UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
                        } else {
                            UiUtils.showToast(context,
                                    jsonObject.optString("msg"));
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

}
