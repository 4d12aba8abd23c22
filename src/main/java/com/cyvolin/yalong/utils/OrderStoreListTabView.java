/*
 * Horizontally scrolling tab strip tied to a ViewPager: it draws an underline indicator under the
 * current tab and, for each page shown, loads that page's store-order list over HTTP into the
 * page's ListView. setTabItemTitles builds one fixed-width TextView per title. setViewPager
 * installs a page listener that moves the indicator through scroll, recolors tabs, finds the
 * page's list, progress and empty views by id, and calls getData. sendHttpRequest reads the reply
 * on a background thread and sends a message to myHandler, which parses the JSON into
 * OrderStoreBeanOut items on the main thread. Scrolling the list to its end requests the next
 * page. The page views, pageNo, selTypeOrder and the response buffer are shared fields replaced on
 * every page switch, so a reply is always applied to the page selected last.
 */
package com.cyvolin.yalong.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.OrderStoreAdapterOut;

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

public class OrderStoreListTabView extends HorizontalScrollView {

    public interface PageChangeListener {
        public void onPageScrollStateChanged(int state);

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels);

        public void onPageSelected(int position);
    }

    /**
     * Optional outside listener; the pager listener forwards onPageSelected and
     * onPageScrollStateChanged to it but never calls its onPageScrolled.
     */
    private PageChangeListener onPageChangeListener;

    /**
     * 默认tab的字体颜色 灰色*
     */
    private int colorTextNormal = 0xFF898989;
    /**
     * tab字体选中颜色 深红色*
     */
    private int colorTextSelected = 0xFFB4161D;


    /**
     * 与当前ViewPager关联
     */
    public ViewPager mViewPager;
    private Context mContext;

    /**
     * Tab的标题
     */
    private List<String> mTabTitles;

    /**
     * 绘制indicator的距离
     */
    private float mTranslationX;
    /**
     * One tab slot's width in pixels, taken from this view's width in initRectancle.
     */
    private int itemWidth;
    /**
     * Indicator thickness in pixels (2dp), also used to place the indicator at the bottom edge.
     */
    private int itemHeight;
    private Paint mPaint;
    /**
     * Indicator rectangle in tab-local coordinates, inset by a sixth of the tab width on each
     * side; it stays null until the first onSizeChanged.
     */
    private Rect mRect;

    /**
     * 默认一屏幕显示Tab的数量
     */
    private static final int COUNT_DEFAULT_TAB = 5;
    /**
     * Divisor for every tab-width calculation, so it must not be zero; changing it does not resize
     * tabs that already exist.
     */
    private int mTabVisibleCount = COUNT_DEFAULT_TAB;

    /**
     * tab字体大小 默认都是20sp*
     */
    private int sizeTextNormal = 20;
    private int sizeTextSelected = 20;

    /**
     * tab正文内容，先加一个Linearlayout*
     */
    private LinearLayout linearLayout;

    /**
     * Server root read from string resources; request URLs are built by appending the path and
     * query to it.
     */
    private String baseUrl;
    /**
     * The only message code myHandler handles; other what values are ignored.
     */
    private final int getOrderListStatus = 1;
    /**
     * The request thread appends to this and the main thread reads it after the message arrives.
     * It is replaced before every request, and a reply or failure whose buffer was replaced is
     * ignored, so the handler parses only the latest response.
     */
    private StringBuilder getOrderListResponse = new StringBuilder();
    /**
     * Backing list shared with orderAdapter: a first page clears it and later pages append to it.
     */
    private List<OrderStoreBeanOut> orderStoreBeanOutList = new ArrayList<OrderStoreBeanOut>();
    private OrderStoreAdapterOut orderAdapter;
    private ListView order_normal_list;
    /**
     * Stays null when no user is stored, and string concatenation then puts the literal text null
     * into the request URL.
     */
    private String userId=null;
    private String appkey;
    /**
     * orderType sent with each request; setViewPager maps pager positions 0 to 4 onto "1", "4",
     * "5", "2", "3".
     */
    private String selTypeOrder = "1";
    /**
     * Progress view of the current page; reassigned on every page switch.
     */
    private LinearLayout progressBar;
    /**
     * Empty-state view of the current page; reassigned on every page switch.
     */
    private LinearLayout noOrder;
    /**
     * Lets the first onPageScrolled call load the page on screen even when no page selection has
     * happened yet; it is cleared after that single load.
     */
    private boolean firstLoader = true;
    /**
     * True only when the last parsed page held at least pageSize entries; the scroll-to-end check
     * reads it.
     */
    private boolean hasMore = false;
    /**
     * False while a next-page request is pending, which blocks a second one. It is set back when
     * the response message is handled or the latest request fails.
     */
    private boolean loadingFinish = true;
    /**
     * Entries requested per page; also the threshold for hasMore.
     */
    private int pageSize = 20;
    /**
     * Page requested last: getData resets it to 1, reaching the list's end increments it, and a
     * failed later page decrements it again.
     */
    private int pageNo = 1;
    /**
     * Preferences file "userInfo", read once in the constructor.
     */
    SharedPreferences myPre;
    private String userInfo;
    /**
     * Stored user as JSON; only its "id" is used.
     */
    private JSONObject user=null;

    /**
     * Runs on the thread that builds the view, so the list, adapter and visibility changes below
     * happen on the UI thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case getOrderListStatus:
                    // The reply carries its own buffer, so one whose buffer was replaced by a
                    // newer getData or next-page call is dropped; for example, switching from page
                    // 0 to page 1 makes page 0's late reply no longer match.
                    if (msg.obj != getOrderListResponse) {
                        break;
                    }
                    try {
                        // Cleared before parsing so that a parse exception still leaves next-page
                        // loading allowed.
                        loadingFinish = true;
                        String orderListData = getOrderListResponse.toString();
                        JSONObject orderList = new JSONObject(orderListData);
                        // optInt yields 0 when "result" is absent, so a missing field counts as
                        // success; any non-zero result changes no view.
                        int result = orderList.optInt("result");
                        if (result == 0) {
                            JSONArray jsonArray = orderList.getJSONArray("orderlist");
                            progressBar.setVisibility(View.GONE);
                            noOrder.setVisibility(View.GONE);
                            order_normal_list.setVisibility(View.VISIBLE);
                            // Page 1 starts a fresh adapter over the cleared list, so orders from
                            // the previous tab do not mix in; later pages only append.
                            if (pageNo == 1) {
                                orderStoreBeanOutList.clear();
                                orderAdapter = new OrderStoreAdapterOut(getContext(), orderStoreBeanOutList);
                                order_normal_list.setAdapter(orderAdapter);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject entity = jsonArray.getJSONObject(i);
                                OrderStoreBeanOut orderStoreBeanOut = new OrderStoreBeanOut();
                                // getInt, getString and getDouble throw JSONException on a missing
                                // or mistyped key; the catch below then stops parsing at that
                                // entry, leaving earlier entries in the list.
                                orderStoreBeanOut.storeType = entity.getInt("storeType");
                                // Keeps the whole order JSON text alongside the extracted fields.
                                orderStoreBeanOut.order_info = entity.toString();
                                orderStoreBeanOut.order_num = entity.getString("outOrderNo");
                                orderStoreBeanOut.orderCode = entity.getString("postcode");
                                orderStoreBeanOut.order_trade_num = entity.optString("quantity");
                                orderStoreBeanOut.order_statue = entity.getInt("status");
                                orderStoreBeanOut.refundStatus = entity.getInt("refundStatus");
                                orderStoreBeanOut.printFlag = entity.getInt("printFlag");
                                orderStoreBeanOut.refundMoney = entity.getString("refundMoney");
                                orderStoreBeanOut.order_id = entity.getInt("id");
                                orderStoreBeanOut.order_total_money = entity.getDouble("actualPrice");
                                orderStoreBeanOut.order_weit_pay_monew = entity.getDouble("depositPrice");
                                List<OrderStoreBeanIn> orderStoreBeanInList = new ArrayList<OrderStoreBeanIn>();
                                // Each order must carry an "orderGoods" array, because
                                // optJSONArray returns null without one and calling length on it
                                // throws into the catch below.
                                for (int j = 0; j < (jsonArray.optJSONObject(i)).optJSONArray("orderGoods").length(); j++) {
                                    JSONObject goodsEntity = (jsonArray.optJSONObject(i)).optJSONArray("orderGoods").getJSONObject(j);
                                    OrderStoreBeanIn orderStoreBeanIn = new OrderStoreBeanIn();
                                    orderStoreBeanIn.trade_img = goodsEntity.getString("image");
                                    orderStoreBeanIn.trade_num = goodsEntity.getInt("quantity");
                                    orderStoreBeanIn.trade_price = goodsEntity.getDouble("price");
                                    orderStoreBeanIn.trade_title = goodsEntity.getString("title");
                                    orderStoreBeanIn.goodinfoId = goodsEntity.getString("goodinfoId");
                                    orderStoreBeanInList.add(orderStoreBeanIn);
                                }
                                orderStoreBeanOut.trade_list = orderStoreBeanInList;
                                orderStoreBeanOutList.add(orderStoreBeanOut);
                            }
                            // Tests the whole accumulated list, not this reply, so an empty later
                            // page still leaves earlier orders visible.
                            if (orderStoreBeanOutList.size() <= 0) {
                                order_normal_list.setVisibility(View.GONE);
                                noOrder.setVisibility(View.VISIBLE);
                            } else {
                                order_normal_list.setVisibility(View.VISIBLE);
                                noOrder.setVisibility(View.GONE);
                            }
                            orderAdapter.notifyDataSetChanged();
                            // With pageSize 20, a reply of 20 entries sets hasMore and one of 13
                            // clears it; a final page of exactly 20 costs one more request that
                            // returns none.
                            if (jsonArray.length() >= pageSize) {
                                hasMore = true;
                            } else {
                                hasMore = false;
                            }
                        }
                    }catch (Exception ex) {
                    }
                    break;
            }
        }
    };

    public OrderStoreListTabView(Context context) {
        this(context, null);
    }

    /**
     * Same effect as setVisibleTabCount.
     */
    public void setItemCount(int count) {
        this.mTabVisibleCount = count;
    }

    /**
     * Reads the server root, app key and stored user, then creates the single horizontal row that
     * holds all tab views.
     */
    public OrderStoreListTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTabVisibleCount = COUNT_DEFAULT_TAB;
        mContext = context;
        baseUrl = context.getResources().getString(R.string.baseurl);
        appkey = context.getResources().getString(R.string.appkey);
        /**
         * 初始化画笔
         */
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(colorTextSelected);
        // userId is taken once here, so a user stored after construction is not seen by this view.
        myPre = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userInfo = myPre.getString("user", "");
        if (userInfo.length() != 0) {
            try {
                user = new JSONObject(userInfo);
                userId=user.optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * 初始化容器用来放置TabItem
         */
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // WRAP_CONTENT width lets the row grow wider than this view, which is what makes
        // horizontal scrolling possible.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(linearLayout, layoutParams);
        this.setHorizontalScrollBarEnabled(false);

    }

    /**
     * Draws the indicator before the children, so tab text is painted over it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        /**
         * 绘制indicator
         * save和restore为了保存画布状态
         */
        /**
         * 画布平移，因为绘制时都是基于原点，所以调用这个函数，在绘制的时候就如同坐标系统也跟着平移了一样
         */
        canvas.save();
        // Moves the origin to the current tab's left edge and to the bottom minus the indicator
        // height, so mRect is drawn with its own small coordinates.
        canvas.translate(mTranslationX,
                getHeight() - itemHeight); /// 此方法为画布的平移，传进去的参数是x轴和y轴的偏移量
        canvas.drawRect(mRect, mPaint);
        canvas.restore();

        super.dispatchDraw(canvas);

    }

    /**
     * The indicator's size depends on this view's width, so it is rebuilt whenever the size
     * changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initRectancle();
    }

    /**
     * 设置可见的Tab数量
     *
     * @param count
     */
    public void setVisibleTabCount(int count) {
        this.mTabVisibleCount = count;
    }

    /**
     * 设置Tab 的title
     *
     * @param datas
     */
    public void setTabItemTitles(List<String> datas) {
        // 如果传入的list有值，则移除布局文件中设置的view
        if (datas != null && datas.size() > 0) {

            // Only a non-empty list replaces the row's children; null or empty keeps the current
            // tabs.
            linearLayout.removeAllViews();
            mTabTitles = datas;

            for (String title : mTabTitles) {
                // 添加view
                TextView textView = generateTextView(title);
                linearLayout.addView(textView);
            }
            // 设置item的click事件
            setItemClickEvent();
        }

    }

    public void setOnPageChangeListener(PageChangeListener pageChangeListener) {
        this.onPageChangeListener = pageChangeListener;
    }

    /**
     * Replaces any listener the pager already had. The page views referenced below must exist in
     * the pager's hierarchy by id, or the later calls on them fail.
     */
    public void setViewPager(ViewPager viewPager) {
        this.mViewPager = viewPager;

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                /**
                 * tab字体颜色高亮
                 */
                resetTextView(position);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(position);
                }
                // Positions beyond 4 only recolor the tabs and load nothing.
                switch(position){
                    case 0:
                        selTypeOrder = "1";
                        order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_qb_list);
                        progressBar=(LinearLayout) viewPager.findViewById(R.id.qbOrderProgress);
                        // getData only starts a thread and its reply is handled on this thread
                        // after this method returns, so assigning noOrder after the call is still
                        // in time.
                        getData(selTypeOrder);
                        noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_qb);
                        break;
                    case 1:
                        selTypeOrder = "4";
                        order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_fk_list);
                        progressBar=(LinearLayout) viewPager.findViewById(R.id.fkOrderProgress);
                        getData(selTypeOrder);
                        noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_fk);
                        break;
                    case 2:
                        selTypeOrder = "5";
                        order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_fh_list);
                        getData(selTypeOrder);
                        progressBar=(LinearLayout) viewPager.findViewById(R.id.fhOrderProgress);
                        noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_fh);
                        break;
                    case 3:
                        selTypeOrder = "2";
                        order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_sh_list);
                        progressBar=(LinearLayout) viewPager.findViewById(R.id.shOrderProgress);
                        getData(selTypeOrder);
                        noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_sh);
                        break;
                    case 4:
                        selTypeOrder = "3";
                        order_normal_list = (ListView) viewPager.findViewById(R.id.order_normal_pj_list);
                        getData(selTypeOrder);
                        progressBar=(LinearLayout) viewPager.findViewById(R.id.pjOrderProgress);
                        noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_pj);
                        break;
                }
            }

            // Called repeatedly during a swipe with the fraction moved, which the indicator and
            // the strip's scroll follow.
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                /**
                 * 容器移动，使选中的tab保持可见
                 */
                scroll(position, positionOffset);
                Activity act = (Activity) mContext;
                // Same position-to-order-type mapping as onPageSelected, run once.
                if(firstLoader==true){
                    switch(position){
                        case 0:
                            selTypeOrder = "1";
                            order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_qb_list);
                            progressBar=(LinearLayout) viewPager.findViewById(R.id.qbOrderProgress);
                            noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_qb);
                            getData(selTypeOrder);
                            break;
                        case 1:
                            selTypeOrder = "4";
                            order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_fk_list);
                            progressBar=(LinearLayout) viewPager.findViewById(R.id.fkOrderProgress);
                            noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_fk);
                            getData(selTypeOrder);
                            break;
                        case 2:
                            selTypeOrder = "5";
                            order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_fh_list);
                            getData(selTypeOrder);
                            progressBar=(LinearLayout) viewPager.findViewById(R.id.fhOrderProgress);
                            noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_fh);
                            break;
                        case 3:
                            selTypeOrder = "2";
                            order_normal_list=(ListView) viewPager.findViewById(R.id.order_normal_sh_list);
                            progressBar=(LinearLayout) viewPager.findViewById(R.id.shOrderProgress);
                            noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_sh);
                            getData(selTypeOrder);
                            break;
                        case 4:
                            selTypeOrder = "3";
                            order_normal_list = (ListView) viewPager.findViewById(R.id.order_normal_pj_list);
                            getData(selTypeOrder);
                            progressBar=(LinearLayout) viewPager.findViewById(R.id.pjOrderProgress);
                            noOrder=(LinearLayout) viewPager.findViewById(R.id.no_order_normal_pj);
                            break;
                    }
                    firstLoader = false;
                }
                // Installed again on every scroll callback, replacing the previous listener on
                // that list; it reads the shared fields when it fires, so it always uses the
                // latest page's order type and views.
                order_normal_list.setOnScrollListener(new AbsListView.OnScrollListener() { //设置监听器
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch (scrollState) {
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                // Loads the next page only when the last row is visible, more data
                                // may exist and no request is pending; for example with 20 rows,
                                // last visible index 19 equals 20 - 1.
                                if (order_normal_list.getLastVisiblePosition() == (order_normal_list.getCount() - 1) && hasMore == true && loadingFinish == true) {
                                    loadingFinish = false;
                                    progressBar.setVisibility(View.VISIBLE);
                                    // A new buffer first, so that any reply still in flight for
                                    // the old buffer is ignored by the handler.
                                    getOrderListResponse = new StringBuilder();
                                    pageNo++;
                                    String getAllOrderUrl = baseUrl + "/order/userstorelist?userId=" + userId + "&orderType=" + selTypeOrder + "&pageNo=" + pageNo + "&pageSize=" + pageSize + "&appkey=" + appkey;
                                    sendHttpRequest(getAllOrderUrl, getOrderListStatus, "GET", getOrderListResponse);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });

    }

    /**
     * 设置当前的page
     *
     * @param curPosition
     */
    public void setCurrentItem(int curPosition) {

        // When the page really changes, the pager listener also recolors and loads, so
        // resetTextView below matters mainly without a pager or for the current page.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(curPosition);
        }
        resetTextView(curPosition);

    }

    /**
     * 重置text颜色 home选中后字体变色
     */
    private void resetTextView(int pos) {
        // Every child of the row is cast to TextView, so the row must hold only TextViews;
        // setTextSize with one argument uses sp.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            TextView view = (TextView) linearLayout.getChildAt(i);
            view.setTextColor(i == pos ? colorTextSelected : colorTextNormal);
            // 大小调节
            view.setTextSize((i == pos ? sizeTextSelected : sizeTextNormal));
        }
    }

    /**
     * Each click calls mViewPager.setCurrentItem, so setViewPager must have been called before any
     * tab is tapped.
     */
    public void setItemClickEvent() {

        int cCount = linearLayout.getChildCount();
        for (int i = 0; i < cCount; i++) {
            final int j = i;
            View view = linearLayout.getChildAt(i);
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(j);
                }
            });

        }

    }

    /**
     * 为每个Tab创建对应的View对象
     *
     * @param title
     * @return
     */
    private TextView generateTextView(String title) {
        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Tab width is the screen width divided by the visible count; for example 1080 px over 5
        // tabs gives 216 px.
        lp.width = getScreenWidth() / mTabVisibleCount;
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(colorTextNormal);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setLayoutParams(lp);
        return tv;
    }

    private void getData(String selTypeOrder){
        pageNo = 1;
        getOrderListResponse = new StringBuilder();
        String getAllOrderUrl = baseUrl + "/order/userstorelist?userId=" + userId + "&orderType=" + selTypeOrder + "&pageNo=" + pageNo + "&pageSize=" + pageSize + "&appkey=" + appkey;
        sendHttpRequest(getAllOrderUrl, getOrderListStatus, "GET", getOrderListResponse);
    }

    /**
     * 初始化indicator具体位置，长宽
     */
    private void initRectancle() {
        // For a 1080 px wide view and 5 tabs: itemWidth 216, rectangle from 216/6 = 36 to 36*5 =
        // 180, and with density 3 a height of 6 px.
        itemWidth = getWidth() / mTabVisibleCount;
        /**
         * 获取屏幕密度，来自定义indicator高度
         */
        itemHeight = (int) (getResources().getDisplayMetrics().density * 2);
        /**
         * 初始化Rect
         */
        mRect = new Rect(itemWidth / 6, 0, itemWidth / 6 * 5, itemHeight);

    }

    /**
     * 容器移动，使选中的tab保持可见
     *
     * @param position
     * @param offset
     */
    public void scroll(int position, float offset) {
        /**
         * <pre>
         *  0-1:position=0 ;1-0:postion=0;
         * </pre>
         */
        // 不断改变偏移量，invalidate
        mTranslationX = getWidth() / mTabVisibleCount * (position + offset);
        // Scrolling uses the screen width, while the indicator above uses this view's width.
        int tabWidth = getScreenWidth() / mTabVisibleCount;

        // 容器滚动，使当前tab的前一个位于最左侧
        this.scrollTo((int) ((position - 1 + offset) * tabWidth), 0);

        invalidate();

    }

    /**
     * Gives any tabs already in the row a fixed width of screen width over the visible count, with
     * weight 0 so the layout does not stretch them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        /**
         * 设置容器的宽度 也就是将容器中的所有子view的宽度初始化为 总宽度除以tabitem的数量
         */
        int cCount = linearLayout.getChildCount();
        if (cCount == 0)
            return;
        for (int i = 0; i < cCount; i++) {
            View view = linearLayout.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
                    .getLayoutParams();
            lp.weight = 0;
            lp.width = getScreenWidth() / mTabVisibleCount;
            view.setLayoutParams(lp);
        }

        setItemClickEvent();

    }

    /**
     * Full display width in pixels, not this view's width.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    /**
     * The indicator paint changes at once; tab text colors change only at the next resetTextView.
     */
    public void setItemTextColor(int nomalColor, int selectedColor) {
        colorTextNormal = nomalColor;
        colorTextSelected = selectedColor;
        mPaint.setColor(colorTextSelected);
    }

    /**
     * Applied only at the next resetTextView; generated tabs start at 20sp regardless.
     */
    public void setItemTextSize(int nomalSize, int selectedSize) {
        sizeTextNormal = nomalSize;
        sizeTextSelected = selectedSize;
    }

    /**
     * 在后台线程请求address，把响应内容追加到response，完成后向myHandler发送what为num的消息
     */
    public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
        // Any failure sends no message, so the handler does not parse that request. A failed
        // request that is still the latest only lets the same page be requested again.
        new Thread(new Runnable() {
            @Override
            public void run(){
                // Kept outside the try so the finally block can disconnect it whether the request
                // succeeded or not.
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    // Connecting and reading each give up after 8 seconds, which ends in the catch
                    // below.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    // For an HTTP error status HttpURLConnection throws here, so error bodies are
                    // never parsed.
                    InputStream in = connection.getInputStream();
                    // 下面对获取到的输入流进行读取
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line ;
                    // readLine drops line breaks, so the buffer holds the lines joined without
                    // separators.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = num;
                    // The buffer itself travels in the message and is compared by identity in the
                    // handler.
                    message.obj = response;
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    // Posted so that the shared fields are touched only on the handler's thread.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response != getOrderListResponse) {
                                return;
                            }
                            // Undoes the page increment so the same page can be requested again; a
                            // failed first page has nothing to undo.
                            if (pageNo > 1) {
                                pageNo--;
                                progressBar.setVisibility(View.GONE);
                            }
                            loadingFinish = true;
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

}
