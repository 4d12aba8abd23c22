/*
 * Binds a list of CollectBean items to rows of the collect_item layout, showing the product image,
 * country, stacked labels, stock state, up to three promotion tags and a price block chosen by
 * limitBuyFlag. A row tap opens ProDetail, and a cart tap adds one unit to the cart. The
 * constructor reads the user id and token from the "userInfo" preferences and the system settings
 * JSON from "mySystemPre", and getView and the handler use these later. A cart tap builds a PUT
 * URL and passes it to sendHttpRequest, whose worker thread posts the response body to myHandler.
 * handleMessage parses the result code, shows a toast or an error alert in the MyCollect host, and
 * posts log_err_out two seconds later to hide that alert.
 */
package com.cyvolin.yalong.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CollectBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.MyCollect;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.utils.TagLayout;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HaveBuyAdapter extends BaseAdapter {

    /**
     * Same list object the caller passed in; getCount, getItem and getView all read from it by
     * position.
     */
    private List<CollectBean> mList;
    private LayoutInflater mInflater;
    /**
     * Static, so each new adapter overwrites it for every reader; it holds the image URLs as they
     * were when the constructor ran, one per item in list order.
     */
    public static String[] URLS;
    /**
     * Typed as MyCollect rather than Context so the handler can call errorAlertShow and
     * errorAlertHide on the host.
     */
    private MyCollect context;
    private String baseUrl;
    private String appkey;
    /**
     * Stays -1 when the stored user JSON is empty, unparsable or has no id, and that value then
     * goes into the cart URL as is.
     */
    private int userId=-1;
    /**
     * Appended by sendHttpRequest to every request URL as the token parameter.
     */
    private String token="";
    private MyApplication app;
    /**
     * Parsed "systemSet" preference; stays null when that preference is empty or fails to parse.
     * The cart URL and the result-4 message read shipWay and the per-way limit numbers from it.
     */
    private JSONObject systemSetObj;
    /**
     * Minimum gap in milliseconds between two cart requests; cartLastTime holds the time of the
     * last one sent, and its start value of 0 lets the first tap through.
     */
    private long cartDelayTime=400;
    private long cartLastTime=0;

    public HaveBuyAdapter(MyCollect context, List<CollectBean> data, ListView listView) {
        super();
        this.context = context;
        baseUrl = context.getResources().getString(R.string.baseurl);
        appkey = context.getResources().getString(R.string.appkey);
        this.mList = data;
        mInflater = LayoutInflater.from(context);
        app=(MyApplication) context.getApplication();
        // Sized from the list at construction, one slot per item, filled in the same order as the
        // list.
        URLS = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            URLS[i] = data.get(i).collect_img;
        }
        SharedPreferences myPre=context.getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        // An empty default makes new JSONObject throw JSONException, which the catch below
        // absorbs, leaving userId at -1.
        String user=myPre.getString("user","");
        token=myPre.getString("token","");
        try {
            JSONObject userObj = new JSONObject(user);
            userId=userObj.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences systemPre=context.getSharedPreferences("mySystemPre",
                Context.MODE_PRIVATE);
        String systemSet=systemPre.getString("systemSet","");
        // Only a non-empty string is parsed, and any parse error is dropped, so systemSetObj is
        // either a parsed object or null.
        if(systemSet.length()!=0){
            try{
                systemSetObj=new JSONObject(systemSet);
            }catch(Exception e){

            }


        }

    }
    @Override
    public int getCount() {

        return mList.size();
    }

    @Override
    public Object getItem(int position) {

        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are simply positions, so they change whenever items are inserted or removed ahead of
        // a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Captured for the two click listeners below; both listeners are replaced on every bind,
        // so a recycled row acts on the item it currently shows.
        final int cartId = position;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.collect_item, null);
            viewHolder.countryImg=(ImageView)convertView.findViewById(R.id.countryImg);
            viewHolder.countryName = (TextView) convertView
                    .findViewById(R.id.countryName);
            viewHolder.tradeImg = (ImageView) convertView
                    .findViewById(R.id.my_collect_img);
            viewHolder.introduce = (TextView) convertView
                    .findViewById(R.id.my_collect_title);
            viewHolder.price = (TextView) convertView
                    .findViewById(R.id.my_collect_price);

            viewHolder.discount_box=(TextView) convertView.findViewById(R.id.discount_box);
            viewHolder.priceOrigin = (TextView) convertView
                    .findViewById(R.id.my_collect_price_new);

            viewHolder.zhiyou_img = (ImageView) convertView
                    .findViewById(R.id.zhiyou_img);

            viewHolder.collect_item_box = (RelativeLayout) convertView
                    .findViewById(R.id.collect_item_box);
            viewHolder.no_stock_img = (RelativeLayout) convertView
                    .findViewById(R.id.no_stock_img);
            viewHolder.labelBox = (FrameLayout) convertView
                    .findViewById(R.id.labelBox);
            viewHolder.pro_tags=(TagLayout) convertView.findViewById(R.id.pro_tags);
            viewHolder.no_stock_pic=(ImageView) convertView.findViewById(R.id.no_stock_pic);

            viewHolder.is_zhiyou_img=(RelativeLayout) convertView.findViewById(R.id.is_zhiyou_img);
            //add cart
            viewHolder.tradeCart=(ImageView)convertView.findViewById(R.id.my_collect_cart);
            // Storing the holder lets later binds of this view skip the findViewById lookups
            // above.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // goodsLabels must be non-null here; an empty array adds no label views.
        JSONArray showLabels = mList.get(position).goodsLabels;

        // Clears the label views left by the item previously bound to this row before new ones are
        // added.
        viewHolder.labelBox.removeAllViews();
        // labels are stacked in reverse order
        for(int i = showLabels.length() - 1; i >= 0; i--){
            JSONObject showLabelArr=showLabels.optJSONObject(i);

            // Each child added to a FrameLayout draws over the earlier ones, so with the reversed
            // loop label 0 ends up on top; for three labels the add order is 2, 1, 0.
            View v = mInflater.inflate(R.layout.label_item, null);
            ImageView label_img= (ImageView) v.findViewById(R.id.label_img);
            TextView zhiyoujia= (TextView) v.findViewById(R.id.zhiyoujia);
            TextView zitijia= (TextView) v.findViewById(R.id.zitijia);


            // Only labelType 0 shows the two price texts over the label image; other types show
            // the image alone.
            if(showLabelArr.optInt("labelType")==0){
                zhiyoujia.setVisibility(View.VISIBLE);
                zitijia.setVisibility(View.VISIBLE);
                zhiyoujia.setText(Html.fromHtml("<small>"+showLabelArr.optString("priceOverseaVATTheir")+"</small>") );
                zitijia.setText(Html.fromHtml("<small>"+showLabelArr.optString("priceAppTheir")+"</small>"));
            } else {
                zhiyoujia.setVisibility(View.GONE);
                zitijia.setVisibility(View.GONE);
            }
            Picasso.with(context).load(showLabelArr.optString("labelImg")).into(label_img);

            viewHolder.labelBox.addView(v);
        }

        // Country name and logo are only written when the item has a country object.
        if(mList.get(position).country!=null){
            viewHolder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");

            Picasso.with(context).load(mList.get(position).country.optString("logo")).into(viewHolder.countryImg);
        }

        // An item counts as unavailable when stock is zero or less or dropFlag is 1; the overlay
        // shows and the cart icon turns to the disabled drawable.
        if (mList.get(position).stock <= 0 || mList.get(position).dropFlag == 1) {
            viewHolder.no_stock_img.setVisibility(View.VISIBLE);
            viewHolder.tradeCart.setImageResource(R.drawable.ic_cart_disable);
            // The overlay picture depends on the two store stock fields: both zero or less, only
            // stockStore positive, only stockStoreWp positive, or both positive. For example
            // stockStore 5 with stockStoreWp 0 picks pic_small_xinkang.
            if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp<=0){
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_qiangguang);
            }else if(mList.get(position).stockStore>0&&mList.get(position).stockStoreWp<=0){
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkang);
            }else if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp>0){
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinxiang);
            }else {
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkangxinxiang);
            }
        } else {
            viewHolder.no_stock_img.setVisibility(View.GONE);
            viewHolder.tradeCart.setImageResource(R.drawable.ic_cart);
        }

        // Removes the previous item's tags first, so an item with null promotionTags shows none.
        viewHolder.pro_tags.removeAllViews();
        if(mList.get(position).promotionTags!=null){
            JSONArray tagArr;
            // At most three tags are shown; with five tags, only indices 0, 1 and 2 are copied
            // into a new array, while three or fewer pass through unchanged.
            if(mList.get(position).promotionTags.length()>3){
                tagArr = new JSONArray();
                for(int s=0;s<3;s++){
                    try {
                        tagArr.put(s, mList.get(position).promotionTags.optJSONObject(s));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }else {
                tagArr=mList.get(position).promotionTags;
            }

            try {
                UiUtils.addTag(context,viewHolder.pro_tags,tagArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // overseaFlag 1 shows the badge, and dutyFreeFlag 1 picks the bonded variant of its image.
        if (mList.get(position).overseaFlag == 1) {
            viewHolder.is_zhiyou_img.setVisibility(View.VISIBLE);
            if(mList.get(position).dutyFreeFlag==1){
                viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_small);
            } else {
                viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_small);
            }
        } else {
            viewHolder.is_zhiyou_img.setVisibility(View.GONE);
        }
        // The strike-through flag is cleared on every bind because only the limitBuyFlag 1 branch
        // sets it, and a reused row may still carry it.
        viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // Hidden by default; only the limitBuyFlag 1 branch and the positive-B2B-price case of
        // limitBuyFlag 0 show it again.
        viewHolder.discount_box.setVisibility(View.GONE);
        // limitBuyFlag 1 shows originalPrice struck through in grey, collect_price as the main
        // price, and a discount in tenths; collect_price 80 with originalPrice 100 gives
        // 10*80/100, shown as "8.0折".
        if(mList.get(position).limitBuyFlag == 1) {
            viewHolder.priceOrigin.setVisibility(View.VISIBLE);
            // The two parts returned by UiUtils.divide are joined with a dot, and the second part
            // and the currency sign are wrapped in nested small tags to render smaller.
            viewHolder.priceOrigin.setText(Html.fromHtml("原價" + "<small><small>￥</small></small>" +
                    UiUtils.divide(mList.get(position).originalPrice)[0] + "."
                    + "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));
            viewHolder.price.setText(Html.fromHtml(
                    UiUtils.divide(mList.get(position).collect_price)[0] + "."
                            + "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
            viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.priceOrigin.setTextColor(0xFF858585);
            viewHolder.discount_box.setVisibility(View.VISIBLE);
            viewHolder.discount_box.setText(String.format("%.1f",
                    10 * mList.get(position).collect_price / mList.get(position).originalPrice)+"折");
        } else if(mList.get(position).limitBuyFlag == 0) {
            // limitBuyFlag 0 compares the parsed b2bOriginalPrice string; zero or less hides the
            // second price and shows collect_price as plain text with no discount.
            if(Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0){

                viewHolder.priceOrigin.setVisibility(View.GONE);
                viewHolder.price.setText(mList.get(position).collect_price + "");
            } else {
                String copywritingText="";
                // The copywriting prefix is added only when copywritingEnable is 0.
                if(mList.get(position).copywritingEnable==0){
                    copywritingText=mList.get(position).copywritingText+" ";
                }
                viewHolder.priceOrigin.setVisibility(View.VISIBLE);
                viewHolder.priceOrigin.setText(Html.fromHtml(copywritingText+" "  + "<small><small>￥</small></small>" +
                        UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] + "."
                        + "<small><small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1] + "</small></small>"));
                viewHolder.price.setText(Html.fromHtml(
                        UiUtils.divide(mList.get(position).collect_price)[0] + "."
                                + "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));
                viewHolder.discount_box.setVisibility(View.VISIBLE);
                // The discount uses the B2B price as its base; collect_price 45 with
                // b2bOriginalPrice "60" gives 10*45/60, shown as "7.5折".
                viewHolder.discount_box.setText(String.format("%.1f",
                        10 * mList.get(position).collect_price / Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
                viewHolder.priceOrigin.setTextColor(0xFFF3A147);
            }

        }else if(mList.get(position).limitBuyFlag == 2) {
            // limitBuyFlag 2 shows originalPrice under its own label in orange, without a
            // strike-through, and keeps the discount box hidden.
            viewHolder.priceOrigin.setVisibility(View.VISIBLE);
            viewHolder.priceOrigin.setText(Html.fromHtml("搶購價" + " <small><small>￥</small></small>" +
                    UiUtils.divide(mList.get(position).originalPrice)[0] + "."
                    + "<small><small>" + UiUtils.divide(mList.get(position).originalPrice)[1] + "</small></small>"));

            viewHolder.price.setText(Html.fromHtml(
                    UiUtils.divide(mList.get(position).collect_price)[0] + "."
                            + "<small><small>" + UiUtils.divide(mList.get(position).collect_price)[1] + "</small></small>"));

            viewHolder.priceOrigin.setTextColor(0xFFF3A147);
            viewHolder.discount_box.setVisibility(View.GONE);
            viewHolder.discount_box.setText(String.format("%.1f",
                    10 * mList.get(position).originalPrice / mList.get(position).collect_price)+"折");
        }
        // The local drawable is set before Picasso starts the load, and Picasso then shows
        // zheng_zhangwei as a placeholder until the image at the URL arrives.
        viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
        String url = mList.get(position).collect_img;

        Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);

        viewHolder.introduce.setText(mList.get(position).collect_title);

        // A row tap reports the view to TCAgent, then opens ProDetail with the goods id as a
        // string under the "proData" key.
        viewHolder.collect_item_box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                double price=mList.get(cartId).collect_price;
                // The price is cast to int for the report, which drops the fraction, so 19.9 is
                // sent as 19.
                TCAgent.onViewItem(mList.get(cartId).goodinfoId + "","商品",mList.get(cartId).collect_title,(int) price);
                Intent intent = new Intent(context, ProDetail.class);
                Bundle bundle = new Bundle();

                bundle.putString("proData", mList.get(cartId).goodinfoId + "");
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        viewHolder.tradeCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap sends the request only when stock is positive and dropFlag is not 1.
                // Otherwise it only shows the sold-out toast.
                if (mList.get(cartId).stock>0&&mList.get(cartId).dropFlag != 1) {
                    // Throttle: with cartLastTime at 10,000, a tap at 10,300 gives a gap of 300
                    // and is dropped, while a tap at 10,500 gives 500 and is sent. The timestamp
                    // is shared by every row of the adapter, so quick taps on different rows also
                    // block each other.
                    long cartNowTime=System.currentTimeMillis();
                    long gapTime=cartNowTime-cartLastTime;
                    if(gapTime>cartDelayTime){
                        // Always one unit with promotionId 0 and the stored shipWay; the token is
                        // appended later by sendHttpRequest, and the response comes back under
                        // add_cart_num.
                        sendHttpRequest(baseUrl+"/user/shopping?userId="+userId+"&appkey="+appkey+"&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId="+mList.get(cartId).goodinfoId+
                                "&promotionId=0",add_cart_num,"PUT");
                        // Recorded right after the worker thread starts, not when the response
                        // arrives, so the gap counts from the moment of sending.
                        cartLastTime=System.currentTimeMillis();
                    }
                } else {
                    UiUtils.showToast(context, "該商品已被搶光咯~");
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the view lookups for one row so each bind reuses them through the view's tag.
     */
    private static class ViewHolder {
        public ImageView tradeImg;
        public TextView introduce, price,countryName,discount_box;
        public RelativeLayout collect_item_box,no_stock_img;
        public ImageView tradeCart;
        public ImageView zhiyou_img;
        public RelativeLayout is_zhiyou_img;
        public FrameLayout labelBox;
        public ImageView countryImg,no_stock_pic;
        public TextView priceOrigin;
        public TagLayout pro_tags;
    }
    //加入购物车
    private final int add_cart_num = 2;
    /**
     * Message codes for myHandler: add_cart_num carries a cart response body, and log_err_out
     * hides the error alert.
     */
    private final int log_err_out=20;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * adapter, so handleMessage runs there and can update views and show dialogs.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case add_cart_num:
                    try {
                        String data = (String) msg.obj;

                        JSONObject jsonObject = new JSONObject(data);
                        // optInt returns 0 when "result" is absent, so a body without that field
                        // takes the success path.
                        int result=jsonObject.optInt("result");
                        if (result==0) {
                            UiUtils.showToast(context, "添加成功");
                            // Marks the cart as changed in the application object so other screens
                            // can tell that it must be reloaded.
                            app.setCartChange(true);
                        } else if(result==3) {
                            context.errorAlertShow("庫存不足");
                            android.os.Message message1 = new android.os.Message();
                            message1.what = log_err_out;
                            myHandler.sendMessageDelayed(message1, 2000);
                        }
                        else if(result==4) {
                            // shipWay 2 picks the store pickup text and storeLimitNum, and any
                            // other value picks the direct mail text and overSeaLimitNum; shipWay
                            // 2 with storeLimitNum 6 reports a limit of 6.
                            String way="";
                            int limitNum=0;
                            if(systemSetObj.optInt("shipWay")==2){
                                way="門店自提";
                            }else {
                                way="国内直邮";
                            }
                            if(systemSetObj.optInt("shipWay")==2){
                                limitNum=systemSetObj.optInt("storeLimitNum");
                            }else {
                                limitNum=systemSetObj.optInt("overSeaLimitNum");
                            }
                            context.errorAlertShow("超過"+way+"的限量"+limitNum+"件");
                            android.os.Message message1 = new android.os.Message();
                            message1.what = log_err_out;
                            myHandler.sendMessageDelayed(message1, 2000);
                        } else if(result==5) {
                            context.errorAlertShow("對不起，該商品已搶光");
                            android.os.Message message1 = new android.os.Message();
                            message1.what = log_err_out;
                            myHandler.sendMessageDelayed(message1, 2000);
                        }
                        else if (result==400) {
                            SharedPreferences myPre=context.getSharedPreferences("userInfo",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorlogin = myPre.edit();
                            editorlogin.putString("user", "");
                            editorlogin.commit();

                            new AlertDialog.Builder(context)
                                    .setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
                                    .setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //跳转至登录到结算界面
                                            SharedPreferences myPre = context.getSharedPreferences("afterLogin",
                                                    Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = myPre.edit();
                                            // Records "buyCart" under "whichClass" in the
                                            // afterLogin preferences before LoginActivity starts,
                                            // so the login flow can read where to return.
                                            editor.putString("whichClass", "buyCart");
                                            editor.commit();
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            context.startActivity(intent);



                                        }
                                    }).show();
                        }else if(result==7){
                            context.errorAlertShow("抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
                            android.os.Message message1 = new android.os.Message();
                            message1.what = log_err_out;
                            myHandler.sendMessageDelayed(message1, 2000);
                        }else if(result==8){
                            context.errorAlertShow("抱歉，該商品暫不支持直郵！");
                            android.os.Message message1 = new android.os.Message();
                            message1.what = log_err_out;
                            myHandler.sendMessageDelayed(message1, 2000);
                        }
                        else {

                            // Any code not handled above shows the server's own msg text.
                            context.errorAlertShow(jsonObject.optString("msg"));
                            android.os.Message message1 = new android.os.Message();
                            message1.what = log_err_out;
                            myHandler.sendMessageDelayed(message1, 2000);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case log_err_out:
                    // Runs two seconds after an error alert was shown and hides it through the
                    // host.
                    context.errorAlertHide();
                    break;

                default:
                    break;
            }
        }
    };




    /**
     * Each worker thread fills its own builder, then posts its text in the message. handleMessage
     * reads it on the handler's thread, so each message carries the body of its own request.
     */
    public void sendHttpRequest(final String address, final int num, final String way) {

        // Each call starts a new thread; the request and the read run off the calling thread, and
        // only the posted message returns to the handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The token is joined with "&", so address must already contain a query
                    // string.
                    URL url = new URL(address+"&token="+token);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    // The connection and each read give up after eight seconds, and the exception
                    // goes to the empty catch below.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    // Any exception here, from connecting, from a failing HTTP status or from
                    // reading, ends the thread without posting a message, so the handler receives
                    // nothing for that request.
                    InputStream in = connection.getInputStream();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a body spread over several lines is joined
                    // into one string before it is parsed as JSON.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    android.os.Message message = new android.os.Message();
                    // The caller's code is passed through unchanged so that handleMessage picks
                    // the matching branch.
                    message.what = num;
                    message.obj = response.toString();
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                } finally {
                    // The finally block disconnects the connection on both success and failure.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
