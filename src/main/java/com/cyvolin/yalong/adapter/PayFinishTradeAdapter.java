/*
 * Shows a grid of product cards on the PayFinish screen and lets the user open a product or add it
 * to the shopping cart. The constructor reads the base URL and app key from resources, and reads
 * the user and system settings from SharedPreferences. getView binds each SearchBean to a recycled
 * ViewHolder, and the isCanClick flag decides whether the row listeners are attached. A cart tap
 * calls sendHttpRequest, which does a PUT on a worker thread and hands the response body to
 * myHandler. myHandler reads the result code and shows a toast or an alert on the PayFinish
 * activity. For alerts it queues a delayed second message that hides the alert again.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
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
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.PayFinish;
import com.cyvolin.yalong.ui.ProDetail;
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

public class PayFinishTradeAdapter extends BaseAdapter {
	
	/**
	 * Typed as PayFinish rather than a plain Context, because the handler calls errorAlertShow and
	 * errorAlertHide on it.
	 */
	private PayFinish context;
	private List<SearchBean> mList;
	private LayoutInflater mInflater;
	
	/**
	 * Message codes for myHandler: add_cart_num carries a cart response body, and log_err_out
	 * hides the error alert two seconds after it was shown.
	 */
	private final int add_cart_num= 2;
	private final int log_err_out= 20;
	/**
	 * Read by getView on every bind, so a change through setItemBg only affects rows bound after
	 * it.
	 */
	private Boolean isCanClick = true;
	
	private String baseUrl;
	private String appkey;
	private String token;
	private int userId= -1;
    private MyApplication app;
    private JSONObject systemSetObj;
	/**
	 * Static, so each new adapter replaces the array; it holds one tradeImg URL per list item, in
	 * list order.
	 */
	public static String[] URLS;
	
	/**
	 * Minimum gap in milliseconds between two cart requests; cartLastTime holds the time of the
	 * last request sent.
	 */
	private long cartDelayTime= 400;
    private long cartLastTime= 0;
    
	//构造方法
	public PayFinishTradeAdapter(PayFinish context, List<SearchBean> list, WrapGridView tradeGirdView) {
		this.context = context;
		this.baseUrl = context.getResources().getString(R.string.baseurl);
		this.appkey = context.getResources().getString(R.string.appkey);
		this.app= (MyApplication) context.getApplication();
		this.mList = list;
		this.mInflater = LayoutInflater.from(context);
		// The array is sized from the list at construction time only; later changes to the list do
		// not resize it.
		URLS = new String[list.size()];
		for(int i=0; i<list.size(); i++){
			URLS[i] = list.get(i).tradeImg;
		}
		
		SharedPreferences myPre= context.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		String user = myPre.getString("user", "");
		token= myPre.getString("token", "");
		
		// When "user" is missing, the stored default is an empty string, so the JSON parse throws
		// and userId keeps its initial -1.
		try {
			userId= new JSONObject(user).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
        SharedPreferences systemPre= context.getSharedPreferences("mySystemPre", Activity.MODE_PRIVATE);
		String systemSet= systemPre.getString("systemSet", "");
        // systemSetObj stays null when the preference is empty or cannot be parsed as JSON.
        if(systemSet.length()!=0){
        	try {
        		systemSetObj = new JSONObject(systemSet);
			} catch (Exception e) {}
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A final copy of the position, so the click listeners created below can capture it.
		final int cartId= position;
		
		// A new row is inflated once and its child views are cached in a ViewHolder tag; recycled
		// rows reuse the tag and skip the findViewById calls.
		if(convertView==null){
			viewHolder= new ViewHolder();
			
			convertView= mInflater.inflate(R.layout.search_result_item, null);
			viewHolder.countryImg= (ImageView) convertView.findViewById(R.id.countryImg);
			viewHolder.countryName= (TextView) convertView.findViewById(R.id.countryName);
			viewHolder.tradeImg= (ImageView) convertView.findViewById(R.id.search_result_img);
			viewHolder.tradeCart= (ImageView) convertView.findViewById(R.id.search_result_cart);
			viewHolder.zhiyou_img= (ImageView) convertView.findViewById(R.id.zhiyou_img);
			viewHolder.introduce= (TextView) convertView.findViewById(R.id.search_result_introduce);
			viewHolder.price= (TextView) convertView.findViewById(R.id.search_result_price);
			viewHolder.priceOrigin= (TextView) convertView.findViewById(R.id.search_result_price_new);
			viewHolder.discount_box= (TextView) convertView.findViewById(R.id.discount_box);
			
			viewHolder.pro_tags= (TagLayout) convertView.findViewById(R.id.pro_tags);
			viewHolder.no_stock_pic= (ImageView) convertView.findViewById(R.id.no_stock_pic);
			viewHolder.bg_box= (LinearLayout) convertView.findViewById(R.id.result_item_bg);
			
			viewHolder.search_no_stock_img= (RelativeLayout) convertView.findViewById(R.id.search_no_stock_img);
			viewHolder.search_is_zhiyou_img= (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);
			
			viewHolder.labelBox= (FrameLayout) convertView.findViewById(R.id.labelBox);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder= (ViewHolder) convertView.getTag();
		}
		
		
		
		//显示标签
        JSONArray labels= mList.get(position).goodsLabels;
        // A recycled row still holds the label views of the item it showed before, so they are
        // cleared before this item's labels are added.
        viewHolder.labelBox.removeAllViews();
		// The loop runs backwards because a FrameLayout draws later children on top; the label at
		// index 0 is added last and so ends up on top.
		for(int i= labels.length()-1; i>=0; i--){
			JSONObject labelItem= labels.optJSONObject(i);
			
			View groupView= mInflater.inflate(R.layout.label_item, null);
			ImageView label_img= (ImageView) groupView.findViewById(R.id.label_img);
			TextView zhiyoujia= (TextView) groupView.findViewById(R.id.zhiyoujia);
			TextView zitijia= (TextView) groupView.findViewById(R.id.zitijia);
			
	        // Only labels with labelType 0 show the two overlay price texts, at 14sp; all other
	        // types hide both texts and show only the image.
	        if(labelItem.optInt("labelType")==0){
	        	zhiyoujia.setVisibility(View.VISIBLE);
	        	zitijia.setVisibility(View.VISIBLE);
	        	zhiyoujia.setTextSize(14f);
	        	zitijia.setTextSize(14f);
	        	
	        	zhiyoujia.setText(labelItem.optString("priceOverseaVATTheir"));
	        	zitijia.setText(labelItem.optString("priceAppTheir"));
	        }else{
	        	zhiyoujia.setVisibility(View.GONE);
	        	zitijia.setVisibility(View.GONE);
	        }
	        
			Picasso.with(context)
	        .load(labelItem.optString("labelImg"))
	        .into(label_img);
			
			viewHolder.labelBox.addView(groupView);
		}
		
		
		
		
        if(mList.get(position).country!=null){
        	viewHolder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");
            Picasso.with(context)
            .load(mList.get(position).country.optString("logo"))
            .into(viewHolder.countryImg);
        }
        
    	viewHolder.pro_tags.removeAllViews();
        if(mList.get(position).promotionTags!=null){
        	JSONArray newArr;
        	//标签最多显示三个
        	if(mList.get(position).promotionTags.length()>3){
        		
        		newArr= new JSONArray();
            	for(int i=0; i<3; i++){
            		try {
            			newArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            	}
        	}else{
        		newArr= mList.get(position).promotionTags;
        	}
        	
        	try {
				UiUtils.addTag(context, viewHolder.pro_tags, newArr);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // An item counts as available only when stock is positive and dropFlag is not 1; otherwise
        // the no-stock overlay and the disabled cart icon are shown.
        if(mList.get(position).stock>0 && mList.get(cartId).dropFlag!=1){
    		viewHolder.search_no_stock_img.setVisibility(View.GONE);
    		viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);
    	}else{
    		viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);
    		viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
    		//按门店库存选择缺货图片
    		if(mList.get(position).stockStore<=0 && mList.get(position).stockStoreWp<=0){
    			viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
    		}else if(mList.get(position).stockStore>0 && mList.get(position).stockStoreWp<=0){
    			viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
    		}else if(mList.get(position).stockStore<=0 && mList.get(position).stockStoreWp>0){
    			viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
    		}else{
    			viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
    		}
    	}
        
        //直邮标识
        if(mList.get(position).overseaFlag==1){
        	viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
        	if(mList.get(position).dutyFreeFlag==1){
        		viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
        	}else{
        		viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
        	}
        }else{
        	viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
        }
        
        //原价
        viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);	//取消原价删除线
        viewHolder.discount_box.setVisibility(View.GONE);
        // The discount is price × 10 / originalPrice with one decimal; for example, price 45 with
        // originalPrice 60 gives 7.5.
        if(mList.get(position).limitBuyFlag==1){
        	//如果是限购商品
        	viewHolder.priceOrigin.setVisibility(View.VISIBLE);
        	// Each price is built from the two parts returned by UiUtils.divide, joined with a
        	// dot, with the currency sign and the second part in smaller HTML type.
        	viewHolder.priceOrigin.setText(Html.fromHtml("原價<small><small>￥</small></small>"+ UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
        	viewHolder.price.setText( Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
        	
        	viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);	//给原价加删除线
        	viewHolder.priceOrigin.setTextColor(0xff858585);
        	viewHolder.discount_box.setVisibility(View.VISIBLE);
        	viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).price*10.0/mList.get(position).originalPrice)+"折");
        }else if(mList.get(position).limitBuyFlag==0){
        	//正常商品
        	if(Double.parseDouble (mList.get(position).b2bOriginalPrice) <= 0){
        		viewHolder.priceOrigin.setVisibility(View.GONE);
        		viewHolder.price.setText( Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
        	}else{
        		String textPrice= "";
        		// The copywriting text goes before the original price only when copywritingEnable
        		// is 0.
        		if(mList.get(position).copywritingEnable==0){
        			textPrice= mList.get(position).copywritingText + " ";
        		}
        		viewHolder.priceOrigin.setVisibility(View.VISIBLE);
        		viewHolder.priceOrigin.setText(Html.fromHtml( textPrice +" <small><small>￥</small></small>"+UiUtils.divide(Double.parseDouble (mList.get(position).b2bOriginalPrice))[0]+"."+"<small><small>"+ UiUtils.divide(Double.parseDouble (mList.get(position).b2bOriginalPrice))[1]+"</small></small>"));
        		viewHolder.price.setText( Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
        		viewHolder.discount_box.setVisibility(View.VISIBLE);

	        	// Same ratio as above, using the parsed b2bOriginalPrice; for example, price 80
	        	// with b2bOriginalPrice 100 gives 8.0.
	        	viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).price*10.0/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
	        	viewHolder.priceOrigin.setTextColor(0xfff3a147);
        	}
        	
        }else if(mList.get(position).limitBuyFlag==2){
        	//如果是抢购商品
        	viewHolder.priceOrigin.setVisibility(View.VISIBLE);
        	viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>￥</small></small>"+ UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
        	viewHolder.price.setText( Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
        	
        	viewHolder.priceOrigin.setTextColor(0xfff3a147);
        	viewHolder.discount_box.setVisibility(View.GONE);
        	viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).originalPrice*10.0/mList.get(position).price)+"折");
        }
        
        
        //获取图片
        viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
        String url = mList.get(position).tradeImg;
        Picasso.with(context)
        .load(url)
        .placeholder(R.drawable.zheng_zhangwei)
        .into(viewHolder.tradeImg);
        viewHolder.introduce.setText(mList.get(position).tradeTitle);
        
        //启用点击
        if(isCanClick){
            //设置点击效果
            viewHolder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
            
            viewHolder.bg_box.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	//统计 商品点击
		            double price= mList.get(cartId).price;
		    		// Logs a product view with the trade id as a string and the price cast to int,
		    		// which truncates; for example, 45.9 is reported as 45.
		    		TCAgent.onViewItem(new StringBuilder().append(mList.get(cartId).trade_id).toString(), "商品", mList.get(cartId).tradeTitle , (int) price);
                    
                    Intent intent= new Intent(context, ProDetail.class);
                    Bundle bundle = new Bundle();
                    // ProDetail receives the trade id as a string under the "proData" key.
                    bundle.putString("proData", new StringBuilder().append(mList.get(cartId).trade_id).toString());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            
            
	        viewHolder.tradeCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Preferences are read again at click time rather than taken from the
					// constructor's fields, so a login or logout after the adapter was built is
					// seen here.
					SharedPreferences myPre= context.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
					//判断存储用户信息的user字符串是否为空
					String user= myPre.getString("user", "");
					String token_new= myPre.getString("token", "");
					String userId= myPre.getString("userId", "");
					//已登录 添加购物车
					if(!user.equals("")){
						// Mirrors the in-stock rule used for the cart icon.
						if(mList.get(cartId).stock <= 0 || mList.get(cartId).dropFlag == 1){
							UiUtils.showToast(context, "該商品已被搶光咯~");
						}else{
		    				// Throttle: if the last request went out at t=1000 ms, a tap at 1300
		    				// ms (gap 300) is dropped, and a tap at 1500 ms (gap 500, over 400) is
		    				// sent.
		    				long nowDate= System.currentTimeMillis();
		    				long tradeDelayTime= nowDate- cartLastTime;
		    				
		    				if(tradeDelayTime > cartDelayTime){
			    				// Adds one unit with promotionId 0 and the shipWay from the system
			    				// settings; the response comes back to myHandler under
			    				// add_cart_num.
			    				sendHttpRequest(baseUrl+"/user/shopping?userId="+ userId +"&appkey="+ appkey +"&token="+ token_new +"&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="+ mList.get(cartId).trade_id +"&promotionId="+ 0, add_cart_num, "PUT");
			    				// The timestamp is taken when the request is dispatched, not when
			    				// the response arrives, so the gap is measured between taps.
			    				cartLastTime= System.currentTimeMillis();
		    				}
						}
					}else{
						// Stores "buyCart" under whichClass before opening the login screen, a
						// value that the login flow can read afterwards.
						SharedPreferences afterLogin= context.getSharedPreferences("afterLogin", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = afterLogin.edit();
						editor.putString("whichClass", "buyCart");
						editor.commit();
						
						Intent intent= new Intent(context, LoginActivity.class);
					    context.startActivity(intent);
					}
					
					
				}
			});
        
        }else{
        	//禁用点击
        	viewHolder.bg_box.setBackgroundColor(0xffffffff);
        	viewHolder.bg_box.setOnClickListener(null);
        	viewHolder.tradeCart.setOnClickListener(null);
        }
		return convertView;
	}
	
	//设置是否启用点击
	public void setItemBg(Boolean toSet){
		isCanClick= toSet;
	}
	
	
	//发送网络请求
	public void sendHttpRequest(final String address, final int what, final String method) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					
					InputStream in = connection.getInputStream();
					// Lines are appended without separators, so the body reaches the handler with
					// its line breaks removed; this is harmless for JSON.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					
					//通知handler
					Message message= new Message();
		            message.what= what;
		            message.obj= response.toString();
		            myHandler.sendMessage(message);
				} catch (Exception e){
					// Any failure here (bad URL, timeout, HTTP error, read error) is reported as a
					// single network toast. It is posted through the handler so that the toast is
					// shown on the handler's thread and not on the worker.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				}finally{
					// The connection is released whether the request succeeded or failed.
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
		}).start();
	}
	
    /**
     * Created with the no-argument constructor in a field initializer, so it is bound to the
     * looper of the thread that builds the adapter; handleMessage runs there and not on the worker
     * thread.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case add_cart_num:
            	try {
	            	// Reads the response text that the worker thread attached to this
	            	// message.
	            	String data= (String) msg.obj;
	            	System.out.println(data);
	            	JSONObject jsonObject= new JSONObject(data);
	            	// Result 0 means success and marks the cart as changed in MyApplication. Codes
	            	// 3, 4 and 5 show an alert on the activity, 400 forces a new login, 7 and 8
	            	// show fixed toasts, and any other code shows the server's msg text.
	            	int result= jsonObject.optInt("result");
	        		if(result == 0){
	        			UiUtils.showToast(context, "添加成功");
	        			app.setCartChange(true);
	        		}else if(result== 3){
	        			context.errorAlertShow("庫存不足");
	    				Message message= new Message();
	    		        // The log_err_out message is queued 2000 ms later, so the alert closes by
	    		        // itself after two seconds.
	    		        message.what= log_err_out;
	    		        myHandler.sendMessageDelayed(message, 2000);
	        		}else if(result== 4){
	        			String way= "";
	        			int number= 0;
	        			// For the limit message, shipWay 2 takes storeLimitNum and any other
	        			// shipWay takes overSeaLimitNum.
	        			if(systemSetObj.optInt("shipWay")==2){
	        				way="門店自提";
	        				number= systemSetObj.optInt("storeLimitNum");
	        			}else{
	        				way= "国内直邮";
	        				number= systemSetObj.optInt("overSeaLimitNum");
	        			}
	        			context.errorAlertShow("超過"+ way +"的限量"+ number +"件");
	    				Message message= new Message();
	    		        message.what= log_err_out;
	    		        myHandler.sendMessageDelayed(message, 2000);
	        		}else if(result== 5){
	        			context.errorAlertShow("對不起，該商品已搶光");
	    				Message message= new Message();
	    		        message.what= log_err_out;
	    		        myHandler.sendMessageDelayed(message, 2000);
	        		}else if(result== 400){
	        			
	        			// Clearing "user" makes later cart taps take the not-logged-in branch
	        			// until the user logs in again.
	        			SharedPreferences myPre= context.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editorlogin = myPre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						new AlertDialog.Builder(context)
						.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
						.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								SharedPreferences afterLogin= context.getSharedPreferences("afterLogin", Activity.MODE_PRIVATE);
								SharedPreferences.Editor editor = afterLogin.edit();
								editor.putString("whichClass", "buyCart");
								editor.commit();

								Intent intent= new Intent(context, LoginActivity.class);
							    context.startActivity(intent);
							}
						})
						.show();
						
	        		}else if(result== 7){
	        			UiUtils.showToast(context, "抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
	        		}else if(result== 8){
	        			UiUtils.showToast(context, "抱歉，該商品暫不支持直郵！");
	        		}else{
	        			UiUtils.showToast(context, jsonObject.optString("msg"));
	        		}
            	} catch (JSONException e) {
        			e.printStackTrace();
        		}
            	
                break;
            // Hides the alert shown for result codes 3, 4 or 5.
            case log_err_out:
            	context.errorAlertHide();
            	break;
            }
        }
    };
    
	
	//声明控件
	private static class ViewHolder{
		public ImageView countryImg;
		public TextView countryName;
		public ImageView tradeImg;
		public TextView introduce;
		public TextView price;
		public TextView priceOrigin;
		public TextView discount_box;

		public ImageView tradeCart;
		public FrameLayout labelBox;
		
		public TagLayout pro_tags;
		public ImageView no_stock_pic;
		public LinearLayout bg_box;
		public RelativeLayout search_no_stock_img;
		public RelativeLayout search_is_zhiyou_img;
		public ImageView zhiyou_img;
	}

}
