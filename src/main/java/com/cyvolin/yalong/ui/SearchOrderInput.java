/*
 * Order search-history screen. The user types a keyword or taps one of up to four recent keywords.
 * The keyword is committed to the "userInfo" preferences under "searchText", then
 * SearchResultOrderPost or SearchResultOrder is started, chosen by the "orderSearchType" extra.
 * Past keywords live in the recordsorder table through RecordSQLiteOpenHelper; a typed keyword is
 * inserted only when hasData finds no equal row. queryData re-runs a LIKE filter after every text
 * change to refill the list. The result screens get the keyword only through the preference, so
 * every launch path commits it before starting them.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.MyListView;
import com.cyvolin.yalong.utils.RecordSQLiteOpenHelper;
import com.cyvolin.yalong.utils.UiUtils;

public class SearchOrderInput extends Activity {
	private EditText et_search;
	private RecordSQLiteOpenHelper helper = new RecordSQLiteOpenHelper(this);
	private SQLiteDatabase db;
	private LinearLayout history;
	private TextView tv_clear;
	private TextView cancel_box;
	private MyListView listView;
	/**
	 * Kept so queryData can release the previous adapter's cursor before building a new one.
	 */
	private BaseAdapter adapter;
	private String searchType = "";
	/**
	 * Chosen once in onCreate and used by every launch path below.
	 */
	private Class targetClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_order_input);

		Bundle bundle = this.getIntent().getExtras();
		// Any value other than "post" selects SearchResultOrder; equals is called on the result,
		// so the extras must carry this key.
		searchType = bundle.getString("orderSearchType");
		if (searchType.equals("post")) {
			targetClass = SearchResultOrderPost.class;
		} else {
			targetClass = SearchResultOrder.class;
		}

		// Views must be bound before the listeners below are attached to them.
		initView();

		tv_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteData();
				// Re-querying with an empty filter after the delete finds no rows, so the history
				// block and clear button are hidden.
				queryData("");
			}
		});

		et_search.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter starts a search, so one press does not launch
				// twice; returning false still lets the EditText handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// 隐藏键盘
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

					// The lookup and the insert use trimmed text, but the preference below stores
					// the untrimmed text.
					boolean hasData = hasData(et_search.getText().toString()
							.trim());
					if (!hasData) {
						// For empty input insertData only shows a toast and the check below skips
						// the launch, so nothing is stored or opened.
						insertData(et_search.getText().toString().trim());
						if (!et_search.getText().toString().trim().equals("")) {
							String searchText = et_search
									.getText().toString();
							SharedPreferences myPre = getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = myPre.edit();
							editor.putString("searchText", searchText);
							editor.commit();
							Intent intent = new Intent(SearchOrderInput.this,
									targetClass);
							// commit() writes synchronously, so the keyword is saved before the
							// result screen reads it.
							startActivityForResult(intent, 0);
						}
					} else {
						if (!et_search.getText().toString().trim().equals("")) {
							String searchText = et_search
									.getText().toString();
							SharedPreferences myPre = getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = myPre.edit();
							editor.putString("searchText", searchText);
							editor.commit();
							Intent intent = new Intent(SearchOrderInput.this,
									targetClass);
							startActivityForResult(intent, 0);
						}
					}
				}
				return false;
			}
		});

		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// This visibility is provisional: queryData below sets the clear button again from
				// whether any history row matches.
				if (s.toString().trim().length() == 0) {
					// 显示清空按钮
					tv_clear.setVisibility(View.VISIBLE);
				} else {
					// 隐藏清空按钮
					tv_clear.setVisibility(View.GONE);
				}
				String tempName = et_search.getText().toString();
				// Each keystroke re-filters the history, e.g. typing "ab" lists the four newest
				// keywords containing "ab".
				queryData(tempName);
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tapped history keyword is searched as-is, without a duplicate check or a new
				// insert.
				TextView textView = (TextView) view
						.findViewById(R.id.search_item_name);
				String name = textView.getText().toString();
				et_search.setText(name);
				String searchText = et_search.getText().toString();
				SharedPreferences myPre = getSharedPreferences("userInfo",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = myPre.edit();
				editor.putString("searchText", searchText);
				editor.commit();
				Intent intent = new Intent(SearchOrderInput.this, targetClass);
				startActivityForResult(intent, 0);
			}

		});

		// The first fill uses no filter, so it shows the four newest keywords.
		queryData("");

		cancel_box.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearEditText();
				queryData("");
				// The box is cleared and the list reset before the screen closes.
				SearchOrderInput.this.finish();
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Placing the caret after any existing text and toggling the soft keyboard leaves the
		// field ready to type when the user returns.
		if (et_search.getText() instanceof Spannable) {
			Spannable spanText = (Spannable)et_search.getText();
			Selection.setSelection(spanText, et_search.getText().length());
			et_search.setFocusable(true);

			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Page tracking under the label "搜索", ended with the same label in onPause.
		TCAgent.onPageStart(this, "搜索");
	}
	
	@ Override
	public void onPause() {
	  super.onPause();
	  TCAgent.onPageEnd(this, "搜索");
	}

	/**
	 * 插入数据的方法
	 */
	private void insertData(String tempName) {
		// 如果搜索框为空，则显示土司
		if (tempName.equals("")) {
			// Empty keywords are never stored.
			UiUtils.showToast(this, "請輸入要搜索的關鍵字~");
		} else {
			db = helper.getWritableDatabase();
			// The keyword is passed as a bound argument, not spliced into the SQL text.
			db.execSQL("insert into recordsorder(name) values(?)",
					new Object[] { tempName });
			db.close();
		}
	}

	/**
	 * 模糊查询数据库的方法
	 */
	private void queryData(String tempName) {
		// 模糊搜索
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select id as _id,name from recordsorder where name like ? order by id desc limit 4",
				new String[] { "%" + tempName + "%" });
		// 先判断游标中是否存在数据，如果存在，就显示清空按钮，如果不存在，就隐藏清空按钮
		if (cursor.moveToNext()) {
			// At least one row matches, so the history block and its clear button are shown; with
			// no match both are hidden.
			tv_clear.setVisibility(View.VISIBLE);
			history.setVisibility(View.VISIBLE);
		} else {
			tv_clear.setVisibility(View.GONE);
			history.setVisibility(View.GONE);
		}
		// changeCursor(null) closes the old adapter's cursor before it is replaced; on the first
		// call there is no adapter yet.
		if (adapter != null) {
			((CursorAdapter) adapter).changeCursor(null);
		}
		// The query aliases id as _id because CursorAdapter requires a column named _id; only name
		// is bound, into search_item_name.
		adapter = new SimpleCursorAdapter(this, R.layout.search_item, cursor,
				new String[] { "name" }, new int[] { R.id.search_item_name },
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 查询是否存在该条数据
	 */
	private boolean hasData(String tempName) {
		// 从SQLiteOpenHelper中获得可读的数据库对象
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select id as _id,name from recordsorder where name =?",
				new String[] { tempName });
		// Only existence matters, so the cursor is closed at once; the = comparison needs an exact
		// match.
		boolean found = cursor.moveToNext();
		cursor.close();
		return found;
	}

	/**
	 * 删除数据库中的所有数据
	 */
	private void deleteData() {
		// Removes every stored keyword; callers re-query afterwards to refresh the list.
		db = helper.getWritableDatabase();
		db.execSQL("delete from recordsorder");
		db.close();
	}

	/**
	 * 清空EditText中的文字
	 * */
	private void clearEditText() {
		et_search.setText("");
	}

	/**
	 * 初始化View
	 * */
	private void initView() {
		et_search = (EditText) findViewById(R.id.et_search);
		history = (LinearLayout) findViewById(R.id.history);
		listView = (MyListView) findViewById(R.id.search_listView);
		tv_clear = (TextView) findViewById(R.id.tv_clear_search);
		cancel_box = (TextView) findViewById(R.id.cancel_box);
		// Zero divider height keeps history rows flush.
		listView.setDividerHeight(0);
	}

}
