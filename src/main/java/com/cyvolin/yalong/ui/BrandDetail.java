/*
 * Shows a paged, sortable grid of goods for one brand, loaded from the appsearch endpoint.
 * initial() reads the brand id from the "userInfo" preferences, and every onResume rereads the
 * search text from them and starts a fresh page-1 request. Pull-to-refresh, load-more, reload and
 * the price and sales sort buttons all build the same URL from the shared fields searchText,
 * brandId, pageNo, orderName and orderType, then pass it to sendHttpRequest. The worker thread
 * posts the raw body to myHandler, which parses it on the main thread into SearchBean objects,
 * then replaces or extends searchBeanListAll and updates the adapter and the no-more-data state.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.cyvolin.yalong.adapter.SearchResultAdapter;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.utils.HeaderGridView;
import com.cyvolin.yalong.utils.NetworkUtils;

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

public class BrandDetail extends Activity {
	
	private ImageView backBtn;
	private SmartRefreshLayout refreshLayout;
	private ImageView toTopImg;
	/**
	 * True once sales ordering is active; the price button clears it so that a later tap on the
	 * sales box sends a request again.
	 */
	private Boolean isSales = false;
	private TextView et_search;
	private LinearLayout price_btn;
	private LinearLayout search_result_serchBox;
	
	private HeaderGridView search_result_item;
	private TextView sales_btn;
	private ImageView price_img;
	/**
	 * Message what code for search responses; it is the only case myHandler handles.
	 */
	private final int trade_num = 1;
	/**
	 * After onResume this holds the Uri-encoded form of the text, so every URL built from it is
	 * already encoded.
	 */
	private String searchText = "";
	/**
	 * One-based page sent with each request: every new query resets it to 1, load-more raises it,
	 * and a failed request lowers it again; myHandler clears the list only when it is 1.
	 */
	private int pageNo = 1;
	private LinearLayout result_sales_volume_box;
	private LinearLayout on_result_box;
	private SearchResultAdapter tradeAdapter;
	/**
	 * The adapter is built on this list, so it is changed in place and never reassigned.
	 */
	private List<SearchBean> searchBeanListAll = new ArrayList<>();
	private TextView search_result_price;
	
	private String baseUrl;
	private String appkey;
	private LinearLayout no_network_page;
	private TextView reload_btn;
	/**
	 * Stays -1 if the "brandWallId" preference is absent; the value is sent as the brandIds
	 * parameter.
	 */
	private int brandId = -1;
	private String brandName = "";
	
	/**
	 * Holds "", "price" or "sales"; orderType holds "", "asc" or "desc".
	 */
	private String orderName = "";
	private String orderType = "";
	
	private String userId = "";
	private StringBuilder response;
	SharedPreferences mySystemPre;
	private String systemSet;
	/**
	 * Parsed from the "systemSet" preference and left null when that string is empty or not valid
	 * JSON; myHandler reads shipWay and the copywriting settings from it.
	 */
	private JSONObject systemSetObj;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_detail);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		//用户ID
		SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = myPre.getString("userId", "");
		
		// Clearing "searchTextBrand" means the onResume that follows creation searches the whole
		// brand with empty text.
		SharedPreferences.Editor editor = myPre.edit();
		editor.putString("searchTextBrand", "");//搜索文字
		editor.commit();
		mySystemPre = getSharedPreferences("mySystemPre",Context.MODE_PRIVATE);
		systemSet = mySystemPre.getString("systemSet","");
		//系统设置
		if(systemSet.length()!=0){
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Must run before the listeners below, because it assigns the views they are attached to.
		initial();
		//下拉刷新
		RefreshHeader header = new WaterDropHeader(getApplicationContext());
		header.setPrimaryColors(0xFFE31436);
		refreshLayout.setRefreshHeader(header);
		refreshLayout.setEnableLoadMore(true);
		refreshLayout.autoRefresh();
		refreshLayout.setDisableContentWhenLoading(true);
		
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
					// A refresh always restarts from page 1; an empty orderType is sent as "desc".
					pageNo = 1;
					String myURL = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName="+orderName+"&orderType="+(orderType.equals("")?"desc":orderType)+"&appkey="+appkey;
					sendHttpRequest(myURL,trade_num,"GET");
			}
		});
		
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
					// If this page fails to load, the catch in sendHttpRequest lowers pageNo
					// again, e.g. a failed page 3 returns it to 2, so the next load-more asks for
					// page 3 again.
					pageNo+=1;
					// Unlike refresh, orderType is sent as it stands, so it is empty until a sort
					// button has been used.
					String myURL = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo="+pageNo+"&userId="+userId+"&pageSize=20&orderName="+orderName+"&orderType="+orderType+"&appkey="+appkey;
					sendHttpRequest(myURL,trade_num,"GET");
			}
		});
		
		//点击重新加载
		reload_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden first and shown again below only if the device is still offline.
				no_network_page.setVisibility(View.GONE);
				boolean isNetwork=NetworkUtils.isNetworkConnected(BrandDetail.this);
				if(isNetwork){
					no_network_page.setVisibility(View.GONE);
					pageNo = 1;
					String myURL = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName="+orderName+"&orderType="+(orderType.equals("")?"desc":orderType)+"&appkey="+appkey;
					sendHttpRequest(myURL,trade_num,"GET");
				}else{
					no_network_page.setVisibility(View.VISIBLE);
				}
			}
		});
		
		//点击返回
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back_btn_click();
			}
		});
		
		//监听listview，返回顶部按钮出现或消失
		search_result_item.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// The back-to-top button appears once the fifth item (index 4) is the first one
				// visible; at index 3 or less it is hidden.
				if (firstVisibleItem >= 4) {
					toTopImg.setVisibility(View.VISIBLE);
				} else {
					toTopImg.setVisibility(View.GONE);
				}
			}
		});
		
		//点击回到顶部
		toTopImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search_result_item.setSelection(0);
			}
		});
		price_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the price request, the sales label turns grey and isSales is cleared so
				// that a later sales tap resends.
				price_click();
				sales_btn.setTextColor(0xFF333333);
				isSales = false;
			}
		});
		result_sales_volume_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated taps while sales ordering is already active send nothing.
				if (!isSales) {
					pageNo = 1;
					sales_btn.setTextColor(0xFFE31436);
					search_result_price.setTextColor(0xFF333333);
					price_img.setImageResource(R.drawable.price_normal);
					orderName = "sales";
					orderType = "desc";
					String myURL = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName="+orderName+"&orderType=desc&appkey="+appkey;
					sendHttpRequest(myURL,trade_num,"GET");
					isSales = true;
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause for page analytics.
		TCAgent.onPageStart(this, "搜索结果页");
		SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = myPre.getString("userId", "");
		// Rereads the text each time the screen resumes, including on return from
		// SearchInputBrand.
		searchText = myPre.getString("searchTextBrand", "");
		et_search.setText(searchText);
		// With no text, a grey hint is shown instead.
		if(searchText.equals("")){
			et_search.setTextColor(0xFF9C9CA1);
			et_search.setText("在該品牌下搜索");
		}else{
			et_search.setTextColor(0xFF333333);
		}
		pageNo = 1;
		// Encoding happens after the text is displayed, so the field shows the raw text while
		// every URL, including those built later by the listeners, uses the encoded value.
		searchText = Uri.encode(searchText);
		// The URL sends an empty orderName and desc, while the orderName and orderType fields keep
		// their earlier values for later refresh and load-more requests.
		String myURL = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName=&orderType=desc&appkey="+appkey;
		sendHttpRequest(myURL,trade_num,"GET");
	}
	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "搜索结果页");
	}
	 private void initial() {
		
		backBtn = (ImageView) findViewById(R.id.serch_result_back);
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		toTopImg = (ImageView) findViewById(R.id.toTopImg);
		
		et_search= (TextView) findViewById(R.id.search_text);
		price_btn= (LinearLayout) findViewById(R.id.search_result_price_btn);
		search_result_serchBox=(LinearLayout) findViewById(R.id.search_result_serchBox);
		sales_btn= (TextView) findViewById(R.id.search_result_sales_btn);
		price_img = (ImageView) findViewById(R.id.serch_price_img);
		
		search_result_price=(TextView) findViewById(R.id.search_result_price);
		result_sales_volume_box = (LinearLayout) findViewById(R.id.result_sales_volume_box);
		
		on_result_box=(LinearLayout) findViewById(R.id.on_result_box);
		search_result_item = (HeaderGridView) findViewById(R.id.search_result_item);
		no_network_page = (LinearLayout) findViewById(R.id.no_network_page);
		reload_btn = (TextView) findViewById(R.id.reload_btn);
		
		// The adapter receives searchBeanListAll itself, so myHandler's clear and addAll show up
		// after notifyDataSetChanged.
		tradeAdapter = new SearchResultAdapter(this,searchBeanListAll,"","0");
		search_result_item.setAdapter(tradeAdapter);
		
		SharedPreferences myPre = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		brandId = myPre.getInt("brandWallId", -1);
		brandName = myPre.getString("brandWallName", "");
		// Only sets the first visibility of the offline page; requests are still sent either way.
		boolean isNetwork=NetworkUtils.isNetworkConnected(BrandDetail.this);
		if(isNetwork){
			no_network_page.setVisibility(View.GONE);
		}else{
			no_network_page.setVisibility(View.VISIBLE);
		}
		
		search_result_serchBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BrandDetail.this, SearchInputBrand.class);
				// The search text comes back through the "searchTextBrand" preference, which
				// onResume reads when this screen resumes.
				startActivityForResult(intent, 0);
			}
		});
	 }
	private void back_btn_click() {
		 finish();
	}
	/**
	 * The first tap after any other ordering sorts by price ascending; later taps toggle between
	 * asc and desc, each sending a page-1 request, e.g. sales, then price asc, price desc, price
	 * asc.
	 */
	private void price_click() {
		pageNo = 1;
		search_result_price.setTextColor(0xFFE31436);
		if (!orderName.equals("price")) {
			orderName = "price";
			price_img.setImageResource(R.drawable.price_uptodown);
			orderType = "asc";
			String myURL = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName=price&orderType="+orderType+"&appkey="+appkey;
			sendHttpRequest(myURL,trade_num,"GET");
		} else {
			// orderName becomes "price" only in this method, which sets orderType to "asc" at the
			// same time, so one of the two cases below always matches.
			switch (orderType) {
			case "asc":
				price_img.setImageResource(R.drawable.price_downtoup);
				orderType = "desc";
				String myURL1 = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName=price&orderType="+orderType+"&appkey="+appkey;
				sendHttpRequest(myURL1,trade_num,"GET");
				break;
			case "desc":
				price_img.setImageResource(R.drawable.price_uptodown);
				orderType = "asc";
				String myURL2 = baseUrl+"/goodinfo/appsearch?name="+searchText+"&typeIds=&brandIds="+brandId+"&pageNo=1&userId="+userId+"&pageSize=20&orderName=price&orderType="+orderType+"&appkey="+appkey;
				sendHttpRequest(myURL2,trade_num,"GET");
				break;
			default:
				break;
			}
		}
	}	
	/**
	 * 开启线程发送网络请求
	 * 
	 * @param address
	 */
	public void sendHttpRequest(final String address, final int what,
        final String method) {
		// Each request runs on its own thread. The body is carried as the obj of a message
		// with the given what, which is posted to myHandler.
		new Thread(new Runnable() {
			@Override
            public void run() {
				HttpURLConnection connection = null;
				try {
				      URL url = new URL(address);
				      connection = (HttpURLConnection) url.openConnection();
				      // 设置请求类型
				      connection.setRequestMethod(method);
				      // 设置连接超时
				      connection.setConnectTimeout(8000);
				      // 设置读取超时
				      connection.setReadTimeout(8000);
				      // 设置连接
				      connection.connect();
				      // 获取数据
				      InputStream in = connection.getInputStream();
				      BufferedReader reader = new BufferedReader(new InputStreamReader(
				      in, "UTF-8"));
				      StringBuilder response = new StringBuilder();
				      String line;
				      // 遍历
				      while ((line = reader.readLine()) != null) {
				        response.append(line);
				      }
				     Message message = new Message();
				     message.what = what;
				     message.obj = response.toString();
				     // If any exception occurs, the indicators are stopped and the list keeps what
				     // it already shows.
				     myHandler.sendMessage(message);
				}catch(Exception e){
					// Posted to the handler so the views are touched on the main thread; lowering
					// pageNo lets a failed load-more ask for the same page again.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							refreshLayout.finishRefresh();
							refreshLayout.finishLoadMore();
							if(pageNo>1){
								pageNo-=1;
							}
						}
					});
					
				}finally {
				      // Runs on success and on failure, so the connection is always released.
				      if (connection != null) {
				         connection.disconnect();
			        }
				}
			}
		}).start();
	}	
	 /**
     * 处理返回数据
     */
	private Handler myHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case trade_num:
					try {
						//解析
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						// optInt gives 0 for a missing key, so a body without "result" is handled
						// as success.
						int result = jsonObject.optInt("result");
						// The indicators stop before result is checked, so a non-zero result ends
						// the animation and leaves the list as it was.
						refreshLayout.finishRefresh();
						refreshLayout.finishLoadMore();
						if(result==0){
							List<SearchBean>searchBeanList = new ArrayList<>();
							//取出数据，封装成对象，添加到list里面去
							JSONArray goodsList=jsonObject.getJSONArray("goodInfoList");
							for(int i=0;i<goodsList.length();i++){
								JSONObject goodObj = goodsList.getJSONObject(i);
								SearchBean searchBean = new SearchBean();
								searchBean.stock = goodObj.getInt("warestock1");
								searchBean.stockStore = goodObj.getInt("warestock2");
								searchBean.stockStoreWp = goodObj.getInt("wpStock");
								searchBean.stockStoreBh = goodObj.getInt("bhStock");
								searchBean.promotionTags = goodObj.getJSONArray("promotionTags");
								searchBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
								searchBean.country = goodObj.getJSONObject("country");
								searchBean.dropFlag = goodObj.getInt("dropFlag");
								searchBean.overseaFlag = goodObj.getInt("overseaFlag");
								searchBean.tradeImg = goodObj.getString("imgpath");
								searchBean.tradeTitle = goodObj.getString("title");
								searchBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");
								// shipWay 2 takes priceApp and 3 takes priceOverseaVAT; for any
								// other value price keeps its SearchBean default.
								if(systemSetObj.optInt("shipWay")==2){
									searchBean.price = goodObj.getDouble("priceApp");
								}else if(systemSetObj.optInt("shipWay")==3){
									searchBean.price = goodObj.getDouble("priceOverseaVAT");
								}
								// An empty string or JSON null is stored as "0".
								if(goodObj.getString("b2bOriginalPrice").equals("")||goodObj.isNull("b2bOriginalPrice")){
									searchBean.b2bOriginalPrice = "0";
								}else{
									searchBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
								}
								searchBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
								searchBean.copywritingText = systemSetObj.getString("copywritingText");
								searchBean.trade_id = goodObj.getInt("id");
								searchBean.all_message = goodObj.toString();
								searchBeanList.add(searchBean);
							}
							// Page 1 replaces the list; later pages are appended.
							if(pageNo==1){
								searchBeanListAll.clear();
							}
							searchBeanListAll.addAll(searchBeanList);
							tradeAdapter.notifyDataSetChanged();
							// The empty-result view appears only when the whole list, not just
							// this page, is empty.
							if(searchBeanListAll.size()==0){
								on_result_box.setVisibility(View.VISIBLE);
							}else{
								on_result_box.setVisibility(View.GONE);
							}
							
							// A full page of 20 means more may exist; fewer, e.g. 13, marks the
							// last page and disables load-more.
							if(searchBeanList.size()==20){
								refreshLayout.setNoMoreData(false);//恢复上拉状态
							}else{
								refreshLayout.setNoMoreData(true);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						refreshLayout.finishRefresh();
						refreshLayout.finishLoadMore();
					}
		        break;
			}
		}
	};

}
