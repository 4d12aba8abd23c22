/*
 * Lists past lucky draws (type 2) page by page, with pull-to-refresh and load-more. pageNum is
 * shared state: refresh resets it to 1, and load-more raises it before the request. The handler
 * clears the list on page 1 and appends on later pages. A reply shorter than pageSize turns
 * load-more off, and a failed parse takes back the page increment.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.LuckMsgListAdapter;
import com.cyvolin.yalong.bean.LuckBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//往期抽奖: the draws already drawn, page by page; a row opens LuckDetail.
public class LuckListOld extends Activity {
	private String baseUrl, appkey, userId;
	private StringBuilder luckListResponce;
	private final int luckListStatus = 1;
	/**
	 * pageSize is sent as the page length and also compared with the reply's length to detect the
	 * last page.
	 */
	private int pageNum = 1, pageSize = 15;
	private SmartRefreshLayout refreshLayout;
	private ListView luckDraw_list;
	private LinearLayout luck_list_none;
	private LuckMsgListAdapter adapter;
	/**
	 * One list is shared with the adapter and changed in place, so notifyDataSetChanged is enough
	 * to redraw.
	 */
	private List<LuckBean> luckList = new ArrayList<LuckBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.luck_list_old);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Read once at creation, so a login made while this screen is open is not picked up.
		userId = preferences.getString("userId", "");
		((TextView) findViewById(R.id.message_title_name)).setText("往期抽獎");
		((ImageView) findViewById(R.id.message_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		luck_list_none = (LinearLayout) findViewById(R.id.luck_list_none);
		luckDraw_list = (ListView) findViewById(R.id.luckDraw_list);
		adapter = new LuckMsgListAdapter(this, luckList);
		luckDraw_list.setAdapter(adapter);
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				pageNum = 1;
				load();
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				pageNum++;
				load();
			}
		});
		// autoRefresh fires the refresh listener, so the first page loads through the same path as
		// a pull.
		refreshLayout.autoRefresh();
	}

	private void load() {
		luckListResponce = new StringBuilder();
		// pageNo carries pageNum, which the listeners have already set.
		String url = baseUrl + "/luckdraw/applist?appkey=" + appkey + "&userId=" + userId + "&pageSize=" + pageSize + "&pageNo=" + pageNum + "&type=2";
		UiUtils.sendHttpRequest(url, luckListStatus, "GET", luckListResponce, myHandler);
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != luckListStatus) {
				return;
			}
			// Both are stopped whatever was in progress, so the indicator ends even when parsing
			// fails.
			refreshLayout.finishRefresh();
			refreshLayout.finishLoadMore();
			try {
				JSONObject jsonObject = new JSONObject(luckListResponce.toString());
				if (jsonObject.optInt("result") == 0) {
					JSONArray msgArray = jsonObject.getJSONArray("luckDraws");
					// Page 1 replaces the list, so a refresh after several pages leaves no
					// duplicates.
					if (pageNum == 1) {
						luckList.clear();
					}
					for (int i = 0; i < msgArray.length(); i++) {
						JSONObject msgObject = msgArray.getJSONObject(i);
						LuckBean info = new LuckBean();
						info.id = msgObject.optInt("id");
						info.title = msgObject.optString("title");
						info.imgpath = msgObject.optString("imgpath");
						info.number = msgObject.optString("number");
						info.openTime = msgObject.optString("openTime");
						luckList.add(info);
					}
					luck_list_none.setVisibility(luckList.size() == 0 ? View.VISIBLE : View.GONE);
					// A full page of 15 keeps load-more on, and 7 items turn it off. If the last
					// page holds exactly 15, the next load returns 0 and turns it off then.
					refreshLayout.setNoMoreData(msgArray.length() < pageSize);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Rolls back the increment so the next load-more asks for the same page: a failure
				// with pageNum 3 leaves 2, and the retry asks for 3 again.
				if (pageNum > 1) {
					pageNum--;
				}
				UiUtils.showToast(LuckListOld.this, "加載失敗");
			}
		}
	};
}
