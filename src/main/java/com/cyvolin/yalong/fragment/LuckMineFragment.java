/*
 * Shows the user's lucky draws in a paged pull-to-refresh list with two tabs: all draws (type 1)
 * and won draws (type 2). Pull-refresh, load-more, a tab switch and onResume each set pageNum and
 * type. Each also puts a new StringBuilder in luckListResponce and sends a GET through
 * UiUtils.sendHttpRequest. The reply reaches myHandler, which parses the JSON and either replaces
 * or extends luckList depending on pageNum. It then sets the tab counts, the empty view and the
 * no-more-data flag. All of this runs through the shared fields pageNum, type, luckListResponce
 * and isFirstLoad, and the act_line tab marker is placed from screen metrics and slid by half the
 * screen width on each switch.
 */
package com.cyvolin.yalong.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.LuckListAdapter;
import com.cyvolin.yalong.bean.LuckBean;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuckMineFragment extends Fragment {

	private ImageView message_back_btn;
	private TextView message_title_name;
	private TextView luck_mine_all;
	private TextView luck_mine_record;
	private LinearLayout mine_list_none;
	private TextView luck_mine_none_text;
	private ImageView luck_mine_none_icon;
	private View act_line;
	private SmartRefreshLayout refreshLayout;
	private ListView luckDraw_list;
	private LuckListAdapter adapter;
	
	private String baseUrl;
	private String appkey;
	private String user;
	/**
	 * Empty until onResume reads it from the "userInfo" preferences, so any URL built before then
	 * carries an empty userId.
	 */
	private String userId = "";
	/**
	 * Page of the latest request; load-more raises it before sending, and the handler lowers it
	 * again when that page fails.
	 */
	private int pageNum = 1;
	/**
	 * True until the first successful reply creates the adapter.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Height, Width and statusBarHeight are pixels filled by getScreenWidthAndHeight before the
	 * layout sizes are computed.
	 */
	private int Height = 0;
	private int Width = 0;
	private int statusBarHeight = 0;
	/**
	 * A new builder is made for each request, so its identity marks the latest one.
	 */
	private StringBuilder luckListResponce;
	
	/**
	 * Declared final with a constant so it can serve as the case label in myHandler's switch.
	 */
	private final int luckListStatus = 1;
	/**
	 * Also the threshold for "more pages may exist": a reply with at least 15 items keeps
	 * load-more enabled.
	 */
	private int pageSize = 15;
	/**
	 * 1 selects all draws and 2 selects won draws, matching the tab clicks and the two empty-state
	 * texts.
	 */
	private int type = 1;
	
	private List<LuckBean> luckList = new ArrayList<LuckBean>();
	/**
	 * Handles the reply to every list request. Case luckListStatus matches the code passed to
	 * sendHttpRequest, and it reads luckListResponce when the message carries that builder.
	 */
	private Handler myHandler = new Handler(){
		@SuppressLint("NewApi") public void handleMessage(Message msg) {  
	         switch (msg.what) {  
	         case luckListStatus:
	        	 // Only the reply to the latest request is shown; an earlier one is dropped.
	        	 if (msg.obj != luckListResponce) {
	        		 break;
	        	 }
	        	 // Loading indicators are stopped before parsing, so they end even when the reply
	        	 // fails to parse.
	        	 refreshLayout.finishRefresh();
	        	 refreshLayout.finishLoadMore();
	        	 LuckPage.hideProgress();
	        	 String data = luckListResponce.toString();
	        	 try {
					JSONObject jsonObject = new JSONObject(data);
					// optInt gives 0 when "result" is absent, so only a present non-zero value
					// takes the failure branch.
					int result = jsonObject.optInt("result");
					if (result == 0) {
						JSONArray luckDraws = jsonObject.getJSONArray("luckDraws");
						List<LuckBean> newsBeanList = new ArrayList<LuckBean>();
						LuckBean newsBean = new LuckBean();
						int luckDrawCount = jsonObject.optInt("luckDrawCount");
						int obtainLuckDrawCount = jsonObject.optInt("obtainLuckDrawCount");
						luck_mine_all.setText("全部抽獎(" + luckDrawCount + ")");
						luck_mine_record.setText("中獎紀錄(" + obtainLuckDrawCount + ")");
						for (int i = 0; i < luckDraws.length(); i++) {
							LuckBean bean = new LuckBean();
							JSONObject luckDrawItem = luckDraws.getJSONObject(i);
							bean.id = luckDrawItem.optInt("id");
							bean.joinCount = luckDrawItem.optInt("joinCount");
							// hasCount is the size of the qualifications array; if that array is
							// absent the call throws, and the whole reply goes to the catch block.
							bean.hasCount = luckDrawItem.optJSONArray("luckDrawQualifications").length();
							bean.status = luckDrawItem.optInt("status");
							bean.imgpath = luckDrawItem.optString("imgpath");
							// nowtime is read from the top level of the reply, so every item on a
							// page gets the same value.
							bean.nowTime = jsonObject.optLong("nowtime");
							bean.lastObtainTime = luckDrawItem.optString("lastObtainTime");
							bean.luckDrawInfos = luckDrawItem.optJSONArray("luckDrawInfos");
							bean.title = luckDrawItem.optString("title");
							bean.subTitle = luckDrawItem.optString("subTitle");
							bean.openTime = luckDrawItem.optString("openTime");
							bean.number = luckDrawItem.optString("number");
							newsBeanList.add(bean);
						}
						// Page 1 replaces the list and later pages append to it; for example, a
						// page 2 reply of 15 items grows a 15-item list to 30.
						if (pageNum == 1) {
							luckList.clear();
						}
						luckList.addAll(newsBeanList);
						// The empty view reflects the whole list, not just this page, and its icon
						// and text depend on the current tab.
						if (luckList.size() == 0) {
							mine_list_none.setVisibility(View.VISIBLE);
							luckDraw_list.setVisibility(View.GONE);
							if (type == 1) {
								luck_mine_none_icon.setImageResource(R.drawable.luck_cj_none);
								luck_mine_none_text.setText("您還沒有參與過抽獎哦~");
							} else if (type == 2) {
								luck_mine_none_icon.setImageResource(R.drawable.luck_none);
								luck_mine_none_text.setText("您還沒有中獎哦~");
							}
						} else {
							mine_list_none.setVisibility(View.GONE);
							luckDraw_list.setVisibility(View.VISIBLE);
						}
						// A short page ends paging: 7 items with pageSize 15 sets no-more-data,
						// while exactly 15 leaves load-more on for one more request.
						if (newsBeanList.size() >= pageSize) {
							refreshLayout.setNoMoreData(false);
						} else {
							refreshLayout.setNoMoreData(true);
						}
						// The adapter is created once over luckList; later replies change that
						// list and only notify.
						if (isFirstLoad) {
							isFirstLoad = false;
							adapter = new LuckListAdapter(getActivity(), luckList);
							luckDraw_list.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} else if (pageNum > 1) {
						pageNum--;
					}
				} catch (Exception e) {
					Log.e("LuckMineFragment", "luck list reply not handled", e);
					// A parse failure rolls back the page the same way; on page 1 there is nothing
					// to undo.
					if (pageNum > 1) {
						pageNum--;
					}
				}
	        	 break;
	         default:  
	             break;  
	         }  
	     }  
	};
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        View view = inflater.inflate(R.layout.luck_mine_fragment, container, false);  
        
        // baseUrl and appkey come from string resources and are part of every list URL built
        // below.
        baseUrl = getActivity().getResources().getString(R.string.baseurl);
        appkey = getActivity().getResources().getString(R.string.appkey);
        
        message_back_btn = (ImageView) view.findViewById(R.id.message_back_btn);
        message_title_name = (TextView) view.findViewById(R.id.message_title_name);
        luck_mine_all = (TextView) view.findViewById(R.id.luck_mine_all);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        luck_mine_record = (TextView) view.findViewById(R.id.luck_mine_record);
        mine_list_none = (LinearLayout) view.findViewById(R.id.mine_list_none);
        luck_mine_none_text = (TextView) view.findViewById(R.id.luck_mine_none_text);
	    luck_mine_none_icon = (ImageView) view.findViewById(R.id.luck_mine_none_icon);
	    act_line = view.findViewById(R.id.act_line);
	    luckDraw_list = (ListView) view.findViewById(R.id.luckDraw_list);
        // Must run before the sizing below, which reads Height, Width and statusBarHeight.
        getScreenWidthAndHeight();
        // The list fills the screen height less the status bar and a dipToPx(143) allowance; for
        // example, 1920 - 72 - 429 gives 1419 px.
        int view_height = Height - statusBarHeight - UiUtils.dipToPx(getActivity(), 143);
        ViewGroup.LayoutParams para = luckDraw_list.getLayoutParams();
        para.height = view_height;
        luckDraw_list.setLayoutParams(para);
        RelativeLayout.LayoutParams paramsSelBg = (RelativeLayout.LayoutParams) act_line.getLayoutParams();
        // Puts the marker at a quarter of the width, the middle of the left half, less
        // dipToPx(10); for example, 1080 / 4 - 30 gives 240.
        paramsSelBg.leftMargin = Width / 4 - UiUtils.dipToPx(getActivity(), 10);
        act_line.setLayoutParams(paramsSelBg);
        
        RefreshHeader header = new WaterDropHeader(getActivity());
        header.setPrimaryColors(0xffe31436);
        refreshLayout.setRefreshHeader(header);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.autoRefresh();
	    // The list content cannot be touched while a refresh or load-more is in progress.
	    refreshLayout.setDisableContentWhenLoading(true);
	    
	    refreshLayout.setOnRefreshListener(new OnRefreshListener() {  
        	@Override  
            public void onRefresh(RefreshLayout refreshLayout) {
            	// Refresh restarts at page 1, so the handler clears the list, and the new builder
            	// makes any reply still in flight be ignored.
            	pageNum = 1;
            	luckListResponce = new StringBuilder();
            	LuckPage.showProgress();
            	String luckListUrl = baseUrl+"/luckdraw/userapplist?"+"appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+type;
        		UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler);  
            }  
        });  
	    
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {  
        	@Override  
            public void onLoadMore(RefreshLayout refreshLayout) {
            	// The page is raised before the URL is built; myHandler lowers it again if that
            	// page fails.
            	pageNum++;
            	luckListResponce = new StringBuilder();
            	LuckPage.showProgress();
            	String luckListUrl = baseUrl+"/luckdraw/userapplist?"+"appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+type;
        		UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler); 
            }  
        });
	    
        message_title_name.setText("我的抽獎");
        
	    //返回上一頁
        message_back_btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			((Activity) getActivity()).finish();
    		}
    	});
        
        luck_mine_all.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Acts only on a real switch; pressing the selected tab sends nothing.
    			if (type != 1) {
    				luck_mine_all.setTextColor(0xffe31436);
        			luck_mine_record.setTextColor(0xff757575);
        			// Slides the marker left by half the screen width, from the right half back to
        			// the left.
        			moveViewWithAnimation(act_line, 0, -Width/2, 0, 0, 300, 0, false);
        			// type is set before the URL is built so the request asks for the new tab, and
        			// pageNum 1 makes the reply replace the old tab's rows.
        			type = 1;
        			
        			pageNum = 1;
                	luckListResponce = new StringBuilder();
                	LuckPage.showProgress();
                	String luckListUrl = baseUrl+"/luckdraw/userapplist?"+"appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+type;
            		UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler); 
    			}
    		}
    	});
        
        luck_mine_record.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (type != 2) {
    				luck_mine_record.setTextColor(0xffe31436);
        			luck_mine_all.setTextColor(0xff757575);
        			// Slides the marker right by half the width; moveViewWithAnimation then keeps
        			// it there by changing its margin.
        			moveViewWithAnimation(act_line, 0, Width/2, 0, 0, 300, 0, false);
        			type = 2;
        			
        			pageNum = 1;
                	luckListResponce = new StringBuilder();
                	LuckPage.showProgress();
                	String luckListUrl = baseUrl+"/luckdraw/userapplist?"+"appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+type;
            		UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler);
    			}
    		}
    	});
        
        return view;
    }
    
    /**
     * 获取屏幕宽度和高度，单位为px
     */
    private void getScreenWidthAndHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Height = dm.heightPixels;
        Width = dm.widthPixels;
        // When the platform dimension is not found the id is 0, and statusBarHeight stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height","dimen", "android");  
        if (resourceId > 0) {  
        	statusBarHeight =  getResources().getDimensionPixelSize(resourceId);  
        }
    }
    
    /**
     * 移动动画
     * @param view 执行移动动画的view 
     * @param xFromDeltaDistance  x轴移动的起点距离
     * @param xToDeltaDistance 	     x轴移动的终点距离
     * @param yFromDeltaDistance  y轴移动的起点距离
     * @param yToDeltaDistance         y轴移动的终点距离
     * @param duration         	          移动时间
     * @param delay	           延迟时间
     * @param isBack         	   是否回到原位置
     */
	 public static void moveViewWithAnimation(View view, float xFromDeltaDistance,float xToDeltaDistance,
	            float yFromDeltaDistance,float yToDeltaDistance,int duration,int delay,final  boolean isBack) {
		    // Final copies let the listener below read the arguments after this method returns.
		    final float mXFromDeltaDistance=xFromDeltaDistance;
	        final float mYFromDeltaDistance=yFromDeltaDistance;
	        final float mXToDeltaDistance=xToDeltaDistance;
	        final float mYToDeltaDistance=yToDeltaDistance;
	        final View mView=view;
	        TranslateAnimation ani=new TranslateAnimation(xFromDeltaDistance, xToDeltaDistance,
	                yFromDeltaDistance, yToDeltaDistance);
	        ani.setInterpolator(new AccelerateDecelerateInterpolator());
	        ani.setDuration(duration);
	        ani.setStartOffset(delay);
	        ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The float distances are cast to int, so any fractional part is dropped; for
					// example, from 0 to 540.5 gives deltaX 540.
					int deltaX = (int)(mXToDeltaDistance - mXFromDeltaDistance);
		            int deltaY = (int) (mYToDeltaDistance - mYFromDeltaDistance);
		            int layoutX=mView.getLeft();
		            int layoutY=mView.getTop();
		            int tempWidth=mView.getWidth();
		            int tempHeight=mView.getHeight();
		            // A TranslateAnimation only shifts drawing, so the animation is cleared first;
		            // the view is then laid out at its real place without the offset being applied
		            // twice.
		            mView.clearAnimation();
		            if(isBack==false){
			            layoutX+=deltaX;
			            layoutY+=deltaY;
			            // With isBack false the view is laid out at the end point; for example,
			            // left 240 with deltaX 540 becomes left 780.
			            mView.layout(layoutX, layoutY, layoutX+tempWidth, layoutY+tempHeight);
			            // The margin is changed as well so the next layout pass keeps the new
			            // place instead of restoring the old margin.
			            if (mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			            	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
			            	lp.leftMargin += deltaX;
			            	lp.topMargin += deltaY;
			            	mView.setLayoutParams(lp);
			            }
		            }else{
		            // With isBack true the view stays at its original bounds once the animation is
		            // cleared.
		            mView.layout(layoutX, layoutY, layoutX+tempWidth, layoutY+tempHeight);
		            }
				}
	        });
	        view.startAnimation(ani);
	        
	    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Reports the start of this page to TCAgent on every resume.
    	TCAgent.onPageStart(getActivity(), "抽奖页");
    	SharedPreferences myPre = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
    	user = myPre.getString("user", "");
    	userId = myPre.getString("userId", "");
        // The list is reloaded only when a user is stored; with no user, the shown list is left as
        // it is.
        if (!user.equals("")) {
        	LuckPage.showProgress();
        	// A new builder makes myHandler ignore replies to any request sent before this one.
        	luckListResponce = new StringBuilder();
    		// This reload uses the current type and starts again from page 1, which clears the list.
    		pageNum = 1;
    		String luckListUrl = baseUrl+"/luckdraw/userapplist?"+"appkey="+appkey+"&userId="+userId+"&pageSize="+pageSize+"&pageNo="+pageNum+"&type="+type;
    		UiUtils.sendHttpRequest(luckListUrl, luckListStatus, "GET", luckListResponce, myHandler);
        }
    }
    
}
