/*
 * CollectAdapter backs the saved-goods list shown by MyCollect. It turns each CollectBean into a
 * row with an image, labels, stock state, a shipping badge, promotion tags and a price block
 * chosen by limitBuyFlag. Row taps open ProDetail, while cart taps and deletes go through
 * sendHttpRequest, which runs the request on a worker thread and posts the address and body to
 * myHandler. myHandler applies the outcome on the thread that built the adapter: it removes the
 * row recorded in pendingDeletes, marks the cart as changed, or shows an error alert that a
 * delayed log_err_out message hides. The user id and token are read from the "userInfo"
 * preferences once, at construction.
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
import com.cyvolin.yalong.bean.CollectBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.MyCollect;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.utils.SwipeMenuListView;
import com.cyvolin.yalong.utils.TagLayout;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectAdapter extends BaseAdapter{
	/**
	 * Holds the list passed to the constructor, not a copy, so rows removed after a successful
	 * delete also disappear from the caller's list.
	 */
	private List<CollectBean> mList;
	private LayoutInflater mInflater;
	
	/**
	 * userId and token are read once in the constructor, so later changes to the "userInfo"
	 * preferences are not seen by this adapter.
	 */
	private String userId = "";
	private String appkey ;
	private String token = "";
	private SwipeMenuListView listView;
	private String baseUrl;
	/**
	 * Static, so every adapter instance shares one array and the most recently constructed adapter
	 * overwrites it; it holds collect_img values in list order as they were at construction.
	 */
	public static String[] URLS;
	private Activity activity;
	/**
	 * The three message codes select the branch in myHandler and must stay distinct from each
	 * other.
	 */
	private final int delete_collect_num = 1;
	private final int add_cart_num = 2;
	private final int log_err_out = 20;
	private MyCollect context;
	/**
	 * Keyed by the full delete request address; two deletes of the same goods id build the same
	 * address, so the second put replaces the first entry.
	 */
	private Map<String, CollectBean> pendingDeletes = new HashMap<String, CollectBean>();
	private MyApplication app;
	/**
	 * Stays null when no settings string is stored or it fails to parse; the cart request and the
	 * result 4 alert read shipWay and the limits from it.
	 */
	private JSONObject systemSetObj;	
	private LinearLayout no_collect_box_all;
	
	/**
	 * Minimum gap in milliseconds between cart requests. Because cartLastTime starts at 0, the
	 * first tap always passes; after a send at t=1000, a tap at 1300 (gap 300) is ignored and one
	 * at 1500 (gap 500) is sent.
	 */
	private long cartDelayTime =400;
    private long cartLastTime = 0;
	
	/**
	 * Field initializers, including myHandler, run before this body, so the adapter must be built
	 * on a thread with a Looper, normally the UI thread of MyCollect.
	 */
	public CollectAdapter(MyCollect context,List<CollectBean> data,SwipeMenuListView listView){
		this.context = context;
		this.listView = listView;

		baseUrl = context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);		
		activity = context;
		app = (MyApplication) context.getApplication();
		
		// Looked up in the activity's own layout, so MyCollect must have set its content view
		// before creating the adapter.
		no_collect_box_all = (LinearLayout) activity.findViewById(R.id.no_collect_box_all);

		mList = data;
		mInflater = LayoutInflater.from(context);
		URLS = new String[data.size()];
		for(int i=0;i<data.size();i++){
			URLS[i] = data.get(i).collect_img;
		}

		SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		
		// The value read here is discarded; only token and userId are kept.
		myPre.getString("user","");
		token = myPre.getString("token", "");
		userId = myPre.getString("userId", "");		  

		SharedPreferences spSystem = context.getSharedPreferences("mySystemPre",context.MODE_PRIVATE);
		String SpSystemStr = spSystem.getString("systemSet", "");
		
		// An empty settings string skips parsing and leaves systemSetObj null.
		if(SpSystemStr.length()!=0){
			try {
				systemSetObj =  new JSONObject(SpSystemStr);	
			} catch (Exception e) {
				// unparsable settings leave systemSetObj unset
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
		// The item id is just the position, so ids shift when a row is deleted.
		return position;
	}
	
	/**
	 * Caches the row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		public ImageView tradeImg;
		public ImageView countryImg;
		public TextView countryName;
		public TextView introduce;
		public ImageView zhiyou_img;
		public TagLayout pro_tags;
		public TextView price;
		public TextView discount_box;
		public TextView priceOrigin;
		public ImageView tradeCart;
		public RelativeLayout collect_item_box;
		public RelativeLayout no_stock_img;
		public ImageView no_stock_pic;
		public RelativeLayout is_zhiyou_img;
		public FrameLayout labelBox;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with no parent; the holder is stored as the tag, which the else branch
			// reads back for recycled rows.
			convertView = mInflater.inflate(R.layout.collect_item, null);
			viewHolder.tradeImg = (ImageView) convertView.findViewById(R.id.my_collect_img);
			viewHolder.countryImg = (ImageView) convertView.findViewById(R.id.countryImg);
			viewHolder.labelBox = (FrameLayout) convertView.findViewById(R.id.labelBox);
			viewHolder.countryName = (TextView) convertView.findViewById(R.id.countryName);
			viewHolder.introduce = (TextView) convertView.findViewById(R.id.my_collect_title);
			viewHolder.zhiyou_img = (ImageView) convertView.findViewById(R.id.zhiyou_img);
			viewHolder.pro_tags = (TagLayout) convertView.findViewById(R.id.pro_tags);
			viewHolder.price = (TextView) convertView.findViewById(R.id.my_collect_price);
			viewHolder.discount_box = (TextView) convertView.findViewById(R.id.discount_box);
			viewHolder.priceOrigin = (TextView) convertView.findViewById(R.id.my_collect_price_new);			
			viewHolder.collect_item_box = (RelativeLayout) convertView.findViewById(R.id.collect_item_box);			
			viewHolder.no_stock_img = (RelativeLayout) convertView.findViewById(R.id.no_stock_img);	
			viewHolder.no_stock_pic = (ImageView) convertView.findViewById(R.id.no_stock_pic);	
			viewHolder.is_zhiyou_img = (RelativeLayout) convertView.findViewById(R.id.is_zhiyou_img);	
			viewHolder.tradeCart = (ImageView) convertView.findViewById(R.id.my_collect_cart);

			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		JSONArray goodsLabels = mList.get(position).goodsLabels;
		
		// Labels are rebuilt on every bind. The loop adds them from last to first, so label 0 is
		// added last and drawn on top in the FrameLayout.
		viewHolder.labelBox.removeAllViews();
		for(int i = goodsLabels.length()-1;i >= 0;i--)
		{
			JSONObject labelItem = goodsLabels.optJSONObject(i);
			
			View groupView = mInflater.inflate(R.layout.label_item,null);
			ImageView label_img = (ImageView) groupView.findViewById(R.id.label_img);	
			TextView zhiyoujia = (TextView) groupView.findViewById(R.id.zhiyoujia);
			TextView zitijia = (TextView) groupView.findViewById(R.id.zitijia);
			// labelType 0 shows both price texts under the label image; any other type shows only
			// the image.
			if (labelItem.optInt("labelType") == 0) {
				zhiyoujia.setVisibility(View.VISIBLE);
				zitijia.setVisibility(View.VISIBLE);
				zhiyoujia.setText(Html.fromHtml("<small>"+labelItem.optString("priceOverseaVATTheir")+"</small>"));
				zitijia.setText(Html.fromHtml("<small>"+labelItem.optString("priceAppTheir")+"</small>"));				
			}else{
				zhiyoujia.setVisibility(View.GONE);
				zitijia.setVisibility(View.GONE);
			}

			Picasso
			.with(context)
			.load(labelItem.optString("labelImg"))
			.into(label_img);			
			viewHolder.labelBox.addView(groupView);
		}
		
		// Resetting the image first keeps a recycled row from showing the previous goods picture
		// while Picasso loads the new one.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).collect_img;
		
		
		Picasso
		.with(context)
		.load(url)
		.placeholder(R.drawable.zheng_zhangwei)
		.into(viewHolder.tradeImg);
		
		viewHolder.introduce.setText(mList.get(position).collect_title);
		// When stock is 0 or less, the picture is chosen by which of stockStore and stockStoreWp
		// is positive; for example, stockStore 3 with stockStoreWp 0 selects pic_small_xinkang,
		// and both positive selects pic_small_xinkangxinxiang.
		if(mList.get(position).stock<=0){
			viewHolder.no_stock_img.setVisibility(View.VISIBLE);
			viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);			
			if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp<=0){
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_qiangguang);	
			}else if(mList.get(position).stockStore>0&&mList.get(position).stockStoreWp<=0){
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkang);	
			}else if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp>0){
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinxiang);	
			}else {
				viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkangxinxiang);	
			}
			
		}else{
			viewHolder.no_stock_img.setVisibility(View.GONE);
			viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);	
			
		}
		// overseaFlag 1 shows the badge, and dutyFreeFlag 1 switches it to the duty-free variant.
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

		viewHolder.pro_tags.removeAllViews();
		
		// Hidden by default on every bind; only the price branches that compute a shown discount
		// make it visible again.
		viewHolder.discount_box.setVisibility(View.GONE);
		if (mList.get(position).country != null) {
			viewHolder.countryName.setText(mList.get(position).country.optString("cnName") + "品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
		}
		if(mList.get(position).promotionTags != null){
			JSONArray newArr;
			// show at most three promotion tags
			if(mList.get(position).promotionTags.length()>3)
			{
				// Copies only indices 0 to 2, so a list of five tags renders its first three.
				newArr = new JSONArray();
				for(int i = 0;i<3;i++){
					try {
						newArr.put(i, mList.get(position).promotionTags.optJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else
			{
				newArr = mList.get(position).promotionTags;
			}
			try {
				UiUtils.addTag(context,viewHolder.pro_tags,newArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Clears only the strike-through flag, because a recycled row may carry the strike set
		// for limitBuyFlag 1.
		viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		
		if(mList.get(position).limitBuyFlag==1){
			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
			// Each price is split by UiUtils.divide: element 0 goes before the point and element 1
			// after it, in smaller type.
			viewHolder.priceOrigin.setText(Html.fromHtml("原價<small><small>￥</small></small>"+UiUtils.divide(mList.get(position).originalPrice)[0] +"."+"<small><small>"+ UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).collect_price)[1]+"</small></small>"));
			viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.priceOrigin.setTextColor(0xFF858585);
			viewHolder.discount_box.setVisibility(View.VISIBLE);
			// Discount is ten times the price over the original price, to one decimal; for
			// example, 60 against 80 gives 7.5.
			viewHolder.discount_box.setText(String.format("%.1f", 10*mList.get(position).collect_price/mList.get(position).originalPrice)+"折");
			
		}else if(mList.get(position).limitBuyFlag==0){
			// b2bOriginalPrice is a string parsed as a double; a value of 0 or less hides the
			// original price and leaves the discount hidden.
			if(Double.parseDouble(mList.get(position).b2bOriginalPrice) <= 0)
			{
				viewHolder.priceOrigin.setVisibility(View.GONE);
				viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).collect_price)[1]+"</small></small>"));
			}else
			{
				String textPrice = "";
				// The copywriting text is prefixed only when copywritingEnable is 0.
				if(mList.get(position).copywritingEnable == 0)
					textPrice = mList.get(position).copywritingText + " ";
				viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				viewHolder.priceOrigin.setText(Html.fromHtml( textPrice + " <small><small>￥</small></small>"+UiUtils.divide((Double.parseDouble(mList.get(position).b2bOriginalPrice)))[0] +"."+"<small><small>"+ UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]+"</small></small>"));
				viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).collect_price)[1]+"</small></small>"));
				viewHolder.discount_box.setVisibility(View.VISIBLE);
				// For example, a price of 45 against a b2bOriginalPrice of 50 gives 9.0.
				viewHolder.discount_box.setText(String.format("%.1f", 10*mList.get(position).collect_price/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");		
				viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			}
		}else if(mList.get(position).limitBuyFlag==2){
			// limitBuyFlag 2 shows the original price in orange with its own prefix and no
			// strike-through.
			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
			viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>￥</small></small>"+UiUtils.divide(mList.get(position).originalPrice)[0] +"."+"<small><small>"+ UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).collect_price)[0]+"."+"<small><small>"+ UiUtils.divide(mList.get(position).collect_price)[1]+"</small></small>"));
			viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			viewHolder.discount_box.setVisibility(View.GONE);
			viewHolder.discount_box.setText(String.format("%.1f", 10*mList.get(position).originalPrice/mList.get(position).collect_price)+"折");	
		}
		
		
		// Captures the position for the listeners below; they are replaced on every bind, so a
		// recycled view always acts on its current row.
		final int cartId = position;
		
		viewHolder.introduce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double price = mList.get(cartId).collect_price;
				// The price is cast to int, which truncates it; for example, 19.9 is sent as 19.
				TCAgent.onViewItem(mList.get(cartId).goodinfoId+"", "商品", mList.get(cartId).collect_title, (int) price);

				Intent intent = new Intent(context,ProDetail.class);
				Bundle bundle = new Bundle();
				// ProDetail receives the goods id as a string under the "proData" key.
				bundle.putString("proData",mList.get(cartId).goodinfoId+"");
				intent.putExtras(bundle);  
				context.startActivity(intent);
			}
		});
		
		
		viewHolder.tradeImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ProDetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("proData",mList.get(cartId).goodinfoId+"");	
				intent.putExtras(bundle);  
				context.startActivity(intent);
						
				
			}
		});		
		
		viewHolder.tradeCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stock at or below 0 or dropFlag 1 blocks adding; nothing is sent.
				if(mList.get(cartId).stock<=0 || mList.get(cartId).dropFlag==1)
				{
					UiUtils.showToast(context,"該商品已被搶光咯~");
					return;
				}
				
				// ignore repeated taps within cartDelayTime
				long currentTime = System.currentTimeMillis();
				long timeDiff = currentTime - cartLastTime;
				if (timeDiff > cartDelayTime) 
				{
					// Adds one unit with promotionId 0, using the shipWay from the stored
					// settings; the reply arrives as add_cart_num.
					sendHttpRequest(baseUrl+"/user/shopping?userId="+userId+"&appkey="+appkey+"&quantity="+1+"&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="+mList.get(cartId).goodinfoId+"&promotionId=0",add_cart_num,"PUT");
					// Set only after a send, so ignored taps do not extend the waiting window.
					cartLastTime = System.currentTimeMillis();
				}

			}
		});
		
		
		return convertView;
	}
	/**
	 * Created on the thread that builds the adapter, so handleMessage runs there and can touch
	 * views. The worker thread passes its address and body in msg.obj, and msg.what picks the
	 * branch: delete_collect_num, add_cart_num or log_err_out.
	 */
	private Handler myHandler = new Handler() {
		// msg.obj is the String pair from sendHttpRequest: index 0 is the request address and
		// index 1 is the response body.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case delete_collect_num:
				String res;
				try {
					String[] reply = (String[]) msg.obj;
					// The entry is removed whatever the result, so a failed delete leaves the row
					// in the list and frees the map slot.
					CollectBean item = pendingDeletes.remove(reply[0]);
					res = reply[1];
					JSONObject jsonobj = new JSONObject(res);
					// optInt yields 0 when "result" is absent, so such a reply takes the first
					// branch.
					int result = jsonobj.optInt("result");
					if(result==0){
						// item is the row recorded by delete_collect when the request
						// was sent. When the last row goes, the empty box replaces the list.
						mList.remove(item);
						if(mList.size() == 0)
						{
							no_collect_box_all.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
						else
						{
							no_collect_box_all.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}
						
						notifyDataSetChanged();
					}else if(result==400){
						SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
						SharedPreferences.Editor edtitorlogin = myPre.edit();
						edtitorlogin.putString("user","");
						edtitorlogin.commit();					
						 
					     new AlertDialog.Builder(context).setMessage("当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									SharedPreferences sp = context.getSharedPreferences("afterLogin",context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("whichClass","buyCart");
									editor.commit();
									
									Intent intent = new Intent(context,LoginActivity.class);
									context.startActivity(intent);
									
								}}).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case add_cart_num:
				String addCartRes;
				try {
					addCartRes = ((String[]) msg.obj)[1];
					JSONObject addCartJson = new JSONObject(addCartRes);
					int result = addCartJson.optInt("result");
					// Result 0 sets the application's cart-changed flag in addition to showing a
					// toast.
					if (result == 0){
						app.setCartChange(true);
						UiUtils.showToast(context, "添加成功");
					}else if(result==3){
						context.errorAlertShow("庫存不足");
						
						Message message = new Message();
					    message.what = log_err_out;
					    myHandler.sendMessageDelayed(message,2000);						
					
					}else if(result==4){
						String tip;
						int overSeaLimitNumList;
						
						// shipWay 2 reports storeLimitNum; any other value reports
						// overSeaLimitNum.
						if (systemSetObj.optInt("shipWay") == 2){
							tip = "門店自提";
							overSeaLimitNumList = systemSetObj.optInt("storeLimitNum");
						}else{
							tip = "国内直邮";
							overSeaLimitNumList = systemSetObj.optInt("overSeaLimitNum");
						}
						context.errorAlertShow("超過"+tip+"的限量"+overSeaLimitNumList+"件");
						
						Message message = new Message();
					    message.what = log_err_out;
					    myHandler.sendMessageDelayed(message,2000);	
					}else if(result ==5){
						context.errorAlertShow("對不起，該商品已搶光");			
						Message message = new Message();
					    message.what = log_err_out;
					    myHandler.sendMessageDelayed(message,2000);	
					}else if(result==400){
						SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
						SharedPreferences.Editor edtitorlogin = myPre.edit();
						edtitorlogin.putString("user","");
						edtitorlogin.commit();						
						
						  new AlertDialog.Builder(context).setMessage("当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									SharedPreferences sp = context.getSharedPreferences("afterLogin",context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("whichClass","buyCart");
									editor.commit();
									
									Intent intent = new Intent(context,LoginActivity.class);
									context.startActivity(intent);
									
								}}).show();
					}
					else if(result==7){						
						context.errorAlertShow("抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
						Message message = new Message();
					    message.what = log_err_out;
					    myHandler.sendMessageDelayed(message,2000);							
					}
					else if(result==8){
						context.errorAlertShow("抱歉，該商品暫不支持直郵！");
						Message message = new Message();
					    message.what = log_err_out;
					    myHandler.sendMessageDelayed(message,2000);						
					}
					else{
						// Any other result code shows the server's own "msg" text.
						context.errorAlertShow(addCartJson.optString("msg"));
						Message message = new Message();
					    message.what = log_err_out;
					    myHandler.sendMessageDelayed(message,2000);						
					}
					
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;	
			case log_err_out:
				// Hides whatever alert is showing, even if a newer error replaced it before the
				// delay ran out.
				context.errorAlertHide();
			
				break;				
				
			}
		}
	};
	
	
	/**
	 * id is a list position, not a goods id. Its row is kept in pendingDeletes under the request
	 * address so that a success response removes the same row.
	 */
	public void delete_collect(int id) {
		// The address also serves as the pendingDeletes key, and sendHttpRequest returns it in the
		// message so the handler can find the row.
		String address = baseUrl+"/goodcollect/cancel?userId="+userId+"&goodinfoId="+mList.get(id).goodinfoId+"&appkey="+appkey;
		pendingDeletes.put(address, mList.get(id));
		sendHttpRequest(address,delete_collect_num,"POST");
	
	}
	/**
	 * Runs the request on a new thread. The token is appended as "&token=", so address must
	 * already hold a query string. A message is posted only after the whole body is read; on any
	 * exception a toast is shown instead. num must match a case in
	 * myHandler.
	 */
	public void sendHttpRequest(final String address,final int num,final String way){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// The token is read when the thread runs, not when the request is queued.
					URL url = new URL(address+"&token="+token);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connecting and reading each time out after 8 seconds and land in the catch
					// block.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// HttpURLConnection throws on an HTTP error status here, so only successful
					// responses reach the handler; result 400 in the handler is a JSON field, not
					// an HTTP status.
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					// Built per request and handed to myHandler in the message; lines are joined
					// with no separators.
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					
					Message message = new Message();
					message.what = num;
					// The address is sent with the body so that the delete branch can look up its
					// pending row.
					message.obj = new String[]{address, response.toString()};
					myHandler.sendMessage(message);

				} catch (Exception e) {
					// request failures show a toast on the handler thread
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							// This runs on the handler thread, the same thread that reads
							// pendingDeletes in handleMessage, so a failed delete leaves no stale
							// entry.
							pendingDeletes.remove(address);
							UiUtils.showToast(context, "網絡連接失敗，請稍後再試");
						}
					});
				} finally {
					if (connection != null) {
						// Runs on success and on failure, so the connection is released on both
						// paths.
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
