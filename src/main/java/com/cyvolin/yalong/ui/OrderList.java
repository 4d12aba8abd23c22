/*
 * Shows direct-mail orders in a five-page swipeable pager under a tab strip, opening on the page
 * whose index arrives as a string extra. onCreate binds the title bar and reads that index.
 * initData then builds the pages, the adapter and the indicator. The back arrow and the system
 * back key both return to ManageFragment, and the right icon opens order search.
 */
package com.cyvolin.yalong.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ProDetailTabAdapter;
import com.cyvolin.yalong.utils.OrderListTabView;

import java.util.ArrayList;
import java.util.List;

public class OrderList extends FragmentActivity {
	private ImageView message_back_btn, message_right_pic;
	private TextView message_title_name;
	/**
	 * Titles are matched to pages by position, so this order must follow the order in which
	 * initData adds the pages.
	 */
	private String orderTabNameList[] = new String[] { "全部", "待付款", "待發貨",
			"待收貨", "待評價" };
	private int orderTypeIndex;
	private List<View> orderTypeList;
	private ViewPager viewPager;
	private OrderListTabView order_indicator;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.order_list);

		message_title_name = (TextView) findViewById(R.id.message_title_name);
		message_back_btn = (ImageView) findViewById(R.id.message_back_btn);
		message_right_pic = (ImageView) findViewById(R.id.message_right_pic);
		message_right_pic.setVisibility(View.VISIBLE);

		Bundle bundle = getIntent().getExtras();
		// The extra must be a decimal string such as "2", or parseInt throws; the value becomes
		// the initial tab, where 0 to 4 map to the five pages.
		orderTypeIndex = Integer.parseInt(bundle.getString("orderTypeIndex"));
		orderTypeList = new ArrayList<View>();

		// This is looked up before initData runs, because initData configures this indicator.
		order_indicator = (OrderListTabView) findViewById(R.id.order_indicator);

		initData(orderTypeIndex);

		message_title_name.setText("直郵訂單");

		message_back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("tabTo", "user");// 标识要跳到那个fragment
				intent.setClass(OrderList.this, ManageFragment.class);
				// With CLEAR_TOP, if ManageFragment is already in the task, the activities above
				// it, including this one, are removed, so no second copy is stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				OrderList.this.finish();
			}

		});

		message_right_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// OrderStoreList opens the same search screen with "store", so this value is what
				// distinguishes direct-mail searches.
				bundle.putString("orderSearchType", "post");
				intent.putExtras(bundle);
				intent.setClass(OrderList.this, SearchOrderInput.class);
				startActivity(intent);
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is paired with onPageEnd in onPause under the identical page name.
		TCAgent.onPageStart(this, "订单列表（直邮）");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "订单列表（直邮）");
	}

	/**
	 * This repeats the back-arrow logic, so both exits land on the user tab instead of simply
	 * popping the stack.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("tabTo", "user");// 标识要跳到那个fragment
		intent.setClass(this, ManageFragment.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void initData(int orderTypeIndex) {

		List<String> titleNames = new ArrayList<String>();

		for (int i = 0; i < orderTabNameList.length; i++) {
			titleNames.add(orderTabNameList[i]);
		}

		// 給ViewPager提供的view集合
		View view_orderAll = View.inflate(this, R.layout.order_qb_page, null);
		View view_orderNoPay = View.inflate(this, R.layout.order_fk_page, null);
		View view_orderNoSend = View.inflate(this, R.layout.order_fh_page, null);
		View view_orderNoTake = View.inflate(this, R.layout.order_sh_page, null);
		View view_orderNoComment = View
				.inflate(this, R.layout.order_pj_page, null);

		// Insertion order fixes page positions 0 to 4, so position 1 is the page under the second
		// title.
		orderTypeList.add(view_orderAll);
		orderTypeList.add(view_orderNoPay);
		orderTypeList.add(view_orderNoSend);
		orderTypeList.add(view_orderNoTake);
		orderTypeList.add(view_orderNoComment);

		viewPager = (ViewPager) findViewById(R.id.orderList_pager);
		ProDetailTabAdapter adapter = new ProDetailTabAdapter(orderTypeList);
		viewPager.setAdapter(adapter);

		order_indicator.setTabItemTitles(titleNames);
		order_indicator.setViewPager(viewPager);
		order_indicator.setItemTextSize(14, 14);
		order_indicator.setItemTextColor(0xff515151, getResources().getColor(
				R.color.text_pressed));
		order_indicator.setItemCount(5);
		// This is called after setViewPager, so the indicator already holds the pager when the
		// start tab is chosen.
		order_indicator.setCurrentItem(orderTypeIndex);

	}
}
