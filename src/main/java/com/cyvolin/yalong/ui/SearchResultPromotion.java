/*
 * Lists the goods of one promotion, 20 per page, from a string-only extras bundle. It reuses
 * SearchInput.toSearchBean with the page's shipWay so prices match the delivery method. loadPage
 * sets pageNo as soon as a page is requested, and the handler steps it back when the reply fails
 * or does not parse. Refresh loads page 1 and clears the list when the reply arrives; load-more
 * appends the next page.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.SearchResultAdapter;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The goods of one promotion, 20 per page, opened from ProDetailPromotion (查看專場) and from the
 * cart's promotion groups (再逛逛, 去湊單, 挑選贈品). All extras are Strings: promotionType "1" lists
 * the promotion's gifts and "0" its goods; shipWay (2 store pickup, 3 direct mail) keeps the goods
 * of that way, and the cart icon adds them by it under promotionId; lack and zongji are the cart
 * group's shortfall and subtotal, empty from product detail.
 */
public class SearchResultPromotion extends Activity {
	private final int trade_num = 1;
	private SmartRefreshLayout refreshLayout;
	private LinearLayout on_result_box;
	private SearchResultAdapter tradeAdapter;
	private List<SearchBean> searchBeanListAll = new ArrayList<>();
	private int pageNo = 1;
	private String baseUrl;
	private String appkey;
	private String promotionType;
	private String shipWay;
	private String promotionId;
	private JSONObject systemSetObj;
	/**
	 * Replaced with a new builder for each request; the handler reads the latest one.
	 */
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_promotion);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		try {
			systemSetObj = new JSONObject(getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).getString("systemSet", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = getIntent().getExtras();
		// Every extra is read as a String; getExtras is used without a null check, so the caller
		// must supply a bundle.
		promotionType = bundle.getString("promotionType");
		shipWay = bundle.getString("shipWay");
		promotionId = bundle.getString("promotionId");
		String lack = bundle.getString("lack");

		((TextView) findViewById(R.id.promotion_title)).setText(bundle.getString("type"));
		((TextView) findViewById(R.id.promotion_tag)).setText(bundle.getString("saleTagName"));
		((TextView) findViewById(R.id.promotion_name)).setText(bundle.getString("tagName"));
		// Product detail passes an empty lack, which keeps the subtotal line hidden. For example,
		// from the cart with zongji "80", lack "20" and promotionType "0", the line reads
		// 已選購￥80，還差20.
		if (!lack.equals("")) {
			TextView promotion_lack = (TextView) findViewById(R.id.promotion_lack);
			promotion_lack.setVisibility(View.VISIBLE);
			promotion_lack.setText("已選購￥" + bundle.getString("zongji")
					+ (promotionType.equals("1") ? "，可挑選贈品" : "，還差" + lack));
		}
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		on_result_box = (LinearLayout) findViewById(R.id.on_result_box);
		// The adapter receives shipWay and promotionId so its cart icon adds goods under this
		// promotion.
		tradeAdapter = new SearchResultAdapter(this, searchBeanListAll, shipWay, promotionId);
		((GridView) findViewById(R.id.search_result_item)).setAdapter(tradeAdapter);

		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				loadPage(1);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				loadPage(pageNo + 1);
			}
		});
		findViewById(R.id.promotion_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadPage(1);
	}

	private void loadPage(int page) {
		// Set before the reply arrives. Load-more from page 2 sets 3, and a failed reply puts it
		// back to 2.
		pageNo = page;
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/goodinfo/promotion?promotionId=" + promotionId + "&promotionType=" + promotionType
				+ "&shipWay=" + shipWay + "&pageNo=" + page + "&pageSize=20&appkey=" + appkey,
				trade_num, "GET", response, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinners stop before parsing, so they end even when the reply is rejected or
			// malformed.
			refreshLayout.finishRefresh();
			refreshLayout.finishLoadMore();
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				if (jsonObject.optInt("result") != 0) {
					// The server's msg is shown for any non-zero result.
					UiUtils.showToast(SearchResultPromotion.this, jsonObject.optString("msg"));
					if (pageNo > 1) {
						pageNo--;
					}
					return;
				}
				JSONArray goodsList = jsonObject.getJSONArray("goodInfoList");
				// Page 1 replaces the list; later pages append to it.
				if (pageNo == 1) {
					searchBeanListAll.clear();
				}
				for (int i = 0; i < goodsList.length(); i++) {
					// shipWay "3" picks the direct-mail price inside toSearchBean, and any other
					// number picks the app price.
					searchBeanListAll.add(SearchInput.toSearchBean(goodsList.getJSONObject(i), systemSetObj,
						Integer.parseInt(shipWay)));
				}
				tradeAdapter.notifyDataSetChanged();
				on_result_box.setVisibility(searchBeanListAll.size() == 0 ? View.VISIBLE : View.GONE);
				// A full page of 20 means more may follow.
				refreshLayout.setNoMoreData(goodsList.length() < 20);
			} catch (JSONException e) {
				e.printStackTrace();
				if (pageNo > 1) {
					pageNo--;
				}
			}
		}
	};
}
