/*
 * Shows the signed-in user's browsing history as a paged list grouped under date headings, with
 * swipe-to-delete on each row and a confirmed clear-all. The listeners call sendHttpRequest, which
 * reads the server's reply on a worker thread into a StringBuilder and then posts a message code
 * to myHandler. On the main thread, myHandler turns list replies into collectBeanList and answers
 * delete replies by reloading page 1. pageNo, lastTime and the response_* builder fields are
 * shared by the listeners, the worker threads and the handler. onCreate looks up the views through
 * initial() before onResume sends the list request.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.FootAdapter;
import com.cyvolin.yalong.bean.CollectBean;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.SwipeMenu;
import com.cyvolin.yalong.utils.SwipeMenuCreator;
import com.cyvolin.yalong.utils.SwipeMenuItem;
import com.cyvolin.yalong.utils.SwipeMenuListView;
import com.cyvolin.yalong.utils.UiUtils;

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

/**
 * The view fields are looked up only on the signed-in path of onCreate, and the listeners and
 * handler use them without checking for null.
 */
public class MyFoot extends Activity{
	private TextView title_name;  //顶部标题
	private ImageView  message_back_btn;  //返回按钮
	private SwipeMenuListView collect_list; //足迹列表
	/**
	 * The two codes are the Message.what values that tell myHandler which builder field to read,
	 * so they must stay distinct.
	 */
	private final int collect_num=1; 
	private final int delete_collect_num=2;
	private FootAdapter collect_adapter;
	private String baseUrl;
	private String userId="";
	private String token="";
	/**
	 * Page numbers start at 1. Refresh, resume and a successful delete set pageNo back to 1,
	 * load-more raises it, and a failed or unparseable list reply lowers it again.
	 */
	private int pageNo=1;
	/**
	 * Besides setting the page size in the URL, this value decides in the handler whether
	 * load-more stays enabled.
	 */
	private int pageSize=15;
	/**
	 * Holds the browseDate of the last date group parsed. A later page whose first group has the
	 * same date adds no second heading.
	 */
	private String lastTime="";
	SharedPreferences mySystemPre;  //历史记录及系统设置项
	private LinearLayout no_collect_box_all; //没有足迹时的提示
	private String systemSet;  //系统设置
	private JSONObject systemSetObj; //系统设置转化为json对象
	private LinearLayout no_network_page;  //无网络的提示
	private TextView reload_btn;
	private String appkey;
	private LinearLayout log_err_hint;  //错误提示信息的盒子
	private TextView err_con;    //输入错误提示框
	private StringBuilder response_clear;  //清空历史记录请求
	private String operate="delete";  //"delete"清除历史记录
	private LinearLayout delete_order_alert; //清空历史记录弹出窗
	private TextView ensure_delete;  //确定清空历史记录按钮
	private TextView cancel_delete; //取消清空历史记录按钮
	private LinearLayout alert_box;  //清空历史记录弹出窗的弹出框
	private TextView alert_title; //路是清空分类还是清空历史记录的提示
	private TextView message_right_name; //右上角清空按钮
	private SmartRefreshLayout refreshLayout;  //刷新或加载盒子
	private boolean isFirstLoad=true; //是否第一次加载  
	/**
	 * Date-heading beans and goods beans are kept in one list. The adapter is built on this same
	 * instance, so the list is cleared and refilled, never replaced.
	 */
	List<CollectBean> collectBeanList=new ArrayList<CollectBean>();
	/**
	 * A new builder is assigned before each list request. The handler reads whichever builder this
	 * field holds when the message arrives.
	 */
	private StringBuilder response_collect;  //列表请求
	private StringBuilder response_delete;  //商品删除请求
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_foot);
		SharedPreferences myPre=getSharedPreferences("userInfo",Activity.MODE_PRIVATE);
		String user=myPre.getString("user", "");
		// With no stored user, nothing below is set up: the login screen opens with this screen
		// as the return target, and this instance closes.
		if(user.equals("")){
			SharedPreferences afterLogin=getSharedPreferences("afterLogin",Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor=afterLogin.edit();
			editor.putString("whichClass","MyFoot");  
			editor.commit();
			Intent intent=new Intent(MyFoot.this, LoginActivity.class);
			startActivity(intent);			
			finish();
		}else{
			// baseUrl and appkey form the start and a parameter of every request URL below.
			baseUrl=getResources().getString(R.string.baseurl);
			appkey=getResources().getString(R.string.appkey);			
			mySystemPre=getSharedPreferences("mySystemPre",MODE_PRIVATE);
			systemSet=mySystemPre.getString("systemSet", "");
			// systemSetObj is set only when saved settings exist and parse as JSON. The handler
			// reads its shipWay and copywriting fields for each goods item.
			if(systemSet.length()!=0){				
				try {
					systemSetObj = new JSONObject(systemSet);
				} catch (JSONException e) {
					e.printStackTrace();
				}   
			}		
			// Must run before the listener set-up below, since it looks up every view these lines
			// use.
			initial();			
			
			// The clear button is shown here. The handler hides it again whenever the list comes
			// back empty.
			message_right_name.setVisibility(View.VISIBLE);
			message_right_name.setText("清空");
			message_right_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// operate picks what the confirm button does, and "delete" is the only value
					// it acts on.
					operate="delete";
					alert_title.setText("確定清空我的足跡嗎");
					delete_order_alert.setVisibility(View.VISIBLE);
	            }
	        });		
			
			reload_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					no_network_page.setVisibility(View.GONE);
					boolean isNetwork=NetworkUtils.isNetworkConnected(MyFoot.this);
					if(isNetwork){
						no_network_page.setVisibility(View.GONE);
						response_collect=new StringBuilder();
						// Retries with the current pageNo rather than resetting it to 1.
						sendHttpRequest(baseUrl+"/V1.6/footprint?userId="+userId+"&pageNo="+pageNo+"&pageSize="+pageSize+"&appkey="+appkey,collect_num,"GET",response_collect);	
					}else{
						no_network_page.setVisibility(View.VISIBLE);
					}
				}
			});
			message_back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();		
				}
			});	
	
			// Gives every row one menu item, 65dp wide on a red background, which becomes index 0
			// in the click listener.
			SwipeMenuCreator creator = new SwipeMenuCreator() {
	
	            @Override
	            public void create(SwipeMenu menu) {
	                // 创建滑动项
	                SwipeMenuItem deleteItem = new SwipeMenuItem(
	                        getApplicationContext());
	                // 设置滑动项的背景色
	                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xE3,0x14,0x36)));
	                // 设置滑动项的宽度
	                deleteItem.setWidth(dp2px(65));
	                // 设置滑动项的图标
	                deleteItem.setIcon(R.drawable.lajitong);
	                // 添加到滑动列表中
	                menu.addMenuItem(deleteItem);
	            }
	        };
	        // 设置滑动菜单的创建器
	        collect_list.setMenuCreator(creator);
	        // 为滑动菜单项设置监听器
	        collect_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
	
	            @Override
	            public void onMenuItemClick(View view, int position, SwipeMenu menu, int index) {
	                // 根据位置处理不同滑动项的删除逻辑
	                switch (index) {
	                    // position indexes collectBeanList directly, and that list mixes heading
	                    // beans with goods beans. The bean's footId is sent as the ids parameter.
	                    // On success the handler reloads from page 1.
	                    case 0:
	    					response_delete=new StringBuilder();
	    					sendHttpRequest(baseUrl+"/V1.6/footprint?ids="+collectBeanList.get(position).footId+"&appkey="+appkey,delete_collect_num,"DELETE",response_delete);	
	                        break;
	                 }
	            }
	        });
	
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
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){	
					return false;
				}			   
			});
			
			// A touch anywhere on the dim overlay closes the dialog. alert_box consumes its own
			// touches, so taps inside the box do not reach this overlay.
			delete_order_alert.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					delete_order_alert.setVisibility(View.GONE);
					return true;
				}
			});			
			alert_box.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});			
			cancel_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete_order_alert.setVisibility(View.GONE);
				}
			});

			ensure_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String deleteOrderUrl;
					// Deletes every footprint of userId in one DELETE. It uses the same code as a
					// single delete, so success reloads page 1.
					if(operate.equals("delete")){
						response_delete=new StringBuilder();
						deleteOrderUrl=baseUrl+"/V1.6/footprint/all?appkey="+appkey+"&userId="+userId;
						sendHttpRequest(deleteOrderUrl,delete_collect_num,"DELETE",response_delete);
					}
				}
			});
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the page tracking that onResume starts with the same page name.
		TCAgent.onPageEnd(this, "我的足迹");
	}
	
	/*
	 * 初始化变量
	 * */
	private void initial(){
		title_name=(TextView)findViewById(R.id.message_title_name);	
		title_name.setText("我的足跡");
		message_back_btn=(ImageView)findViewById(R.id.message_back_btn);
		collect_list=(SwipeMenuListView)findViewById(R.id.collect_list);
		collect_list.setDividerHeight(0);
		no_collect_box_all=(LinearLayout)findViewById(R.id.no_collect_box_all);
		no_network_page=(LinearLayout)findViewById(R.id.no_network_page);
		reload_btn=(TextView)findViewById(R.id.reload_btn);
		log_err_hint=(LinearLayout)findViewById(R.id.log_err_hint);
		err_con=(TextView)findViewById(R.id.err_con);	
		message_right_name=(TextView)findViewById(R.id.message_right_name);
		refreshLayout=(SmartRefreshLayout)findViewById(R.id.refreshLayout);
		delete_order_alert=(LinearLayout)findViewById(R.id.delete_order_alert);
		alert_box=(LinearLayout)findViewById(R.id.delete_order_box);
		ensure_delete=(TextView)findViewById(R.id.ensure_delete);
		cancel_delete=(TextView)findViewById(R.id.cancel_delete);
		alert_title=(TextView)findViewById(R.id.alert_title);
		// The refresh header is colored to match the red of the swipe delete item.
		RefreshHeader header=new WaterDropHeader(getApplicationContext());
		header.setPrimaryColors(0xffe31436);
		refreshLayout.setRefreshHeader(header);
		// autoRefresh starts the refresh animation.
		refreshLayout.autoRefresh();
		refreshLayout.setEnableLoadMore(true);
		// Content cannot be touched while a load-more is in progress.
		refreshLayout.setDisableContentWhenLoading(true);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Resetting to page 1 makes the handler clear the list before adding the new rows.
				pageNo=1;
				response_collect=new StringBuilder();
				sendHttpRequest(baseUrl+"/V1.6/footprint?userId="+userId+"&pageNo="+pageNo+"&pageSize="+pageSize+"&appkey="+appkey,collect_num,"GET",response_collect);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				// pageNo moves ahead before the request is sent. A failed request or a reply that
				// cannot be parsed moves it back, so the next load-more asks for the same page.
				pageNo++;
				response_collect=new StringBuilder();
				sendHttpRequest(baseUrl+"/V1.6/footprint?userId="+userId+"&pageNo="+pageNo+"&pageSize="+pageSize+"&appkey="+appkey,collect_num,"GET",response_collect);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();			
		SharedPreferences myPre=getSharedPreferences("userInfo",Activity.MODE_PRIVATE);
		String user=myPre.getString("user", "");
		// token and userId are re-read on every resume so requests use the current login; the
		// list is fetched again from page 1.
		if(!user.equals("")){
			token=myPre.getString("token", "");
			userId=myPre.getString("userId", "");
			TCAgent.onPageStart(this, "我的足迹");
			// With no network the placeholder page stays visible and no request is sent, and
			// reload_btn retries later.
			boolean isNetwork=NetworkUtils.isNetworkConnected(MyFoot.this);
			if(isNetwork){
				no_network_page.setVisibility(View.GONE);
				pageNo=1;
				response_collect=new StringBuilder();
				sendHttpRequest(baseUrl+"/V1.6/footprint?userId="+userId+"&pageNo="+pageNo+"&pageSize="+pageSize+"&appkey="+appkey,collect_num,"GET",response_collect);	
			}else{
				no_network_page.setVisibility(View.VISIBLE);
			}
			
		}

	}
	

	/**
	 * Created on the main thread, so handleMessage runs there and can touch views posted from the
	 * worker threads.
	 */
	private Handler myHandler= new Handler() {  
		@Override
		public void handleMessage(Message msg) {  
			switch (msg.what){
				case collect_num:
					try {
						// Both spinners are stopped whichever action started the request.
						refreshLayout.finishRefresh();
						refreshLayout.finishLoadMore();
						String data=response_collect.toString();
						final JSONObject jsonObject = new JSONObject(data);
						// Result 0 is success and 400 means the session is invalid. Any other
						// result changes nothing but the stopped spinners.
						if (jsonObject.optInt("result")==0) {  
							List<CollectBean> collectBeanListNew=new ArrayList<CollectBean>();
							JSONArray goodcollectlist=jsonObject.getJSONArray("data");
							int dataNum=0;
					      	for(int i=0;i<goodcollectlist.length();i++){
					      		CollectBean timeBean=new CollectBean();
					      		// Each element of data is one date group: a browseDate plus its
					      		// goodsList array.
					      		JSONArray goodObj=goodcollectlist.getJSONObject(i).optJSONArray("goodsList");
					      		// For example, page 1 holding groups A and B gives heading A, A's
					      		// goods, heading B, B's goods. If page 2 holds B and C with
					      		// lastTime B, B's goods join the existing heading and only heading
					      		// C is added.
					      		if(pageNo==1){
						      		timeBean.isTimeTitle=true;
						      		timeBean.footTime=goodcollectlist.getJSONObject(i).getString("browseDate");
						      		collectBeanListNew.add(timeBean);						      		
					      		}else{
					      			if(!lastTime.equals(goodcollectlist.getJSONObject(i).getString("browseDate"))){
							      		timeBean.isTimeTitle=true;
							      		timeBean.footTime=goodcollectlist.getJSONObject(i).getString("browseDate");
							      		collectBeanListNew.add(timeBean);							      		
					      			}							      			
					      		}
					      		// lastTime is updated after every group, so the last group of this
					      		// page is the one compared with the first group of the next page.
					      		lastTime=goodcollectlist.getJSONObject(i).getString("browseDate");
								for(int j=0;j<goodObj.length();j++){
									// dataNum counts goods only, not headings, so it can be
									// compared with pageSize.
									dataNum++;
									JSONObject goodInfo=goodObj.getJSONObject(j);
									CollectBean collectBean=new CollectBean();      		
									collectBean.collect_img=goodInfo.getString("imgpath"); 
									collectBean.isTimeTitle=false;
									collectBean.collect_title=goodInfo.getString("title"); 
								    // shipWay 2 takes priceApp and 3 takes priceOverseaVAT. Any
								    // other value leaves collect_price untouched by this code.
								    if(systemSetObj.optInt("shipWay")==2){
								    	collectBean.collect_price=goodInfo.getDouble("priceApp");	
								    }
								    else if(systemSetObj.optInt("shipWay")==3){
								    	collectBean.collect_price=goodInfo.getDouble("priceOverseaVAT");	
								    }
								    // An empty or JSON-null b2bOriginalPrice is stored as "0".
								    if((goodInfo.getString("b2bOriginalPrice").equals("")||goodInfo.isNull("b2bOriginalPrice"))){
								    	collectBean.b2bOriginalPrice="0";
								    }else{
								    	collectBean.b2bOriginalPrice=goodInfo.getString("b2bOriginalPrice");
								    }
									// Each goods bean gets its own copy of the copywriting
									// settings.
									collectBean.copywritingEnable=systemSetObj.getInt("copywritingEnable");;
									collectBean.copywritingText=systemSetObj.getString("copywritingText");;
									collectBean.stock=goodInfo.getInt("warestock1");
									collectBean.stockStore=goodInfo.getInt("warestock2");
									collectBean.stockStoreWp=goodInfo.getInt("wpStock");
									collectBean.stockStoreBh=goodInfo.getInt("bhStock");
									collectBean.country=goodInfo.getJSONObject("country");
									collectBean.promotionTags=goodInfo.getJSONArray("promotionTags"); 
									collectBean.goodsLabels=goodInfo.getJSONArray("goodsLabels");
									collectBean.overseaFlag=goodInfo.getInt("overseaFlag");
									collectBean.dutyFreeFlag=goodInfo.getInt("dutyFreeFlag");
									collectBean.limitBuyFlag=goodInfo.getInt("limitBuyFlag");
									collectBean.originalPrice=goodInfo.getDouble("originalPrice");
									collectBean.limitStatus=goodInfo.getInt("limitStatus");
									collectBean.goodinfoId=goodInfo.getInt("goodsId");
									// footId, not goodinfoId, is the id the swipe delete sends.
									collectBean.footId=goodInfo.getInt("id");
									// The full goods JSON is kept as text alongside the extracted
									// fields.
									collectBean.all_message=goodInfo.toString();
									collectBeanListNew.add(collectBean); 
								}
						      }
							 // New rows are gathered in collectBeanListNew first. A parse error
							 // partway through therefore leaves collectBeanList unchanged.
							 if(pageNo==1){
								 collectBeanList.clear();
							 }
							 collectBeanList.addAll(collectBeanListNew);	
							 // An empty result shows the placeholder and hides the clear button.
							 if(collectBeanList.size()==0){
								 no_collect_box_all.setVisibility(View.VISIBLE);
								 collect_list.setVisibility(View.GONE);
								 message_right_name.setVisibility(View.GONE);
							 }else{
								 no_collect_box_all.setVisibility(View.GONE);
								 collect_list.setVisibility(View.VISIBLE);
								 message_right_name.setVisibility(View.VISIBLE);
							 }
							 // With pageSize 15, a page of 15 goods keeps load-more enabled and a
							 // page of 9 sets no-more-data. A last page of exactly 15 allows one
							 // more load, and that load returns nothing.
							 if(dataNum>=pageSize){
								 refreshLayout.setNoMoreData(false);
							 }else{
								 refreshLayout.setNoMoreData(true);
							 } 
							 // The adapter is built once, on the first successful reply. Later
							 // replies only notify it, because it holds the same list instance.
							 if(isFirstLoad){
								 isFirstLoad=false;
			      				 collect_adapter=new FootAdapter(MyFoot.this,collectBeanList,collect_list);
					      		 collect_list.setAdapter(collect_adapter);
			      			 }else{
			      				 collect_adapter.notifyDataSetChanged();
			      			 }
						}else{
							// Clearing the stored user makes later sendHttpRequest calls open the
							// login screen. The dialog button also opens login, with whichClass
							// set to "buyCart".
							if(jsonObject.optInt("result")==400){
								SharedPreferences myPre=getSharedPreferences("userInfo",Activity.MODE_PRIVATE);
								SharedPreferences.Editor editorlogin=myPre.edit();
								editorlogin.putString("user","");
								editorlogin.commit();
								new AlertDialog.Builder(MyFoot.this)
								.setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
								.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										SharedPreferences afterLogin=getSharedPreferences("afterLogin",Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor=afterLogin.edit();
										editor.putString("whichClass","buyCart");  
										editor.commit();
										Intent intent=new Intent(MyFoot.this, LoginActivity.class);
										startActivity(intent);			
									}
								}).show();											
							}
						}						
					} catch (JSONException e) {
						// A reply that cannot be parsed steps back a load-more page. Page 1 stays
						// at 1.
						e.printStackTrace();
						if(pageNo>1){
							pageNo--;
						}
					} 
		    		break; 
				// Any delete result hides the dialog; only result 0 reloads the list from page 1.
				case delete_collect_num:
					try {
						delete_order_alert.setVisibility(View.GONE);
						String data=response_delete.toString();
						final JSONObject jsonObject = new JSONObject(data);
						// Only a successful delete reloads, always from page 1, since rows may
						// have shifted across pages.
						if (jsonObject.optInt("result")==0) {  
							pageNo=1;
							response_collect=new StringBuilder();
							sendHttpRequest(baseUrl+"/V1.6/footprint?userId="+userId+"&pageNo="+pageNo+"&pageSize="+pageSize+"&appkey="+appkey,collect_num,"GET",response_collect);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 	
		    		break;  					 
			}
		} 
	};

	/**
	 * Runs the request on a new thread and posts num to the handler once the whole body is read
	 * into response. The caller passes a fresh StringBuilder each time because the handler reads
	 * the field, not this argument. address must already contain "?" since "&token=" is appended.
	 * Any exception ends the thread without posting num.
	 */
	public void sendHttpRequest(final String address,final int num,final String way,final StringBuilder response) {
		// The token is read again on every call, so a login made in the meantime is used.
		SharedPreferences myPre=getSharedPreferences("userInfo",Activity.MODE_PRIVATE);
		token=myPre.getString("token", "");
		String user=myPre.getString("user", "");
		// With no stored user nothing is sent and no message is posted, so the handler does not
		// stop the spinners.
		if(user.equals("")){
			SharedPreferences afterLogin=getSharedPreferences("afterLogin",Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor=afterLogin.edit();
			editor.putString("whichClass","buyCart");  
			editor.commit();  
			Intent intent=new Intent(MyFoot.this, LoginActivity.class);
			startActivity(intent);
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection connection = null;
					try {
						// The token is always added last, after the caller's parameters.
						URL url = new URL(address+"&token="+token);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod(way);
						// Connecting and reading each have 8 second limits. A timeout throws and
						// lands in the catch below.
						connection.setConnectTimeout(8000);
						connection.setReadTimeout(8000);
						connection.connect();
						InputStream in = connection.getInputStream();
						// Lines are joined without separators, which leaves a JSON body intact.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line = reader.readLine();
						while (line != null) {
							response.append(line);  
							line = reader.readLine();
						}
						// The message is posted only after the whole body has been read into
						// response.
						Message message = new Message();
						message.what = num;
						myHandler.sendMessage(message); 
					} catch (Exception  e) {
						// A failed list request stops the spinners, steps a load-more page back and
						// says so, unless a newer list request has replaced it.
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								// Delete builders are never the same object as response_collect,
								// so failed delete requests end here silently.
								if(response!=response_collect){
									return;
								}
								refreshLayout.finishRefresh();
								refreshLayout.finishLoadMore();
								if(pageNo>1){
									pageNo--;
								}
								UiUtils.showToast(MyFoot.this, "網絡連接失敗，請稍後再試");
							}
						});
					} finally {
						// The connection is released whether the request succeeded or threw.
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
	
			}).start();
		}
	}	
	
	/*
	 * 显示错误提示信息
	 * */
	public void errorAlertShow(String text){
		err_con.setText(text);   //设置错误提示内容
		log_err_hint.setVisibility(View.VISIBLE);//显示盒子
		log_err_hint.setAlpha(0.9f);  //设置盒子透明度
	}
	/*
	 * 影藏错误提示信息
	 * */
	public void errorAlertHide(){
		log_err_hint.setVisibility(View.GONE);
	}
	
    /**
     * Converts dp to pixels with the display density and truncates the result, so 65dp at density
     * 2.0 gives 130.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }	
	
}
