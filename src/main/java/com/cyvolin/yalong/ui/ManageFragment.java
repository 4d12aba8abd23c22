package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.fragment.BuyCartFragment;
import com.cyvolin.yalong.fragment.ClassifyFragment;
import com.cyvolin.yalong.fragment.HomeFragment;
import com.cyvolin.yalong.fragment.UserFragment;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: hosts the home, category, cart and user tabs. The extra "tabTo" ("cart" or
 * "user") picks the tab when the screen is started or brought back; without it home shows.
 * The shop settings are loaded into mySystemPre first, because the tabs read them; offline the
 * no-network page shows instead, and its reload asks for them again.
 */
public class ManageFragment extends Activity implements OnClickListener {
	private TextView tab_home, tab_classify, tab_cart, tab_user;
	private TextView cart_num;
	private LinearLayout no_network_page;
	private MyApplication app;
	private String baseUrl, appkey;
	private String currentTab = "";
	// The tab to show once the settings have arrived.
	private String pendingTab;
	private boolean systemSetLoaded = false;
	private final int system_set_num = 1;
	private StringBuilder systemSetResponse;
	// The stored login token when the shown tab was built.
	private String tabToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_fragment);
		app = (MyApplication) getApplication();
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		tab_home = (TextView) findViewById(R.id.tab_home);
		tab_classify = (TextView) findViewById(R.id.tab_classify);
		tab_cart = (TextView) findViewById(R.id.tab_cart);
		tab_user = (TextView) findViewById(R.id.tab_user);
		cart_num = (TextView) findViewById(R.id.cart_num);
		no_network_page = (LinearLayout) findViewById(R.id.no_network_page);
		tab_home.setOnClickListener(this);
		tab_classify.setOnClickListener(this);
		tab_cart.setOnClickListener(this);
		tab_user.setOnClickListener(this);
		findViewById(R.id.reload_btn).setOnClickListener(this);

		pendingTab = tabOf(getIntent());
		loadSystemSet();
	}

	private void loadSystemSet() {
		if (!NetworkUtils.isNetworkConnected(this)) {
			no_network_page.setVisibility(View.VISIBLE);
			return;
		}
		no_network_page.setVisibility(View.GONE);
		systemSetResponse = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/systemset/detail?appkey=" + appkey, system_set_num, "GET",
				systemSetResponse, myHandler);
	}

	// A tab builds its state when created: the shown one is built anew when the login changed
	// meanwhile, and the cart tab when the cart changed. The old tab goes at once, before the
	// activity resumes its fragments, so it sends nothing. The badge shows the stored count.
	@Override
	protected void onResume() {
		super.onResume();
		if (systemSetLoaded && (!token().equals(tabToken) || currentTab.equals("cart") && app.getCartChange())) {
			selectTab(currentTab);
			getFragmentManager().executePendingTransactions();
		}
		setCartNum();
	}

	private String token() {
		return getSharedPreferences("userInfo", MODE_PRIVATE).getString("token", "");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		selectTab(tabOf(intent));
	}

	private String tabOf(Intent intent) {
		String tabTo = intent.getStringExtra("tabTo");
		return tabTo == null ? "home" : tabTo;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_home:
			selectTab("home");
			break;
		case R.id.tab_classify:
			selectTab("classify");
			break;
		case R.id.tab_cart:
			selectTab("cart");
			break;
		case R.id.tab_user:
			selectTab("user");
			break;
		case R.id.reload_btn:
			loadSystemSet();
			break;
		}
	}

	// Each switch builds the tab anew, so it loads its data again in onResume.
	private void selectTab(String tab) {
		if (!systemSetLoaded) {
			pendingTab = tab;
			return;
		}
		Fragment fragment;
		if (tab.equals("cart")) {
			// A cart built anew holds every change made so far.
			app.setCartChange(false);
			fragment = new BuyCartFragment();
		} else if (tab.equals("user")) {
			fragment = new UserFragment();
		} else if (tab.equals("classify")) {
			fragment = new ClassifyFragment();
		} else {
			tab = "home";
			fragment = new HomeFragment();
		}
		currentTab = tab;
		tabToken = token();
		getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
		int pressed = getResources().getColor(R.color.text_pressed);
		tab_home.setTextColor(tab.equals("home") ? pressed : 0xff666666);
		tab_classify.setTextColor(tab.equals("classify") ? pressed : 0xff666666);
		tab_cart.setTextColor(tab.equals("cart") ? pressed : 0xff666666);
		tab_user.setTextColor(tab.equals("user") ? pressed : 0xff666666);
	}

	public void toHome() {
		selectTab("home");
	}

	// The cart badge shows the total the last server reply stored in MyApplication.
	public void setCartNum() {
		int num = app.getAllCartNum();
		if (num > 0) {
			cart_num.setText(num > 99 ? "99+" : num + "");
			cart_num.setVisibility(View.VISIBLE);
		} else {
			cart_num.setVisibility(View.GONE);
		}
	}

	// Told by the user tab when the server reports a newly opened discount card.
	public void openNewFanli() {
		new AlertDialog.Builder(this).setTitle("返利卡")
				.setMessage("恭喜您，已為您開通新的優惠卡，可在「我的-優惠卡」中查看")
				.setPositiveButton("確定", null).show();
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == system_set_num) {
				try {
					JSONObject jsonObject = new JSONObject(systemSetResponse.toString());
					if (jsonObject.optInt("result") == 0) {
						SharedPreferences.Editor editor = getSharedPreferences("mySystemPre", MODE_PRIVATE).edit();
						editor.putString("systemSet", jsonObject.getJSONObject("systemSet").toString());
						editor.putString("tuikuanSet", jsonObject.getJSONObject("tuikuanSet").toString());
						editor.commit();
						systemSetLoaded = true;
						selectTab(pendingTab);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					no_network_page.setVisibility(View.VISIBLE);
				}
			}
		}
	};
}
