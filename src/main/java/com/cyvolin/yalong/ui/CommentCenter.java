/*
 * Loads a product's comments page by page from /v1.8/comment/goodlist and shows them under a
 * summary of good, middle and poor counts. getComments builds the URL from the current pageNo and
 * hands a fresh StringBuilder plus myHandler to UiUtils.sendHttpRequest. myHandler parses that
 * builder when a message with what comStatus arrives. Refresh sets pageNo to 1 and load more
 * raises it before calling getComments, so pageNo already names the page being fetched when its
 * reply is parsed. Page 1 replaces comList, later pages append to it, and CommentListAdapter draws
 * its rows from comList.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CommentListBean;
import com.cyvolin.yalong.utils.CircleImageView;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All comments of the product in the "pro_id" extra (a String id), newest first, under the count
 * of good, middle and poor ones. Pull to refresh reloads page 1, load more appends the next page.
 */
public class CommentCenter extends Activity {
	/**
	 * Message code the handler switches on; it is the code passed with every request in
	 * getComments.
	 */
	private final int comStatus = 1;
	private String baseUrl, appkey, proId;
	/**
	 * pageNo is the page asked for last. pageSize also drives the end-of-data test: a page shorter
	 * than it turns off load more.
	 */
	private int pageNo = 1, pageSize = 20;
	/**
	 * Replaced by getComments on each request and read by myHandler, so only the latest request's
	 * body is parsed.
	 */
	private StringBuilder responseCom;
	private SmartRefreshLayout refreshLayout;
	private TextView com_count, none_com_list;
	/**
	 * Backing list of comAdapter; it is changed only in myHandler.
	 */
	private List<CommentListBean> comList = new ArrayList<CommentListBean>();
	private CommentListAdapter comAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_center);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		proId = getIntent().getStringExtra("pro_id");
		com_count = (TextView) findViewById(R.id.com_count);
		none_com_list = (TextView) findViewById(R.id.none_com_list);
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		comAdapter = new CommentListAdapter();
		((ListView) findViewById(R.id.com_list)).setAdapter(comAdapter);

		findViewById(R.id.message_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Restart from the first page; the handler clears comList when pageNo is 1.
				pageNo = 1;
				getComments();
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				// Raised before the request so the handler appends the reply. A body that fails to
				// parse steps it back.
				pageNo += 1;
				getComments();
			}
		});
		// First load, page 1.
		getComments();
	}

	private void getComments() {
		responseCom = new StringBuilder();
		// For example, pageNo 2 with pageSize 20 asks for the second page of 20 comments for
		// goodinfoId proId.
		String comUrl = baseUrl + "/v1.8/comment/goodlist?goodinfoId=" + proId + "&pageNo=" + pageNo + "&pageSize="
				+ pageSize + "&level=1&appkey=" + appkey;
		UiUtils.sendHttpRequest(comUrl, comStatus, "GET", responseCom, myHandler);
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case comStatus:
				// Both indicators are stopped because this one handler serves both refresh and
				// load more.
				refreshLayout.finishRefresh();
				refreshLayout.finishLoadMore();
				try {
					JSONObject jsonObject = new JSONObject(responseCom.toString());
					// Any other result leaves the list, the counts and pageNo as they were.
					if (jsonObject.optInt("result") == 0) {
						int good = jsonObject.optInt("goodCount"), middle = jsonObject.optInt("middleCount"),
								poor = jsonObject.optInt("poorCount");
						// The total is the sum of the three counts, e.g. 5, 2 and 1 give 全部（8）.
						com_count.setText("全部（" + (good + middle + poor) + "）  好評（" + good + "）  中評（" + middle
								+ "）  差評（" + poor + "）");
						JSONArray list = jsonObject.getJSONArray("commentlist");
						// Page 1 replaces the list; later pages append to it.
						if (pageNo == 1) {
							comList.clear();
						}
						for (int i = 0; i < list.length(); i++) {
							JSONObject comObj = list.getJSONObject(i);
							CommentListBean bean = new CommentListBean();
							bean.username = comObj.optString("nickname");
							bean.headPortrait = comObj.optString("image");
							bean.stars = comObj.optInt("stars");
							bean.content = comObj.optString("content");
							bean.createTime = comObj.optString("createTime");
							bean.commentImages = comObj.optJSONArray("commentImages");
							comList.add(bean);
						}
						// A short page, e.g. 7 items with pageSize 20, turns off load more; a full
						// page of 20 leaves it on.
						refreshLayout.setNoMoreData(list.length() < pageSize);
						none_com_list.setVisibility(comList.isEmpty() ? View.VISIBLE : View.GONE);
						comAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A bad body for a later page steps pageNo back, so the next load more asks
					// for the same page again. Page 1 stays 1.
					if (pageNo > 1) {
						pageNo -= 1;
					}
				}
				break;
			}
		}
	};

	// One comment a row; stars run 0-100 and show as stars / 20 on the RatingBar.
	private class CommentListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return comList.size();
		}

		@Override
		public Object getItem(int position) {
			return comList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every field below is set on each call and no earlier row's data
			// shows through.
			if (convertView == null) {
				convertView = LayoutInflater.from(CommentCenter.this).inflate(R.layout.comment_center_item, null);
			}
			CommentListBean bean = comList.get(position);
			CircleImageView header = (CircleImageView) convertView.findViewById(R.id.com_header_img);
			// An empty or "null" avatar cancels any pending Picasso load on the reused view before
			// setting the default image. This keeps a late image meant for another row from
			// landing here.
			if (bean.headPortrait.equals("") || bean.headPortrait.equals("null")) {
				Picasso.with(CommentCenter.this).cancelRequest(header);
				header.setImageResource(R.drawable.morentouxiang2);
			} else {
				Picasso.with(CommentCenter.this).load(bean.headPortrait).placeholder(R.drawable.morentouxiang2).into(header);
			}
			((TextView) convertView.findViewById(R.id.com_name)).setText(bean.username);
			((RatingBar) convertView.findViewById(R.id.com_star)).setRating(bean.stars / 20);
			((TextView) convertView.findViewById(R.id.com_text)).setText(bean.content);
			((TextView) convertView.findViewById(R.id.com_time)).setText(bean.createTime);
			ImageView img = (ImageView) convertView.findViewById(R.id.com_img);
			// Only the first comment image is shown; with none, the image view is hidden.
			if (bean.commentImages != null && bean.commentImages.length() > 0) {
				img.setVisibility(View.VISIBLE);
				Picasso.with(CommentCenter.this).load(bean.commentImages.optJSONObject(0).optString("image"))
						.placeholder(R.drawable.zheng_zhangwei).into(img);
			} else {
				img.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
