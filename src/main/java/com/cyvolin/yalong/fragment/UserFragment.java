/*
 * Drives the account screen: a grid of menu entries, order-status shortcuts with count badges, and
 * a profile header. onCreateView builds the grid list, drops the invite and lucky-draw entries
 * according to settings cached in the "mySystemPre" preferences, and wires click listeners that
 * either open a target screen or, when no user is stored, record a destination in the "afterLogin"
 * preferences and open LoginActivity. onResume reloads the user from the "userInfo" preferences
 * and calls getUserMessage. That method starts background HTTP requests through sendHttpRequest.
 * Each worker thread fills a StringBuilder field and posts a code to myHandler, which parses the
 * reply on the handler's thread and updates badges and grid entries.
 */
package com.cyvolin.yalong.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.UserItemAdapter;
import com.cyvolin.yalong.bean.UserItemBean;
import com.cyvolin.yalong.ui.AfterBuyCenter;
import com.cyvolin.yalong.ui.CouponCardCenter;
import com.cyvolin.yalong.ui.CouponPointCenter;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.OrderList;
import com.cyvolin.yalong.ui.OrderStoreList;
import com.cyvolin.yalong.ui.PersonageMessage;
import com.cyvolin.yalong.ui.SetList;
import com.cyvolin.yalong.utils.CircleImageView;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.WrapGridView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment{
	private TextView wait_pay_num;
	private TextView wait_send_num;
	private TextView wait_get_num;
	private TextView wait_comment_num;
	private TextView wait_quhuo_num;
	private ImageView news_icon;
	private ImageView setting_icon;
	private CircleImageView userHeadPic;
	private TextView userManName;
	private RelativeLayout name_box;
	private LinearLayout user_shouhou;
	private LinearLayout couponPointCenter1;
	private TextView couponPoint1;
	private LinearLayout couponCardCenter;
	private TextView wait_fukuan_num;
	private LinearLayout user_daifukuan1; 
	private LinearLayout user_daidabao;
	private LinearLayout user_daiquhuo;
	private LinearLayout user_yiwancheng;
	private LinearLayout user_daifahuo;
	private TextView user_type;
	private LinearLayout user_shouhou_none;
	private LinearLayout user_daipingjia;
	private LinearLayout user_daishouhuo;
	private LinearLayout user_daifukuan;
	private RelativeLayout user_to_zitiorder;
	private RelativeLayout user_to_allorder;
	private View user_message_dian;
	private WrapGridView user_item_list;
	
	/**
	 * Body of the unread-message request; filled by the worker thread and parsed by myHandler
	 * under message_num.
	 */
	private StringBuilder response;
	/**
	 * These three codes travel as Message.what from sendHttpRequest to myHandler and pick which
	 * reply field is parsed, so they must stay distinct.
	 */
	private final int message_num = 3;
	private final int statistics_num = 4;
	private final int luck_num = 5;
	UserItemAdapter adapter;
	/**
	 * Built with 11 entries in a fixed order; later code addresses entries by index (0 lucky draw,
	 * 4 invite, 8 message center before removals), so reordering breaks those writes.
	 */
	List<UserItemBean> itemsList =  new ArrayList<UserItemBean>();
	private String baseUrl;
	private String appkey;
	private String user;
	private String userId = "";//用户id
	private String token = "";//用户token
	SharedPreferences mySystemPre;
	private String systemSet;
	private JSONObject tuikuanSetObj;
	private JSONObject systemSetObj;
	private String tuikuanSet;
	/**
	 * Body of the lucky-draw icon request, created fresh just before that request is sent from the
	 * statistics branch of myHandler.
	 */
	private StringBuilder luck_response;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {	
		View view = inflater.inflate(R.layout.user_fragment, container, false);		
		user_item_list = (WrapGridView)view.findViewById(R.id.user_item_list);
		// Display order of the grid; the removal indexes below and the positions used in myHandler
		// depend on this exact order.
		UserItem[] items = new UserItem[11];
		UserItem item1 = new UserItem("抽獎", "");
		UserItem item2 = new UserItem("優惠券", "");
		UserItem item3 = new UserItem("收藏夾", "");
		UserItem item4 = new UserItem("足跡", "");
		UserItem item5 = new UserItem("邀請好友", "");
		UserItem item6 = new UserItem("提貨地址", "");
		UserItem item7 = new UserItem("客服中心", "");
		UserItem item8 = new UserItem("幫助中心", "");
		UserItem item9 = new UserItem("消息中心", "");
		UserItem item10 = new UserItem("企業大宗採購", "");
		UserItem item11 = new UserItem("供應商合作", "");
		items[0] = item1;
		items[1] = item2;
		items[2] = item3;
		items[3] = item4;
		items[4] = item5;
		items[5] = item6;
		items[6] = item7;
		items[7] = item8;
		items[8] = item9;
		items[9] = item10;
		items[10] = item11;
		// Copies each entry into a bean for the adapter; every bubble starts empty until server
		// replies fill some in.
		for(int i = 0; i < items.length; i++){
			UserItemBean bean = new UserItemBean();
			bean.itemBubble = items[i].itemBubble;
			bean.itemName = items[i].itemName;
			itemsList.add(bean);
		}
		
		// Both values are appended to every request URL built in this class.
		baseUrl = this.getActivity().getResources().getString(R.string.baseurl);
		appkey = this.getActivity().getResources().getString(R.string.appkey);
		user_to_zitiorder = (RelativeLayout)view.findViewById(R.id.user_to_zitiorder);//全部訂單
		setting_icon = (ImageView)view.findViewById(R.id.setting_icon);//设置按钮
		news_icon = (ImageView)view.findViewById(R.id.news_icon);//消息按钮
		userHeadPic = (CircleImageView)view.findViewById(R.id.userHeadPic);//用户头像
		user_to_allorder = (RelativeLayout)view.findViewById(R.id.user_to_allorder);//全部訂單
		user_daifukuan= (LinearLayout)view.findViewById(R.id.user_daifukuan);//待付款
		user_daifahuo = (LinearLayout)view.findViewById(R.id.user_daifahuo);//待发货
		user_daishouhuo = (LinearLayout)view.findViewById(R.id.user_daishouhuo);//待收货
		user_shouhou_none = (LinearLayout)view.findViewById(R.id.user_shouhou_none);//售后线
		user_daipingjia = (LinearLayout)view.findViewById(R.id.user_daipingjia);//待评价
		wait_fukuan_num = (TextView)view.findViewById(R.id.wait_fukuan_num);//店铺待付款数量
		user_daiquhuo = (LinearLayout)view.findViewById(R.id.user_daiquhuo);//待提货
		user_yiwancheng = (LinearLayout)view.findViewById(R.id.user_yiwancheng);//已完成
		user_daifukuan1 = (LinearLayout)view.findViewById(R.id.user_daifukuan1);//待付款 (自提)
		user_daidabao = (LinearLayout)view.findViewById(R.id.user_daidabao);//待打包
		user_shouhou = (LinearLayout)view.findViewById(R.id.user_shouhou);//售后
		userManName=(TextView)view.findViewById(R.id.userManName);//用户名
		user_message_dian = view.findViewById(R.id.user_message_dian);
		user_type = (TextView)view.findViewById(R.id.user_type);
		name_box=(RelativeLayout) view.findViewById(R.id.name_box);
		couponPointCenter1 = (LinearLayout)view.findViewById(R.id.couponPointCenter1);//返利值
		couponPoint1 = (TextView)view.findViewById(R.id.couponPoint1);
		couponCardCenter = (LinearLayout)view.findViewById(R.id.couponCardCenter);//优惠卡
		name_box=(RelativeLayout) view.findViewById(R.id.name_box);
			name_box=(RelativeLayout) view.findViewById(R.id.name_box);
			
			// Settings cached in preferences by other screens; both default to an empty string
			// when never stored.
			mySystemPre = getActivity().getSharedPreferences("mySystemPre", getActivity().MODE_PRIVATE);
			systemSet = mySystemPre.getString("systemSet", "");
			tuikuanSet = mySystemPre.getString("tuikuanSet", "");
			// If the stored text fails to parse, the JSONException is caught and the two
			// after-sale rows keep the visibility given by the layout; a missing switch key reads
			// as 0 and hides them.
			try {
				tuikuanSetObj = new JSONObject(tuikuanSet);
				if(tuikuanSetObj.optInt("overSeaAfterSaleSwitch")==1){
					user_shouhou.setVisibility(View.VISIBLE);
					user_shouhou_none.setVisibility(View.VISIBLE);
				}else{
					user_shouhou.setVisibility(View.GONE);
					user_shouhou_none.setVisibility(View.GONE);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			wait_pay_num = (TextView)view.findViewById(R.id.wait_pay_num);//待付款
			wait_send_num = (TextView)view.findViewById(R.id.wait_send_num);//待发货
			wait_get_num = (TextView)view.findViewById(R.id.wait_get_num);//带收货
			wait_comment_num = (TextView)view.findViewById(R.id.wait_comment_num);//待评论
			wait_quhuo_num = (TextView)view.findViewById(R.id.wait_quhuo_num);//待到店取货
			
			// systemSetObj is assigned only here, so it stays unset when no settings are cached.
			if(systemSet.length()!=0){
				try {
					systemSetObj = new JSONObject(systemSet);
					// Index 4 is removed before index 0 on purpose: removing 0 first would shift
					// the invite entry to 3 and remove(4) would drop the pickup-address entry
					// instead. With both flags 0 the list shrinks from 11 to 9 entries.
					if(systemSetObj.optInt("openInviteFlag")==0){
						itemsList.remove(4);
					}
					if(systemSetObj.optInt("openLuckDrawFlag")==0){
						itemsList.remove(0);
					}
					
				} catch (Exception e) {}
			}
			
			// The adapter works on itemsList itself, so later set() calls followed by
			// notifyDataSetChanged redraw the grid.
			adapter = new UserItemAdapter(this.getActivity(), itemsList);
			user_item_list.setAdapter(adapter);
			
			//返利值点击
			couponPointCenter1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(user.equals("")){
						goWhere("fanlizhi");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(),CouponPointCenter.class);
						startActivity(intent);
					}
				}
			});
					
			//优惠卡点击
			couponCardCenter.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(user.equals("")){
						goWhere("youhuika");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(),CouponCardCenter.class);
						startActivity(intent);
					}
				}
			});
			
			//售后订单
			user_shouhou.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("buyCart");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(),AfterBuyCenter.class);
						startActivity(intent);
					}
				}			
			});
			
			//全部订单
			user_to_allorder.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("OrderList_0");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						// The string index is passed to OrderList as "orderTypeIndex"; "0" to "4"
						// match all, awaiting payment, awaiting shipment, awaiting receipt and
						// awaiting review.
						toOrderList("0");
					}
				}			
			});
			
			//待付款
			user_daifukuan.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("OrderList_1");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toOrderList("1");
					}
				}			
			});
			
			//待发货
			user_daifahuo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("OrderList_2");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toOrderList("2");
					}
				}
			});
			
			//待收货
			user_daishouhuo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("OrderList_3");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toOrderList("3");
					}
				}
			});
		
			//待评价
			user_daipingjia.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("OrderList_4");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toOrderList("4");
					}
				}
			});
			
			//自提订单
			user_to_zitiorder.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("OrderStoreList");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						// Same scheme for the pickup-order screen: "0" to "4" match all, awaiting
						// payment, awaiting packing, awaiting pickup and completed.
						toStoreOrderList("0");
					}
				}			
			});
			
			//待付款(自提)
			user_daifukuan1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(user.equals("")){
						goWhere("OrderStoreList1");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toStoreOrderList("1");
					}
				}			
			});
			
			//待打包
			user_daidabao.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(user.equals("")){
						goWhere("OrderStoreList2");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toStoreOrderList("2");
					}
				}			
			});
			
			//待取货
			user_daiquhuo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(user.equals("")){
						goWhere("OrderStoreList3");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toStoreOrderList("3");
					}
				}			
			});
			
			//已完成
			user_yiwancheng.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(user.equals("")){
						goWhere("OrderStoreList4");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						toStoreOrderList("4");
					}
				}			
			});
			
			//进入个人信息页面
			userHeadPic.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("PersonageMessage");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(), PersonageMessage.class);
						// Request code 0; whatever the profile screen changes is shown again
						// because onResume reloads the header when this fragment returns.
						startActivityForResult(intent, 0);
					}
				}			
			});
				
			userManName.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("PersonageMessage");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(), PersonageMessage.class);
						startActivityForResult(intent, 0);
					}
				}			
			});
				
			//设置
			setting_icon.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The only listener with no login check; settings open for guests too.
					Intent intent = new Intent(getActivity(), SetList.class);
					startActivityForResult(intent, 0);
				}
			});
			//消息
			news_icon.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(user.equals("")){
						goWhere("MessageList");
						Intent intent = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(), MessageList.class);
						// The red dot is hidden before the list opens; the next onResume fetch
						// shows it again if the server still reports unread messages.
						user_message_dian.setVisibility(View.GONE);
						startActivityForResult(intent, 0);
					}
				}			
			});

		return view;
	}
		

	  private void initial(){
	  }
	  
    /**
     * Runs on every return to this screen, so the header, badges and grid bubbles are refreshed
     * from preferences and the server each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name so the analytics library can
        // time the visit.
        TCAgent.onPageStart(getActivity(), "我的");
        boolean isNetwork  =  NetworkUtils.isNetworkConnected(getActivity());
        final SharedPreferences myPre = getActivity().getSharedPreferences("userInfo", getActivity().MODE_PRIVATE);
		user = myPre.getString("user", "");
		userId = myPre.getString("userId", "");
		token = myPre.getString("token", "");
		// Guest state: every badge and the message dot are hidden and the rebate text is reset to
		// "0.0"; the header box shows only when online.
		if(user.equals("")){
			wait_pay_num.setVisibility(View.GONE);
			wait_fukuan_num.setVisibility(View.GONE);
			wait_send_num.setVisibility(View.GONE);
			wait_get_num.setVisibility(View.GONE);
			wait_comment_num.setVisibility(View.GONE);
			wait_quhuo_num.setVisibility(View.GONE);
			user_type.setVisibility(View.GONE);
			user_message_dian.setVisibility(View.GONE);
			couponPoint1.setText("0.0");
			if(isNetwork){
				name_box.setVisibility(View.VISIBLE);
			}else{
				name_box.setVisibility(View.GONE);
			}
		}else{
			// Logged in but offline leaves the header views as they were.
			if(isNetwork){
				name_box.setVisibility(View.VISIBLE);
				user_type.setVisibility(View.VISIBLE);
			}
		}
		getUserMessage();
    }
    
    @Override
    public void onPause() {
        super.onPause();
         TCAgent.onPageEnd(getActivity(), "我的");
    } 

    @Override
    public void onStart() {
    	super.onStart();  
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {  
    	super.onActivityCreated(savedInstanceState);  
    }
    
    /**
     * Records which screen the user was heading to under "whichClass"; commit writes
     * synchronously, so the value is stored before LoginActivity is started.
     */
    private void goWhere(String className){
    	SharedPreferences afterLogin = getActivity().getSharedPreferences("afterLogin", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = afterLogin.edit();
        editor.putString("whichClass", className);
        editor.commit();
    }
    
	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment; handleMessage therefore runs there and may touch views, unlike the worker
	 * threads.
	 */
	private Handler myHandler = new Handler() {

		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// With result 0, the red dot shows only for a positive count; a missing count throws
			// and is caught, leaving the dot unchanged.
			case message_num:
				try {
					String data = response.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if ( result == 0) {
						int count = jsonObject.getInt("count");
						if(count > 0){
							user_message_dian.setVisibility(View.VISIBLE);
						}else{
							user_message_dian.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Fills all six order badges from the data object; any missing key makes getInt throw,
			// and the JSONException skips the remaining updates.
			case statistics_num:
				try {
					String data = statistics_response.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if ( result == 0) {
						JSONObject dataObj = jsonObject.getJSONObject("data");
						wait_quhuo_num.setText(dataObj.getInt("toPickUpOrders") + "");//到店取货
						wait_pay_num.setText(dataObj.getInt("toPay") + "");//待付款
						wait_send_num.setText(dataObj.getInt("toShip") + "");//代发货
						wait_get_num.setText(dataObj.getInt("toSign") + "");//待收货
						wait_fukuan_num.setText(dataObj.getInt("storeToPay")+"");//店铺待付款
						wait_comment_num.setText(dataObj.getInt("toCommit") + "");//待评论
						
						UserItemBean bean = new UserItemBean();
						bean.itemBubble = dataObj.getInt("msgCount")+"";
						bean.itemName = "消息中心";
						// Message center starts at index 8 and moves back one slot for each entry
						// removed in onCreateView: both flags on gives 8, invite off gives 7, both
						// off gives 6.
						int position = 8;
						if(systemSetObj.optInt("openInviteFlag")==0){
							position --;
						}
						if(systemSetObj.optInt("openLuckDrawFlag")==0){
							position --;
						}
						itemsList.set(position, bean);

						adapter.notifyDataSetChanged();
						
						// The lucky-draw request runs only while that entry exists at index 0,
						// which is what the luck_num branch overwrites.
						if(systemSetObj.optInt("openLuckDrawFlag")==1){
							luck_response = new StringBuilder();
							sendHttpRequest(baseUrl+"/luckdraw/showornoluckicon"+"?userId=" + userId + "&appkey=" + appkey, luck_num, "GET", luck_response);
						}
						
						// Each badge is shown only for a non-zero count, so a zero count hides a
						// badge that a previous visit had shown.
						if (dataObj.getInt("toPay") != 0) {// 代付款
							wait_pay_num.setVisibility(View.VISIBLE);
						} else {
							wait_pay_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toShip") != 0) {// 代发货
							wait_send_num.setVisibility(View.VISIBLE);
						} else {
							wait_send_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toSign") != 0) {// 代收货
							wait_get_num.setVisibility(View.VISIBLE);
						} else {
							wait_get_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toCommit") != 0) {// 代评论
							wait_comment_num.setVisibility(View.VISIBLE);
						} else {
							wait_comment_num.setVisibility(View.GONE);
						}
						
						if (dataObj.getInt("storeToPay") != 0) {// 店铺付款
							wait_fukuan_num.setVisibility(View.VISIBLE);
						} else {
							wait_fukuan_num.setVisibility(View.GONE);
						}
						if (dataObj.getInt("toPickUpOrders") != 0) {// 待到店取货
							wait_quhuo_num.setVisibility(View.VISIBLE);
						} else {
							wait_quhuo_num.setVisibility(View.GONE);
						}
						// Printed as a double, so a value of 12 appears as "12.0".
						couponPoint1.setText(dataObj.getDouble("rebateValue")+"");//返利值
						// The host activity is cast to ManageFragment to trigger its
						// new-rebate-card display; the null check covers a fragment already
						// detached when the reply arrives.
						if (dataObj.getInt("newRebateCard") > 0) {//开通返利卡
							ManageFragment main = (ManageFragment) getActivity();
							if (main != null) {
								main.openNewFanli();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Result 0 marks the lucky-draw entry with a "new" bubble; any other result clears it,
			// so a stale marker disappears on the next refresh.
			case luck_num:
				try {
					String data = luck_response.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if ( result == 0) {
						UserItemBean bean = new UserItemBean();
						bean.itemBubble = "new";
						bean.itemName = "抽獎";
						itemsList.set(0, bean);

						adapter.notifyDataSetChanged();
					}else{
						UserItemBean bean = new UserItemBean();
						bean.itemBubble = "";
						bean.itemName = "抽獎";
						itemsList.set(0, bean);

						adapter.notifyDataSetChanged();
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
	/**
	 * Body of the user statistics request, parsed under statistics_num.
	 */
	private StringBuilder statistics_response;
    
	/**
	 * Called from onResume; reads the stored user again and either fills the header from its JSON
	 * and starts the server requests, or shows the guest header.
	 */
	private void getUserMessage(){
		SharedPreferences myPre = getActivity().getSharedPreferences("userInfo", getActivity().MODE_PRIVATE);
		user = myPre.getString("user", "");
		token = myPre.getString("token", "");
		userId = myPre.getString("userId", "");
		JSONObject userInfo;
		try {
			// getString throws when a key is absent, so a stored user lacking image, phoneNumber
			// or nickname skips the header update; text that is not a JSON object also lands in
			// the catch.
			userInfo = new JSONObject(user);
			String userImg = userInfo.getString("image");
			userInfo.getString("phoneNumber");
			String nickName = userInfo.getString("nickname");
			userManName.setText(nickName);
			// isNull catches a JSON null image and the equals check catches an empty URL; both
			// show the default avatar, which Picasso also uses while loading and on error.
			if(!userInfo.isNull("image") && !userInfo.optString("image").equals("")){
				Picasso.with(getActivity()).load(userImg)
				.placeholder(R.drawable.morentouxiang1)
				.error(R.drawable.morentouxiang1)
				.into(userHeadPic);
			}else{
				userHeadPic.setImageResource(R.drawable.morentouxiang1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!user.equals("")) {
			// A fresh builder is assigned before each request so the handler parses only this
			// reply, not text appended on an earlier visit.
			response = new StringBuilder();
			sendHttpRequest(baseUrl + "/msg0"+"?userId=" + userId + "&token=" + token +"&appkey=" + appkey,message_num, "GET", response);
			
			statistics_response = new StringBuilder();
		
			// Both requests run in parallel on separate threads, so their messages can reach
			// myHandler in either order; the message request carries the token, the statistics
			// request does not.
			sendHttpRequest(baseUrl + "/user/data"+"?userId=" + userId + "&appkey=" + appkey,statistics_num, "GET", statistics_response);
			
			boolean isNetwork  =  NetworkUtils.isNetworkConnected(getActivity());
			if(isNetwork){
				name_box.setVisibility(View.VISIBLE);
				user_type.setVisibility(View.VISIBLE);
			}
		}else{
			// Guest header: default avatar and a login/register prompt; user_type stays hidden
			// online or offline.
			userHeadPic.setImageResource(R.drawable.morentouxiang1);
			userManName.setText("登錄/注冊");
			boolean isNetwork  =  NetworkUtils.isNetworkConnected(getActivity());
			if(isNetwork){
				name_box.setVisibility(View.VISIBLE);
				user_type.setVisibility(View.GONE);
			}else{
				name_box.setVisibility(View.GONE);
				user_type.setVisibility(View.GONE);
			}
		}
	}
	
	//跳往订单界面
	public void toOrderList(String orderTypeIndex){
		Intent intent = new Intent(getActivity(), OrderList.class);
		Bundle bundle = new Bundle();
		bundle.putString("orderTypeIndex", orderTypeIndex);		
		intent.putExtras(bundle);
		startActivity(intent);
	}

	//跳往店铺订单界面
		public void toStoreOrderList(String orderTypeIndex){
			Intent intent = new Intent(getActivity(), OrderStoreList.class);
			Bundle bundle = new Bundle();
			bundle.putString("orderTypeIndex", orderTypeIndex);
			intent.putExtras(bundle);
			startActivity(intent);
		}	

	//请求数据
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					// Lines are joined with no separator, which leaves JSON bodies parseable.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					myHandler.sendMessage(message);
				} catch (Exception e) {
					if (connection != null) {
						connection.disconnect();
					}
				} finally {
					// Runs on both the success and failure paths, so the connection is released
					// once the body has been read or the request has failed.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
