/*
 * Shows a paged ranking of goods by sales or by favorites, chosen by the "rankWayType" value in
 * the "userInfo" preferences. Each request first replaces the response field with a new builder,
 * then hands the URL, the getRank code, that builder and myHandler to UiUtils.sendHttpRequest. The
 * handler parses the current contents of response into CollectBean items, appends them to RankList
 * and creates or refreshes a RankAdapter. pageNum is shared by the refresh and load-more listeners
 * and the handler. onResume and onPause pair TCAgent page start and end calls under the same page
 * name.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.RankAdapter;
import com.cyvolin.yalong.bean.CollectBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ranking extends Activity {
    private String baseUrl;
    private ImageView page_back;
    private TextView title_name;
    private ListView rank_list;
    private SmartRefreshLayout refreshLayout;
    private RankAdapter rank_adapter;

    SharedPreferences mySystemPre; //系统环境变量
    private String systemSet;
    private JSONObject systemSetObj;

    private String appkey;
    /**
     * Replaced before every request. The handler reads this field rather than msg.obj, so it
     * parses the builder of the most recently sent request.
     */
    private StringBuilder response;
    /**
     * Message code given to each request and matched in the handler's switch; final so it can
     * serve as a case label.
     */
    private final int getRank = 1;
    /**
     * One-based page index: refresh sets it to 1, load-more adds one, and a parse failure on a
     * later page takes one back.
     */
    private int pageNum = 1;
    private int pageSize = 15;
    private String type;
    private List<CollectBean> RankList = new ArrayList<>();
    /**
     * Raw preference value; it picks the URL type, the sales or favorites count per item, the
     * analytics page name and what the adapter receives.
     */
    private String way;
    private boolean isFirstLoad = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank);
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);

        title_name = (TextView) findViewById(R.id.message_title_name);
        page_back = (ImageView) findViewById(R.id.message_back_btn);
        rank_list = (ListView) findViewById(R.id.rank_list);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);

        rank_list.setDividerHeight(0);
        //读取系统环境变量
        mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
        systemSet = mySystemPre.getString("systemSet","");//系统环境变量
        if (systemSet.length() != 0) { //不为零则修改
            try {
                systemSetObj = new JSONObject(systemSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences sp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        // "" when the key was never stored, which falls through to favorites.
        way = sp.getString("rankWayType", "");
        // Only the exact string "sales" selects sales; any other value, including "", means
        // favorites.
        if (way.equals("sales")) {
            title_name.setText("銷量排行");
            type = "sales";
        } else {
            title_name.setText("收藏排行");
            type = "favorites";
        }

        // A fresh builder for page 1 before the first request.
        response = new StringBuilder();
        String rankingUrl = baseUrl + "/home/goods/ranking?appkey=" + appkey + "&pageSize=" + pageSize + "&pageNo=" + pageNum + "&type=" + type;
        UiUtils.sendHttpRequest(rankingUrl,getRank,"GET",response,myHandler);

        //设置 Header 为 WaterDropHeader
        RefreshHeader header = new WaterDropHeader(getApplicationContext());
        //设置主要颜色
        header.setPrimaryColors(0xFFE31436);
        refreshLayout.setRefreshHeader(header);

        refreshLayout.autoRefresh();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                pageNum = 1;
                // A new builder keeps the handler from parsing text left over from the previous
                // reply.
                response = new StringBuilder();
                String rankingUrl = baseUrl + "/home/goods/ranking?appkey=" + appkey + "&pageSize=" + pageSize + "&pageNo=" + pageNum + "&type=" + type;
                UiUtils.sendHttpRequest(rankingUrl,getRank,"GET",response,myHandler);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Incremented before sending; only the JSONException path in the handler takes it
                // back.
                pageNum += 1;
                response = new StringBuilder();
                String rankingUrl = baseUrl + "/home/goods/ranking?appkey=" + appkey + "&pageSize=" + pageSize + "&pageNo=" + pageNum + "&type=" + type;
                UiUtils.sendHttpRequest(rankingUrl,getRank,"GET",response,myHandler);
            }
        });
        page_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Runs on the main thread: stops both spinners, then on result 0 maps each item of "data" to a
     * CollectBean and merges the page into RankList.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case getRank:
                    try {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        String data = response.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        int result = jsonObject.optInt("result");
                        // Only result 0 updates the list; optInt gives 0 when the key is missing.
                        if (result == 0){
                            JSONArray goodInfoList = jsonObject.optJSONArray("data");
                            List<CollectBean> newsBeanList = new ArrayList<>();
                            for(int i = 0; i < goodInfoList.length(); i++) {
                                CollectBean bean = new CollectBean();
                                JSONObject goodObj = goodInfoList.getJSONObject(i);
                                bean.collect_img = goodObj.getString("imgpath");
                                bean.collect_title = goodObj.getString("title");
                                bean.collect_price = goodObj.getDouble("price");
                                bean.goodinfoId = goodObj.getInt("id");
                                // Holds only the id as a string, not the full item JSON.
                                bean.all_message = String.valueOf(goodObj.getInt("id"));
                                // warestock1, warestock2, overseaFlag and dutyFreeFlag use optInt
                                // and default to 0. The other keys use get* and throw when
                                // missing, which drops the whole page through the catch.
                                bean.stock = goodObj.optInt("warestock1");
                                bean.stockStore = goodObj.optInt("warestock2");
                                bean.stockStoreWp = goodObj.getInt("wpStock");
                                bean.stockStoreBh = goodObj.getInt("bhStock");
                                bean.country = goodObj.getJSONObject("country");
                                bean.promotionTags = goodObj.getJSONArray("promotionTags");
                                bean.goodsLabels = goodObj.getJSONArray("goodsLabels");
                                bean.overseaFlag = goodObj.optInt("overseaFlag");
                                if (goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")){
                                    bean.b2bOriginalPrice = "0";
                                }else {
                                    bean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
                                }
                                bean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
                                bean.copywritingText = systemSetObj.getString("copywritingText");
                                bean.dutyFreeFlag = goodObj.optInt("dutyFreeFlag");
                                bean.limitBuyFlag = goodObj.getInt("limitBuyFlag");
                                bean.originalPrice = goodObj.getDouble("originalPrice");
                                bean.limitStatus = goodObj.getInt("limitStatus");
                                // The same sales field holds either the sales count or the
                                // favorites count, matching the chosen mode.
                                if (way.equals("sales")){
                                    bean.sales = goodObj.optInt("sales");
                                }else {
                                    bean.sales = goodObj.optInt("favorites");
                                }
                                newsBeanList.add(bean);
                            }
                            if (pageNum == 1) {
                                RankList.clear();
                            }
                            RankList.addAll(newsBeanList);
                            // With pageSize 15, a full page of 15 keeps load-more enabled, while
                            // fewer items mark the end.
                            if (newsBeanList.size() >= pageSize) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                            // The adapter is built once over RankList; later pages only notify it,
                            // since the list is refilled in place.
                            if (isFirstLoad) {
                                isFirstLoad = false;
                                rank_adapter = new RankAdapter(Ranking.this,RankList,way);
                                rank_list.setAdapter(rank_adapter);
                            } else {
                                rank_adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A failed parse of a later page steps pageNum back, so the next load-more
                        // asks for that page again.
                        if (pageNum > 1) {
                            pageNum -= 1;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

    };
    @Override
    protected void onResume() {
        super.onResume();
        // The page name is chosen by the same test as in onPause, so each start call is paired
        // with a matching end call.
        if (way.equals("sales")) {
            TCAgent.onPageStart(this,"销量排行");

        } else {
            TCAgent.onPageStart(this,"收藏排行");

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (way.equals("sales")) {
            TCAgent.onPageEnd(this,"销量排行");
        } else {
            TCAgent.onPageEnd(this,"收藏排行");
        }

    }
}
