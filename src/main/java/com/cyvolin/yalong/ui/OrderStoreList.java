/*
 * Shows store-pickup orders in a five-page pager with a tab strip, starting on the page given by
 * the "orderTypeIndex" string extra. onCreate wires the title bar, parses that index and calls
 * initData. initData inflates the page views, attaches them to the pager through an adapter, and
 * configures the indicator with titles, text styling and the start tab. Both back paths go to
 * ManageFragment with a "user" tab hint, and the search icon opens SearchOrderInput in "store"
 * mode.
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
import com.cyvolin.yalong.utils.OrderStoreListTabView;

import java.util.ArrayList;
import java.util.List;

public class OrderStoreList extends FragmentActivity {
	private ImageView message_back_btn, message_right_pic;
	private TextView message_title_name;
	/**
	 * There are five titles; setItemCount(5) and the five inflated pages depend on this length
	 * staying at five.
	 */
	private String orderTabNameList[] = new String[] { "全部", "待付款", "待打包",
			"待取貨", "已完成" };
	private int orderTypeIndex;
	private List<View> orderTypeList;
	private ViewPager viewPager;
	private OrderStoreListTabView order_indicator;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.order_store_list);

		message_title_name = (TextView) findViewById(R.id.message_title_name);
		message_back_btn = (ImageView) findViewById(R.id.message_back_btn);
		message_right_pic = (ImageView) findViewById(R.id.message_right_pic);
		message_right_pic.setVisibility(View.VISIBLE);

		Bundle bundle = getIntent().getExtras();
		// A value like "3" selects the fourth tab; a missing or non-numeric extra makes parseInt
		// throw before any page exists.
		orderTypeIndex = Integer.parseInt(bundle.getString("orderTypeIndex"));
		orderTypeList = new ArrayList<View>();

		order_indicator = (OrderStoreListTabView) findViewById(R.id.order_indicator);

		// initData uses order_indicator, so the findViewById call above must come first.
		initData(orderTypeIndex);

		message_title_name.setText("門店自提訂單");

		message_back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("tabTo", "user");// 标识要跳到那个fragment
				intent.setClass(OrderStoreList.this, ManageFragment.class);
				// CLEAR_TOP removes activities stacked above an existing ManageFragment, so
				// returning does not leave this list beneath it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				OrderStoreList.this.finish();
			}

		});

		message_right_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(OrderStoreList.this, SearchOrderInput.class);
				Bundle bundle = new Bundle();
				// This search mode separates pickup-order searches from OrderList, which sends
				// "post".
				bundle.putString("orderSearchType", "store");
				intent.putExtras(bundle);
				startActivity(intent);

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "订单列表（自提）");
	}

	@Override
	public void onPause() {
		super.onPause();
		// This closes the analytics page opened in onResume; the two names must be identical.
		TCAgent.onPageEnd(this, "订单列表（自提）");
	}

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
		// These are the same page layouts that OrderList inflates; only the titles differ between
		// the two screens.
		View view_orderNoPay = View.inflate(this, R.layout.order_fk_page, null);
		View view_orderNoSend = View.inflate(this, R.layout.order_fh_page, null);
		View view_orderNoTake = View.inflate(this, R.layout.order_sh_page, null);
		View view_orderNoComment = View
				.inflate(this, R.layout.order_pj_page, null);

		orderTypeList.add(view_orderAll);
		orderTypeList.add(view_orderNoPay);
		orderTypeList.add(view_orderNoSend);
		orderTypeList.add(view_orderNoTake);
		orderTypeList.add(view_orderNoComment);

		// The pager is fetched here rather than in onCreate, so viewPager is set only after
		// initData has run.
		viewPager = (ViewPager) findViewById(R.id.orderList_pager);
		ProDetailTabAdapter adapter = new ProDetailTabAdapter(orderTypeList);
		viewPager.setAdapter(adapter);

		order_indicator.setTabItemTitles(titleNames);
		order_indicator.setViewPager(viewPager);
		// The two 14 values are the text sizes passed to the indicator; the colours are a fixed
		// grey and the text_pressed resource.
		order_indicator.setItemTextSize(14, 14);
		order_indicator.setItemTextColor(0xff515151, getResources().getColor(
				R.color.text_pressed));
		order_indicator.setItemCount(5);
		order_indicator.setCurrentItem(orderTypeIndex);
	}

}
