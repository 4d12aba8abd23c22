/*
 * Shows the signed-in user's collected goods and bought goods as two tabs, each filled from a GET
 * request whose JSON reply becomes a list of CollectBean rows. onCreate sends a user with no
 * stored login to LoginActivity; otherwise it binds the views through initial() and wires the tab,
 * reload, back and swipe-delete handlers, and onResume then loads the collect list when that tab
 * is open. sendHttpRequest reads the reply on a worker thread into a StringBuilder field and posts
 * a message. The message's what value, collect_num or have_buy_num, tells myHandler which buffer
 * to parse on the main thread. switchableTab is the shared state that decides which tab click and
 * which onResume reload take effect.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.CollectAdapter;
import com.cyvolin.yalong.adapter.HaveBuyAdapter;
import com.cyvolin.yalong.bean.CollectBean;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.SwipeMenu;
import com.cyvolin.yalong.utils.SwipeMenuCreator;
import com.cyvolin.yalong.utils.SwipeMenuItem;
import com.cyvolin.yalong.utils.SwipeMenuListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollect extends Activity {
	private ImageView message_back_btn;
	private TextView title_name;
	/**
	 * Swipe list for collected goods; its only swipe-menu item deletes the row through
	 * collect_adapter.
	 */
	private SwipeMenuListView collect_list;
	private ListView have_buy_list;
	private RelativeLayout have_collect_box;
	private RelativeLayout have_buy_box;
	private TextView have_collect_text;
	private TextView have_buy_text;
	private View have_collect_line;
	private View have_buy_line;
	/**
	 * switchableTab names the tab a click can switch to, not the tab on screen: "haveBuy" means the
	 * collect list is open and only have_buy_box() reacts; "haveCollect" means the bought list is
	 * open and only have_collect_box() reacts.
	 */
	private String switchableTab = "haveBuy";//默认打开的是已收藏
	
	private LinearLayout no_collect_box_all;//没有收藏商品时候的shouye
	private TextView no_collect_text;
	
	private LinearLayout no_network_page;//没有网络页面
	private TextView reload_btn;
	
	private LinearLayout log_err_hint;// 错误提示
	private TextView err_con;
	
	private CollectAdapter collect_adapter;
	private HaveBuyAdapter have_buy_adapter;
	
	/**
	 * Each request gets a fresh builder just before it is sent; the worker thread appends the body
	 * to it, and myHandler reads whichever builder the field holds when the message arrives.
	 */
	private StringBuilder response_collect;// 请求到的数据
	private StringBuilder response_havebuy;// 请求到的数据
	/**
	 * These are the Message.what codes shared by sendHttpRequest and myHandler; being final
	 * compile-time constants lets them serve as case labels in the switch.
	 */
	private final int collect_num = 1;// 代表收藏夹请求成功的值
	private final int have_buy_num = 2;// 代表已购商品请求成功的值
	
	private String systemSet;
	/**
	 * Parsed once in onCreate from the stored systemSet text; it stays null when that text is
	 * empty or not valid JSON.
	 */
	private JSONObject systemSetObj;
	SharedPreferences mySystemPre;
	
	private String baseUrl;
	private String appkey;
	/**
	 * Filled from the userInfo preferences in onResume before any request is built, so requests
	 * from onCreate's handlers use the values of the last resume.
	 */
	private String userId = "";// 用户初始id为空
	private String token = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect);
		
		// Mode 0 is MODE_PRIVATE; an empty "user" value is treated as not signed in, here and in
		// onResume and sendHttpRequest.
		SharedPreferences myPre = getSharedPreferences("userInfo", 0);
		String class_name = myPre.getString("user", "");
		
		// With no stored user the login screen is opened and this screen closes, as its views are
		// never set up; the login opens a new one.
		if(class_name.equals("")){
			//提示去登陆界面
			SharedPreferences afterLogin = getSharedPreferences("afterLogin", 0);
			// The screen name is stored under whichClass in afterLogin before the login screen
			// opens.
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "MyCollect");
			editor.commit();
			
			Intent intent = new Intent(MyCollect.this,LoginActivity.class);
			startActivity(intent);
			finish();
		}else{
			// baseUrl starts and appkey ends every request URL built in this class.
			baseUrl = MyCollect.this.getResources().getString(R.string.baseurl);
			appkey = MyCollect.this.getResources().getString(R.string.appkey);
			mySystemPre = getSharedPreferences("mySystemPre", 0);
			systemSet = mySystemPre.getString("systemSet", "");
			// Only non-empty settings are parsed; a JSONException is printed and leaves
			// systemSetObj null.
			if(systemSet.length() != 0 ){
				try {
					systemSetObj = new JSONObject(systemSet);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// initial() has to run before any listener is attached, because every
			// setOnClickListener call below uses a view field it fills.
			initial();
			
			// Reload always fetches the collect list, whatever switchableTab holds.
			reload_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					no_network_page.setVisibility(View.GONE);//隐藏无网络
					//检测网络
					boolean isNetwork = NetworkUtils.isNetworkConnected(MyCollect.this);
					if(isNetwork){
						no_network_page.setVisibility(View.GONE);//隐藏无网络
						response_collect = new StringBuilder();
						sendHttpRequest(baseUrl+ "/goodcollect/listbyuser?userId="+userId+"&pageNo=1&pageSize=50&appkey="+appkey, collect_num,"GET",response_collect);
					}else{
						no_network_page.setVisibility(View.VISIBLE);//显示无网络
					}
				}
			});
			
			message_back_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					MyCollect.this.finish();
				}
			});
			
			have_collect_box.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					have_collect_box();
				}
			});
			have_buy_box.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					have_buy_box();
				}
			});

			// The creator gives every row of collect_list one red delete item, 65dp wide as
			// converted by dp2px, carrying the lajitong icon.
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xE3, 0x14, 0x36)));
					// set item width
					deleteItem.setWidth(dp2px(65));
					// set a icon
					deleteItem.setIcon(R.drawable.lajitong);
					// add to menu
					menu.addMenuItem(deleteItem);

				}
			};
			// set creator
			collect_list.setMenuCreator(creator);	
			
			// listener item click event
			collect_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public void onMenuItemClick(View view, int position, SwipeMenu menu, int index) {
					// Index 0 is the only item the creator adds, so a tap on the swipe menu passes
					// the row position to collect_adapter.delete_collect.
					switch (index) {
					case 0:
						collect_adapter.delete_collect(position);
						break;
					}
				}
			});	
			
			// set SwipeListener
			collect_list.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
				@Override
				public void onSwipeStart(int position) {
					// swipe start
				}
				@Override
				public void onSwipeEnd(int position) {
					// swipe end
				}
			});
			// Returning false leaves the long press unconsumed.
			collect_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					return false;
				}
			});
		}	
	}
	@Override
	public void onPause() {
		super.onPause();
		// Ends the TCAgent page view under the same page name that onResume starts.
		TCAgent.onPageEnd(this, "我的收藏夹"); 
	}
	
	/**
	 * Binds every view field by id and sets the title; a divider height of 0 removes the
	 * separators between rows of both lists.
	 */
	private void initial(){
		title_name = (TextView) findViewById(R.id.message_title_name);
		title_name.setText("我的收藏夾");
		
		message_back_btn = (ImageView) findViewById(R.id.message_back_btn);
				
		collect_list = (SwipeMenuListView) findViewById(R.id.collect_list);
		collect_list.setDividerHeight(0);
		
		have_buy_list = (ListView) findViewById(R.id.have_buy_list);
		have_buy_list.setDividerHeight(0);
		
		have_collect_box = (RelativeLayout)findViewById(R.id.have_collect_box);
		have_buy_box = (RelativeLayout)findViewById(R.id.have_buy_box);
		
		have_collect_text = (TextView)findViewById(R.id.have_collect_text);
		have_buy_text = (TextView)findViewById(R.id.have_buy_text);
		
		have_collect_line = (View) findViewById(R.id.have_collect_line);
		have_buy_line = (View) findViewById(R.id.have_buy_line);
		
		no_collect_box_all = (LinearLayout) findViewById(R.id.no_collect_box_all);
		no_collect_text = (TextView) findViewById(R.id.no_collect_text);
		
		no_network_page = (LinearLayout) findViewById(R.id.no_network_page);
		reload_btn = (TextView) findViewById(R.id.reload_btn);
		
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);// 错误提示
		err_con = (TextView) findViewById(R.id.err_con);// 错误提示
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//获取用户数据
		SharedPreferences myPre = getSharedPreferences("userInfo", 0);
		String class_name = myPre.getString("user", "");
		
		// Only a stored user refreshes token and userId, starts page tracking and loads data.
		if(!class_name.equals("")){
			token = myPre.getString("token", "");
			userId = myPre.getString("userId", "");
			TCAgent.onPageStart(this, "我的收藏夹"); 
			/*
			 * 请求数据，组装信息
			 */ 
			if(switchableTab.equals("haveBuy")){//打开的是收藏夹，请求收藏夹信息
				//检测网络
				boolean isNetwork = NetworkUtils.isNetworkConnected(MyCollect.this);
				if(isNetwork){
					no_network_page.setVisibility(View.GONE);//隐藏无网络
					response_collect = new StringBuilder();
					sendHttpRequest(baseUrl+ "/goodcollect/listbyuser?userId="+userId+"&pageNo=1&pageSize=50&appkey="+appkey, collect_num,"GET",response_collect);
				}else{
					no_network_page.setVisibility(View.VISIBLE);//显示无网络
				}
				
			}
		}
	}
	
	/**
	 * With no stored user it opens the login screen, writing "buyCart" as whichClass, and sends
	 * nothing. Otherwise the worker thread appends "&token=" plus the token, so address must
	 * already hold a query string: for example base + "/goodinfo/buy?userId=7&appkey=k" becomes
	 * ".../goodinfo/buy?userId=7&appkey=k&token=t".
	 */
	public void sendHttpRequest(final String address,final int num,final String way, final StringBuilder response) {
		
		SharedPreferences myPre = getSharedPreferences("userInfo", 0);
		// The token is read again here, so each request carries the latest stored value rather
		// than the one cached at onResume.
		token = myPre.getString("token", "");
		String class_name = myPre.getString("user", "");
		if(class_name.equals("")){
			SharedPreferences afterLogin = getSharedPreferences("afterLogin", 0);
			SharedPreferences.Editor editor = afterLogin.edit();
			editor.putString("whichClass", "buyCart");
			editor.commit();
			Intent intent = new Intent(MyCollect.this,LoginActivity.class);
			startActivity(intent);
		}else{
			// 开启线程发起网络请求
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL(address+"&token="+token);
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod(way);
						// Connecting and reading each give up after 8 seconds, which throws into
						// the empty catch below.
						urlConnection.setConnectTimeout(8000);
						urlConnection.setReadTimeout(8000);
						urlConnection.connect();
						
						InputStream in = urlConnection.getInputStream();
						// The body is read as UTF-8, line by line, and appended without line
						// breaks into the caller's builder.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
					
						// The message is posted only after the whole body has been read. Any
						// exception, such as a timeout, a bad URL or an error status making
						// getInputStream throw, is dropped without posting, so the screen keeps
						// its previous state.
						Message message = new Message();
						message.what = num;
						myHandler.sendMessage(message);
					} catch (Exception e) {
					} finally {
						// The connection is closed in finally, on success and on failure alike.
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			}).start();
		}
	}
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * change views that the worker thread must not touch.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case collect_num:
				try {
					String data = response_collect.toString();// 获取你需要的数据
					JSONObject jsonObject = new JSONObject(data);
					// optInt gives 0 when "result" is missing, so a reply without that key takes
					// the success branch.
					int result = jsonObject.optInt("result");
					if(result == 0){//成功
						List<CollectBean> collectBeanList = new ArrayList<CollectBean>();
						JSONArray goodcollectlist = jsonObject.getJSONArray("goodcollectlist");
						for ( int i = 0; i < goodcollectlist.length(); i++) {
							//goodInfo
							JSONObject goodObj = goodcollectlist.getJSONObject(i);
							// Each collect entry wraps its goods in a "goodInfo" object, whereas
							// the bought reply lists the goods objects directly.
							JSONObject goodInfo = goodObj.getJSONObject("goodInfo");
							CollectBean collectBean = new CollectBean();
							collectBean.collect_img = goodInfo.getString("imgpath");
							collectBean.collect_title = goodInfo.getString("title");
							// The price follows the stored shipWay: 2 picks priceApp, 3 picks
							// priceOverseaVAT, and any other value leaves collect_price unset
							// here.
							if(systemSetObj.optInt("shipWay") == 2){
								collectBean.collect_price = goodInfo.getDouble("priceApp");//物流
							}else if(systemSetObj.optInt("shipWay") == 3){
								collectBean.collect_price = goodInfo.getDouble("priceOverseaVAT");//eme
							}
							// The empty-string test comes first; a JSON null fails it because
							// getString returns the text "null", and isNull then catches it, so
							// both cases store "0".
							if(goodInfo.getString("b2bOriginalPrice").equals("") || goodInfo.isNull("b2bOriginalPrice")){
								collectBean.b2bOriginalPrice = "0";
							}else{
								collectBean.b2bOriginalPrice = goodInfo.getString("b2bOriginalPrice");
							}
							// The copywriting switch and text come from the system settings, so
							// every row gets the same values.
							collectBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
							collectBean.copywritingText = systemSetObj.getString("copywritingText");
							
							// Each getX call throws JSONException when its key is missing or of
							// the wrong type; that stops the whole loop, and the catch only
							// prints, so the list on screen is not replaced.
							collectBean.stock = goodInfo.getInt("warestock1");//庫存1，卓越
							collectBean.stockStore = goodInfo.getInt("warestock2");//庫存2，OMO
							collectBean.stockStoreWp = goodInfo.getInt("wpStock");
							collectBean.stockStoreBh = goodInfo.getInt("bhStock");
							collectBean.promotionTags = goodInfo.getJSONArray("promotionTags");
							collectBean.goodsLabels = goodInfo.getJSONArray("goodsLabels");
							collectBean.country = goodInfo.getJSONObject("country");
							collectBean.overseaFlag = goodInfo.getInt("overseaFlag");//是否是eme
							collectBean.dutyFreeFlag = goodInfo.getInt("dutyFreeFlag");//是否是warehouse
							collectBean.limitBuyFlag = goodInfo.getInt("limitBuyFlag");//是否是限购商品
							collectBean.originalPrice = goodInfo.getDouble("originalPrice");
							collectBean.dropFlag = goodInfo.getInt("dropFlag");//是否是降价商品
							collectBean.goodinfoId = goodInfo.getInt("id");//商品id
							// all_message keeps the full goods JSON text next to the parsed
							// fields.
							collectBean.all_message = goodInfo.toString();
							collectBeanList.add(collectBean);
						}
						
						/*
						 * 商品列表显示
						 */
						if(collectBeanList.size() == 0){
							no_collect_box_all.setVisibility(View.VISIBLE);
							collect_list.setVisibility(View.GONE);
						}else{
							no_collect_box_all.setVisibility(View.GONE);
							collect_list.setVisibility(View.VISIBLE);
						}
						collect_adapter = new CollectAdapter(MyCollect.this,collectBeanList,collect_list);
						collect_list.setAdapter(collect_adapter);
						
						// Hides the bought list, because this reply can follow a switch back from
						// the bought tab.
						have_buy_list.setVisibility(View.GONE);
						
					}else if(result == 400){
						//用户在其他设备登陆或者登陆过期，重新登陆，清空用户缓存信息，提示去登陆
						SharedPreferences pre = MyCollect.this.getSharedPreferences("userInfo", 0);
						SharedPreferences.Editor editorlogin = pre.edit();
						editorlogin.putString("user", "");
						editorlogin.commit();
						//询问去登陆
						new AlertDialog.Builder(MyCollect.this).setMessage("当前账号在其他设备登录或登录失效，请重新登录！").setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								SharedPreferences afterLogin = getSharedPreferences("afterLogin", 0);
								SharedPreferences.Editor editor = afterLogin.edit();
								editor.putString("whichClass", "buyCart");
								editor.commit();
								Intent intent = new Intent(MyCollect.this,LoginActivity.class);
								startActivity(intent);
							}
						}).show();
					}
				} catch (JSONException e) {
						e.printStackTrace();
				}
				break;
				
				// Parses response_havebuy from the "goodInfoList" array, mapping the same fields
				// as the collect branch.
				case have_buy_num://已购商品数据请求
					try {
						String data = response_havebuy.toString();// 获取你需要的数据
						JSONObject jsonObject = new JSONObject(data);
						int result = jsonObject.optInt("result");
						// A non-zero result, including 400, does nothing in this branch.
						if(result == 0){//成功
							collect_list.setVisibility(View.GONE);
							have_buy_list.setVisibility(View.VISIBLE);
							//展示数据
							List<CollectBean> collectBeanList = new ArrayList<CollectBean>();
							JSONArray goodInfoList = jsonObject.getJSONArray("goodInfoList");
							for ( int i = 0; i < goodInfoList.length(); i++) {
								//goodInfo
								JSONObject goodObj = goodInfoList.getJSONObject(i);
								CollectBean collectBean = new CollectBean();
								collectBean.collect_img = goodObj.getString("imgpath");
								collectBean.collect_title = goodObj.getString("title");
								if(systemSetObj.optInt("shipWay") == 2){
									collectBean.collect_price = goodObj.getDouble("priceApp");//物流
								}else if(systemSetObj.optInt("shipWay") == 3){
									collectBean.collect_price = goodObj.getDouble("priceOverseaVAT");//eme
								}
								if(goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")){
									collectBean.b2bOriginalPrice = "0";
								}else{
									collectBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
								}
								collectBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
								collectBean.copywritingText = systemSetObj.getString("copywritingText");
								
								collectBean.stock = goodObj.getInt("warestock1");//庫存1，卓越
								collectBean.stockStore = goodObj.getInt("warestock2");//庫存2，OMO
								collectBean.stockStoreWp = goodObj.getInt("wpStock");
								collectBean.stockStoreBh = goodObj.getInt("bhStock");
								collectBean.country = goodObj.getJSONObject("country");
								collectBean.promotionTags = goodObj.getJSONArray("promotionTags");
								collectBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
								collectBean.overseaFlag = goodObj.getInt("overseaFlag");//是否是eme
								collectBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");//是否是warehouse
								collectBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");//是否是限购商品
								collectBean.originalPrice = goodObj.getDouble("originalPrice");
								collectBean.dropFlag = goodObj.getInt("dropFlag");//是否是降价商品
								collectBean.goodinfoId = goodObj.getInt("id");//商品id
								collectBean.all_message = goodObj.toString();
								collectBeanList.add(collectBean);								
							}
							
							/*
							 * 商品列表显示
							 */
							if(collectBeanList.size() == 0){
								no_collect_box_all.setVisibility(View.VISIBLE);
								have_buy_list.setVisibility(View.GONE);
								collect_list.setVisibility(View.GONE);
							}else{
								no_collect_box_all.setVisibility(View.GONE);
								have_buy_list.setVisibility(View.VISIBLE);
								collect_list.setVisibility(View.GONE);
							}
							have_buy_adapter = new HaveBuyAdapter(MyCollect.this,collectBeanList,have_buy_list);
							have_buy_list.setAdapter(have_buy_adapter);
						}
					} catch (JSONException e) {
							e.printStackTrace();
					}
					break;
					
				}
			}
		};
		
		/**
		 * Shows the error box with the given text at 0.9 alpha; errorAlertHide hides it again.
		 */
		public void errorAlertShow(String text){
			err_con.setText(text);
			log_err_hint.setVisibility(View.VISIBLE);
			log_err_hint.setAlpha(0.9f);//透明
		}
		public void errorAlertHide(){
			log_err_hint.setVisibility(View.GONE);
		}
		
	/**
	 * Opens the system uninstall screen for the package named by item, using a "package:" URI with
	 * ACTION_DELETE; if the screen cannot be started, the exception is dropped.
	 */
	private void delete(ApplicationInfo item) {
		// open delete page
		try {
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.fromParts("package", item.packageName, null));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	
	/**
	 * Converts dp to pixels with the display density; for example, 65dp at density 2.0 gives
	 * 130.0, and the cast cuts any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Marks the collect tab in red and greys the bought tab, sets the empty-state text for
	 * collections, and requests the first 50 collected goods.
	 */
	private void have_collect_box(){
		// Acts only when the bought tab is open (see switchableTab); clicking the tab already shown
		// does nothing.
		if(switchableTab.equals("haveCollect")){
			have_collect_text.setTextColor(0xffe31436);
			have_collect_line.setVisibility(View.VISIBLE);
			no_collect_text.setText("啊哦~還沒收藏的商品呢");
			
			have_buy_text.setTextColor(0xff333333);
			have_buy_line.setVisibility(View.INVISIBLE);
			
			response_collect = new StringBuilder();
			sendHttpRequest(baseUrl+ "/goodcollect/listbyuser?userId="+userId+"&pageNo=1&pageSize=50&appkey="+appkey, collect_num,"GET",response_collect);
			// switchableTab flips right after the request is queued, before any response arrives.
			switchableTab = "haveBuy";
		}
	}
	/**
	 * Mirrors have_collect_box: it acts only while the collect list is open, marks the bought tab,
	 * sets the bought empty-state text and requests /goodinfo/buy with no paging parameters.
	 */
	private void have_buy_box(){
		if(switchableTab.equals("haveBuy")){
			have_collect_text.setTextColor(0xff333333);
			have_collect_line.setVisibility(View.INVISIBLE);
			
			have_buy_text.setTextColor(0xffe31436);
			have_buy_line.setVisibility(View.VISIBLE);
			
			no_collect_text.setText("啊哦~還沒購買過商品呢");
			
			response_havebuy = new StringBuilder();
			sendHttpRequest(baseUrl + "/goodinfo/buy?userId="+userId+"&appkey="+appkey, have_buy_num,"GET",response_havebuy);
			// Set as soon as the request is queued, so a second click before the reply arrives is
			// already ignored.
			switchableTab = "haveCollect";
		}
	}
}
