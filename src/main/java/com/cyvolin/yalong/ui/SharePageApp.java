/*
 * Shows a share page for one product: onCreate reads the cached system settings and product JSON
 * from shared preferences, fills the title, first description, first image and a price chosen by
 * shipping mode, and registers with the WeChat and Weibo SDKs. Each save or share click renders
 * the share_content layout into a bitmap through createViewBitmap at that moment, so the image
 * matches what is on screen then. Saving and the two WeChat buttons write that bitmap as a
 * timestamped PNG in a folder on external storage, and the WeChat buttons then hand the file to a
 * WeChat share screen and close the page. The Weibo button passes the bitmap and description to
 * WbShareHandler, whose result comes back through onNewIntent into the WbShareCallback methods.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 立即抢购--商品详情--分享到各个平台的页面
 */

public class SharePageApp extends Activity implements WbShareCallback{
    /**
     * Captured at its current laid-out size by every save and share action, so it needs a non-zero
     * width and height by the time a button is pressed.
     */
    private RelativeLayout share_content; //要截图的区域
    /**
     * Hidden at the start of each WeChat and Weibo share, and made visible again before the WeChat
     * intent starts and on every onResume.
     */
    private ImageView close_share; //关闭此页面的叉叉
    private ImageView share_to_weixin_btn; //分享到微信好友
    private ImageView share_to_pengyouquan_btn; //分享到朋友圈
    private ImageView share_to_weibo_btn; //分享到新浪微博
    private ImageView share_save_img; //保存图片到手机相册的小图标
    private ImageView share_pro_img; //要分享的商品图片
    private TextView share_pro_title; //要分享的商品标题
    private TextView share_pro_explains; //要分享的商品描述
    private TextView share_pro_price; //要分享的商品价格

    /**
     * Set in initial to the first entry of goodinfo.explains; it stays empty if that lookup fails,
     * and it is the text sent with a Weibo share.
     */
    private String explains="";

    /**
     * Raw JSON under the key systemSet; it is parsed only when non-empty, so systemSetObj stays
     * null when the preference is missing or fails to parse.
     */
    private String systemSet; //系统设置
    private JSONObject systemSetObj; //系统设置JSON对象
    /**
     * Parsed from the proInfo preference in initial; only its goodinfo object is read.
     */
    private JSONObject proObj; //商品的详细信息的json对象
    SharedPreferences mySystemPre; //系统设置
    SharedPreferences myProPre; //商品的详细信息

    /**
     * 微信分享需要用到的
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created and registered in regToWx during onCreate; shareToWeChat is the only method that
     * sends through it.
     */
    private IWXAPI api;

    /**
     * 以下是微博分享需要用到的
     */
    private WbShareHandler shareHandler;
    /**
     * These three values and SCOPE go together into the AuthInfo that onCreate passes to
     * WbSdk.install before regToWb runs.
     */
    private static final String APP_KEY      = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "http://share.example:9090/";
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    /**
     * 注册到微信的函数
     */
    private void regToWx(){
        //1. 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        //2. 将应用的appId注册到微信
        api.registerApp(APP_ID);
    }

    /**
     * Creates the Weibo share handler bound to this activity; both the Weibo button and
     * onNewIntent use shareHandler, so they rely on onCreate having called this. The colour is an
     * opaque ARGB value for the SDK's progress indicator.
     */
    private void regToWb() {
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        shareHandler.setProgressColor(0xff33b5e5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_page_app);
        /** 读取系统设置*/
        mySystemPre=getSharedPreferences("mySystemPre",MODE_PRIVATE);
        // A missing key gives an empty string, which skips parsing; a malformed string is logged,
        // and in both cases systemSetObj stays null.
        systemSet=mySystemPre.getString("systemSet","");
        if(systemSet.length()!=0){
            try {
                systemSetObj=new JSONObject(systemSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after systemSetObj is set because initial picks the price field from shipWay, and
        // before the listeners below, which need the views it looks up.
        initial(); //初始化

        //微信的初始化
        //1. 初始化并注册到微信
        regToWx();

        // 创建微博 SDK 接口实例
        WbSdk.install(this,new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE));
        //初始化微博分享功能
        regToWb();

        /** 保存到本地相册*/
        share_save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //生成文件夹
                String path = Environment.getExternalStorageDirectory()+"/"+"gangyan/";
                File dirPath = new File(path);
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }
                // When external storage is not mounted nothing is written and no message is shown.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //指定存储路径
                    Calendar cd = new GregorianCalendar();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    // The name has 14 digits down to the second, so two saves in the same second
                    // open the same file and the later one overwrites the first.
                    String now = sdf.format(cd.getTime()); //使用系统时间当做文件名

                    Bitmap bitmap0 = createViewBitmap(share_content);

                    try
                    {
                        File file = new File(path, now + ".png");
                        FileOutputStream outStream = new FileOutputStream(file);
                        try {
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            bitmap0.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            outStream.flush();
                        } finally {
                            // Closing in finally releases the file handle even when compress or
                            // flush throws; that exception still reaches the outer catch.
                            outStream.close();
                        }

                        UiUtils.showToast(SharePageApp.this,"图片已经保存到手机");

                        // Asks the media scanner to index the new file so it appears in the
                        // gallery.
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file));
                        sendBroadcast(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        /** 分享到微信好友*/
        share_to_weixin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden for the duration of the share and shown again just before the share
                // intent starts.
                close_share.setVisibility(View.GONE);
                //生成文件夹
                String path = Environment.getExternalStorageDirectory()+"/"+"gangyan/";
                File dirPath = new File(path);
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //指定存储路径
                    Calendar cd = new GregorianCalendar();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    String now = sdf.format(cd.getTime()); //使用系统时间当做文件名

                    Bitmap bitmap0 = createViewBitmap(share_content);

                    try
                    {
                        File file = new File(path, now + ".png");
                        FileOutputStream outStream = new FileOutputStream(file);
                        try {
                            bitmap0.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            outStream.flush();
                        } finally {
                            outStream.close();
                        }

                        Uri photoPath;

                        if (Build.VERSION.SDK_INT >= 24) { //判断手机版本 >=7.0就用fileprovider
                            // If no provider with this authority covers the file's folder,
                            // getUriForFile throws IllegalArgumentException, which the catch below
                            // logs, and the page stays open.
                            photoPath = FileProvider.getUriForFile(
                                    SharePageApp.this,
                                    "com.cyvolin.yalong.fileProvider",//与清单文件中provider的android:authorities一致
                                    file);
                        } else {
                            photoPath = Uri.fromFile(file);
                        }

                        close_share.setVisibility(View.VISIBLE); //显示关闭页面按钮
                        // 微信分享必须要有一个Activity，且这个Activity要有分享功能。
                        Intent intent = new Intent();
                        // The explicit component sends the image to WeChat's send-to-friend
                        // screen; the chooser wraps that intent, and finish closes this page right
                        // after starting it.
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, photoPath);
                        intent.setType("image/*");
                        startActivity(Intent.createChooser(intent, "分享图片"));
                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        /**分享到新浪微博*/
        share_to_weibo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close_share.setVisibility(View.GONE);
                // The image is captured now, after close_share is hidden; shareMessage does not
                // return the result, which arrives later through onNewIntent.
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息
                weiboMessage.imageObject = getImageObj();//设置图片，本次分享的是图文
                weiboMessage.textObject=getTextObj(explains); //设置文字
                shareHandler.shareMessage(weiboMessage, false);
            }
        });

        /** 分享到朋友圈*/
        share_to_pengyouquan_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close_share.setVisibility(View.GONE);
                //生成文件夹
                String path = Environment.getExternalStorageDirectory()+"/"+"gangyan/";
                File dirPath = new File(path);
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //指定存储路径
                    Calendar cd = new GregorianCalendar();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    String now = sdf.format(cd.getTime()); //使用系统时间当做文件名
                    // Same flow as the friend share above, except that the target component below
                    // is WeChat's timeline share screen.
                    Bitmap bitmap0 = createViewBitmap(share_content);
                    try
                    {
                        File file = new File(path, now + ".png");
                        FileOutputStream outStream = new FileOutputStream(file);
                        try {
                            bitmap0.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            outStream.flush();
                        } finally {
                            outStream.close();
                        }

                        Uri photoPath;

                        if (Build.VERSION.SDK_INT >= 24) { //判断手机版本 >=7.0就用fileprovider
                            photoPath = FileProvider.getUriForFile(
                                    SharePageApp.this,
                                    "com.cyvolin.yalong.fileProvider",//与清单文件中provider的android:authorities一致
                                    file);
                        } else {
                            photoPath = Uri.fromFile(file);
                        }

                        close_share.setVisibility(View.VISIBLE); //显示关闭页面按钮
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, photoPath);
                        intent.setType("image/*");
                        startActivity(Intent.createChooser(intent, "分享图片"));
                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        /** 关闭页面*/
        close_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this page, with nothing saved or shared.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the close button on every return to this page, since the share handlers hide
        // it.
        close_share.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化参数
     */
    private void initial(){
        // All views are looked up before the product JSON is read, so the click listeners in
        // onCreate have their views even when parsing below fails.
        share_to_weixin_btn=findViewById(R.id.share_to_weixin_btn);
        share_to_weibo_btn=findViewById(R.id.share_to_weibo_btn);
        close_share=findViewById(R.id.close_share);
        share_save_img=findViewById(R.id.share_save_img);
        share_to_pengyouquan_btn=findViewById(R.id.share_to_pengyouquan_btn);

        share_pro_img=findViewById(R.id.share_pro_img);
        share_pro_title=findViewById(R.id.share_pro_title);
        share_pro_explains=findViewById(R.id.share_pro_explains);
        share_pro_price=findViewById(R.id.share_pro_price);
        share_content=findViewById(R.id.share_content);

        //商品详情
        myProPre=getSharedPreferences("proInfo",MODE_PRIVATE);
        String proData=myProPre.getString("proData","");
        try {
            proObj=new JSONObject(proData);
            // proData needs goodinfo with at least one entry in goodimages and in explains. Empty
            // or invalid proData throws JSONException, which is logged, and the fields keep their
            // layout text. A missing goodinfo or array throws NullPointerException, which is also
            // logged.
            Picasso.with(this).load(proObj.optJSONObject("goodinfo")
                    .optJSONArray("goodimages").getString(0)).into(share_pro_img);
            share_pro_title.setText(proObj.optJSONObject("goodinfo").optString("title"));
            explains=proObj.optJSONObject("goodinfo").optJSONArray("explains").getString(0);
            share_pro_explains.setText(explains);
            // shipWay 2 shows priceApp and 3 shows priceOverseaVAT; any other value, or null
            // settings, keeps the layout's own price text. The double is printed as-is, so a price
            // of 100 shows as "￥ 100.0", and a missing key gives NaN.
            if(systemSetObj!=null && systemSetObj.optInt("shipWay")==2){
                share_pro_price.setText("￥ "+proObj.optJSONObject("goodinfo").optDouble("priceApp"));//国内销售价
            }else if(systemSetObj!=null && systemSetObj.optInt("shipWay")==3){
                share_pro_price.setText("￥ "+proObj.optJSONObject("goodinfo").optDouble("priceOverseaVAT")); //代购价或跨境价
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 微博分享的函数
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // Captures share_content at call time; the Weibo click handler calls this after hiding
        // close_share.
        Bitmap bitmap = createViewBitmap(share_content);
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * 微博分享的函数
     */
    private TextObject getTextObj(String text) {
        TextObject textObject = new TextObject();
        // The text is used unchanged, so when explains is still empty the Weibo message carries an
        // empty text part.
        textObject.text = text;
        return textObject;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns the share result to this activity as a new intent; doResultIntent reads it
        // and calls one of the three callbacks below on this activity.
        shareHandler.doResultIntent(intent, this);
    }

    /**
     * 微博分享成功执行的
     */
    @Override
    public void onWbShareSuccess() {
        // Only success closes the page; failure and cancel just show a toast and leave the page
        // open for another try.
        UiUtils.showToast(this,"分享成功");
        finish();
    }

    /**
     * 微博分享失败执行的
     */
    @Override
    public void onWbShareFail() {
        UiUtils.showToast(this,"分享失败");
    }

    /**
     * 微博取消分享执行的
     */
    @Override
    public void onWbShareCancel() {
        UiUtils.showToast(this,"取消分享");
    }

    /**
     * 分享到微信的
     * share_content为要截图的区域
     * @param flag 微信分享的场景
     */
    public void shareToWeChat(int flag){
        // Sends through the WeChat SDK instead of an intent, with flag as the request scene. The
        // thumbnail is scaled from the full capture before that capture is recycled, ignoring
        // aspect ratio, so a 1080x1600 capture becomes a square 100x100 image.
        Bitmap  shareBitmap = createViewBitmap(share_content);
        WXImageObject imgObj = new WXImageObject(shareBitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(shareBitmap, 100, 100, true);
        shareBitmap.recycle();
        // bmpToByteArray recycles thumbBmp after encoding it, so thumbBmp must not be used after
        // this line.
        msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives "img" followed by the current time in milliseconds, which tags this request.
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = flag;
        api.sendReq(req);

        finish();
    }

    /**
     * 把view截成图片
     * @param v==share_content分享的区域
     */
    public Bitmap createViewBitmap(View v) {
        // Size comes from the last layout pass; a width or height of 0, as for a view not yet laid
        // out or set to GONE, makes createBitmap throw IllegalArgumentException. draw renders the
        // view and its children as they are now, without a new layout.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * 分享微信 压缩图片的函数
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Encodes to lossless PNG in memory; with needRecycle true the bitmap is recycled after
        // encoding, so the caller must not touch it again. The byte array is copied out before
        // close, and closing a ByteArrayOutputStream has no effect on it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 分享微信 生成一个唯一识别标识的函数
     * @param type 自己定义的一个标识
     */
    private String buildTransaction(final String type) {
        // A null type gives only the millisecond timestamp; otherwise the type is prefixed, as in
        // "img" plus the time, and two calls in the same millisecond return the same value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
