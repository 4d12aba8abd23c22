/*
 * Binds a list of SearchBean products to rows of the search_result_item layout. For each row it
 * draws the label overlays, up to three promotion tags, the country, the stock and direct-shipping
 * images, and price and discount text chosen by limitBuyFlag. Tapping a row opens ProDetail for
 * that trade id. Tapping the cart icon while logged in and in stock sends a debounced PUT to the
 * shopping endpoint on a worker thread. myHandler then turns the JSON result code into a toast, an
 * error alert that hides itself two seconds later, or a re-login dialog. Shipping settings come
 * from the stored system-settings JSON in systemSetObj.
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
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.ProDetailTuijianDetail;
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

public class ProDateilTuiJianDetailAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<SearchBean> mList = null;
	/**
	 * Static, so it is shared by every instance of this adapter and replaced whenever a new
	 * adapter is built; it holds each item's tradeImg in list order.
	 */
	public static String[] URLS;
	private ProDetailTuijianDetail context;
	/**
	 * When false, getView gives rows a plain white background and removes both the row and cart
	 * click listeners.
	 */
	private Boolean isCanClick = true;
	
	private MyApplication app;
	/**
	 * Read once in the constructor and read again from the same preferences on every cart tap; the
	 * worker thread reads token when it builds the request URL.
	 */
	private String token;
	private String userId = "";
	private long cartDelayTime = 400; //加入购物车防抖
	/**
	 * A tap goes through only if more than cartDelayTime ms have passed since this value, which is
	 * set after a request is sent. Starting at 0 lets the first tap through; with taps at t
	 * (sent), t+300 (ignored) and t+450 (sent), ignored taps do not move it.
	 */
	private long cartLastTime = 0;
	
	private String baseUrl;
	private String appkey;
	private JSONObject systemSetObj;
	
	/**
	 * data must be non-null, since its size is read here and by getCount.
	 */
	public ProDateilTuiJianDetailAdapter(ProDetailTuijianDetail context,List<SearchBean> data) {
		super();
		this.context = context;
        baseUrl = context.getResources().getString(R.string.baseurl);
        appkey = context.getResources().getString(R.string.appkey);
		mList = data;
		app = (MyApplication) context.getApplication();
		mInflater = LayoutInflater.from(context);
		URLS = new String[data.size()];
		for(int i=0;i<data.size();i++){
			URLS[i] = data.get(i).tradeImg;
		}
		
		SharedPreferences myPre =  context.getSharedPreferences("userInfo",0 );
        myPre.getString("user", "");
        token = myPre.getString("token", "");
        userId = myPre.getString("userId", "");
        
        SharedPreferences pre = context.getSharedPreferences("mySystemPre",0 );
        String systemSetText = pre.getString("systemSet", "");
        // An empty string, or text that is not valid JSON, leaves systemSetObj unset, because the
        // parse exception is caught and ignored.
        if(systemSetText.length()!=0){
			try {
				systemSetObj = new JSONObject(systemSetText);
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
	
	private static class ViewHolder {
		public ImageView countryImg,tradeImg,no_stock_pic,tradeCart,zhiyou_img;
		public TextView countryName,introduce,discount_box,price,priceOrigin;
		public LinearLayout bg_box;
		public TagLayout pro_tags;
		public RelativeLayout search_no_stock_img,search_is_zhiyou_img;
		public FrameLayout labelBox;
	}
	
	/**
	 * Used as message.what for cart responses and matched by the first case in myHandler.
	 */
	private final int add_cart_num = 2;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The click listeners capture this copy, and new listeners are attached on every bind, so
		// a recycled view always acts on the row it currently shows.
		final int id = position;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_result_item, null);
			viewHolder.countryImg = (ImageView) convertView.findViewById(R.id.countryImg);
			viewHolder.countryName = (TextView) convertView.findViewById(R.id.countryName);
			viewHolder.tradeImg = (ImageView) convertView.findViewById(R.id.search_result_img);
			viewHolder.tradeCart = (ImageView) convertView.findViewById(R.id.search_result_cart);
			viewHolder.introduce = (TextView) convertView.findViewById(R.id.search_result_introduce);
			viewHolder.discount_box = (TextView) convertView.findViewById(R.id.discount_box);
			viewHolder.price = (TextView) convertView.findViewById(R.id.search_result_price);
			viewHolder.priceOrigin = (TextView) convertView.findViewById(R.id.search_result_price_new);
			viewHolder.no_stock_pic = (ImageView) convertView.findViewById(R.id.no_stock_pic);
			viewHolder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
			viewHolder.zhiyou_img = (ImageView) convertView.findViewById(R.id.zhiyou_img);
			viewHolder.bg_box = (LinearLayout) convertView.findViewById(R.id.result_item_bg);
			viewHolder.search_no_stock_img = (RelativeLayout)convertView.findViewById(R.id.search_no_stock_img);
			viewHolder.search_is_zhiyou_img = (RelativeLayout)convertView.findViewById(R.id.search_is_zhiyou_img);
			viewHolder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		// Recycled rows still hold the previous item's labels, so they are cleared first. Labels
		// are added from last to first, so index 0 is added last and FrameLayout draws it on top.
		viewHolder.labelBox.removeAllViews();
		for(int i=goodsLabels.length()-1; i>=0; i--){
			JSONObject goodTags = goodsLabels.optJSONObject(i);
			View addLabelView = mInflater.inflate(R.layout.label_item, null);
			ImageView label_img = (ImageView)addLabelView.findViewById(R.id.label_img);
			TextView zhiyoujia = (TextView)addLabelView.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView)addLabelView.findViewById(R.id.zitijia);
			// labelType 0 shows the two price texts from the label JSON at 14sp; any other type
			// hides them and shows only the image.
			if(goodTags.optInt("labelType")==0){
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				zhiyoujia.setTextSize(14);
				zitijia.setTextSize(14);
				zhiyoujia.setText(goodTags.optString("priceOverseaVATTheir"));
				zitijia.setText(goodTags.optString("priceAppTheir"));
			}else{
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}
			Picasso.with(context).load(goodTags.optString("labelImg")).into(label_img);
			viewHolder.labelBox.addView(addLabelView);
		}
		
		// Cleared for the same recycling reason as labelBox. A null promotionTags leaves the
		// layout empty.
		viewHolder.pro_tags.removeAllViews();
		if(mList.get(position).promotionTags!=null){
			JSONArray tagArr;
			//大于3个只取前三个
			if(mList.get(position).promotionTags.length()>3){
				// The first three tags are copied into a new array so the bean's own array stays
				// unchanged. For example, with five tags only indexes 0, 1 and 2 are passed to
				// UiUtils.addTag.
				tagArr = new JSONArray();
				for(int i = 0; i<3 ; i++){
					try {
						tagArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				tagArr = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context, viewHolder.pro_tags,tagArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mList.get(position).country!=null){
			viewHolder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
		}
		
		//没有库存情况
		if(mList.get(position).stock<=0||mList.get(id).dropFlag==1){
			viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);
			viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
			if(mList.get(position).stockStore>0||mList.get(position).stockStoreWp>0){
				if(mList.get(position).stockStore>0&&mList.get(position).stockStoreWp<=0){
					viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
				}else if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp>0){
					viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
				}else{
					viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
				}
			}else{
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
			}
		}else{
			viewHolder.search_no_stock_img.setVisibility(View.GONE);
			viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);
		}
		
		//是否直邮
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
		// Only limitBuyFlag 1 sets strike-through, so it is removed first and the discount box is
		// hidden by default. This keeps a reused row from keeping the previous item's styling.
		viewHolder.priceOrigin.setPaintFlags(viewHolder.priceOrigin.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		viewHolder.discount_box.setVisibility(View.GONE);
		// The parts returned by UiUtils.divide are joined with a dot, with the second part in
		// smaller text. The discount is price*10/originalPrice shown to one decimal: price 80 and
		// original 100 give 800/100 = "8.0折".
		if(mList.get(position).limitBuyFlag==1){
			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
			viewHolder.priceOrigin.setText(Html.fromHtml("原價<small><small>￥</small></small>"+UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
			viewHolder.priceOrigin.setPaintFlags(viewHolder.priceOrigin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.priceOrigin.setTextColor(0xFF858585);
			viewHolder.discount_box.setVisibility(View.VISIBLE);
			double up = mList.get(position).price*10;
			double xia = mList.get(position).originalPrice;
			viewHolder.discount_box.setText(String.format("%.1f", up/xia)+"折");
		}else if(mList.get(position).limitBuyFlag==0){
			// b2bOriginalPrice is a string parsed each time it is used. If it is at most 0, only
			// the price is shown. Otherwise the discount is price*10/b2bOriginalPrice: 90 and 120
			// give 900/120 = "7.5折".
			if(Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0){
				viewHolder.priceOrigin.setVisibility(View.GONE);
				viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
			}else{
				String textPrice = "";
				if(mList.get(position).copywritingEnable==0){//是否显示底文，0-是，1-否
					textPrice = mList.get(position).copywritingText+" ";
				}
				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				viewHolder.priceOrigin.setText(Html.fromHtml(textPrice+" <small><small>￥</small></small>"+UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]+"."+"<small><small>"+UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]+"</small></small>"));
				viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
				viewHolder.discount_box.setVisibility(View.VISIBLE);
				double bUp = mList.get(position).price*10;
				double bDown = Double.parseDouble(mList.get(position).b2bOriginalPrice);
				viewHolder.discount_box.setText(String.format("%.1f", bUp/bDown)+"折");
				viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			}
		}else if(mList.get(position).limitBuyFlag==2){
			// The original price gets an orange color and no strike-through, and the discount box
			// stays hidden in this branch.
			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
			viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>￥</small></small>"+UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
			viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			viewHolder.discount_box.setVisibility(View.GONE);
			double up = mList.get(position).originalPrice*10;
			double xia = mList.get(position).price;
			viewHolder.discount_box.setText(String.format("%.1f", up/xia)+"折");
		}
		// A local image is set first so a recycled row does not keep the previous product picture;
		// Picasso then shows its placeholder until the URL loads.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).tradeImg;
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
		viewHolder.introduce.setText(mList.get(position).tradeTitle);
		
		if(isCanClick){
			viewHolder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			viewHolder.bg_box.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// TalkingData 统计
					double a = mList.get(id).price;
					// The price is cast to int for the statistics call, which drops the fraction:
					// 59.9 becomes 59.
					TCAgent.onViewItem(mList.get(id).trade_id+"", "商品", mList.get(id).tradeTitle, (int) a);
					Intent intent = new Intent(context,ProDetail.class);
					Bundle bundle = new Bundle();
					// ProDetail receives the trade id as a string under the key "proData".
					bundle.putString("proData", mList.get(id).trade_id+"");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			
			viewHolder.tradeCart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preferences are read again so that a login after the adapter was built
					// is seen. A non-empty "user" counts as logged in.
					SharedPreferences pre = context.getSharedPreferences("userInfo",0 );
			        String username = pre.getString("user", "");
			        token = pre.getString("token", "");
			        userId = pre.getString("userId", "");
	                if(!username.equals("")){ //加入购物车
	                	if(mList.get(id).stock<=0||mList.get(id).dropFlag==1){
	                		UiUtils.showToast(context, "該商品已被搶光咯~");
	                	}else{
	                		long curTime = System.currentTimeMillis();
	                		if((curTime-cartLastTime)>cartDelayTime){
	                			// Adds a quantity of 1 with promotionId 0 and the shipWay from
	                			// systemSetObj. The token is added later, inside sendHttpRequest.
	                			sendHttpRequest(baseUrl+"/user/shopping?userId="
		    							+ userId
		    							+"&appkey="+ appkey
		    							+ "&quantity=" + 1
		    							+ "&shipWay=" + systemSetObj.optInt("shipWay")
		    							+ "&goodsId=" + mList.get(id).trade_id
		    							+ "&promotionId=0",add_cart_num,"PUT");
		                		cartLastTime = System.currentTimeMillis();
	                		}
	                	}
	                }else{
	                	// Before LoginActivity starts, "buyCart" is stored under whichClass in the
	                	// afterLogin preferences. commit writes it synchronously, so it is saved
	                	// before the login screen opens.
	                	SharedPreferences mypre=context.getSharedPreferences("afterLogin",0);
	               	    SharedPreferences.Editor editorlogin=mypre.edit();
	               	    editorlogin.putString("whichClass", "buyCart");
	               	    editorlogin.commit();
	               	    Intent intent = new Intent(context,LoginActivity.class);
	               	    context.startActivity(intent);
	                }
				}
				
			});
		}else{
			viewHolder.bg_box.setBackgroundColor(0xFFFFFFFF);
			viewHolder.bg_box.setOnClickListener(null);
			viewHolder.tradeCart.setOnClickListener(null);
		}
		return convertView;
	}
	
	/**
	 * Only rows bound by later getView calls pick up the new value; rows already bound keep their
	 * listeners and background.
	 */
	public void setItemBg(Boolean canClick){
		isCanClick = canClick;
	}
	
	/**
	 * Starts a new thread for each call. num becomes the message.what handled by myHandler, and
	 * way is the HTTP method. Connect and read each time out after 8 seconds.
	 */
	public void sendHttpRequest(final String address,final int num,final String way) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// The token is appended here. It is the value read at the last cart tap.
					URL url = new URL(address + "&token=" + token);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// HttpURLConnection throws here for an error status. That, like a timeout or a
					// bad URL, lands in the catch block.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					// response is filled on the worker thread and passed in the message to
					// myHandler on the thread that owns the handler. The message is posted only
					// after the whole body has been read, so the handler sees the complete text.
					// Any exception skips the message and posts a failure toast instead.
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
					// The toast is posted through the handler so it runs on the handler's thread
					// and not on the worker thread.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					// The connection is disconnected on both the success path and the failure
					// path.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Message code for the delayed message that hides the error alert.
	 */
	private final int log_err_out = 20;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	 * handleMessage and posted runnables run on that thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Result 0 shows a success toast and marks the cart as changed in the application.
			// Codes 3, 4, 5, 7, 8 and any other value except 400 show an alert and send
			// log_err_out two seconds later to hide it. Result 400 clears "user", so the next cart
			// tap goes to the login flow, and it shows a dialog with no auto-hide.
			switch (msg.what) {
			case add_cart_num:
				try {
					String data = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						UiUtils.showToast(context, "添加成功");
						app.setCartChange(true);
					} else if (result == 3) {
						//错误提示
						context.errorAlertShow("庫存不足");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if(result == 4) {
						//错误提示
						String shipWay = "";
						// shipWay 2 selects the store-pickup text and storeLimitNum; any other
						// value uses overSeaLimitNum. For example, shipWay 2 with storeLimitNum 5
						// gives "超過門店自提的限量5件".
						if(systemSetObj.optInt("shipWay")==2){  //shipWay配送方式，2-门店自提
							shipWay = "門店自提";
						}else{
							shipWay = "国内直邮";
						}
						
						int limitNum = 0;
						if(systemSetObj.optInt("shipWay")==2){
							limitNum = systemSetObj.optInt("storeLimitNum");
						}else{
							limitNum = systemSetObj.optInt("overSeaLimitNum");
						}
						
						context.errorAlertShow("超過"+shipWay+"的限量"+limitNum+"件");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if(result == 5) {
						//错误提示
						context.errorAlertShow("對不起，該商品已搶光");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if(result == 400) {
						SharedPreferences myPre =  context.getSharedPreferences("userInfo",0 );
				  		SharedPreferences.Editor editorlogin=myPre.edit();
				  		editorlogin.putString("user", "");
				  		editorlogin.commit();
						new AlertDialog.Builder(context).setMessage("当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton("重新登录",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								SharedPreferences mypre=context.getSharedPreferences("afterLogin",0);
								SharedPreferences.Editor editor=mypre.edit();
								editor.putString("whichClass", "buyCart");
								editor.commit();
								Intent intent = new Intent(context,LoginActivity.class);
								context.startActivity(intent);
							}
						}).show();
					} else if(result == 7) {
						//错误提示
						context.errorAlertShow("抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else if(result == 8) {
						//错误提示
						context.errorAlertShow("抱歉，該商品暫不支持直郵！");
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					} else {
						context.errorAlertShow(jsonObject.optString("msg"));
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 2000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case log_err_out:
				context.errorAlertHide();
				break;

			default:
				break;
			}
		}
	};
}
