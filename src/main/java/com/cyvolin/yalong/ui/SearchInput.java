/*
 * Runs a goods keyword search with a local keyword history. Typing re-filters the history list and
 * hides the results. Pressing Enter or tapping a history row calls search, which stores the
 * keyword and asks loadPage for page 1. loadPage records the requested page, and myHandler commits
 * it to pageNo only on a successful reply, so refresh and load-more always work from the last page
 * that actually arrived. toSearchBean turns one goods JSON object into a row bean, and
 * SearchResultPromotion uses it too.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.SearchResultAdapter;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.utils.MyListView;
import com.cyvolin.yalong.utils.RecordSQLiteOpenHelper;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Goods keyword search. Past keywords are kept in table records and listed, newest first, while
 * the box is edited. Enter or a history row searches /goodinfo/appsearch and lists the goods below,
 * 20 per page. The optional "pageDefault" extra is the /keyword/applist page whose first keyword
 * the caller's search box shows; it becomes the hint here.
 */
public class SearchInput extends Activity {
	/**
	 * Message codes that myHandler switches on to tell the hint reply from the goods reply.
	 */
	private final int keyword_num = 1;
	private final int trade_num = 2;
	protected EditText et_search;
	/**
	 * Backs the records table that the Enter handler, the clear button and queryData read and
	 * write.
	 */
	private RecordSQLiteOpenHelper helper = new RecordSQLiteOpenHelper(this);
	private LinearLayout history;
	private TextView tv_clear;
	private MyListView listView;
	private FrameLayout result_box;
	private SmartRefreshLayout refreshLayout;
	private LinearLayout on_result_box;
	private SearchResultAdapter tradeAdapter;
	/**
	 * The result adapter holds this same list object, so it is cleared and refilled in place and
	 * never replaced.
	 */
	private List<SearchBean> searchBeanListAll = new ArrayList<>();
	/**
	 * The keyword that refresh and load-more reuse; search sets it before any page is fetched.
	 */
	private String searchText = "";
	/**
	 * The last page whose reply succeeded; only myHandler changes it.
	 */
	private int pageNo = 1;
	/**
	 * The page loadPage last asked for; it is copied into pageNo only when that reply reports
	 * result 0.
	 */
	private int requestedPage = 1;
	private SimpleCursorAdapter historyAdapter;
	private String baseUrl;
	private String appkey;
	private String userId;
	/**
	 * Parsed once here; toSearchBean reads the copywriting settings from it and myHandler reads
	 * shipWay. It stays null if the stored text does not parse.
	 */
	private JSONObject systemSetObj;
	private StringBuilder keywordResponse;
	private StringBuilder tradeResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_input);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		// Empty when no userId is stored, and sent as an empty parameter in that case.
		userId = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId", "");
		try {
			systemSetObj = new JSONObject(getSharedPreferences("mySystemPre", Context.MODE_PRIVATE).getString("systemSet", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		et_search = (EditText) findViewById(R.id.et_search);
		history = (LinearLayout) findViewById(R.id.history);
		listView = (MyListView) findViewById(R.id.search_listView);
		tv_clear = (TextView) findViewById(R.id.tv_clear_search);
		result_box = (FrameLayout) findViewById(R.id.result_box);
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		on_result_box = (LinearLayout) findViewById(R.id.on_result_box);
		listView.setDividerHeight(0);
		// Gets an empty shipWay and "0" as promotionId, unlike SearchResultPromotion, which passes
		// its own values.
		tradeAdapter = new SearchResultAdapter(this, searchBeanListAll, "", "0");
		((GridView) findViewById(R.id.search_result_item)).setAdapter(tradeAdapter);

		refreshLayout.setEnableLoadMore(true);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Pulling down reloads page 1 of the current searchText, which clears the list
				// once the reply arrives.
				loadPage(1);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				// Asks for the page after the last one that arrived, so a failed load-more retries
				// the same page.
				loadPage(pageNo + 1);
			}
		});

		et_search.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter acts, so its key-up does not search again.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(et_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String text = et_search.getText().toString().trim();
					if (text.equals("")) {
						UiUtils.showToast(SearchInput.this, "請輸入要搜索的關鍵字~");
					} else {
						// A keyword searched again moves to the top of the history.
						SQLiteDatabase db = helper.getWritableDatabase();
						// Deleting and then re-inserting gives the keyword a new, larger id, and
						// queryData sorts by id descending. For example, with a at id 1 and b at
						// id 2, searching a again gives a id 3, so the list shows a then b.
						db.execSQL("delete from records where name=?", new Object[] { text });
						db.execSQL("insert into records(name) values(?)", new Object[] { text });
						db.close();
						search(text);
					}
					// Returning true consumes Enter so the EditText does not also handle it.
					// Returning false for other keys lets typing proceed.
					return true;
				}
				return false;
			}
		});

		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Editing goes back from the results to the history that matches the text.
				result_box.setVisibility(View.GONE);
				// Each edit re-runs the filter. That includes setText from a history tap, which
				// then also hides the results.
				queryData(s.toString().trim());
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = ((TextView) view.findViewById(R.id.search_item_name)).getText().toString();
				// setText must come before search. The text watcher hides result_box, and search
				// then shows it again; in the other order the results would end up hidden. A
				// tapped row is not re-inserted, so its place in the history does not change.
				et_search.setText(name);
				search(name);
			}
		});

		tv_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SQLiteDatabase db = helper.getWritableDatabase();
				// Clears every stored keyword. The following queryData then finds no rows and
				// hides the history.
				db.execSQL("delete from records");
				db.close();
				queryData("");
			}
		});

		findViewById(R.id.cancel_box).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String pageDefault = getIntent().getStringExtra("pageDefault");
		// The keyword hint is fetched only when the caller passed pageDefault; otherwise the
		// layout's own hint stays.
		if (pageDefault != null) {
			keywordResponse = new StringBuilder();
			UiUtils.sendHttpRequest(baseUrl + "/keyword/applist?appkey=" + appkey + "&pageNo=" + pageDefault,
					keyword_num, "GET", keywordResponse, myHandler);
		}
		// An empty filter becomes "%%", which matches every row, so the newest 10 keywords show on
		// open.
		queryData("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "搜索");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "搜索");
	}

	/** Shows the goods found for text in place of the history. */
	protected void search(String text) {
		searchText = text;
		history.setVisibility(View.GONE);
		result_box.setVisibility(View.VISIBLE);
		// Page 1 makes myHandler clear the earlier results before adding the new ones.
		loadPage(1);
	}

	private void loadPage(int page) {
		// pageNo is left alone here. If page 3 is asked for and fails, pageNo stays 2.
		requestedPage = page;
		tradeResponse = new StringBuilder();
		// The keyword is URI-encoded. pageSize 20 matches the full-page test in myHandler.
		UiUtils.sendHttpRequest(baseUrl + "/goodinfo/appsearch?name=" + Uri.encode(searchText) + "&typeIds=&brandIds=&pageNo="
				+ page + "&userId=" + userId + "&pageSize=20&orderName=&orderType=desc&appkey=" + appkey,
				trade_num, "GET", tradeResponse, myHandler);
	}

	/** Lists the newest stored keywords containing tempName; the history hides when none does. */
	private void queryData(String tempName) {
		// A substring match, capped at 10 newest rows. The id is aliased to _id because
		// CursorAdapter needs a column of that name.
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select id as _id,name from records where name like ? order by id desc limit 10",
				new String[] { "%" + tempName + "%" });
		history.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
		if (historyAdapter == null) {
			// The adapter is built on the first call; later calls only swap the cursor.
			historyAdapter = new SimpleCursorAdapter(this, R.layout.search_item, cursor, new String[] { "name" },
					new int[] { R.id.search_item_name }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			listView.setAdapter(historyAdapter);
		} else {
			// changeCursor also closes the previous cursor.
			historyAdapter.changeCursor(cursor);
		}
	}

	/**
	 * Reads one goods object of a goods list answer the way the other goods lists do, with the price
	 * of shipWay (3 direct mail, else store pickup).
	 */
	static SearchBean toSearchBean(JSONObject goodObj, JSONObject systemSetObj, int shipWay) throws JSONException {
		SearchBean searchBean = new SearchBean();
		// Each get* call throws JSONException when its key is missing, which aborts the caller's
		// loop over the page.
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
		searchBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");
		searchBean.originalPrice = goodObj.getDouble("originalPrice");
		if (shipWay == 3) {
			searchBean.price = goodObj.getDouble("priceOverseaVAT");
		} else {
			searchBean.price = goodObj.getDouble("priceApp");
		}
		String b2b = goodObj.getString("b2bOriginalPrice");
		// An empty or JSON-null b2bOriginalPrice becomes "0", so the bean always holds a number
		// string.
		searchBean.b2bOriginalPrice = (b2b.equals("") || goodObj.isNull("b2bOriginalPrice")) ? "0" : b2b;
		searchBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
		searchBean.copywritingText = systemSetObj.getString("copywritingText");
		searchBean.trade_id = goodObj.getInt("id");
		// Keeps the whole goods object as text alongside the parsed fields.
		searchBean.all_message = goodObj.toString();
		return searchBean;
	}

	/**
	 * Built on the main thread during construction, so replies are handled on the main thread and
	 * can update views directly.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case keyword_num:
					// optJSONArray returns null when the key is absent, so a missing or empty
					// array just leaves the current hint.
					JSONArray keywords = new JSONObject(keywordResponse.toString()).optJSONArray("keywords");
					if (keywords != null && keywords.length() > 0) {
						et_search.setHint(keywords.optString(0));
					}
					break;
				case trade_num:
					// Both spinners are stopped, because the reply may answer either a refresh or
					// a load-more.
					refreshLayout.finishRefresh();
					refreshLayout.finishLoadMore();
					JSONObject jsonObject = new JSONObject(tradeResponse.toString());
					// A non-zero result only stops the spinners; the list and pageNo keep their
					// earlier state.
					if (jsonObject.optInt("result") == 0) {
						JSONArray goodsList = jsonObject.getJSONArray("goodInfoList");
						// The requested page becomes the current page only here, once the reply is
						// known to be good.
						pageNo = requestedPage;
						if (pageNo == 1) {
							searchBeanListAll.clear();
						}
						for (int i = 0; i < goodsList.length(); i++) {
							searchBeanListAll.add(toSearchBean(goodsList.getJSONObject(i), systemSetObj, systemSetObj.optInt("shipWay")));
						}
						tradeAdapter.notifyDataSetChanged();
						// The empty view shows only when no goods have been loaded on any page.
						on_result_box.setVisibility(searchBeanListAll.size() == 0 ? View.VISIBLE : View.GONE);
						// A full page of 20 means more may follow.
						refreshLayout.setNoMoreData(goodsList.length() < 20);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
