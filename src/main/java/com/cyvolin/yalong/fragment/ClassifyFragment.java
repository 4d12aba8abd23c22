/*
 * Runs a three-level category browser. It shows a horizontal strip of first-level classes, a list
 * of second-level classes, and either a paged goods list or a brand grid with a letter sidebar.
 * onCreateView asks for the first-level list. Each reply arrives in myHandler, which picks the
 * first entry and asks for the next level, so one start-up call cascades into first-level,
 * second-level, brand and goods page 1. Every request runs on its own worker thread and comes back
 * keyed by msg.what. The listeners and handler share pageNum, first_id, second_id and the response
 * builders.
 */
package com.cyvolin.yalong.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ClassifyBrandAdapter;
import com.cyvolin.yalong.adapter.HorizontalListViewAdapter;
import com.cyvolin.yalong.adapter.NewsAdapter;
import com.cyvolin.yalong.adapter.SecondClassAdapter;
import com.cyvolin.yalong.bean.ClassifyBrandBean;
import com.cyvolin.yalong.bean.FirstClassBean;
import com.cyvolin.yalong.bean.NewsBean;
import com.cyvolin.yalong.bean.SecondClassBean;
import com.cyvolin.yalong.ui.SearchInput;
import com.cyvolin.yalong.ui.SetList;
import com.cyvolin.yalong.utils.HorizontalListView;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.PinyinComparator;
import com.cyvolin.yalong.utils.SideBar;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyFragment extends Fragment {

    /**
     * Chosen at random in onResume: Math.random() is in [0,1), so 1 + it * 100 lies in [1,101) and
     * the cast truncates it to a page from 1 to 100. It is used for the keyword request and also
     * handed to the search screen.
     */
    private int pageDefault = 1;

    private LinearLayout no_network_page;
    private TextView reload_btn;
    private LinearLayout go_search_box, go_set_list;
    private HorizontalListView first_class;
    private SideBar sidebar;
    private TextView dialog;
    private ListView second_class;
    private RelativeLayout brand_box;
    private SmartRefreshLayout refreshLayout;
    private ListView third_class;
    private TextView searchEdit1;

    SharedPreferences mySystemPre;
    private String systemSet;
    /**
     * Left unassigned when the systemSet preference is empty or not valid JSON. The goods case
     * reads shipWay, copywritingEnable and copywritingText from it.
     */
    private JSONObject systemSetObj;

    private StickyGridHeadersGridView brand_list;
    private String baseUrl;
    private String appkey;
    /**
     * These four values are the msg.what codes that route each reply to its case in myHandler. The
     * goods code also selects the failure handling in sendHttpRequest.
     */
    private final int first_classify_num = 1;
    private final int second_classify_num = 2;
    private final int third_classify_num = 3;
    private final int defaultNum = 4;
    /**
     * Each builder is replaced before its request is sent, because the first, second and keyword
     * cases parse the field itself rather than the message.
     */
    private StringBuilder first_classify_response;
    private StringBuilder second_classify_response;
    private StringBuilder third_classify_response;
    private StringBuilder responseDefault = new StringBuilder();
    private HorizontalListViewAdapter firstAdapter;
    private SecondClassAdapter secondAdapter;
    private ClassifyBrandAdapter brandAdapter;
    private NewsAdapter adapter_third;
    /**
     * Backs adapter_third. It is cleared and appended in place, never reassigned, and the adapter
     * is notified after each change.
     */
    private List<NewsBean> thirdBeanList = new ArrayList();
    /**
     * The goods page last asked for. Every new selection and every refresh resets it to 1,
     * load-more raises it, and a failed goods request lowers it again when it is above 1. The
     * goods case wipes the list only when it is 1.
     */
    private int pageNum = 1;
    private int first_id = 0;
    /**
     * Set to the first second-level id on each second-level reply, or to the tapped id. The value
     * -2 marks the brand entry, and the handler sends no goods request while it is 0.
     */
    private int second_id = 0;
    /**
     * The second-class, brand and first-class lists are each replaced by a new instance on every
     * reply, paired with a new adapter.
     */
    private List<SecondClassBean> secondClassBeanList = new ArrayList();
    private List<ClassifyBrandBean> brandList = new ArrayList();
    private List<FirstClassBean> firstClassBeanList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.classify_fragment, container, false);
        // Loads the stored system settings once per view creation; later changes to the preference
        // are not seen until the view is rebuilt.
        mySystemPre = getActivity().getSharedPreferences("mySystemPre", getActivity().MODE_PRIVATE);
        systemSet = mySystemPre.getString("systemSet", "");
        if (systemSet.length() != 0) {
            try {
                systemSetObj = new JSONObject(systemSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // baseUrl and appkey come from resources and are put into every request URL below.
        baseUrl = getActivity().getResources().getString(R.string.baseurl);
        appkey = getActivity().getResources().getString(R.string.appkey);
        no_network_page = (LinearLayout) view.findViewById(R.id.no_network_page);
        reload_btn = (TextView) view.findViewById(R.id.reload_btn);

        first_class = (HorizontalListView) view.findViewById(R.id.first_classify);
        sidebar = (SideBar) view.findViewById(R.id.sidebar);
        dialog = (TextView) view.findViewById(R.id.dialog);

        sidebar.setTextView(dialog);
        second_class = (ListView) view.findViewById(R.id.second_classify);
        brand_box = (RelativeLayout) view.findViewById(R.id.brand_box);

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        brand_list = (StickyGridHeadersGridView) view.findViewById(R.id.brand_list);
        searchEdit1 = (TextView) view.findViewById(R.id.searchEdit1);
        third_class = (ListView) view.findViewById(R.id.third_classify);
        second_class.setDividerHeight(0);
        // The goods adapter is built once over thirdBeanList, and later replies only change that
        // list.
        adapter_third = new NewsAdapter(getActivity(), thirdBeanList);
        third_class.setAdapter(adapter_third);

        RefreshHeader header = new WaterDropHeader(getActivity());
        header.setPrimaryColors(0xffe31436);
        refreshLayout.setRefreshHeader(header);

        refreshLayout.setEnableLoadMore(true);
        // Blocks touches on the list while a page loads, so taps don't land on rows that are about
        // to change.
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //        请求获取list
                pageNum = 1;
                // A new builder for each request, since the worker appends to the one it is
                // given.
                third_classify_response = new StringBuilder();
                // A pull-to-refresh reloads page 1 of whichever second-level class is current.
                sendHttpRequest(baseUrl + "/goodinfo/searchtype?typeid=" + second_id + "&pageNo=1&pageSize=12" + "&appkey=" + appkey, third_classify_num, "GET", third_classify_response);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                //      请求获取list
                pageNum++;
                third_classify_response = new StringBuilder();
                // pageNum is raised before the URL is built, so after page 1 this asks for page 2.
                // If the request fails, the handler code in sendHttpRequest steps it back.
                sendHttpRequest(baseUrl + "/goodinfo/searchtype?typeid=" + second_id + "&pageNo=" + pageNum + "&pageSize=12" + "&appkey=" + appkey, third_classify_num, "GET", third_classify_response);
            }
        });

        //设置右方触摸监听
        sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (s.equals("熱")) {
                    // The 熱 entry jumps to the top of the brand grid. Any other letter goes to the
                    // first brand under that initial.
                    brand_list.setSelection(0);
                } else {
                    int position = brandAdapter.getPositionForSelection(s.charAt(0));
                    // -1 means the adapter has no brand under that letter, so the grid keeps its
                    // position.
                    if (position != -1) {
                        brand_list.setSelection(position);
                    }
                }

            }
        });


        go_search_box = (LinearLayout) view.findViewById(R.id.go_search_box);
        go_set_list = (LinearLayout) view.findViewById(R.id.tabToUser);

//          无网页面
        reload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is hidden at once and shown again only if the connection check
                // fails.
                no_network_page.setVisibility(View.GONE);
                boolean isNetwork = NetworkUtils.isNetworkConnected(getActivity());
                if (isNetwork) {
                    no_network_page.setVisibility(View.GONE);
//          请求一级分类列表
                    pageNum = 1;
                    first_classify_response = new StringBuilder();
                    // Starts the whole cascade again from the first level, just as the start-up
                    // request below does.
                    sendHttpRequest(baseUrl + "/type/sonlist?id=0" + "&appkey=" + appkey, first_classify_num, "GET", first_classify_response);
                } else {
                    no_network_page.setVisibility(View.VISIBLE);
                }
            }
        });
//        请求默认一级列表
        first_classify_response = new StringBuilder();
        // Sent whether or not the network check further down succeeds. That check only decides
        // whether the no-network overlay shows.
        sendHttpRequest(baseUrl + "/type/sonlist?id=0" + "&appkey=" + appkey, first_classify_num, "GET", first_classify_response);

//        立即设置
        go_set_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetList.class);
                // Request code 0 is shared with the search screen launch below.
                startActivityForResult(intent, 0);
            }
        });

//        前往搜索
        go_search_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchInput.class);
                Bundle bundle = new Bundle();
                // Sends the random keyword page as a string extra named pageDefault.
                bundle.putString("pageDefault", pageDefault + "");
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
//        一级分类item点击
        first_class.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the tapped tab before the id is read, so the selection shows even
                // while the second-level reply is pending.
                firstAdapter.setSelectIndex(position);
                firstAdapter.notifyDataSetChanged();
                first_id = firstAdapter.returnClickItemId(position);
//          二级分类列表
                pageNum = 1;
                second_classify_response = new StringBuilder();
                // The reply rebuilds the second-level list and brand grid and then loads goods for
                // the first second-level entry.
                sendHttpRequest(baseUrl + "/type/sonlist?id=" + first_id + "&appkey=" + appkey, second_classify_num, "GET", second_classify_response);
//                清空三级
                thirdBeanList.clear();
                adapter_third.notifyDataSetChanged();

                // This empties the list the current second-level adapter was built on.
                secondClassBeanList.clear();
                // No second-level adapter exists until the first second-level reply has been
                // handled, hence the null check.
                if (secondAdapter != null) {
                    secondAdapter.notifyDataSetChanged();
                }
            }
        });
//        二级分类item点击
        second_class.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The goods view is the default; the brand grid replaces it only for the -2 entry.
                brand_box.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                secondAdapter.setSelectIndex(position);
                secondAdapter.notifyDataSetChanged();
                //        三级分类
                pageNum = 1;
                second_id = secondAdapter.returnClickItemId(position);

                // -2 marks the brand entry: the brand grid built from the last second-level reply
                // is shown and no goods request is sent.
                if (second_id != -2) {
//            三级列表
                    third_classify_response = new StringBuilder();
                    sendHttpRequest(baseUrl + "/goodinfo/searchtype?typeid=" + second_id + "&pageNo=1&pageSize=12" + "&appkey=" + appkey, third_classify_num, "GET", third_classify_response);
                } else {
                    brand_box.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
//           清空三级分类列表
                thirdBeanList.clear();
                adapter_third.notifyDataSetChanged();

            }
        });

        boolean isNetwork = NetworkUtils.isNetworkConnected(getActivity());
        // Decides only whether the no-network overlay shows; the first-level request has already
        // been sent.
        if (isNetwork) {
            no_network_page.setVisibility(View.GONE);
        } else {
            no_network_page.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts page timing for this screen; the matching end call is in onPause.
        TCAgent.onPageStart(getActivity(), "分类");
//        获取搜索条内容
        pageDefault = (int) (1 + Math.random() * (100));
        // A fresh builder is needed because the keyword case parses this field after the reply
        // arrives.
        responseDefault = new StringBuilder();
        String defaultUrl = baseUrl + "/keyword/applist?" + "appkey=" + appkey + "&" + "pageNo=" + pageDefault;
        // Uses the shared UiUtils request with this fragment's handler, so the reply lands in the
        // defaultNum case.
        UiUtils.sendHttpRequest(defaultUrl, defaultNum, "GET", responseDefault, myHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page timing started in onResume.
        TCAgent.onPageEnd(getActivity(), "分类");
    }

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that creates the
     * fragment, so every reply and failure callback runs on that thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Replies that arrive after the fragment has left its activity are dropped, since the
            // adapters need a context.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case first_classify_num:
                    try {
                        // Reads the field, not msg.obj; this is why callers must assign the field
                        // before each request.
                        String string1 = first_classify_response.toString();
                        JSONObject jsonObject1 = new JSONObject(string1);
                        // optInt gives 0 when result is absent, so a reply without that key is
                        // treated as success.
                        int result = jsonObject1.optInt("result");
                        if (result == 0) {
//         填入一级分类列表
                            firstClassBeanList = new ArrayList<>();
                            JSONArray typelist = jsonObject1.getJSONArray("typelist");
                            for (int i = 0; i < typelist.length(); i++) {
                                JSONObject classObj = typelist.getJSONObject(i);
                                FirstClassBean firstClassBean = new FirstClassBean();
                                firstClassBean.first_class_name = classObj.getString("name");
                                firstClassBean.first_class_id = classObj.getInt("id");
                                firstClassBeanList.add(firstClassBean);
                            }
                            // The first tab becomes the active class. An empty typelist makes
                            // getJSONObject(0) throw, and the catch then leaves the old strip and
                            // adapter in place.
                            first_id = jsonObject1.getJSONArray("typelist").getJSONObject(0).getInt("id");
                            firstAdapter = new HorizontalListViewAdapter(getActivity(), firstClassBeanList);
                            first_class.setAdapter(firstAdapter);
//          获取二级分类列表
                            second_classify_response = new StringBuilder();
                            // Chains the second-level request without a tap, so start-up shows the
                            // content of the first tab.
                            sendHttpRequest(baseUrl + "/type/sonlist?id=" + first_id + "&appkey=" + appkey, second_classify_num, "GET", second_classify_response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case second_classify_num:
                    try {
                        String string2 = second_classify_response.toString();

                        JSONObject jsonObject2 = new JSONObject(string2);
                        int result2 = jsonObject2.optInt("result");
                        if (result2 == 0) {
//           填入二级列表
                            secondClassBeanList = new ArrayList();
                            JSONArray typelist = jsonObject2.getJSONArray("typelist");
                            for (int i = 0; i < typelist.length(); i++) {
                                JSONObject classObj = typelist.getJSONObject(i);
                                if (i == 0) {
                                    // Only the first entry's id is kept, so goods of the first
                                    // second-level class load without a tap.
                                    second_id = classObj.getInt("id");
                                }
                                SecondClassBean secondClassBean = new SecondClassBean();
                                secondClassBean.second_class_name = classObj.getString("name");
                                secondClassBean.second_class_id = classObj.getInt("id");
                                secondClassBeanList.add(secondClassBean);
                            }
                            // Each new second-level reply resets the view to the goods list.
                            brand_box.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                            secondAdapter = new SecondClassAdapter(getActivity(), secondClassBeanList, second_class);
                            second_class.setAdapter(secondAdapter);
                            // The brand wall of this first class, grouped by initial as the adapter needs.
                            brandList = new ArrayList();
                            // optJSONArray returns null when brandList is absent, and the loop
                            // condition then yields an empty grid.
                            JSONArray brands = jsonObject2.optJSONArray("brandList");
                            for (int i = 0; brands != null && i < brands.length(); i++) {
                                ClassifyBrandBean brandBean = new ClassifyBrandBean();
                                brandBean.brandId = brands.getJSONObject(i).getInt("id");
                                brandBean.brandName = brands.getJSONObject(i).getString("name");
                                // The logo is optional via optString; id, name and Fpinyin use
                                // getters that throw when missing, which aborts the rest of this
                                // case, including the goods request.
                                brandBean.brnadImgUrl = brands.getJSONObject(i).optString("logo");
                                brandBean.Fpinyin = brands.getJSONObject(i).getString("Fpinyin");
                                brandList.add(brandBean);
                            }
                            Collections.sort(brandList, new PinyinComparator());
                            brandAdapter = new ClassifyBrandAdapter(getActivity(), brandList);
                            brand_list.setAdapter(brandAdapter);

//      填入三级分类内容
                            if (second_id != 0) {
                                pageNum = 1;
                                third_classify_response = new StringBuilder();
                                sendHttpRequest(baseUrl + "/goodinfo/searchtype?typeid=" + second_id + "&pageNo=1&pageSize=12" + "&appkey=" + appkey, third_classify_num, "GET", third_classify_response);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case third_classify_num:
                    try {
                        // Both indicators are stopped before parsing, so they stop even if the
                        // reply fails to parse.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        // Parses the builder carried by the message, so a late reply from an older
                        // goods request still reads its own body.
                        String string3 = msg.obj.toString();
                        JSONObject jsonObject3 = new JSONObject(string3);
                        int result3 = jsonObject3.optInt("result");
                        if (result3 == 0) {
                            // The page is collected in a local list first, so a field missing on
                            // any item throws before the shared list is touched.
                            final List<NewsBean> newsBeanList = new ArrayList<>();
                            JSONArray goodInfoList = jsonObject3.getJSONArray("goodInfoList");
                            for (int i = 0; i < goodInfoList.length(); i++) {
                                JSONObject goodObj = goodInfoList.getJSONObject(i);
                                NewsBean newsBean = new NewsBean();
                                // Each getInt, getJSONArray and getString here throws on a missing
                                // key, and that drops the whole page.
                                newsBean.stock = goodObj.getInt("warestock1");//正裝庫存
                                newsBean.stockStore = goodObj.getInt("warestock2");//壩頭
                                newsBean.stockStoreWp = goodObj.getInt("wpStock");//外配
                                newsBean.stockStoreBh = goodObj.getInt("bhStock");//壩頭
                                newsBean.promotionTags = goodObj.getJSONArray("promotionTags");
                                newsBean.goodsLabels = goodObj.getJSONArray("goodsLabels");
                                newsBean.overseaFlag = goodObj.getInt("overseaFlag");//是否海淘
                                newsBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag");//是否外配
                                newsBean.dropFlag = goodObj.getInt("dropFlag");//是否可熱銷代發
                                newsBean.limitBuyFlag = goodObj.getInt("limitBuyFlag");//是否可限量購
                                newsBean.newsIconUrl = goodObj.getString("imgpath");
                                newsBean.newsTitle = goodObj.getString("title");
                                // shipWay 2 takes priceApp and 3 takes priceOverseaVAT; any other
                                // value leaves price unset. systemSetObj is whatever
                                // onCreateView parsed from preferences.
                                if (systemSetObj.optInt("shipWay") == 2) {
                                    newsBean.price = goodObj.getDouble("priceApp");
                                } else if (systemSetObj.optInt("shipWay") == 3) {
                                    newsBean.price = goodObj.getDouble("priceOverseaVAT");
                                }
                                // A JSON null reads through getString as text other than blank, so
                                // isNull catches it. Both a blank value and null become "0", while
                                // a value such as 12.5 is kept as "12.5".
                                if (goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")) {
                                    newsBean.b2bOriginalPrice = "0";
                                } else {
                                    newsBean.b2bOriginalPrice = goodObj.getString("b2bOriginalPrice");
                                }
                                // The settings values are copied into every item so the adapter
                                // needs no access to preferences.
                                newsBean.copywritingEnable = systemSetObj.getInt("copywritingEnable");//是否显示赚金额
                                newsBean.copywritingText = systemSetObj.getString("copywritingText");//赚金额显示文字
                                newsBean.goodId = goodObj.getInt("id");//商品id
                                newsBean.all_message = goodObj.toString();
                                newsBeanList.add(newsBean);
                            }
                            // Page 1 replaces the list and later pages append: after a load-more
                            // of page 2, 12 items plus 12 more gives 24 rows.
                            if (pageNum == 1) {
                                thirdBeanList.clear();
                            }
                            thirdBeanList.addAll(newsBeanList);

                            adapter_third.notifyDataSetChanged();

                            // 12 matches pageSize=12 in the URLs. A short page ends load-more, but
                            // a full page keeps it on even if it was the last one; the next empty
                            // reply then sets no more data.
                            if (newsBeanList.size() >= 12) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case defaultNum:
                    try {
                        String newsStringDefault = responseDefault.toString();
                        JSONObject newsObjectDefault = new JSONObject(newsStringDefault);
                        int resultDefault = newsObjectDefault.optInt("result");
                        if (resultDefault == 0) {
                            // A missing keywords array makes optJSONArray return null. The catch
                            // below swallows that and any other error, so the search bar keeps its
                            // text.
                            if (newsObjectDefault.optJSONArray("keywords").length() > 0) {
                                searchEdit1.setText(newsObjectDefault.optJSONArray("keywords").optString(0));
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    /**
     * Each call starts a new thread that appends the body to the builder it was given. Only on
     * success is msg.what = num posted to myHandler, with this builder as msg.obj. The goods case
     * parses msg.obj; the others parse the matching field, not this argument, so callers must
     * assign that field a fresh builder before every call. A failed goods request instead ends
     * the refresh and load-more indicators.
     */
    public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
        // A new thread per call; nothing limits or cancels concurrent requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    // The connect and read timeouts are each 8000 ms, so a dead server fails after
                    // about 8 s per phase.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    // readLine drops line breaks, so the body is joined into one line, which JSON
                    // parsing tolerates.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = num;
                    message.obj = response;
                    myHandler.sendMessage(message);

                } catch (Exception e) {
                    // a failed goods request ends the indicators and steps back a loaded page
                    if (num == third_classify_num) {
                        // Posted to the handler so pageNum and the indicators change on the
                        // handler's thread. A failed load of page 3 returns pageNum to 2, and the
                        // next load-more asks for page 3 again.
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (pageNum > 1) {
                                    pageNum--;
                                }
                                refreshLayout.finishRefresh();
                                refreshLayout.finishLoadMore();
                            }
                        });
                    }
                } finally {
                    // Runs on success and failure alike; connection stays null only if URL
                    // creation or openConnection threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
