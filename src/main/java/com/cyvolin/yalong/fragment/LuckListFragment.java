/*
 * Shows a paged, pull-to-refresh list of lucky draws. Requests start from onResume (page 1, only
 * if a user is stored), from pull-to-refresh (page 1) and from load-more (the next page). Each
 * request stores a new StringBuilder in luckListResponce and passes it with myHandler to
 * UiUtils.sendHttpRequest. myHandler handles a reply only when msg.obj is the current builder. It
 * turns each draw into a LuckBean, then replaces or extends the shared list, toggles the empty
 * view and sets the no-more-data flag. A failed page request rolls pageNum back, so the same page
 * is asked for again.
 */
package com.cyvolin.yalong.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.LuckListAdapter;
import com.cyvolin.yalong.bean.LuckBean;
import com.cyvolin.yalong.ui.LuckListOld;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//抽奖列表
public class LuckListFragment extends Fragment{

	/**
	 * Only userId starts as ""; the other strings stay null until onCreateView or onResume assigns
	 * them.
	 */
	private String baseUrl,appkey,user,userId = "";
	/**
	 * Builder of the most recent request; myHandler checks replies against it by identity.
	 */
	private StringBuilder luckListResponce;
	private final int luckListStatus = 1;
	private TextView message_right_name,message_title_name;
	private LuckListAdapter adapter;	
	private SmartRefreshLayout refreshLayout;
	/**
	 * pageNum is the 1-based page last requested; pageSize is both the query size and the
	 * full-page threshold for more data.
	 */
	private int pageNum = 1,pageSize=15;
	/**
	 * Stays true until the first successful reply creates the adapter.
	 */
	private boolean isFirstLoad= true;
	private LinearLayout luck_list_none;
	private ListView luckDraw_list;
	private ImageView message_back_btn;
	private int Height = 0;
	private int statusBarHeight = 0;
	/**
	 * The adapter is given this same list, and it is only changed in place, so
	 * notifyDataSetChanged shows the updates.
	 */
	private List<LuckBean> luckList = new ArrayList<LuckBean>();
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.luck_list_fragment, container, false);
		baseUrl = getActivity().getResources().getString(R.string.baseurl);
		appkey = getActivity().getResources().getString(R.string.appkey);
		message_right_name=(TextView)view.findViewById(R.id.message_right_name);
		luck_list_none = (LinearLayout)view.findViewById(R.id.luck_list_none);
		refreshLayout = (SmartRefreshLayout)view.findViewById(R.id.refreshLayout);
		message_back_btn = (ImageView)view.findViewById(R.id.message_back_btn);
		message_title_name=(TextView)view.findViewById(R.id.message_title_name);
		luckDraw_list=(ListView)view.findViewById(R.id.luckDraw_list);

		//屏高
		getScreenWidthAndHeight();
		// Same sizing as the screen height minus the status bar and a 96dp band, e.g. 1920 - 72 -
		// 288 = 1560 px at density 3.
		int view_height = Height - statusBarHeight - UiUtils.dipToPx(getActivity(),96);
		ViewGroup.LayoutParams para = luckDraw_list.getLayoutParams();
		para.height = view_height;
		luckDraw_list.setLayoutParams(para);

		//header背景颜色
        WaterDropHeader header = new WaterDropHeader(getActivity());
         header.setPrimaryColors(0xffe31436);
        refreshLayout.setRefreshHeader(header);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.autoRefresh();//第一次进入触发自动刷新
        refreshLayout.setDisableContentWhenLoading(true);//加载时禁止操作内容
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Refresh restarts at page 1; the old rows are cleared only when the page-1 reply
				// is parsed.
				pageNum=1;
				luckListResponce=new StringBuilder();
				LuckPage.showProgress();
				String luckListUrl=baseUrl+"/luckdraw/applist?appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+1;
				UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				// Incremented before sending; myHandler decrements it on a failed reply, so the
				// next load-more retries the same page.
				pageNum++;			
				luckListResponce=new StringBuilder();
				LuckPage.showProgress();
				String luckListUrl=baseUrl+"/luckdraw/applist?appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+1;
				UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler);
			}
		});
	
		message_right_name.setVisibility(View.VISIBLE);
		message_right_name.setText("往期抽獎");
		message_title_name.setText("抽獎列表");
		message_back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				  getActivity().finish();				
			}
		});
		
		//打开往期抽奖页
		message_right_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),LuckListOld.class);
					startActivity(intent);
			}
		});
		
		return view;
	}

	//获取当前屏幕宽高
	private void getScreenWidthAndHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Height = dm.heightPixels;//螢幕高,即螢幕尺寸（以像素為單位）
		
		// If the platform has no status_bar_height dimen, the id is 0 and statusBarHeight stays 0.
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
        	statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the start of this page view to the TCAgent analytics SDK.
		TCAgent.onPageStart(getActivity(), "抽奖页");
		//先查询本地
		SharedPreferences preferences=getActivity().getSharedPreferences("userInfo", getActivity().MODE_PRIVATE);
		user=preferences.getString("user", "");
		userId = preferences.getString("userId", "");	
		// Requests only when a user is stored. It starts again from page 1.
		if(!user.equals("")){
			LuckPage.showProgress();
			pageNum=1;
			luckListResponce=new StringBuilder();
			String luckListUrl=baseUrl+"/luckdraw/applist?appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+1;
			UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler);
		}
	}

	private Handler myHandler = new Handler(){
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case luckListStatus://抽奖列表
				// Only the reply to the latest request is shown; an earlier one is dropped.
				if (msg.obj != luckListResponce) {
					break;
				}
				// Both are finished because the reply may belong to either a refresh or a
				// load-more.
				refreshLayout.finishRefresh();
				refreshLayout.finishLoadMore();			
				LuckPage.hideProgress();
		   		String data = luckListResponce.toString();
		   		try{
		   			JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if(result==0){//成功
						// getJSONArray throws when luckDraws is missing, which sends control to
						// the catch below.
						JSONArray msgArray = jsonObject.getJSONArray("luckDraws");
						List<LuckBean> newsBeanList = new ArrayList<LuckBean>();
						// This first instance is replaced on every pass and is never added to the
						// list.
						LuckBean info = new LuckBean();
						for(int i = 0; i < msgArray.length(); i++) {
							info = new LuckBean();
							JSONObject msgObject = msgArray.getJSONObject(i);
							
							info.id = msgObject.optInt("id");//抽奖id
							info.joinCount = msgObject.optInt("joinCount");//人数上限
							JSONArray userArray = msgObject.optJSONArray("luckDrawQualifications");						
							// The joined count is the length of the qualifications array.
							info.hasCount = userArray.length();//已参加人数
							
							info.status = msgObject.optInt("status");
							// Draws with status 1 or 2 show drawTime; any other status shows
							// openTime.
							if(msgObject.optInt("status")==1||msgObject.optInt("status")==2){
								info.openTime = msgObject.optString("drawTime");//开奖时间	
							}else{
								info.openTime = msgObject.optString("openTime");//开奖时间
							}
							
							info.imgpath = msgObject.optString("imgpath");	
							// nowTime comes from the top-level reply, so every bean on a page gets
							// the same server time.
							info.nowTime = jsonObject.optLong("nowtime");
							info.lastObtainTime  = msgObject.optString("lastObtainTime");//最晚领取时间
							info.luckDrawInfos = msgObject.optJSONArray("luckDrawInfos");  //活动物料单包含的所有产品数组
							info.title = msgObject.optString("title");
							info.subTitle = msgObject.optString("subTitle");
							info.number = msgObject.optString("number");
							
							newsBeanList.add(info);
						}
						// Page 1 replaces the list; later pages append to it.
						if(pageNum==1){
							luckList.clear();
						}
						luckList.addAll(newsBeanList);
						if(luckList.size() == 0){
							luck_list_none.setVisibility(View.VISIBLE);
							luckDraw_list.setVisibility(View.GONE);
						}else{
							luck_list_none.setVisibility(View.GONE);
							luckDraw_list.setVisibility(View.VISIBLE);
						}
						
						// With pageSize 15, a page of 15 rows keeps load-more on and 14 turns it
						// off. A last page of exactly 15 lets one more load-more run, which
						// returns 0 rows and then turns it off.
						if(newsBeanList.size() >= pageSize){
							refreshLayout.setNoMoreData(false);
						}else{
							refreshLayout.setNoMoreData(true);
						}			
						
						if(isFirstLoad){
				        	isFirstLoad=false;
				        	adapter = new LuckListAdapter(getActivity(),luckList);
				        	luckDraw_list.setAdapter(adapter);	
				        }else{
				        	adapter.notifyDataSetChanged();
				        }
					}else if(pageNum>1){
						pageNum--;
					}
				}catch(Exception e){
					if(pageNum>1){
						pageNum--;
					}
				}
				break;
			}
		}
	};
}
