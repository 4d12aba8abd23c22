/*
 * Shows a help page in a WebView, with the address picked from the baseurl string resource.
 * onCreate chooses url before initial, which binds the views, enables JavaScript, exposes a
 * WebHost as "js", and loads url when a network is present or shows the no-network panel
 * otherwise. The reload button repeats that check and load. The page can close the activity
 * through js.acllJs(), and the back key walks web history before finishing. onResume and onPause
 * report the page to TCAgent.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.UiUtils;

public class HelpCenter extends Activity {
	private String url;
	private WebView help_center_web;
	private LinearLayout no_network_page;
	private TextView reload_btn;
	private String baseUrl;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center);
		baseUrl=HelpCenter.this.getResources().getString(R.string.baseurl);
		// url is assigned only for the two recognised baseurl values and must be set here, before
		// initial loads it.
		if (baseUrl.equals("http://203.0.113.10:8090")) {
			url = "http://203.0.113.10/gy/index.html";
		}else if (baseUrl.equals("http://www.app.example:8090")) {
			url = "http://www.app.example/gy/index.html";
		};
		initial();
		reload_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isNetwork = NetworkUtils.isNetworkConnected(HelpCenter.this);
				if (isNetwork == true) {
					no_network_page.setVisibility(View.GONE);
					help_center_web.loadUrl(url);
					// Returning true after loadUrl keeps clicked links inside this WebView instead
					// of handing them to another app.
					help_center_web.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
																String url) {
							view.loadUrl(url);
							return true;
						}
					});
				} else {
					UiUtils.showToast(HelpCenter.this, "網絡出錯!");
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(HelpCenter.this, "使用帮助");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(HelpCenter.this, "使用帮助");
	}
	private void initial() {
		help_center_web = (WebView) findViewById(R.id.help_center_web);
		help_center_web.getSettings().setJavaScriptEnabled(true);
		// "js" is the name the page's script uses to reach WebHost's annotated methods.
		help_center_web.addJavascriptInterface(new WebHost(HelpCenter.this), "js");
		no_network_page = (LinearLayout) findViewById(R.id.no_network_page);
		reload_btn = (TextView) findViewById(R.id.reload_btn);
		// 判断网络状态并刷新
		boolean isNetwork = NetworkUtils.isNetworkConnected(HelpCenter.this);
		if (isNetwork == true) {
			no_network_page.setVisibility(View.GONE);
			help_center_web.loadUrl(url);
			help_center_web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true; 
				}
			});
		} else {
			no_network_page.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 和h5交互
	 */
	public class WebHost {
		/**
		 * 上下文参数
		 */
		public Context context;
		public WebHost(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void acllJs() {
			((Activity) context).finish(); // 调用 彻底退出
		}
	};
	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through web history. For example, after following two links, two
		// presses return to the first page and a third closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && help_center_web.canGoBack()) {
			help_center_web.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
