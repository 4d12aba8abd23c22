/*
 * Shows one product, with its image, title and price taken from the JSON string in the intent
 * extra "proData", above a grid of recommended goods that is fetched page by page. onCreate parses
 * the stored settings JSON, then init binds the views and reads the product id, and only after
 * that are request URLs built, because they embed goodId. sendHttpRequest runs each request on its
 * own thread and posts a message tagged trade_num to myHandler. On the main thread the handler
 * turns the reply into SearchBean items, appends them to proBeanList and creates or refreshes the
 * grid adapter. pageNo is shared by the refresh and load-more listeners and by the handler, which
 * steps it back when a later page fails.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ProDateilTuiJianDetailAdapter;
import com.cyvolin.yalong.bean.SearchBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProDetailTuijianDetail extends Activity {

    /**
     * Created on the first successful load with proBeanList itself; later loads only notify it.
     */
    private ProDateilTuiJianDetailAdapter proAdpter;

    private ImageView back_btn;
    private LinearLayout log_err_hint;
    private TextView err_con;
    private TextView title_name;
    private View line;
    private ImageView proImg;
    private TextView proTitle;
    private TextView proPrice;
    private GridView proList;

    private String baseUrl;
    SharedPreferences mySystemPre; //系统环境变量
    private String systemSet;
    /**
     * Parsed from the "systemSet" preference; stays null when that string is empty or fails to
     * parse. The handler reads shipWay, copywritingEnable and copywritingText from it for every
     * item.
     */
    private JSONObject systemSetObj;
    private String appkey;
    /**
     * Used both as the message code the worker sends and as the handler's case label; being a
     * final int with a constant initializer is what lets it appear in a case.
     */
    private final int trade_num = 2;

    private SmartRefreshLayout refreshLayout;

    /**
     * Filled by init from the intent; stays "" when the product JSON fails to parse, so the URL
     * then carries an empty goodInfoId.
     */
    private String goodId = "";
    private String title = "";
    private String price = "";
    private String imagePath = "";

    /**
     * One-based page index: refresh resets it to 1, load-more adds one, and a failed request for a
     * later page takes one back.
     */
    private int pageNo = 1;
    private int pageSize = 20;
    private boolean isFirstLoad = true;
    /**
     * The list the adapter holds; it is cleared and refilled in place, so the adapter keeps seeing
     * the same object.
     */
    private List<SearchBean> proBeanList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prodetail_tuijian_detail);
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);

        //读取系统环境变量
        mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
        // The "" default means no settings were saved, in which case systemSetObj is left null.
        systemSet = mySystemPre.getString("systemSet","");//系统环境变量
        if (systemSet.length() != 0) { //不为零则修改
            try {
                systemSetObj = new JSONObject(systemSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must come before the URLs are built and before refreshLayout is configured, since goodId
        // and refreshLayout are both set in init.
        init();

        //设置 Header 为 WaterDropHeader
        RefreshHeader header = new WaterDropHeader(getApplicationContext());
        // ARGB colour with alpha FF, so fully opaque.
        header.setPrimaryColors(0xFFE31436);
        refreshLayout.setRefreshHeader(header);

        refreshLayout.autoRefresh();

        // Each request gets a fresh builder because the worker appends to it and the handler reads
        // the builder sent with the message. A reused builder would hold two bodies joined
        // together, which does not parse as JSON.
        sendHttpRequest(baseUrl + "/goodinfo/apprecommend/page?appkey=" + appkey + "&goodInfoId=" + goodId + "&pageSize=" + pageSize + "&pageNo=" + pageNo,trade_num,"GET",new StringBuilder());

        refreshLayout.setEnableLoadMore(true);
        // Blocks touches on the grid while a page is loading.
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Page 1 makes the handler clear the list before adding, so a refresh replaces the
                // grid rather than extending it.
                pageNo = 1;
                sendHttpRequest(baseUrl + "/goodinfo/apprecommend/page?appkey=" + appkey + "&goodInfoId=" + goodId + "&pageSize=" + pageSize + "&pageNo=" + pageNo,trade_num,"GET",new StringBuilder());
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Incremented before the request; if it fails, the handler decrements it so the
                // next load-more asks for the same page again.
                pageNo += 1;
                sendHttpRequest(baseUrl + "/goodinfo/apprecommend/page?appkey=" + appkey + "&goodInfoId=" + goodId + "&pageSize=" + pageSize + "&pageNo=" + pageNo,trade_num,"GET",new StringBuilder());
            }
        });
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binds every view, sets the bar title, hides the divider line and fills the product header
     * from the intent. Picasso loads imgpath asynchronously into proImg.
     */
    private void init() {

        baseUrl = getResources().getString(R.string.baseurl);
        log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        proImg = (ImageView) findViewById(R.id.proImg);
        back_btn = (ImageView) findViewById(R.id.message_back_btn);
        proTitle = (TextView) findViewById(R.id.proTitle);
        proPrice = (TextView) findViewById(R.id.proPrice);
        proList = (GridView) findViewById(R.id.proList);
        err_con = (TextView) findViewById(R.id.err_con);
        line = findViewById(R.id.line);
        title_name = (TextView) findViewById(R.id.message_title_name);

        title_name.setText("為您推薦");

        line.setVisibility(View.GONE);

        // proData is a JSON object string; optString yields "" for any of id, title, imgpath or
        // priceApp that is missing.
        String proData = getIntent().getExtras().getString("proData");
        JSONObject proDataObj = null;
        try {
            proDataObj = new JSONObject(proData);
            goodId = proDataObj.optString("id");
            title = proDataObj.optString("title");
            imagePath = proDataObj.optString("imgpath");
            price = proDataObj.optString("priceApp");
            proTitle.setText(title);
            proPrice.setText("￥ " + price);
            Picasso.with(this).load(imagePath).into(proImg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**显示错误弹窗*/
    public void errorAlertShow(String text) {
        err_con.setText(text);
        log_err_hint.setVisibility(View.VISIBLE);
        log_err_hint.setAlpha(0.9f);
    }

    /**隐藏错误弹窗*/
    public void errorAlertHide() {
        log_err_hint.setVisibility(View.GONE);
    }

    /**
     * 发起http请求
     **/
    public void sendHttpRequest(final String address, int num, final String way, final StringBuilder response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    // readLine strips line breaks, so the body arrives as one joined string; JSON
                    // still parses that way.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    //通知主线程处理返回数据
                    Message message = new Message();
                    message.what = num;
                    message.obj = response;
                    // myHandler was created on the main thread with that thread's looper, so
                    // handleMessage runs there and may touch views.
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    Message message = new Message();
                    message.what = num;
                    // arg1 of 1 is the failure flag the handler checks before reading msg.obj.
                    message.arg1 = 1;
                    myHandler.sendMessage(message);
                } finally {
                    if (connection != null) {
                        // Runs on both the success and failure paths, once the message has been
                        // queued.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
    /**
     * Handles replies on the main thread: stops whichever spinner is active, then either shows the
     * error overlay or parses the page into SearchBean items and merges them into the grid.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case trade_num:
                    try {
                        // Both are called because the reply may belong to either a refresh or a
                        // load-more.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        if (msg.arg1 == 1) {
                            // Only a later page is rolled back; page 1 stays at 1.
                            if (pageNo > 1) {
                                pageNo -= 1;
                            }
                            errorAlertShow("網絡請求失敗");
                            break;
                        }
                        errorAlertHide();
                        // msg.obj is the builder that was passed in for this request.
                        String data = ((StringBuilder) msg.obj).toString();
                        JSONObject jsonObject = new JSONObject(data);
                        int result = jsonObject.optInt("result");
                        // Only result 0 updates the list; optInt gives 0 when the key is missing.
                        if (result == 0){
                            List<SearchBean> searchBeanList = new ArrayList<>();
                            JSONArray goodsList = jsonObject.getJSONArray("goodInfoList");
                            for (int i = 0; i < goodsList.length(); i++){
                                JSONObject goodObj = goodsList.getJSONObject(i);
                                SearchBean searchBean = new SearchBean();
                                // get* calls throw JSONException for a missing or mistyped key, so
                                // the catch below skips the whole page and leaves pageNo as it is.
                                searchBean.stock = goodObj.getInt("warestock1");
                                searchBean.stockStore = goodObj.getInt("warestock2");
                                searchBean.stockStoreWp = goodObj.getInt("wpStock");
                                searchBean.stockStoreBh = goodObj.getInt("bhStock");
                                searchBean.country = goodObj.getJSONObject("country");
                                searchBean.promotionTags = goodObj.getJSONArray("promotionTags");
                                searchBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
                                searchBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");
                                searchBean.overseaFlag = goodObj.getInt("overseaFlag");
                                searchBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");
                                searchBean.originalPrice = goodObj.getDouble("originalPrice");
                                searchBean.dropFlag = goodObj.getInt("dropFlag");
                                searchBean.tradeImg = goodObj.getString("imgpath");
                                searchBean.tradeTitle = goodObj.getString("title");
                                // shipWay 2 takes priceApp, 3 takes priceOverseaVAT; any other
                                // value leaves price at the bean's default.
                                if (systemSetObj.optInt("shipWay") == 2){
                                    searchBean.price = goodObj.getDouble("priceApp");
                                }else if (systemSetObj.optInt("shipWay") == 3){
                                    searchBean.price = goodObj.getDouble("priceOverseaVAT");
                                }
                                // getString returns "null" for a JSON null, so isNull catches that
                                // case; both null and "" become "0".
                                if (goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")){
                                    searchBean.b2bOriginalPrice = "0";
                                }else {
                                    searchBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
                                }
                                searchBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
                                searchBean.copywritingText = systemSetObj.getString("copywritingText");
                                searchBean.trade_id = goodObj.getInt("id");
                                // Keeps the whole item JSON in the bean.
                                searchBean.all_message = goodObj.toString();
                                searchBeanList.add(searchBean);
                            }
                            // With pageSize 20, a reply of 20 items keeps load-more enabled, while
                            // 13 items marks the end of the data.
                            if (searchBeanList.size() >= pageSize){
                                refreshLayout.setNoMoreData(false);
                            }else {
                                refreshLayout.setNoMoreData(true);
                            }
                            // Page 1 replaces the contents; any later page appends to them.
                            if (pageNo == 1){
                                proBeanList.clear();
                            }
                            proBeanList.addAll(searchBeanList);
                            if (isFirstLoad){
                                isFirstLoad = false;
                                proAdpter = new ProDateilTuiJianDetailAdapter(ProDetailTuijianDetail.this, proBeanList);
                                proList.setAdapter(proAdpter);
                            }else {
                                proAdpter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
