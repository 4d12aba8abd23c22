/*
 * Builds the rows of a user-menu list, one row per UserItemBean, each showing a label, an optional
 * badge and an icon, and opening a screen when tapped. getView picks the icon and the click action
 * by matching the row's itemName exactly against fixed labels. Rows marked as needing a login read
 * the "user" key from the "userInfo" preferences on every tap; if it is empty, goWhere stores a
 * destination name in the "afterLogin" preferences and LoginActivity opens instead. The lottery
 * row may also send a PUT request, whose reply myHandler parses.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.UserItemBean;
import com.cyvolin.yalong.ui.CaigouCenter;
import com.cyvolin.yalong.ui.DiscountCoupon;
import com.cyvolin.yalong.ui.GongYingCenter;
import com.cyvolin.yalong.ui.HelpCenter;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.MyCollect;
import com.cyvolin.yalong.ui.MyFoot;
import com.cyvolin.yalong.ui.RealNameList;
import com.cyvolin.yalong.ui.ServiceCenter;
import com.cyvolin.yalong.ui.StoreAddress;
import com.cyvolin.yalong.ui.UserInvite;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Label matching is exact string equality, so a row whose itemName differs from every case gets no
 * icon and no listener from this adapter.
 */
public class UserItemAdapter extends BaseAdapter {
	// 填充数据的list
	private List<UserItemBean> mList;
	// 上下文
	Context context;
	// 用来导入布局
	private LayoutInflater mInflater;
	/**
	 * Overwritten on every guarded tap with the current preference value, so a login or logout
	 * between taps is picked up without rebuilding the adapter.
	 */
	private String user;
	private String baseUrl;
	private String appkey;
	/**
	 * Request code passed to UiUtils.sendHttpRequest and matched against msg.what in myHandler; it
	 * must stay a compile-time constant to serve as a switch case label.
	 */
	private final int luck_read_num = 1;
	/**
	 * Recreated before each read-notice request and read by myHandler, so only the latest
	 * request's buffer is parsed.
	 */
	private StringBuilder luck_read_response;
	SharedPreferences myPre;
	// 构造器
	public UserItemAdapter(Context context, List<UserItemBean> itemsList) {
		this.context = context;
		this.mList = itemsList;
		
		mInflater = LayoutInflater.from(context);
		baseUrl=context.getResources().getString(R.string.baseurl);
		appkey = context.getResources().getString(R.string.appkey);
		// Same preferences file the click handlers read "user" and "userId" from.
		myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position is the id, so ids follow list order rather than any value in the bean.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final copy of the position for the lottery listener, which reads this row's bubble when
		// tapped rather than when bound.
		final int cartId=position;
		ViewHolder viewHolder;
		// Standard view recycling: a new row is inflated and its child views cached in a
		// ViewHolder tag only when no old row is offered; otherwise the cached views are reused
		// and rebound below.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_item_item, null);
			viewHolder.user_item_name = (TextView) convertView
					.findViewById(R.id.user_item_name);
			viewHolder.iconImg = (ImageView) convertView
					.findViewById(R.id.iconImg);
			viewHolder.itemBox = (LinearLayout) convertView.findViewById(R.id.itemBox);
			viewHolder.userTag = (TextView) convertView.findViewById(R.id.userTag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.user_item_name.setText(mList.get(position).itemName);
		// Bubble text "" or "0" hides the badge; any other value such as "3" or "new" is shown as
		// is, so a zero count never shows.
		if(mList.get(position).itemBubble.equals("") || mList.get(position).itemBubble.equals("0"))
		{
			viewHolder.userTag.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.userTag.setVisibility(View.VISIBLE);
			viewHolder.userTag.setText(mList.get(position).itemBubble);
		}
		
		switch (mList.get(position).itemName) {
		case "收藏夾":  
			viewHolder.iconImg.setImageResource(R.drawable.shoucang2);
			// A listener is set on every bind, replacing the one from the row this view last
			// showed, so a recycled view does not act for its old position.
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					// 检测是否为登录状态
		    		if (user.equals("")) {
		    			// Destination is stored before LoginActivity starts so the name is already
		    			// in preferences when the login screen opens.
		    			goWhere("MyCollect");
		    			Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
		    		}else{
		    			Intent intent = new Intent(context, MyCollect.class);
						context.startActivity(intent);
		    		}
					
				}
			});
			break;
		case "足跡":  
			viewHolder.iconImg.setImageResource(R.drawable.ic_zuji);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					// 检测是否为登录状态
		    		if (user.equals("")) {
		    			goWhere("MyFoot");
		    			Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
		    		}else{
		    			Intent intent = new Intent(context, MyFoot.class);
						context.startActivity(intent);
		    		}
				}
			});
			break;
		case "優惠券":  
			viewHolder.iconImg.setImageResource(R.drawable.youhui);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					// 检测是否为登录状态
		    		if (user.equals("")) {
		    			goWhere("DiscountCoupon");
		    			Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
		    		}else{
		    			Intent intent = new Intent(context, DiscountCoupon.class);
						context.startActivity(intent);
		    		}
				}
			});
			break;
		case "企業大宗採購":  
			viewHolder.iconImg.setImageResource(R.drawable.ic_procurement);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// No login check here: the screen opens whether or not "user" is set.
					Intent intent = new Intent(context, CaigouCenter.class);
					context.startActivity(intent);
				}
			});
			break;
		case "邀請好友":  
			viewHolder.iconImg.setImageResource(R.drawable.yaoqing);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					// 检测是否为登录状态
					if (user.equals("")) {
						// This case and the pickup-address case store the same destination name,
						// not the name of the screen they open once logged in.
						goWhere("PersonageMessage");
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else{
						Intent intent = new Intent(context, UserInvite.class);
						context.startActivity(intent);
					}
				}
			});
			break;
		case "供應商合作":  
			viewHolder.iconImg.setImageResource(R.drawable.ic_suppliercooperation);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, GongYingCenter.class);
					context.startActivity(intent);
				}
			});
			break;
		
		case "客服中心":  
			viewHolder.iconImg.setImageResource(R.drawable.kefu);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, ServiceCenter.class);
					context.startActivity(intent);
				}
			});
			break;
		case "消息中心":  
			viewHolder.iconImg.setImageResource(R.drawable.ic_xiaoxizhongxin);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					// 检测是否为登录状态
		    		if (user.equals("")) {
		    			goWhere("MessageList");
		    			Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
		    		}else{
		    			Intent intent = new Intent(context, MessageList.class);
						context.startActivity(intent);
		    		}
					
				}
			});
			break;
		case "提貨地址":  
			viewHolder.iconImg.setImageResource(R.drawable.tihuo);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					if (user.equals("")) {
						goWhere("PersonageMessage");
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else{
						Intent intent = new Intent(context, StoreAddress.class);
						context.startActivity(intent);
					}
					 
				}
			});
			break;
		case "幫助中心":  
			viewHolder.iconImg.setImageResource(R.drawable.bangzu);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, HelpCenter.class);
					context.startActivity(intent);
				}
			});
			break;
		case "實名認證":  
			viewHolder.iconImg.setImageResource(R.drawable.shiming);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					if (user.equals("")) {
						goWhere("myRealName");
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else{
						// This local myPre shadows the field and points at the separate
						// "turnMessage" file; commit writes synchronously, so the flag is saved
						// before RealNameList starts.
						SharedPreferences myPre = context.getSharedPreferences("turnMessage", Context.MODE_PRIVATE);
						Editor editor=myPre.edit();
						editor.putBoolean("isFromPersonMessage", true);
						editor.commit();
						
						Intent intent = new Intent(context, RealNameList.class);
						context.startActivity(intent);
					}
					 
				}
			});
			break;
		case "抽獎":  
			viewHolder.iconImg.setImageResource(R.drawable.choujiang);
			viewHolder.itemBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					user = myPre.getString("user", "");
					// Read from the same "userInfo" file and placed in the request URL; an empty
					// value is sent as is.
					String userId= myPre.getString("userId", "");
					if (user.equals("")) {
						goWhere("LuckFragment");
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}else{
						// 新的抽奖提示：通知服务器已读
						if(mList.get(cartId).itemBubble.equals("new"))
						{
							luck_read_response = new StringBuilder();
							// The response buffer and myHandler are passed along with
							// luck_read_num so the reply can be matched to this request in
							// handleMessage.
							UiUtils.sendHttpRequest(baseUrl+"/luckdraw/addluckdrawrktime?userId="+userId+"&appkey="+appkey+"&type=4", luck_read_num, "PUT",luck_read_response, myHandler);
							Intent intent = new Intent(context, LuckPage.class);
							context.startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(context, LuckPage.class);
							context.startActivity(intent);
						}
						
					}
					 
				}
			});
			break;
		}

		return convertView;
	}
	private static class ViewHolder {
		public ImageView iconImg;
		public TextView user_item_name;
		public LinearLayout itemBox;
		public TextView userTag;
	}
	/**
	 * The stored name is a plain string under "whichClass" and replaces any earlier one; commit
	 * writes before the caller goes on to start LoginActivity.
	 */
	private void goWhere(String className) {
		SharedPreferences afterLogin = context.getSharedPreferences("afterLogin", Context.MODE_PRIVATE);
		Editor editor=afterLogin.edit();
		editor.putString("whichClass", className);
		editor.commit();
	}
	/**
	 * Created with no Looper argument while the adapter is being built, so it handles messages on
	 * the thread that constructed the adapter.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case luck_read_num: {
				try {
					String response = luck_read_response.toString();
					// A reply that is not valid JSON raises JSONException, which is printed and
					// otherwise ignored; the tap's navigation has already happened.
					JSONObject object = new JSONObject(response);
					object.optInt("result");
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};
}
