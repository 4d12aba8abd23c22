/*
 * Binds a list of ranked products to list rows. Each row gets its labels, promotion tags, stock
 * badge, shipping badge, price block and a sales or favourite count, and taps on the title or
 * image open the product detail screen while taps on the cart icon send an add-to-cart request.
 * The constructor reads string resources, the application object and a saved system-settings JSON
 * once, and getView reads those plus the live list on every bind. Cart requests run on a new
 * thread in sendHttpRequest, which hands the raw reply to myHandler, where handleMessage turns the
 * result code into a toast, a login prompt or a cart-changed flag on the application. cartLastTime
 * is one field for the whole adapter, so the cart throttle applies across all rows, not per row.
 */
package com.cyvolin.yalong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CollectBean;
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

/*********************************************************
 * 功能：排行页面的加载数据  
 *********************************************************/

public class RankAdapter extends BaseAdapter {
	/** 商品数据 */
	private List<CollectBean> mList;
	/** 储存基本上下文环境 */
	Context context;
	private LayoutInflater mInflater;

	/**
	 * Sized and filled once, in the constructor, from the image URLs of the list as given; it is
	 * static, so each new adapter replaces the array for every holder of the reference.
	 */
	public static String[] URLS;
	/**基本URL  */
	private String baseUrl;
	/**尾部验证  */
	private String appkey;
	/**分辨值  */
	private String way;

	/**
	 * Application object cast from the Activity; handleMessage sets its cart-changed flag after a
	 * successful add.
	 */
	private MyApplication app;
	 /********************** 设置加入购物车延时执行 **************************/
    private long cartDelayTime = 400;
	/**
	 * Time in milliseconds of the last cart request actually sent; starting at 0 lets the first
	 * tap always pass, since the current time is far above the 400 ms delay.
	 */
	private long cartLastTime = 0;
	/**********************************************************************/
	/** 加入购物车请求*/
    private final int add_cart_num = 2;
	/**用户系统设置的状态  */
	private JSONObject systemSetObj;

	/**
	 * The context must be an Activity, because its application is cast to MyApplication here and
	 * it is also used to start activities and show dialogs.
	 */
	public RankAdapter(Context context, List<CollectBean> list,String way) {
		this.context = context;
		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
		this.way=way;
		app = (MyApplication) ((Activity) context).getApplication();
		mList = list;
		this.mInflater = LayoutInflater.from(context);
		// Later changes to mList don't reach URLS, which keeps the size and order of the list
		// passed here.
		URLS = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			URLS[i] = list.get(i).collect_img;
		}
		 //获取系统设置get
		SharedPreferences preferences = context.getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
		// An empty string means nothing was saved, and then systemSetObj stays null; it also stays
		// null when the saved text is not valid JSON, because the parse error is swallowed.
		String systemSet = preferences.getString("systemSet", "");
		if (systemSet.length()!=0) {
			try {
				systemSetObj= new JSONObject(systemSet);
			} catch (Exception e) {}
		
		}
		
	}

	/**
	 * 计算个数
	 */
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
		// The position doubles as the id, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// position is copied into a final local for the listeners below; listeners are set anew on
		// every bind, so a recycled row always acts on the item it now shows.
		final int cartId = position;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.rank_item, null);
			// 获取单个商品的详细信息
			// 国家品牌的图标
			viewHolder.countryImg = (ImageView) convertView
					.findViewById(R.id.countryImg);
			//国家品牌的标题
			viewHolder.countryName = (TextView) convertView
					.findViewById(R.id.countryName);
			//商品的图片
			viewHolder.tradeImg = (ImageView) convertView
					.findViewById(R.id.my_collect_img);
			//商品的标题
			viewHolder.introduce = (TextView) convertView
					.findViewById(R.id.my_collect_title);
			//直邮的标识
			viewHolder.zhiyou_img = (ImageView) convertView
					.findViewById(R.id.zhiyou_img);
			//商品当前促销的价格
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.my_collect_price);
			//商品的折扣
			viewHolder.discount_box = (TextView) convertView
					.findViewById(R.id.discount_box);
			viewHolder.no_stock_pic = (ImageView) convertView
					.findViewById(R.id.no_stock_pic);
			//商品的具体标签
			viewHolder.pro_tags = (TagLayout) convertView
					.findViewById(R.id.pro_tags);
			//显示该商品没有促销情况的原价格
			viewHolder.priceOrigin = (TextView) convertView
					.findViewById(R.id.my_collect_price_new);
			//加入购物车
			viewHolder.tradeCart = (ImageView) convertView
					.findViewById(R.id.my_collect_cart);
			//商品的排名热度
			viewHolder.rankSales = (TextView) convertView
					.findViewById(R.id.rank_sales);
			//商品没有库存的标签的layout   抢光了
			viewHolder.no_stock_img = (RelativeLayout) convertView
					.findViewById(R.id.no_stock_img);
			//直邮的标签的layout
			viewHolder.search_is_zhiyou_img = (RelativeLayout) convertView
					.findViewById(R.id.search_is_zhiyou_img);
			//标签加载的layout
			viewHolder.labelBox = (FrameLayout)convertView.findViewById(R.id.labelBox);
			// The holder rides on the row's tag, so a recycled row skips all the findViewById
			// lookups above.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//该商品下的标签get
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		//删除原来的所有标签
		viewHolder.labelBox.removeAllViews();
		//添加新的标签
		for (int i = goodsLabels.length()-1;i>=0;i--) {
			//单个标签
			JSONObject labelItem= goodsLabels.optJSONObject(i);
			//标签的布局
			View groupView = mInflater.inflate(R.layout.label_item, null);
			//标签的图片
			ImageView label_img = (ImageView) groupView.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView) groupView.findViewById(R.id.zhiyoujia);
			//自提价
			TextView zitijia = (TextView) groupView.findViewById(R.id.zitijia);
			//标签类型为0时显示价格
			if (labelItem.optInt("labelType")==0) {
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				// optString yields an empty string for a missing key, so a label without these
				// prices shows empty small text rather than failing.
				zhiyoujia.setText(Html.fromHtml("<small>" + labelItem.optString("priceOverseaVATTheir") + "</small>"));
				zitijia.setText(Html.fromHtml("<small>" + labelItem.optString("priceAppTheir") + "</small>"));
			}else {
				//其他类型不显示价格
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			//标签的图片
			Picasso.with(context).load(labelItem.optString("labelImg")).into(label_img);
			// Labels are added from the last array entry to the first, and a FrameLayout draws
			// later children on top, so the first entry ends up topmost.
			viewHolder.labelBox.addView(groupView);
		}
		//国家的品牌
		if (mList.get(position).country != null) {
			viewHolder.countryName.setText(mList.get(position).country.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
		}
		// Tags are cleared even when promotionTags is null, so a recycled row never keeps another
		// item's tags.
		viewHolder.pro_tags.removeAllViews();
		//商品的促销标签
		if (mList.get(position).promotionTags != null) {
			JSONArray newArr=null;
			//如果促销标签大于3个 只显示前3个
			if (mList.get(position).promotionTags.length()>3) {
				// With five tags only indices 0, 1 and 2 are copied; with three or fewer the
				// original array is passed as it is.
				newArr = new JSONArray();
				for (int j = 0; j < 3; j++) {
					try {
						newArr.put(j, mList.get(position).promotionTags.optJSONObject(j));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}else {
				newArr = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context, viewHolder.pro_tags, newArr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// A fixed image is set before loading so the row does not keep the previous item's picture
		// while Picasso fetches the new one.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		//商品的图片
		String url = mList.get(position).collect_img;
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
		 //商品的标题
		viewHolder.introduce.setText(mList.get(position).collect_title);
		//库存小于等于0
		 if (mList.get(position).stock<=0) {
			 //抢光了显示
			 viewHolder.no_stock_img.setVisibility(View.VISIBLE);
			 // The icon only looks disabled; the cart tap handler checks stock again on its own.
			 viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			 // The badge picks one of four images from the two store stock counts: both at or
			 // below zero, only stockStore above zero, only stockStoreWp above zero, or both above
			 // zero.
			 if (mList.get(position).stockStore<=0 && mList.get(position).stockStoreWp<=0) {
				 viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_qiangguang);
			 }else if(mList.get(position).stockStore>0 && mList.get(position).stockStoreWp<=0){
				 viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkang);
			 }else if(mList.get(position).stockStore<=0 && mList.get(position).stockStoreWp>0){
				 viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinxiang);
			 }else{
				 viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkangxinxiang);
			 }
		 }else {
			  viewHolder.no_stock_img.setVisibility(View.GONE);
			  // Badge and icon are reset for in-stock items because the row may be recycled from a
			  // sold-out one.
			  viewHolder.tradeCart.setImageResource(R.drawable.ic_cart); 
		}
		 //跨境商品的标签 有直邮 非直邮
		 if (mList.get(position).overseaFlag==1) {
			
			 viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			 // Within overseas items, dutyFreeFlag 1 picks the duty-free variant of the badge; any
			 // other value picks the plain one.
			 if (mList.get(position).dutyFreeFlag==1) {
				 viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_small);
			 }else {
				 viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_small);
			 }
		 }else{
			 viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
		 }
		 
		 
		//去掉删除线
		viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		// Strike-through and the discount box are reset before the price branches, since only case
		// 1 turns strike-through on and several branches leave the discount hidden; without the
		// reset a recycled row would keep them.
		viewHolder.discount_box.setVisibility(View.GONE);
	
		if (mList.get(position).limitBuyFlag==1) {
			  // limitStatus picks the price style: 1 shows a struck original price with a
			  // discount, 2 shows a rush-buy original price with the discount box hidden, 3 uses
			  // the b2b price layout; any other value leaves the price views as the recycled row
			  // had them.
			  switch (mList.get(position).limitStatus) {
			   case 1:
				   viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				   //显示原价格
				   viewHolder.priceOrigin.setText(Html.fromHtml("原價<small><small>￥</small></small>" + UiUtils.divide(mList.get(position).originalPrice)[0] + "."
							+ "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
					//显示会员特价
				   viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
							+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
					//原价加删除线
				   viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				   viewHolder.priceOrigin.setTextColor(0xFF858585);
					//设置折扣
				   viewHolder.discount_box.setVisibility(View.VISIBLE);
				   // With collect_price 68 and originalPrice 100 this is 10*68/100 = 6.8, shown as
				   // 6.8折; %.1f rounds to one decimal.
				   viewHolder.discount_box.setText(String.format("%.1f", 10*(mList.get(position).collect_price)/mList.get(position).originalPrice)+"折");
				   break;
			   case 2:
				  
					//限时抢购
					viewHolder.priceOrigin.setVisibility(View.VISIBLE);
					viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>￥</small></small>" + UiUtils.divide(mList.get(position).originalPrice)[0] + "."
							+ "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
					//显示会员特价
					viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
							+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
					viewHolder.priceOrigin.setTextColor(0xFFF3A147);
					//折扣样式
					viewHolder.discount_box.setVisibility(View.GONE);
					viewHolder.discount_box.setText(String.format("%.1f", 10*(mList.get(position).originalPrice)/mList.get(position).collect_price)+"折");
				   break;
			   case 3:
				   // b2bOriginalPrice is a string parsed here, so it must hold a number; zero or
				   // below means no reference price, and only the current price is shown.
				   if (Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0) {
					    viewHolder.priceOrigin.setVisibility(View.GONE);
						viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
								+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
				   }else {
					    String price_quan;
					    // When copywritingEnable is 0 the copywritingText plus a space goes before
					    // the currency sign; any other value adds nothing.
					    if( mList.get(position).copywritingEnable == 0 ){
					    	price_quan = mList.get(position).copywritingText + " ";
					    }else{
					    	price_quan = "";
					    }
						viewHolder.priceOrigin.setVisibility(View.VISIBLE);
						viewHolder.priceOrigin.setText(Html.fromHtml(price_quan + " <small><small>￥</small></small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] + "."
								+ "<small><small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1] + "</small></small>"));
						viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
								+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
						//显示折扣
						viewHolder.discount_box.setVisibility(View.VISIBLE);
						// With b2bOriginalPrice "120" and collect_price 96 this is 10*96/120 =
						// 8.0, shown as 8.0折.
						viewHolder.discount_box.setText(String.format("%.1f", 10*(mList.get(position).collect_price)/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");

					    viewHolder.priceOrigin.setTextColor(0xFFF3A147);
				   }  
				   
				   break;
			   default:
				   break;
			  }
		  }else if (mList.get(position).limitBuyFlag==0) {
			      // limitBuyFlag 0 repeats the case 3 layout; flag values other than 0 and 1 run
			      // neither branch.
			      if (Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0){
			    	viewHolder.priceOrigin.setVisibility(View.GONE);
			    	viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
							+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
				   
			      }else {
			    	String price_quan;
			    	if( mList.get(position).copywritingEnable == 0 ){
					    price_quan = mList.get(position).copywritingText + " ";
					}else{
					   price_quan = "";
					}
			    	  viewHolder.priceOrigin.setVisibility(View.VISIBLE);
						viewHolder.priceOrigin.setText(Html.fromHtml(price_quan + " <small><small>￥</small></small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] + "."
								+ "<small><small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1] + "</small></small>"));
						viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
								+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
			    	  viewHolder.discount_box.setVisibility(View.VISIBLE);
			    	  viewHolder.discount_box.setText(String.format("%.1f", 10*(mList.get(position).collect_price)/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
					  viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			    	  
				  }
        }
		  //排名的热度
		 if (way.equals("sales")) {
			// way must not be null, as equals is called on it; any value other than sales shows
			// the same sales field under the favourite label.
			viewHolder.rankSales.setText("銷量"+mList.get(position).sales);  
		}else {
			viewHolder.rankSales.setText("收藏"+mList.get(position).sales); 
		}
		//监听收藏详情标题
		viewHolder.introduce.setOnClickListener(new OnClickListener() {
			@SuppressLint("UseValueOf")
			@Override
			public void onClick(View v) {
				/** 统计浏览商品事件 */
				double price = mList.get(cartId).collect_price;
				// The price is cast to int, which drops the fraction, so 99.9 is sent as 99.
				TCAgent.onViewItem(new StringBuilder(String.valueOf(mList.get(cartId).all_message)).toString(), "商品", mList.get(cartId).collect_title, (int) price);
				// ProDetail receives the whole item JSON text under the proData key.
				Intent intent = new Intent(context, ProDetail.class);
				Bundle bundle = new Bundle();
				// 发送键值对给子Activity
				bundle.putString("proData", mList.get(cartId).all_message);
				intent.putExtras(bundle);
				// 启动子Activity
				context.startActivity(intent);
			}
		});
		//详情图片
		viewHolder.tradeImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the same detail screen as the title tap but records no view event.
				Intent intent = new Intent(context, ProDetail.class);
				Bundle bundle = new Bundle();
				// 发送键值对给子Activity
				bundle.putString("proData", mList.get(cartId).all_message);
				intent.putExtras(bundle);
				// 启动子Activity
				context.startActivity(intent);
			}
		});
		//加入购物车图片
		viewHolder.tradeCart.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				//加入购物车响应事件，1要判断是否登录
				SharedPreferences my_sp_user = context.getSharedPreferences("userInfo", 0);
				// A non-empty user value counts as logged in; token and userId only feed the
				// request's query string.
				String user = my_sp_user.getString("user","");
				String token_new = my_sp_user.getString("token","");
				String userId = my_sp_user.getString("userId","");
				if (!user.equals("")) {
					//用户登录就加购物车
					if (mList.get(cartId).stock<=0) {
						UiUtils.showToast(context, "該商品已被搶光咯~");
					}else{
						// With cartDelayTime 400, taps at 1000 and 1300 ms differ by 300, so the
						// second is dropped without any message; cartLastTime moves only when a
						// request is really sent.
						long time = System.currentTimeMillis()-cartLastTime;
			            if (time>cartDelayTime) {
							// Sent as PUT with quantity 1, promotionId 0 and the shipWay from the
							// saved settings; the reply comes back to handleMessage under
							// add_cart_num.
							sendHttpRequest(baseUrl+"/user/shopping?userId="+userId+"&appkey="+appkey+"&token="+token_new+"&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="+mList.get(cartId).goodinfoId+"&promotionId=0", add_cart_num, "PUT");
							cartLastTime = System.currentTimeMillis();
						}
					}
				}else{
					 //保存儲存登陸後要進行的動作
				   	 SharedPreferences afterSp = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
				   	 Editor afterEdit = afterSp.edit();
				   	 // The marker is committed before LoginActivity starts, so it is already
				   	 // stored when that screen opens.
				   	 afterEdit.putString("whichClass", "buyCart");
				   	 afterEdit.commit();
					//用户没有登录则跳转到登录界面
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivity(intent);
				}
				}
			});
		return convertView;
	}

	/**
	 * Holds a row's child views so each is looked up once per inflated row; getView fills every
	 * field after inflating and reads them back from the row tag.
	 */
	private static class ViewHolder {
		//国家品牌的图标
		public ImageView countryImg;
		//国家品牌的标题
		public TextView countryName;
		//商品的图片
		public ImageView tradeImg;
		//商品的标题
		public TextView introduce;
		//直邮的标识
		public ImageView zhiyou_img;
		//商品当前促销的价格
		public TextView price;
		//商品的折扣
		public TextView discount_box;
		/**
		 * Image inside the sold-out layout, picked by getView from the two store stock counts.
		 */
		public ImageView no_stock_pic;
		//商品的具体标签
		public TagLayout pro_tags;
		//显示该商品没有促销情况的原价格
		public TextView priceOrigin;
		//加入购物车
		public ImageView tradeCart;
		//商品的排名热度
		public TextView rankSales;
		//商品没有库存的标签的layout   抢光了
		public RelativeLayout no_stock_img;
		//直邮的标签的layout
		public RelativeLayout search_is_zhiyou_img;
		/**
		 * Container that getView empties and refills with one inflated label view per goodsLabels
		 * entry.
		 */
		public FrameLayout labelBox;
	}
	
	/************------------http请求相关--------------------**************************/
	/**
	 * 用java原生的方法去联网获取返回数据
	 */
	public void sendHttpRequest(final String address,final int num,final String way) {
		// Each call starts its own thread, so overlapping requests can finish in any order; num
		// travels as Message.what so handleMessage can tell request kinds apart.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connect and read each time out after 8000 ms, ending in the failure toast
					// below.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// getInputStream throws for HTTP error statuses, so those reach the catch
					// block and show the network failure toast instead of a parsed result.
					InputStream in = connection.getInputStream();
					// 下面对获取到的输入流进行读取
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					// The body is passed to the handler in the Message, so each reply stays
					// with its own request.
					StringBuilder response = new StringBuilder();
					String line = null;
					// readLine drops line breaks, so a body spread over several lines is joined
					// into one string before parsing.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					//处理接受到的response
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// The toast is posted through myHandler so it runs on the handler's thread
					// rather than on this worker thread.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					if (connection != null) {
						// The connection is released whether the request succeeded or failed.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	/**
	 * 在Handler的handleMessage方法中处理返回结果并更新UI
	 */
	private Handler myHandler = new Handler() {
		// myHandler is created with no looper argument while the adapter is constructed, so it
		// runs on the creating thread, which must have a Looper.
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			// Only add_cart_num is handled; other what values are ignored.
			switch (msg.what) {
			case add_cart_num:
				try {
					String data = (String) msg.obj;
					jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// Result 0 means success: the toast confirms it and the application is told
					// the cart changed.
					if (result==0) {
						UiUtils.showToast(context, "添加成功");
						app.setCartChange(true);
					}else if (result==3) {
						UiUtils.showToast(context, "庫存不足");
					}else if (result==4) {
						String way;
						// shipWay 2 picks the store pickup wording and storeLimitNum; any other
						// value picks the overseas wording and overSeaLimitNum, so a store limit
						// of 5 reads 超過門店自提的限量5件.
						if (systemSetObj.optInt("shipWay")==2) {
							way="門店自提";
						}else {
							way="国内直邮";
						}
						int limit;
						if (systemSetObj.optInt("shipWay")==2) {
							limit=systemSetObj.optInt("storeLimitNum");
						}else {
							limit=systemSetObj.optInt("overSeaLimitNum");
						}
						UiUtils.showToast(context, "超過"+way+"的限量"+limit+"件");
					}else if (result==5) {
						UiUtils.showToast(context, "對不起，該商品已搶光");
					}else if (result==400) {
						//其他设备登录或登录失效
						SharedPreferences myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						Editor editorlogin = myPre.edit();
					            // Clearing user makes later cart taps treat the user as logged
					            // out, even if the dialog is dismissed without pressing the
					            // button.
					            editorlogin.putString("user", "");
				                editorlogin.commit();
				                //提示框
				            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
				                builder.setMessage("当前账号在其他设备登录或登录失效，请重新登录！");
				                //当确定离开时，转到登陆界面
				                builder.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
				            	    @Override
				            	    public void onClick(DialogInterface arg0, int arg1) {//回登界面的存储
				                    // Confirming saves the same buyCart marker as the logged-out
				                    // tap path before opening the login screen.
				                    SharedPreferences afterSp = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
				               	    Editor afterEdit = afterSp.edit();
				               	    afterEdit.putString("whichClass", "buyCart");
				               	    afterEdit.commit();
				            	    	Intent intent=new Intent(context, LoginActivity.class);
				               	        context.startActivity(intent);
				            	    }
				                });
				            	 builder.show();
					}else if (result==7) {
						UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
					}else if (result==8) {
						UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
					}else {
						// Any other code shows the server's msg field, or empty text when the
						// field is missing.
						UiUtils.showToast(context, jsonObject.optString("msg"));
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is only logged, so the user sees no message.
					e.printStackTrace();
				}
				break;
			}
		};
	};

}
