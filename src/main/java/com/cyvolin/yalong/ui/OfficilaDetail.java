/*
 * Shows a paged grid of goods for an item whose id and type ("news", "banner" or "template") are
 * read from the "userInfo" preferences. Pull-to-refresh resets pageNo to 1 and load-more raises
 * it; both build a URL for the type and call sendHttpRequest, which reads the body into the shared
 * response builder on a background thread and then messages myHandler. The handler parses on the
 * main thread, replaces the accumulated list on page 1 or appends to it otherwise, and sets the
 * no-more-data state by comparing the item count with pageSize. On the first successful load it
 * attaches the banner header and creates the adapter over OfficialBeanListAll.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.OfficialDetailAdapter;
import com.cyvolin.yalong.bean.OfficialDetailBean;
import com.cyvolin.yalong.utils.HeaderGridView;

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
 * 官方消息
 *
 */
public class OfficilaDetail extends Activity {

	private String appkey;

	private ImageView back_btn;
	private HeaderGridView official_detail_view;
	private TextView message_title_name;
	private SmartRefreshLayout refreshLayout;
	
	/**
	 * Shared body buffer: each request gets a new builder here, and the handler reads whichever
	 * builder is current when its message arrives.
	 */
	private StringBuilder response;
	private String offocial_id;
	/**
	 * Picks both the endpoint and the JSON key ("goodsSet" for news, "goodsList" otherwise) used
	 * to read items.
	 */
	private String offocial_type;
	private String baseUrl;
	SharedPreferences mySystemPre;
	private String systemSet;
	/**
	 * System settings parsed in onCreate; every item bean copies copywritingEnable and
	 * copywritingText from it.
	 */
	private JSONObject systemSetObj;
	private ImageView banner_img;
	/**
	 * Header layout inflated once; it is added to the grid only on the first successful load.
	 */
	private View view;
	private ImageView imgV;
	private OfficialDetailAdapter officialDetailAdapter;
	/**
	 * Message code that sendHttpRequest posts and myHandler matches.
	 */
	private final int official_num = 1;
	/**
	 * Items per page; a page with fewer items than this marks the list as complete.
	 */
	private int pageSize=20;
	private int pageNo=1;
	/**
	 * Becomes false after the first parsed response, so the header and adapter are set up only
	 * once.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Backing list held by the adapter; it is cleared and refilled rather than replaced so
	 * notifyDataSetChanged sees the new rows.
	 */
	List<OfficialDetailBean> OfficialBeanListAll = new ArrayList<OfficialDetailBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.official_detail);

		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);


		mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
		systemSet = mySystemPre.getString("systemSet", "");
		// An empty stored value skips parsing; on a parse error the exception is printed and
		// systemSetObj is not assigned.
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		initial();
		// The inflated header has no parent yet, so it can later be passed to addHeaderView.
		view = LayoutInflater.from(this).inflate(R.layout.full_img_item, null);
		imgV = (ImageView) view.findViewById(R.id.banner_img);

		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		offocial_id = myPre.getString("offocial_id", "");
		offocial_type = myPre.getString("offocial_type", "");


		RefreshHeader header = new WaterDropHeader(getApplicationContext());
		header.setPrimaryColors(0xffe31436);
		refreshLayout.setRefreshHeader(header);
		// Shows the refresh header so the first page is requested without a user pull.
		refreshLayout.autoRefresh();
		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setDisableContentWhenLoading(true);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// A refresh always restarts at page 1, which makes the handler clear the
				// accumulated list.
				pageNo=1;
				response = new StringBuilder();
				// Example for news with id 42: baseUrl +
				// "/msg/sys/42?appkey=…&pageNo=1&pageSize=20". A type other than the three listed
				// sends no request.
				if (offocial_type.equals("news")) {
					sendHttpRequest(baseUrl + "/msg/sys/" + offocial_id
							+ "?appkey=" + appkey+"&pageNo="+pageNo+"&pageSize="+pageSize,
							official_num, "GET", response);
				} else if (offocial_type.equals("banner")) {
					sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id+ "&type=banner"
							+ "&appkey=" + appkey+"&pageNo="+pageNo+"&pageSize="+pageSize,
							official_num, "GET", response);
				}else if (offocial_type.equals("template")) {
					sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id+ "&type=template"
							+ "&appkey=" + appkey+"&pageNo="+pageNo+"&pageSize="+pageSize,
							official_num, "GET", response);
				}
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				// The page number is raised before the request; if the request fails,
				// sendHttpRequest lowers it again on the main thread.
				pageNo++;
				response = new StringBuilder();
				if (offocial_type.equals("news")) {
					sendHttpRequest(baseUrl + "/msg/sys/" + offocial_id
							+ "?appkey=" + appkey+"&pageNo="+pageNo+"&pageSize="+pageSize,
							official_num, "GET", response);
				} else if (offocial_type.equals("banner")) {
					sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id+ "&type=banner"
							+ "&appkey=" + appkey+"&pageNo="+pageNo+"&pageSize="+pageSize,
							official_num, "GET", response);
				}else if (offocial_type.equals("template")) {
					sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id+ "&type=template"
							+ "&appkey=" + appkey+"&pageNo="+pageNo+"&pageSize="+pageSize,
							official_num, "GET", response);
				}
			}
		});
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initial() {
		message_title_name = (TextView) findViewById(R.id.message_title_name);
		refreshLayout=(SmartRefreshLayout) findViewById(R.id.refreshLayout);
		// Cleared here; banner and template responses later fill it from the "title" field.
		message_title_name.setText("");
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		official_detail_view = (HeaderGridView) findViewById(R.id.official_detail_view);
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case official_num:
					try {
						// Both indicators are stopped because the response may come from either a
						// refresh or a load-more.
						refreshLayout.finishRefresh();
						refreshLayout.finishLoadMore();
						String data = response.toString();
						JSONObject jsonObject = new JSONObject(data);
						// optInt returns 0 when "result" is absent, so a missing result counts as
						// success.
						int result = jsonObject.optInt("result");
						if (result == 0) {
							int dataNum=0;
							List<OfficialDetailBean> OfficialBeanList = new ArrayList<OfficialDetailBean>();
							JSONObject dataObj = jsonObject.getJSONObject("data");

							// getString throws when "image" is absent, which aborts parsing of the
							// whole page before any item is added.
							String banner_img_str = dataObj.getString("image");
							if (offocial_type.equals("news")) {
								if (!dataObj.isNull("goodsSet")) {
									JSONArray goodsList = dataObj.getJSONArray("goodsSet");
									for (int i = 0; i < goodsList.length(); i++) {
										// Counts the items in this page; the count is compared
										// with pageSize below.
										dataNum++;
										JSONObject goodObj = goodsList.getJSONObject(i);
										OfficialDetailBean officialBean = new OfficialDetailBean();
										officialBean.trade_img = goodObj.getString("imgpath");
										officialBean.trade_title = goodObj.getString("title");
										officialBean.trade_price = goodObj.getDouble("price");
										officialBean.trade_id = goodObj.getInt("id");
										officialBean.stock = goodObj.getInt("warestock1");
										officialBean.stockStore = goodObj.getInt("warestock2");
										officialBean.stockStoreWp = goodObj.getInt("wpStock");
										officialBean.stockStoreBh = goodObj.getInt("bhStock");
										officialBean.country = goodObj.getJSONObject("country");
										officialBean.promotionTags = goodObj.getJSONArray("promotionTags");
										officialBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
										officialBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");
										officialBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");
										officialBean.overseaFlag = goodObj.getInt("overseaFlag");
										officialBean.originalPrice = goodObj
												.getDouble("originalPrice");
										if (goodObj.getString("b2bOriginalPrice").equals("")
												|| goodObj.isNull("b2bOriginalPrice")) {
											officialBean.b2bOriginalPrice = "0";
										} else {
											officialBean.b2bOriginalPrice = goodObj
													.getString("b2bOriginalPrice");
										}
										// Settings come from systemSetObj, not from the item, so
										// every bean on the page gets the same copywriting values.
										officialBean.copywritingEnable = systemSetObj
												.getInt("copywritingEnable");
										officialBean.copywritingText = systemSetObj
												.getString("copywritingText");
										officialBean.limitStatus = goodObj
												.getInt("limitStatus");

										OfficialBeanList.add(officialBean);
									}
								}
							} else {
								if (!dataObj.isNull("goodsList")) {
									JSONArray goodsList = dataObj.getJSONArray("goodsList");
									// Only banner and template pages set the title, and only when
									// the list key is present.
									message_title_name.setText(dataObj.optString("title"));
									for (int i = 0; i < goodsList.length(); i++) {
										dataNum++;
										JSONObject goodObj = goodsList.getJSONObject(i);
										OfficialDetailBean officialBean = new OfficialDetailBean();
										officialBean.trade_img = goodObj.getString("imgpath");
										officialBean.trade_title = goodObj.getString("title");
										officialBean.trade_price = goodObj.getDouble("price");
										officialBean.trade_id = goodObj.getInt("id");
										officialBean.stock = goodObj.getInt("warestock1");
										officialBean.stockStore = goodObj.getInt("warestock2");
										officialBean.stockStoreWp = goodObj.getInt("wpStock");
										officialBean.stockStoreBh = goodObj.getInt("bhStock");
										officialBean.country = goodObj.getJSONObject("country");
										officialBean.promotionTags = goodObj.getJSONArray("promotionTags");
										officialBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
										officialBean.overseaFlag = goodObj.getInt("overseaFlag");
										officialBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");
										officialBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");
										officialBean.originalPrice = goodObj.getDouble("originalPrice");
										officialBean.limitStatus = goodObj.getInt("limitStatus");
										if (goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")) {
											officialBean.b2bOriginalPrice = "0";
										} else {
											officialBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
										}
										officialBean.copywritingEnable = systemSetObj
												.getInt("copywritingEnable");
										officialBean.copywritingText = systemSetObj
												.getString("copywritingText");
										// Any JSONException inside this loop skips the addAll
										// below, so a single bad item drops the whole page.
										OfficialBeanList.add(officialBean);
									}
								}
							}

							// Page 1 means a refresh, so earlier pages are discarded before the
							// new items are appended.
							if (pageNo == 1) {
								OfficialBeanListAll.clear();
							}
							OfficialBeanListAll.addAll(OfficialBeanList);

							// Example: 20 items with pageSize 20 keeps load-more enabled; 13 items
							// marks the end of the data.
							if (dataNum >= pageSize) {
								refreshLayout.setNoMoreData(false);
							} else {
								refreshLayout.setNoMoreData(true);
							}
							if (isFirstLoad) {
								isFirstLoad = false;
								// The banner URL from the first successful response is loaded into
								// the header image; later pages do not reload it.
								Picasso.with(OfficilaDetail.this).load(banner_img_str)
										.into(imgV);
								// The header is added before setAdapter on the first load, and
								// later loads only notify the existing adapter.
								official_detail_view.addHeaderView(view);
								officialDetailAdapter = new OfficialDetailAdapter(
										OfficilaDetail.this, OfficialBeanListAll);
								official_detail_view
										.setAdapter(officialDetailAdapter);
							} else {
								officialDetailAdapter.notifyDataSetChanged();
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Reads the body on a new thread, then posts num to myHandler so that parsing and view updates
	 * run on the main thread. A failed request posts a runnable that stops the indicators and
	 * steps pageNo back.
	 */
	public void sendHttpRequest(final String address, final int num,
								final String way, final StringBuilder response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connecting and reading may each take up to 8000 ms before an exception sends
					// control to the failure path.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					String line;
					// readLine drops line breaks, so the JSON body is stored as a single joined
					// line.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					// Only the message code is sent; the handler reads the body from the shared
					// response field.
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// request failed: stop the indicators and step pageNo back on the main thread
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							refreshLayout.finishRefresh();
							refreshLayout.finishLoadMore();
							if (pageNo > 1) {
								pageNo--;
							}
						}
					});
				} finally {
					// The connection is released whether the request succeeded or failed.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts page tracking for this screen; onPause ends it under the same page name.
		TCAgent.onPageStart(this, "官方消息详情");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "官方消息详情");
	}

}
