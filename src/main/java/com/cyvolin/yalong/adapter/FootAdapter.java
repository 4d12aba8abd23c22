/*
 * Backs a swipe-menu list of the user's browsing footprint. Each CollectBean becomes either a date
 * header row or a product row showing its image, labels, stock state, promotion tags and price
 * block. getView binds recycled rows through ViewHolder and attaches click listeners that open
 * ProDetail or add one unit to the cart. A cart tap goes through sendHttpRequest, which runs the
 * request on a new thread and posts the response body to myHandler under add_cart_num. myHandler
 * reads the result code and shows a toast, an error alert that it hides 2000 ms later via
 * log_err_out, or a re-login dialog.
 */
package com.cyvolin.yalong.adapter;

import android.app.AlertDialog;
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
import com.cyvolin.yalong.bean.CollectBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.MyFoot;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.utils.SwipeMenuListView;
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

public class FootAdapter extends BaseAdapter {
    
    private LayoutInflater mInflater;
    private List<CollectBean> mList;
    /**
     * Image URL of each item, in list order as it was when the adapter was built; being static, it
     * is shared by all instances and replaced by each new adapter.
     */
    public static String[] URLS;
    private MyFoot context;
    private MyApplication app;
    private String userId = "";
    private String token = "";
    /**
     * Minimum gap in milliseconds between two accepted cart taps: with 400, a second tap 300 ms
     * after the first is dropped, while one 500 ms after is sent.
     */
    private long cartDelayTime = 400L;
    /**
     * Time of the last accepted cart tap, 0 until the first, so the first tap passes the interval
     * check.
     */
    private long cartLastTime = 0L;
    /**
     * Message codes: add_cart_num tags the cart response posted by sendHttpRequest, and
     * log_err_out tags the delayed message that hides the error alert.
     */
    private final int add_cart_num = 2;
    private final int log_err_out = 20;
    /**
     * Parsed from the stored systemSet string; stays null when that string is empty or not valid
     * JSON, and is read for shipWay and the purchase limits.
     */
    private JSONObject systemSetObj;
    private String baseUrl;
    private String appkey;
    
    /**
     * Keeps the given list itself rather than a copy, so later changes to it show on the next
     * getView; login and settings state are read only here, so changes made after construction are
     * not seen by this instance.
     */
    public FootAdapter(MyFoot context, List<CollectBean> list, SwipeMenuListView listView) {
        this.context = context;
        baseUrl = context.getResources().getString(R.string.baseurl);
        appkey = context.getResources().getString(R.string.appkey);
        app = (MyApplication) context.getApplication();
        mList = list;
        mInflater = LayoutInflater.from(context);
        URLS=new String[list.size()];
        for(int i=0;i<list.size();i++){
            URLS[i]=list.get(i).collect_img;
        }
        // 读取用户信息
        SharedPreferences myPre = context.getSharedPreferences("userInfo", 0);
        myPre.getString("user", "");
        // Token and user id go into every cart request; both stay empty strings when nothing is
        // stored.
        token = myPre.getString("token", "");
        userId = myPre.getString("userId", "");
		//获取系统参数
		SharedPreferences mySystemPre = context.getSharedPreferences("mySystemPre", 0);
		String systemSet = mySystemPre.getString("systemSet", "");
		// An empty string means no settings were saved, so parsing is skipped and systemSetObj
		// stays null.
		if(systemSet.length()!= 0){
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
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Child views are inflated and looked up only for a new row; a recycled row carries its
        // ViewHolder in its tag. Because rows are reused, each part below resets what an earlier
        // item may have set.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.collect_item, null);
            viewHolder.countryImg = (ImageView)convertView.findViewById(R.id.countryImg);
            viewHolder.countryName = (TextView)convertView.findViewById(R.id.countryName);
            viewHolder.tradeImg = (ImageView)convertView.findViewById(R.id.my_collect_img);
            viewHolder.zhiyou_img = (ImageView)convertView.findViewById(R.id.zhiyou_img);
            viewHolder.introduce = (TextView)convertView.findViewById(R.id.my_collect_title);
            viewHolder.price = (TextView)convertView.findViewById(R.id.my_collect_price);
            viewHolder.priceOrigin = (TextView)convertView.findViewById(R.id.my_collect_price_new);
            viewHolder.discount_box = (TextView)convertView.findViewById(R.id.discount_box);
            viewHolder.labelBox = (FrameLayout)convertView.findViewById(R.id.labelBox);
            viewHolder.timeBox = (LinearLayout)convertView.findViewById(R.id.timeBox);
            viewHolder.foot_time = (TextView)convertView.findViewById(R.id.foot_time);
            viewHolder.collect_item_box = (RelativeLayout)convertView.findViewById(R.id.collect_item_box);
            viewHolder.no_stock_img = (RelativeLayout)convertView.findViewById(R.id.no_stock_img);
            viewHolder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
            viewHolder.no_stock_pic = (ImageView)convertView.findViewById(R.id.no_stock_pic);
            viewHolder.is_zhiyou_img = (RelativeLayout)convertView.findViewById(R.id.is_zhiyou_img);
            viewHolder.tradeCart = (ImageView)convertView.findViewById(R.id.my_collect_cart);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		// Labels are rebuilt on every bind. Iterating backwards adds the last label first, so the
		// first array entry is added last and drawn on top in the FrameLayout.
		viewHolder.labelBox.removeAllViews();
		if (goodsLabels != null) {
			for (int i = goodsLabels.length() - 1; i >= 0; i--) {
				JSONObject labelItem = goodsLabels.optJSONObject(i);

				View groupView = mInflater.inflate(R.layout.label_item, null);
				ImageView label_img = (ImageView) groupView
						.findViewById(R.id.label_img);
				TextView zhiyoujia = (TextView) groupView
						.findViewById(R.id.zhiyoujia);
				TextView zitijia = (TextView) groupView
						.findViewById(R.id.zitijia);
				// Label type 0 shows two price texts taken from the label object; other types hide
				// them and show only the label image.
				if (labelItem.optInt("labelType") == 0){
					zhiyoujia.setVisibility(View.VISIBLE);
					zitijia.setVisibility(View.VISIBLE);
					zhiyoujia.setText(Html.fromHtml("<small>" + labelItem.optString("priceOverseaVATTheir") + "</small>"));
					zitijia.setText(Html.fromHtml("<small>" + labelItem.optString("priceAppTheir") + "</small>"));
				} else {
					zhiyoujia.setVisibility(View.GONE);
					zitijia.setVisibility(View.GONE);
				}
				
				Picasso.with(context).load(labelItem.optString("labelImg"))
						.into(label_img);
				viewHolder.labelBox.addView(groupView);
			}
		}
		if(mList.get(position).country != null){
        	viewHolder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");
  		  	Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
        }
        // Non-title items are product rows; title items hide the product box and show only the
        // date box.
        if(!mList.get(position).isTimeTitle){
        	viewHolder.collect_item_box.setVisibility(View.VISIBLE);
        	viewHolder.timeBox.setVisibility(View.GONE);
            String url = mList.get(position).collect_img;
            Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
            viewHolder.introduce.setText(mList.get(position).collect_title);
            // Out-of-stock rows show an overlay and the disabled cart icon. The overlay picture
            // depends on which of stockStore and stockStoreWp is positive, giving four cases:
            // neither, only stockStore, only stockStoreWp, or both.
            if (mList.get(position).stock <= 0) {
            	viewHolder.no_stock_img.setVisibility(View.VISIBLE);
            	viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
            	if(mList.get(position).stockStore <=0 && mList.get(position).stockStoreWp <=0){
            		viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_qiangguang);
            	}else if(mList.get(position).stockStore > 0 && mList.get(position).stockStoreWp <=0){
            		viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkang);
            	}else if(mList.get(position).stockStore <=0 && mList.get(position).stockStoreWp > 0){
            		viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinxiang);
            	}else{
            		viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkangxinxiang);
            	}
            }else{
            	viewHolder.no_stock_img.setVisibility(View.GONE);
            	viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);
            }
            viewHolder.pro_tags.removeAllViews();
            if(mList.get(position).promotionTags != null){
            	JSONArray newArr;
            	// At most three promotion tags are shown: with five tags, indexes 0 to 2 are
            	// copied into a new array and the rest are dropped, while three or fewer pass
            	// through unchanged.
            	if(mList.get(position).promotionTags.length()>3){
            		newArr= new JSONArray();
            		for(int i=0;i<3;i++){
            			try {
            				newArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
            			} catch (JSONException e) {
            				e.printStackTrace();
            			}
            		}
            	}else{
            		newArr=mList.get(position).promotionTags;
            	}
            	try {
            		UiUtils.addTag(context, viewHolder.pro_tags, newArr);
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
            // overseaFlag 1 shows the badge, with its image picked by dutyFreeFlag; any other
            // value hides the badge.
            if(mList.get(position).overseaFlag==1){
            	viewHolder.is_zhiyou_img.setVisibility(View.VISIBLE);
            	if(mList.get(position).dutyFreeFlag==1){
            		viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_small);
            	}else{
            		viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_small);
            	}
            }else{
            	viewHolder.is_zhiyou_img.setVisibility(View.GONE);
            }
            // Clears the strike-through and hides the discount box so that a recycled row does not
            // keep them from an earlier item; only case 1 sets the strike-through again.
            viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.discount_box.setVisibility(View.GONE);
            // With limitBuyFlag 1 the price layout is chosen by limitStatus; with 0 it depends on
            // whether a positive b2bOriginalPrice exists.
            if(mList.get(position).limitBuyFlag == 1){
        		switch(mList.get(position).limitStatus){
        		case 1://原价
        			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
        			// Prices are built as HTML: the two parts from UiUtils.divide are joined by a
        			// dot, and the currency sign and second part are shrunk by nested small tags.
        			viewHolder.priceOrigin.setText(Html.fromHtml("原價"+"<small><small>￥</small></small>"+ UiUtils.divide(mList.get(position).originalPrice)[0] + "."+ "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
        			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
        			viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);  
        			viewHolder.priceOrigin.setTextColor(0xFF858585);
        			viewHolder.discount_box.setVisibility(View.VISIBLE);
        			// Discount in tenths: a collect_price of 80 against an originalPrice of 100
        			// gives 80*10/100 = 8.0, shown as 8.0折.
        			viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).collect_price*10/mList.get(position).originalPrice)+"折");
        			break;
        		case 2://抢购价
        			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
        			viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 " 
        					+"<small><small>￥</small></small>"+ UiUtils.divide(mList.get(position).originalPrice)[0] + "."
        					+ "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
        			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."
        							+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
        			viewHolder.priceOrigin.setTextColor(0xFFF3A147);
        			viewHolder.discount_box.setVisibility(View.GONE);
        			// The text is set but the box stays hidden in this case; here the ratio is
        			// originalPrice over collect_price.
        			viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).originalPrice*10/mList.get(position).collect_price)+"折");
        			break;
        		case 3://b2b
        			// b2bOriginalPrice is a string that is parsed on each use; zero or a negative
        			// value hides the reference price and shows only collect_price.
        			if(Double.parseDouble(mList.get(position).b2bOriginalPrice) <=0){
        				viewHolder.priceOrigin.setVisibility(View.GONE);
        				viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
        			}else{
        				String textPrice="";
        				// When copywritingEnable is 0, copywritingText and a space are put before
        				// the reference price.
        				if(mList.get(position).copywritingEnable == 0){
        					textPrice = mList.get(position).copywritingText+" ";
        				}
        				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
        				viewHolder.priceOrigin.setText(Html.fromHtml(textPrice+" <small><small>￥</small></small>"+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] + "."+ "<small><small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1] + "</small></small>"));
        				viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
            			viewHolder.discount_box.setVisibility(View.VISIBLE);
            			// For example, a collect_price of 90 with a b2bOriginalPrice of 120 gives
            			// 90*10/120 = 7.5, shown as 7.5折.
            			viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).collect_price*10/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
        				viewHolder.priceOrigin.setTextColor(0xFFF3A147);
        			}
        			break;
        		}
        	}else if(mList.get(position).limitBuyFlag == 0){
        		// Same reference-price layout as case 3, used when the item has no limited-buy
        		// flag.
        		if(Double.parseDouble(mList.get(position).b2bOriginalPrice) <=0){
	    			viewHolder.priceOrigin.setVisibility(View.GONE);
	    			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
	    		}else{
	    			String textPrice="";
    				if(mList.get(position).copywritingEnable == 0){
    					textPrice = mList.get(position).copywritingText+" ";
    				}
	    			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
	    			viewHolder.priceOrigin.setText(Html.fromHtml(textPrice+" <small><small>￥</small></small>"+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] + "."+ "<small><small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1] + "</small></small>"));
	    			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0] + "."+ "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
        			viewHolder.discount_box.setVisibility(View.VISIBLE);
        			viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).collect_price*10/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
    				viewHolder.priceOrigin.setTextColor(0xFFF3A147);
	    		}
        	}
           // A title click records an item view with TCAgent, with the price cut to an int, then
           // opens ProDetail with the goods id as a string under proData. An image click opens the
           // same screen without recording.
           viewHolder.introduce.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                	double price = mList.get(position).collect_price;
                	TCAgent.onViewItem(mList.get(position).goodinfoId+"", "商品", mList.get(position).collect_title, (int) price);
                     Intent intent = new Intent(context, ProDetail.class);
                     Bundle bundle = new Bundle();
                     bundle.putString("proData", mList.get(position).goodinfoId+"");
                     intent.putExtras(bundle);
                     context.startActivity(intent);
                }
            });
           viewHolder.tradeImg.setOnClickListener(new View.OnClickListener(){
               @Override
               public void onClick(View arg0) {
                    Intent intent = new Intent(context, ProDetail.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("proData", mList.get(position).goodinfoId+"");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
               }
           });
           viewHolder.tradeCart.setOnClickListener(new View.OnClickListener(){
               @Override
               public void onClick(View arg0) {
            	//无库存或 dropFlag 为 1 时提示已抢光
           		if(mList.get(position).stock <= 0 || mList.get(position).dropFlag == 1){
           			UiUtils.showToast(context, "該商品已被搶光咯~");
           			return ;
           		}
           		// Taps within cartDelayTime of the last accepted tap are dropped; cartLastTime
           		// moves only when a request is actually sent.
           		long  nowTime = System.currentTimeMillis();
           		long interval = nowTime - cartLastTime;
           		if(interval > cartDelayTime){
           			// Adds one unit with promotionId 0 via PUT. shipWay comes from the stored
           			// settings, and sendHttpRequest appends the token.
           			sendHttpRequest(baseUrl+"/user/shopping?userId="+userId+"&appkey="+appkey+"&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="+mList.get(position).goodinfoId+"&promotionId=0",add_cart_num,"PUT");
           			cartLastTime = System.currentTimeMillis();
           		}
               }
          });
        }else {
        	viewHolder.collect_item_box.setVisibility(View.GONE);
        	viewHolder.timeBox.setVisibility(View.VISIBLE);
        	// footTime is split on dashes and needs at least three parts; a value a-b-c is shown
        	// as a年b月c日.
        	String[] time = mList.get(position).footTime.split("-");
        	viewHolder.foot_time.setText(time[0]+"年"+time[1]+"月"+time[2]+"日");
        }
        
        return convertView;
    }
	
	//handler处理消息
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The Handler is built with no arguments while the adapter is constructed, so it runs
			// on that thread's Looper. This hands the response body from the request thread to
			// code that touches views.
			switch (msg.what) {
			case add_cart_num:
				try{
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					// Result 0 marks the cart as changed in MyApplication and shows a toast. Every
					// other code except 400 shows an alert through MyFoot and queues log_err_out
					// to hide it after 2000 ms.
					if (result == 0) {
						app.setCartChange(true);
						UiUtils.showToast(context, "添加成功");
					}else if(result == 3){
						context.errorAlertShow("庫存不足");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message,2000);
					}else if(result == 4){
						String way;
						// shipWay 2 selects the store pickup wording and storeLimitNum; any other
						// value selects the domestic wording and overSeaLimitNum.
						if(systemSetObj.optInt("shipWay") == 2){
							way = "門店自提";
						}else{
							way = "国内直邮";
						}
						int limitNum;
						if(systemSetObj.optInt("shipWay") == 2){
							limitNum = systemSetObj.optInt("storeLimitNum");
						}else{
							limitNum = systemSetObj.optInt("overSeaLimitNum");
						}
						context.errorAlertShow("超過"+way+"的限量"+limitNum+"件");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message,2000);
					}else if(result == 5){
						context.errorAlertShow("對不起，該商品已搶光");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message,2000);
					}else if (result == 400) {
						SharedPreferences myPre = context
												.getSharedPreferences("userInfo", 0);
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(context)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface arg0,int arg1) {
												// Records in the afterLogin preferences where the
												// login was started from, before LoginActivity
												// opens.
												SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", 0);
												SharedPreferences.Editor editor = afterLogin.edit();
												//buyCart:添加购物车
									   			 editor.putString("whichClass","buyCart");
									   			 editor.commit();
												// 进入登录页面
												Intent intent = new Intent(context,LoginActivity.class);
												context.startActivity(intent);
											}
										}).show();
					} else if (result == 7) {
						context.errorAlertShow("抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message,2000);
					} else if (result == 8) {
						context.errorAlertShow("抱歉，該商品暫不支持直郵！");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message,2000);
						
					}else{
						// Any other code shows the server's msg text as the alert.
						context.errorAlertShow(jsonObject.optString("msg"));
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message,2000);
					}
				}catch (JSONException e) {
					// A body that is not JSON is only logged; no alert or toast is shown.
					e.printStackTrace();
				}
				break;
			case log_err_out:
				// Hides the alert shown for an earlier result. Each error queues its own hide, so
				// two quick errors each trigger one.
				context.errorAlertHide();
				break;
			}
		}
	};
	
	/**
	 * Runs the request on a new thread for each call and appends the token as a last query
	 * parameter, so address must already hold a query string. The response is read as UTF-8, its
	 * lines joined without separators, and posted to myHandler with what set to num. Any exception
	 * ends the thread without posting, so the handler gets nothing for that request.
	 */
	public void sendHttpRequest(final String address,final int num,final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address+"&token="+token);
					connection = (HttpURLConnection) url.openConnection();
					// 请求方式由调用方指定
					connection.setRequestMethod(way);
					// Connecting and reading each have an 8000 ms limit.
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
				} finally {
					// disconnect runs after both success and failure.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

    /**
     * Caches the child views of one collect_item row, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ImageView tradeCart;
		public RelativeLayout collect_item_box;
        public ImageView tradeImg;
        public ImageView zhiyou_img;
        public RelativeLayout is_zhiyou_img;
        public TextView introduce;
        public TextView price;
        public TextView priceOrigin; 
        public TextView discount_box;
        public FrameLayout labelBox;
        public RelativeLayout no_stock_img;
        public ImageView no_stock_pic; 
        public TextView foot_time; 
        public ImageView countryImg;
        public TextView countryName;
        public TagLayout pro_tags;
        public LinearLayout timeBox;
    }
}
