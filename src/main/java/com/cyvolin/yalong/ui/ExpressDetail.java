/*
 * Shows shipment tracking and recommended goods for the order saved as JSON under "orderInfo" in
 * the "orderPayInfo" preferences. init() reads the order id and waybill number, then starts two
 * background GETs. Each GET fills its own StringBuilder and posts express_num or trade_num to
 * myHandler. The tracking case fills expressList; when there are more than five traces it shows
 * only the first five and reveals a toggle that swaps the shown list between all traces and those
 * five. The recommendation case builds SearchBean items, reading prices and copywriting from the
 * "systemSet" JSON in the "mySystemPre" preferences. A long press on the copy box puts the waybill
 * number on the clipboard.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ExpressAdapter;
import com.cyvolin.yalong.adapter.ExpressTradeAdapter;
import com.cyvolin.yalong.bean.ExpressBean;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapGridView;
import com.cyvolin.yalong.utils.WrapListView;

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

public class ExpressDetail extends Activity {

    private ImageView express_detail_back, express_more_img;
    SharedPreferences mySystemPre;
    private String systemSet;
    /**
     * Stays null when the saved "systemSet" string is empty or is not valid JSON. The
     * recommendation parsing reads shipWay and the copywriting values from it.
     */
    private JSONObject systemSetObj;
    private TextView post_company, express_code, express_more_text, err_con;
    /**
     * Stay "" until the order info is parsed. waybillNo is both the tracking query value and the
     * text copied on long press.
     */
    private String carrier = "", waybillNo = "", baseUrl, appkey;
    private int order_id = -1;
    private LinearLayout copy_box, hasNoneExpress, log_err_hint;
    /**
     * One builder per request, because the two requests run concurrently and each handler case
     * reads only its own builder.
     */
    private StringBuilder response_trade, response_express;
    //物流信息
    private List<ExpressBean> expressList;
    /**
     * Holds only the first five traces. It is built only when there are more than five.
     */
    private List<ExpressBean> new_expressList;
    private ExpressAdapter expressAdapter;
    private ExpressTradeAdapter tradeAdapter;
    private WrapListView express_list;
    private WrapGridView express_good_gridView;
    private LinearLayout express_moreInfo;
    //-判断加载状况
    private final int express_num = 1;
    private final int trade_num = 2;
    //-物流信息集合-展开及收缩
    private List<ExpressBean> expressList_show = new ArrayList<ExpressBean>();
    /**
     * "short" means the first five traces are shown, and "long" means all of them.
     */
    private String show_list = "short";
    /**
     * Becomes true only after a successful tracking response. Until then the toggle does nothing,
     * since expressList is not yet built.
     */
    private boolean canOpen = false;
    //复制在粘贴板
    private ClipData mClipData;
    private ClipboardManager mClipboardManager;

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.express_detail);

        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);

        mySystemPre = getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
        systemSet = mySystemPre.getString("systemSet", "");
        // An empty string means nothing was saved, so parsing is skipped and systemSetObj stays
        // null.
        if (systemSet.length() != 0) {
            try {
                systemSetObj = new JSONObject(systemSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Must run after baseUrl and appkey are set, because it builds both request URLs from
        // them.
        init();

        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        express_detail_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        express_moreInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: with 8 traces in the "short" state, a click shows all 8 and switches
                // the label and arrow. A second click restores the first 5.
                if (canOpen == true) {
                    switch (show_list) {
                        case "short":
                            //展开
                            expressList_show.clear();
                            expressList_show.addAll(expressList);
                            expressAdapter.notifyDataSetChanged();

                            show_list = "long";
                            express_more_text.setText("收起");
                            express_more_img.setImageResource(R.drawable.shouqijiantou);
                            break;
                        case "long":
                            //收起
                            expressList_show.clear();
                            expressList_show.addAll(new_expressList);
                            expressAdapter.notifyDataSetChanged();

                            show_list = "short";
                            express_more_text.setText("展開");
                            express_more_img.setImageResource(R.drawable.zhankaijiantou);
                            break;
                    }
                }
            }
        });

        copy_box.setOnLongClickListener(new View.OnLongClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onLongClick(View v) {
                String copy_text = waybillNo;
                // The clip label is "Simple test" and the clip text is the current waybillNo.
                mClipData = ClipData.newPlainText("Simple test", copy_text);
                mClipboardManager.setPrimaryClip(mClipData);

                UiUtils.showToast(getApplicationContext(), "運單編號已經複制成功！");
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "物流详情");
    }

    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "物流详情");
    }

    private void init() {
        baseUrl = getResources().getString(R.string.baseurl);
        post_company = (TextView) findViewById(R.id.post_company);
        express_code = (TextView) findViewById(R.id.express_code);
        express_list = (WrapListView) findViewById(R.id.express_list);
        express_list.setDividerHeight(0);
        express_moreInfo = (LinearLayout) findViewById(R.id.express_moreInfo);
        hasNoneExpress = (LinearLayout) findViewById(R.id.hasNoneExpress);
        express_more_text = (TextView) findViewById(R.id.express_more_text);
        express_more_img = (ImageView) findViewById(R.id.express_more_img);
        express_detail_back = (ImageView) findViewById(R.id.express_detail_back);
        copy_box = (LinearLayout) findViewById(R.id.copy_box);
        log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
        err_con = (TextView) findViewById(R.id.err_con);

        express_good_gridView = (WrapGridView) findViewById(R.id.express_good_gridView);

        // Attached while expressList_show is still empty. The tracking response fills it later.
        expressAdapter = new ExpressAdapter(this, expressList_show, express_list);
        express_list.setAdapter(expressAdapter);

        SharedPreferences orderPayInfo = getSharedPreferences("orderPayInfo", Context.MODE_PRIVATE);
        // With the "" default, new JSONObject throws. The catch at the end then skips both
        // requests, so only empty views are shown.
        String orderInfo = orderPayInfo.getString("orderInfo", "");
        JSONObject orderInfoObj;
        try {
            orderInfoObj = new JSONObject(orderInfo);
            order_id = orderInfoObj.getInt("id");
            waybillNo = orderInfoObj.getString("waybillNo");

            // A missing value, a JSON null, or the literal text "null" all show an empty waybill
            // field.
            if (orderInfoObj.isNull("waybillNo") || waybillNo.equals("null") || waybillNo == null) {
                express_code.setText("");
            } else {
                express_code.setText(waybillNo);
            }

            // Every branch here, and the assignment after them, sets the same text, so the shown
            // company never depends on carrier. When carrier is null, logisticsType must still be
            // present; otherwise getInt throws and neither request is sent.
            if (!orderInfoObj.isNull("carrier")) {
                carrier = orderInfoObj.getString("carrier");
                switch (carrier) {
                    case "ZTO":
                        post_company.setText("见实际物流公司");
                        break;
                    case "YTO":
                        post_company.setText("见实际物流公司");
                        break;
                    case "SF":
                        post_company.setText("见实际物流公司");
                        break;
                    case "ETK":
                        post_company.setText("见实际物流公司");
                        break;
                    case "EMS":
                        post_company.setText("见实际物流公司");
                        break;
                    default:
                        post_company.setText("见实际物流公司");
                        break;
                }
            } else {
                int logisticsType = orderInfoObj.getInt("logisticsType");
                if (logisticsType == 1) {
                    post_company.setText("见实际物流公司");
                } else if (logisticsType == 2) {
                    post_company.setText("见实际物流公司");
                } else {
                    post_company.setText("见实际物流公司");
                }
            }

            post_company.setText("见实际物流公司");

            //网络请求-物流信息
            response_express = new StringBuilder();
            // Tracking query keyed by the waybill number, with the order id added. Its body lands
            // in response_express.
            sendHttpRequest(baseUrl + "/api/wuliunew?LogisticCode=" + waybillNo + "&appkey=" + appkey + "&orderId=" + order_id, express_num, "GET", response_express);

            //网络请求-火单推荐
            response_trade = new StringBuilder();
            // Recommended goods for the same order. The body lands in response_trade.
            sendHttpRequest(baseUrl + "/order/apprecommend?orderId=" + order_id + "&appkey=" + appkey, trade_num, "GET", response_trade);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the error text and shows the hint box at 0.9 opacity. errorAlertHide removes the box
     * from the layout again.
     */
    public void errorAlertShow(String text) {
        err_con.setText(text);
        log_err_hint.setVisibility(View.VISIBLE);
        log_err_hint.setAlpha((float) 0.9);
    }

    public void errorAlertHide() {
        log_err_hint.setVisibility(View.GONE);
    }

    /**
     * The caller supplies the builder to fill, and it must be the one that the handler case for
     * num reads. Lines are joined without separators. If any step throws, nothing is posted and
     * the matching handler case never runs.
     */
    public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(
                            in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = num;
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Created during activity construction, so both parsing cases run on the main thread and can
     * update views directly.
     */
    private Handler myHandler = new Handler() {

        public void handleMessage(Message msg) {
            JSONObject jsonObject;
            JSONObject data;
            JSONArray traces;
            int result;
            JSONObject tracesObject;
            ExpressBean expressBean;
            switch (msg.what) {
                case express_num:
                    try {
                        String data_str = response_express.toString();
                        // Writes the raw tracking body to standard output before parsing.
                        System.out.println(data_str);
                        jsonObject = new JSONObject(data_str);
                        result = jsonObject.optInt("result");
                        if (result == 0) {
                            expressList = new ArrayList<ExpressBean>();
                            data = jsonObject.getJSONObject("data");
                            traces = data.getJSONArray("traces");
                            // An empty traces array shows the "no tracking" layout. The code below
                            // then fills an empty list.
                            if (traces.length() <= 0) {
                                hasNoneExpress.setVisibility(View.VISIBLE);
                            } else {
                                hasNoneExpress.setVisibility(View.GONE);
                            }
                            for (int i = 0; i < traces.length(); i++) {
                                tracesObject = traces.getJSONObject(i);
                                //物流时间
                                expressBean = new ExpressBean();
                                expressBean.message = tracesObject.getString("acceptStation");
                                expressBean.time = tracesObject.getString("acceptTime");
                                expressList.add(expressBean);
                            }
                            // Example: 7 traces put the first 5 in the shown list and make the
                            // toggle visible. 3 traces show all of them and hide the toggle,
                            // leaving new_expressList unbuilt.
                            if (expressList.size() > 5) {
                                new_expressList = new ArrayList<ExpressBean>();
                                for (int i = 0; i < 5; i++) {
                                    new_expressList.add(expressList.get(i));
                                }
                                expressList_show.clear();
                                expressList_show.addAll(new_expressList);
                                expressAdapter.notifyDataSetChanged();
                                express_moreInfo.setVisibility(View.VISIBLE);
                            } else {
                                expressList_show.clear();
                                expressList_show.addAll(expressList);
                                expressAdapter.notifyDataSetChanged();
                                express_moreInfo.setVisibility(View.GONE);
                            }
                            canOpen = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case trade_num:
                    try {
                        String data_str = response_trade.toString();
                        jsonObject = new JSONObject(data_str);
                        result = jsonObject.optInt("result");
                        // Each successful response builds a new bean list and a new adapter,
                        // replacing any earlier grid contents.
                        if (result == 0) {
                            List<SearchBean> searchBeanList = new ArrayList<SearchBean>();
                            JSONArray goodInfoList = jsonObject.getJSONArray("goodInfoList");
                            for (int i = 0; i < goodInfoList.length(); i++) {
                                JSONObject goodObj = goodInfoList.getJSONObject(i);
                                SearchBean seachBean = new SearchBean();
                                seachBean.stock = goodObj.getInt("warestock1");
                                seachBean.stockStore = goodObj.getInt("warestock2");
                                seachBean.stockStoreWp = goodObj.getInt("wpStock");
                                seachBean.stockStoreBh = goodObj.getInt("bhStock");
                                seachBean.country = goodObj.getJSONObject("country");
                                seachBean.promotionTags = goodObj.getJSONArray("promotionTags");
                                seachBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
                                seachBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");
                                seachBean.overseaFlag = goodObj.getInt("overseaFlag");
                                seachBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");

                                seachBean.originalPrice = goodObj.getDouble("originalPrice");
                                seachBean.dropFlag = goodObj.getInt("dropFlag");

                                seachBean.tradeImg = goodObj.getString("imgpath");
                                seachBean.tradeTitle = goodObj.getString("title");

                                //售价
                                if (systemSetObj.optInt("shipWay") == 2) {
                                    seachBean.price = goodObj.getDouble("priceApp");
                                } else if (systemSetObj.optInt("shipWay") == 3) {
                                    seachBean.price = goodObj.getDouble("priceOverseaVAT");
                                }

                                // A null or empty b2bOriginalPrice is stored as "0", so the bean
                                // always holds a string.
                                if (goodObj.isNull("b2bOriginalPrice") || goodObj.getString("b2bOriginalPrice").equals("")) {
                                    seachBean.b2bOriginalPrice = "0";
                                } else {
                                    seachBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
                                }

                                // The same copywriting switch and text from the system settings
                                // are copied into every bean.
                                seachBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");
                                seachBean.copywritingText = systemSetObj.getString("copywritingText");
                                seachBean.trade_id = goodObj.getInt("id");
                                // Keeps the item's full JSON alongside the extracted fields.
                                seachBean.all_message = goodObj.toString();
                                searchBeanList.add(seachBean);
                            }
                            tradeAdapter = new ExpressTradeAdapter(ExpressDetail.this, searchBeanList);
                            express_good_gridView.setAdapter(tradeAdapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

}
