/*
 * Binds a list of NewsBean products to list rows, showing image, title, price, discount, promotion
 * tags, sold-out and direct-mail badges, and wires each row to open a product detail screen or add
 * the item to the cart. Login state and system settings come from SharedPreferences, read in the
 * constructor and again on each cart tap. A cart tap builds a PUT URL and hands it to
 * sendHttpRequest, which fetches the response on a new thread and posts it to myHandler. The
 * handler parses the JSON result code and shows a toast, updates the application's cart count, or
 * sends the user to log in. All rows share the throttle fields cartLastTime and cartDelayTime.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.NewsBean;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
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

public class NewsAdapter extends BaseAdapter {
    private List<NewsBean> mList;
    private LayoutInflater mInflater;
    Context context;//上下文
    public static String[] URLS;
    /**
     * Parsed from the mySystemPre systemSet string; stays null when that string is empty or fails
     * to parse. Its shipWay is sent with each cart request and picks the limit message for result
     * 4.
     */
    private JSONObject systemSetObj;
    private MyApplication app;
    /**
     * Used both as the Message.what of cart requests and as the only case myHandler handles; any
     * other what value is ignored.
     */
    private final int add_cart_num = 2;//加入进购物车
    private String baseUrl;
    private String appkey;
    /**
     * Minimum gap in milliseconds between two sent cart requests, shared by every row of this
     * adapter.
     */
    private long cartDelayTime = 400;
    /**
     * Time of the last sent cart request; it starts at zero, so the first tap always passes the
     * gap check.
     */
    private long cartLastTime = 0;
    private String userId = "";
    /**
     * The token is appended to each request URL inside sendHttpRequest, so the value held when
     * that thread runs is the one sent.
     */
    private String token = "";
    /**
     * The context must be an Activity, because it is cast to one to reach the application. token
     * and userId are read again on each cart tap, so a later login is used.
     */
    public NewsAdapter(Context context,List<NewsBean> data){
        this.context = context;
        // baseUrl and appkey are combined into the cart request URL on each tap.
        this.baseUrl= context.getResources().getString(R.string.baseurl);
        this.appkey= context.getResources().getString(R.string.appkey);
        this.mList = data;
        mInflater = LayoutInflater.from(context);
        SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        String uid=myPre.getString("user","");
        token = myPre.getString("token","");
        this.userId = myPre.getString("userId","");
        //取app
        app = (MyApplication) ((Activity) context).getApplication();
        SharedPreferences mySystemPre = context.getSharedPreferences("mySystemPre",Context.MODE_PRIVATE);
        String systemSet=mySystemPre.getString("systemSet", "");
        // An empty setting skips parsing, and a parse failure is swallowed, so systemSetObj stays
        // null in both cases.
        if(systemSet.length()!=0) {
            try {
                this.systemSetObj =new JSONObject(systemSet);
            }catch (Exception e){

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
        // The row position serves as the id, so ids follow positions rather than products.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Copied so the click listeners below read the item at this position when tapped; they are
        // replaced on every bind, so a recycled row never keeps an old position.
        final int cartId=position;

        // Only a new row inflates classify_third and looks up its child views; a recycled row
        // reuses the ViewHolder stored in its tag, so every later step must set each view's state
        // in both branches.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.classify_third,null);
            viewHolder.shopImg = (ImageView) convertView.findViewById(R.id.trade_img);
            viewHolder.shopping_cart = (ImageView) convertView.findViewById(R.id.shopping_cart);
            viewHolder.zhiyou_img= (ImageView) convertView.findViewById(R.id.zhiyou_img);
            viewHolder.title = (TextView) convertView.findViewById(R.id.trade_name);
            viewHolder.price = (TextView) convertView.findViewById(R.id.trade_price);
            viewHolder.pro_tags=(TagLayout) convertView.findViewById(R.id.pro_tags);
            viewHolder.labelBox=(FrameLayout) convertView.findViewById(R.id.labelBox);
            viewHolder.discount_box = (TextView) convertView.findViewById(R.id.discount_box);//折扣率
            viewHolder.priceOrigin= (TextView) convertView.findViewById(R.id.my_collect_price_new);
            viewHolder.third_class_box= (LinearLayout) convertView.findViewById(R.id.third_class_box);//整个背景

            viewHolder.search_no_stock_img= (RelativeLayout) convertView.findViewById(R.id.search_no_stock_img);//已售罄背景
            viewHolder.no_stock_pic= (ImageView) convertView.findViewById(R.id.no_stock_pic);
            viewHolder.search_is_zhiyou_img= (RelativeLayout) convertView.findViewById(R.id.search_is_zhiyou_img);//直邮

            convertView.setTag(viewHolder);
        }else{

            viewHolder = (ViewHolder) convertView.getTag();
        }

        //是否已售罄判断
        if(mList.get(position).stock>0&&mList.get(cartId).dropFlag!=1){
            // A row counts as on sale only when stock is positive and dropFlag is not 1; the cart
            // tap uses the same test.
            viewHolder.search_no_stock_img.setVisibility(View.GONE);//开售
            viewHolder.shopping_cart.setImageResource(R.drawable.ic_cart);//购物车
        }else {
            viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);//售罄
            viewHolder.shopping_cart.setImageResource(R.drawable.ic_cart_disable);//购物车
            // On a sold-out row the badge picks one of four images from the two store stock
            // counts: both zero or less, only stockStore positive, only stockStoreWp positive, or
            // both positive. For example, stockStore 3 and stockStoreWp 0 select
            // pic_small_xinkang.
            if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp<=0){
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_qiangguang);//抢光
            }else if(mList.get(position).stockStore>0&&mList.get(position).stockStoreWp<=0){
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkang);//新康
            }else if(mList.get(position).stockStore<=0&&mList.get(position).stockStoreWp>0){
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinxiang);//新象
            }else{
                viewHolder.no_stock_pic.setImageResource(R.drawable.pic_small_xinkangxinxiang);//双都开
            }

        }
        //折扣
        viewHolder.discount_box.setVisibility(View.GONE);
        // Both discount views start hidden on every bind, so a recycled row that showed a discount
        // does not keep it; only a discounted item turns them back on.
        viewHolder.priceOrigin.setVisibility(View.GONE);
        // Only items with limitBuyFlag 0 get the discount check. b2bOriginalPrice is a string
        // parsed here, and a value of zero or less means there is no original price to show.
        if(mList.get(position).limitBuyFlag==0){
            if(Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0){
                //不打折
                // Index 0 of divide is shown before the dot, and index 1 after it in reduced size.
                viewHolder.price.setText(Html.fromHtml(""+UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
            }else{
                String copywritingText="";
                // The copywriting text prefixes the original price only when copywritingEnable is
                // 0.
                if(mList.get(position).copywritingEnable==0){
                    copywritingText=mList.get(position).copywritingText+" ";
                }
                //打折
                viewHolder.priceOrigin.setVisibility(View.VISIBLE);
                viewHolder.priceOrigin.setText(Html.fromHtml(copywritingText+" <small><small>￥</small></small>" + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0] +"."+"<small><small>"+UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]+"</small></small>"));
                viewHolder.price.setText(Html.fromHtml(""+UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
                viewHolder.discount_box.setVisibility(View.VISIBLE);
                // The rate is price times ten over the original price, with one decimal: price 45
                // and original 60 give 450/60 = 7.5, shown as 7.5 followed by 折.
                viewHolder.discount_box.setText(String.format("%.1f", mList.get(position).price *10/ Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
                viewHolder.priceOrigin.setTextColor(0xFFF3A147);
            }

        }
        //价格
        viewHolder.price.setText(Html.fromHtml("" + UiUtils.divide(mList.get(position).price)[0] + "." + "<small><small>" + UiUtils.divide(mList.get(position).price)[1] + "</small></small>"));
        //标签
        viewHolder.pro_tags.removeAllViews();//避免重复
        // Tags are cleared above on every bind. At most the first three promotion tags reach
        // UiUtils.addTag, copied into a new array when there are more, and a null tag array leaves
        // the row without tags.
        if(mList.get(position).promotionTags!=null){
            JSONArray newArr = null;
            if(mList.get(position).promotionTags.length()>3){
                newArr=new JSONArray();
                for (int i=0;i<3;i++){
                    try {
                        newArr.put(i,mList.get(position).promotionTags.optJSONObject(i));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }else{
                newArr=mList.get(position).promotionTags;
            }
            try {
                UiUtils.addTag(context,viewHolder.pro_tags,newArr);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // The badge shows only for overseaFlag 1, with the duty-free image when dutyFreeFlag is
        // also 1; otherwise it is hidden, so a recycled row does not keep it.
        if(mList.get(position).overseaFlag==1){//是否展示保税直邮
            viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
            if(mList.get(position).dutyFreeFlag==1){
                viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_small);//免税
            }else{
                viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_small);//直邮
            }
        }else {
            viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
        }




        String url=mList.get(position).newsIconUrl;
        // Picasso shows the placeholder until the image at newsIconUrl loads into the row image.
        Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.shopImg);
        viewHolder.title.setText(mList.get(position).newsTitle);
        //点击进详情
        viewHolder.third_class_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double dPrice = mList.get(cartId).price;
                // The view event passes goodId as a string and the price truncated to an int; for
                // example, 45.9 becomes 45.
                TCAgent.onViewItem(mList.get(cartId).goodId+"","商品",mList.get(cartId).newsTitle,(int) dPrice);

                Intent intent = new Intent(context, ProDetail.class);
                //传递商品id
                Bundle bundle = new Bundle();
                // ProDetail receives the product id as a string under the key proData.
                bundle.putString("proData", mList.get(cartId).goodId + "");
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        //点击加入购物车
        viewHolder.shopping_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先判断是否登录
                SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
                // A non-empty user value counts as logged in. token and userId are refreshed here,
                // so the request carries the current session.
                String uid=myPre.getString("user", "");
                token = myPre.getString("token","");
                userId = myPre.getString("userId","");
                if(!uid.equals("")) {
                    //是否已售罄
                    if (mList.get(cartId).stock <= 0||mList.get(cartId).dropFlag==1) {
                        UiUtils.showToast(context, "該商品已被搶光咯~");
                    } else {
                        // Taps are throttled: a request goes out only when more than cartDelayTime
                        // ms have passed since the last sent one. With 400 ms, a tap 300 ms after
                        // a send is dropped, and cartLastTime moves only when a request is sent.
                        long nowTime = System.currentTimeMillis();
                        long cartSpendTime = nowTime - cartLastTime;
                        if (cartSpendTime > cartDelayTime) {
                            // The PUT URL carries userId, appkey, quantity 1, the shipWay from
                            // systemSetObj, the goodId and promotionId 0; sendHttpRequest adds the
                            // token later.
                            sendHttpRequest(baseUrl + "/user/shopping?userId=" + userId + "&appkey=" + appkey + "&quantity=1&shipWay="+systemSetObj.optInt("shipWay")+"&goodsId=" + mList.get(cartId).goodId + "&promotionId=0", add_cart_num, "PUT");
                            cartLastTime = System.currentTimeMillis();
                        }
                    }
                }else{
                    // Without a login, the buyCart marker is saved under whichClass in afterLogin
                    // before LoginActivity opens; the result-400 dialog stores the same value.
                    SharedPreferences afterLogin = context.getSharedPreferences("afterLogin",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = afterLogin.edit();
                    editor.putString("whichClass", "buyCart");
                    editor.commit();
                    Intent intent=new Intent(context,LoginActivity.class);
                    context.startActivity(intent);
                }

            }
        });

        return convertView;
    }
    /**
     * Holds a row's child views so a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    private static class ViewHolder{
        public ImageView shopImg,shopping_cart,zhiyou_img;//直邮图像
        public TextView title,price;//标示,price
        public TagLayout pro_tags;//标签
        public FrameLayout labelBox;//标签盒
        public TextView discount_box;//折扣率盒子
        public TextView priceOrigin;//原价
        private LinearLayout third_class_box;//整个商品页
        public RelativeLayout search_no_stock_img;//已售罄背景
        public ImageView no_stock_pic;//已售罄标示
        public RelativeLayout search_is_zhiyou_img;//直邮


    }
    //购物车请求
    public void sendHttpRequest(final String address, final int what, final String method){
        // Each call starts a new thread, so the caller is not blocked and concurrent requests may
        // finish in any order; results reach the handler as Messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The token is read from the field when the thread runs, not when the call is
                    // made. It is always joined with an ampersand, so address must already hold a
                    // query string.
                    String theadress = address + "&" + "token=" + token;
                    URL url=new URL(theadress);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(method);
                    // Connect and read each time out after 8000 ms. Any exception, including a
                    // timeout or an error status thrown by getInputStream, is caught silently, so
                    // no message is posted and no toast follows.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined without separators before the body goes to the handler as
                    // one string.
                    while ((line = reader.readLine()) != null){
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = what;
                    message.obj = response.toString();
                    // The message carries the caller's what value and the whole response body as
                    // obj.
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                } finally {
                    // The connection is released in finally, whether or not the read succeeded.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The handler is created with no looper argument, so it runs messages on the looper of the
     * thread that constructs the adapter.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case add_cart_num:
                    try{
                        String data = (String) msg.obj;
                        JSONObject jsonObject = new JSONObject(data);
                        // A missing result field reads as 0, so it is handled as success.
                        int result = jsonObject.optInt("result");
                        if(result == 0){
                            UiUtils.showToast(context,"添加成功");
                            // On success the application's cart total is taken from the total
                            // field and marked changed. Then context is cast to ManageFragment to
                            // refresh its count, so this branch needs that context type.
                            app.setAllCartNum(jsonObject.optInt("total"));
                            app.setCartChange(true);
                            ((ManageFragment)context).setCartNum();
                        }else if(result == 3){
                            UiUtils.showToast(context,"庫存不足");
                        }else if(result == 4){
                            // For result 4 both the label and the limit depend on shipWay: 2
                            // selects the store pickup label with storeLimitNum, and any other
                            // value selects the other label with overSeaLimitNum. For example,
                            // shipWay 2 and storeLimitNum 5 put 5 in the toast.
                            String way="門店自提";
                            int purNum=0;
                            if(systemSetObj.optInt("shipWay")==2){
                                way="門店自提";
                            }else{
                                way="国内直邮";
                            }
                            if(systemSetObj.optInt("shipWay")==2){
                              purNum =systemSetObj.optInt("storeLimitNum"); //门店自提限购num
                            }else{
                               purNum =systemSetObj.optInt("overSeaLimitNum");
                            }
                            UiUtils.showToast(context,"超過"+way+"的限量"+purNum+"件");
                        }else if(result == 5){
                            UiUtils.showToast(context,"對不起，該商品已搶光");
                        }else if(result == 400){
                            //token丢失退出
                            SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
                            // Result 400 clears the stored user, so the next cart tap takes the
                            // login path. Then a dialog offers to log in again and stores the same
                            // buyCart marker.
                            SharedPreferences.Editor editorlogin=myPre.edit();
                            editorlogin.putString("user", "");
                            editorlogin.commit();
                            new AlertDialog.Builder(context)
                                    .setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
                                    .setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences afterLogin = context.getSharedPreferences("afterLogin",Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = afterLogin.edit();
                                            editor.putString("whichClass", "buyCart");
                                            editor.commit();
                                            Intent intent=new Intent(context,LoginActivity.class);
                                            context.startActivity(intent);
                                        }
                                    }).show();
                        }else if(result == 7){
                            UiUtils.showToast(context,"抱歉，直郵功能暫停開放，請重啟APP或切換配送方式！");
                        }else if(result == 8){
                            UiUtils.showToast(context,"抱歉，該商品暫不支持直郵！");
                        }else{
                            // Any other code shows the server's msg text, or an empty toast if msg
                            // is absent.
                            UiUtils.showToast(context,jsonObject.optString("msg"));
                        }
                    }catch (JSONException e){
                        // An unparseable response body is only logged, and no toast is shown.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
