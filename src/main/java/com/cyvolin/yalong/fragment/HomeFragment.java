/*
 * Builds the home tab from one /home/index request, sent on each resume; the Handler parses the
 * reply into banners, template goods grids and the news list. Taps open other screens, either with
 * intent extras (proData for a goods) or by first writing keys into the userInfo or afterLogin
 * shared preferences. Goods prices depend on the systemSet settings, loaded once in onCreateView.
 * homeSeq tags each request so only the reply to the latest one is drawn.
 */
package com.cyvolin.yalong.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.HomeGrideAdapter;
import com.cyvolin.yalong.adapter.ZixunAdapter;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.bean.ZiXunBean;
import com.cyvolin.yalong.rollviewpager.RollPagerView;
import com.cyvolin.yalong.rollviewpager.adapter.StaticPagerAdapter;
import com.cyvolin.yalong.rollviewpager.hintview.ColorPointHintView;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.OfficilaDetail;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.Ranking;
import com.cyvolin.yalong.ui.SearchInput;
import com.cyvolin.yalong.ui.TiaoMaPrice;
import com.cyvolin.yalong.ui.WebH5Container;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapGridView;
import com.cyvolin.yalong.utils.WrapListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab: banners, ranking entries, template goods grids and news, with the search box,
 * barcode look-up and message centre at the top.
 */
public class HomeFragment extends Fragment {
	private RollPagerView home_banner;
	private LinearLayout home_templates;
	private WrapListView home_news_list;
	private String baseUrl, appkey;
	/**
	 * Shop-wide settings (shipWay, copywritingEnable, copywritingText) that toSearchBean applies
	 * to every template goods.
	 */
	private JSONObject systemSetObj;
	private JSONArray bannerList;
	/**
	 * Base of the message what; a request is sent with home_num + homeSeq, so the first resume
	 * uses 2.
	 */
	private final int home_num = 1;
	/**
	 * The buffer handed to sendHttpRequest, which the handler parses as the reply; a fresh one is
	 * made for each request.
	 */
	private StringBuilder homeResponse;
	/**
	 * Raised on every resume, so each request gets a what value one higher than the one before.
	 */
	private int homeSeq;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_fragment, container, false);
		baseUrl = getActivity().getResources().getString(R.string.baseurl);
		appkey = getActivity().getResources().getString(R.string.appkey);
		try {
			// With no stored systemSet the default "" is not JSON, so the constructor throws, the
			// catch prints it and systemSetObj stays null.
			systemSetObj = new JSONObject(getActivity().getSharedPreferences("mySystemPre", 0).getString("systemSet", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		home_banner = (RollPagerView) view.findViewById(R.id.home_banner);
		home_templates = (LinearLayout) view.findViewById(R.id.home_templates);
		home_news_list = (WrapListView) view.findViewById(R.id.home_news_list);

		view.findViewById(R.id.home_search_box).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchInput.class);
				// The search screen gets pageDefault "1" when opened from the home tab.
				intent.putExtra("pageDefault", "1");
				startActivity(intent);
			}
		});
		view.findViewById(R.id.home_barcode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TiaoMaPrice.class));
			}
		});
		view.findViewById(R.id.home_message).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("user", "");
				// An empty stored user means nobody is logged in; MessageList is recorded under
				// whichClass in afterLogin before the login screen opens.
				if (user.equals("")) {
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("afterLogin", Context.MODE_PRIVATE).edit();
					editor.putString("whichClass", "MessageList");
					editor.commit();
					startActivity(new Intent(getActivity(), LoginActivity.class));
				} else {
					startActivity(new Intent(getActivity(), MessageList.class));
				}
			}
		});
		// Both ranking entries open the same Ranking screen and differ only in the rankWayType
		// stored first.
		view.findViewById(R.id.home_rank_sales).setOnClickListener(new RankClick("sales"));
		view.findViewById(R.id.home_rank_favorites).setOnClickListener(new RankClick("favorites"));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one given to onPageEnd in onPause for the analytics session
		// to pair up.
		TCAgent.onPageStart(getActivity(), "首頁");
		homeSeq++;
		homeResponse = new StringBuilder();
		// For example, on the third resume homeSeq is 3 and the request uses what 4, so a late
		// reply to the second request (what 3) is ignored.
		UiUtils.sendHttpRequest(baseUrl + "/home/index?appkey=" + appkey, home_num + homeSeq, "GET", homeResponse, myHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(getActivity(), "首頁");
	}

	/**
	 * Stores its ranking way in userInfo on tap; commit writes it before Ranking starts.
	 */
	private class RankClick implements OnClickListener {
		private String rankWayType;

		RankClick(String rankWayType) {
			this.rankWayType = rankWayType;
		}

		@Override
		public void onClick(View v) {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
			editor.putString("rankWayType", rankWayType);
			editor.commit();
			startActivity(new Intent(getActivity(), Ranking.class));
		}
	}

	// Banners and template "more" links open the goods page of OfficilaDetail through userInfo.
	private void openOfficial(String id, String type) {
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
		// OfficilaDetail is started with no extras, so these keys, spelled as written, are how it
		// gets the id and the type.
		editor.putString("offocial_id", id);
		editor.putString("offocial_type", type);
		editor.commit();
		startActivity(new Intent(getActivity(), OfficilaDetail.class));
	}

	private void openBanner(JSONObject banner) {
		// optString gives "" for a missing type, which falls through to the official-page branch.
		String type = banner.optString("type");
		if (type.equals("goods")) {
			Intent intent = new Intent(getActivity(), ProDetail.class);
			// optInt gives 0 when goodsId is missing, so "0" is sent.
			intent.putExtra("proData", banner.optInt("goodsId") + "");
			startActivity(intent);
		} else if (type.equals("h5")) {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
			editor.putString("h5_model_url", banner.optString("url"));
			editor.putString("h5_model_title", banner.optString("title"));
			editor.commit();
			startActivity(new Intent(getActivity(), WebH5Container.class));
		} else {
			// Any type other than goods or h5 opens OfficilaDetail with the banner's id and the
			// type "banner".
			openOfficial(banner.optInt("id") + "", "banner");
		}
	}

	// Reads one goods object the way the other goods lists do.
	private SearchBean toSearchBean(JSONObject goodObj) throws JSONException {
		SearchBean searchBean = new SearchBean();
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
		searchBean.limitStatus = goodObj.optInt("limitStatus");
		searchBean.originalPrice = goodObj.getDouble("originalPrice");
		// shipWay 3 shows the VAT overseas price; any other value, including a missing one (optInt
		// gives 0), shows priceApp.
		if (systemSetObj.optInt("shipWay") == 3) {
			searchBean.price = goodObj.getDouble("priceOverseaVAT");
		} else {
			searchBean.price = goodObj.getDouble("priceApp");
		}
		String b2b = goodObj.getString("b2bOriginalPrice");
		// A JSON null comes back from getString as "null", so both an empty and a null price are
		// stored as "0".
		searchBean.b2bOriginalPrice = (b2b.equals("") || b2b.equals("null")) ? "0" : b2b;
		searchBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
		searchBean.copywritingText = systemSetObj.getString("copywritingText");
		searchBean.trade_id = goodObj.getInt("id");
		// The whole goods object is kept as text for the screens that need fields not copied
		// above.
		searchBean.all_message = goodObj.toString();
		return searchBean;
	}

	private void showBanners() {
		// getView and the click read the bannerList field when they run, so they always use the
		// latest reply's list.
		home_banner.setAdapter(new StaticPagerAdapter() {
			@Override
			public View getView(ViewGroup container, final int position) {
				ImageView view = new ImageView(container.getContext());
				Picasso.with(getActivity()).load(bannerList.optJSONObject(position).optString("imgUrl"))
						.placeholder(R.drawable.banner_zhangwei).into(view);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openBanner(bannerList.optJSONObject(position));
					}
				});
				return view;
			}

			@Override
			public int getCount() {
				return bannerList.length();
			}
		});
		// The dots show only with two or more banners; one banner gets no hint view.
		home_banner.setHintView(bannerList.length() > 1 ? new ColorPointHintView(getActivity(), 0xffe31436, 0x2a000000) : null);
	}

	private void showTemplates(JSONArray templates) throws JSONException {
		// Cleared first because every resume redraws the templates; without this they would be
		// appended again.
		home_templates.removeAllViews();
		for (int i = 0; i < templates.length(); i++) {
			final JSONObject template = templates.getJSONObject(i);
			View block = LayoutInflater.from(getActivity()).inflate(R.layout.home_template, null);
			((TextView) block.findViewById(R.id.template_title)).setText(template.optString("title"));
			block.findViewById(R.id.template_more).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openOfficial(template.optInt("templateId") + "", "template");
				}
			});
			// Final so the item click can index this template's own goods by grid position.
			final List<SearchBean> goods = new ArrayList<SearchBean>();
			JSONArray goodsArr = template.getJSONArray("goods");
			for (int j = 0; j < goodsArr.length(); j++) {
				goods.add(toSearchBean(goodsArr.getJSONObject(j)));
			}
			// A template without cols gets 2 columns; the same count goes to both the grid and the
			// adapter.
			int cols = template.optInt("cols", 2);
			WrapGridView grid = (WrapGridView) block.findViewById(R.id.template_goods);
			grid.setNumColumns(cols);
			// The adapter's quick add refreshes the badge through the host, so it gets the activity.
			grid.setAdapter(new HomeGrideAdapter(getActivity(), goods, cols));
			grid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SearchBean bean = goods.get(position);
					// The price is cast to int for the analytics call, so 99.9 is reported as 99.
					TCAgent.onViewItem(bean.trade_id + "", "商品", bean.tradeTitle, (int) bean.price);
					Intent intent = new Intent(getActivity(), ProDetail.class);
					intent.putExtra("proData", bean.trade_id + "");
					startActivity(intent);
				}
			});
			home_templates.addView(block);
		}
	}

	private void showNews(JSONArray news) {
		List<ZiXunBean> list = new ArrayList<ZiXunBean>();
		for (int i = 0; i < news.length(); i++) {
			JSONObject item = news.optJSONObject(i);
			ZiXunBean bean = new ZiXunBean();
			bean.id = item.optInt("id");
			bean.title = item.optString("title");
			bean.subTitle = item.optString("subTitle");
			bean.imgUrl = item.optString("imgUrl");
			bean.time = item.optString("time");
			list.add(bean);
		}
		// A new adapter is set on each reply, which replaces the previous news rows.
		home_news_list.setAdapter(new ZixunAdapter(getActivity(), list));
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply may come after the tab was left, and an older request's reply is dropped.
			if (msg.what != home_num + homeSeq || getActivity() == null) {
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(homeResponse.toString());
				// Only result 0 redraws the page; any other result leaves what is already shown.
				if (jsonObject.optInt("result") == 0) {
					// Assigned before showBanners because the banner adapter reads this field and
					// not a copy.
					bannerList = jsonObject.getJSONArray("bannerList");
					showBanners();
					showTemplates(jsonObject.getJSONArray("templates"));
					showNews(jsonObject.getJSONArray("hotInformation"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
