/*
 * Shows a share dialog whose header and server request depend on the "shareType" intent extra,
 * either "fanli" or "invite". For a logged-in user, init sends one GET request, and myHandler
 * parses the reply into shareTitle, shareUrl, shareIcon and shareDesc and records the share kind
 * in the "rebateId" preferences. The WeChat buttons and the Weibo button read those four fields,
 * so they stay null until a reply with result 0 has been handled. The Weibo button goes through
 * share() to the Tencent QQ SDK. A completed "fanli" QQ share is reported with a POST, and the
 * activity closes when that reply arrives.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFanLiSel extends Activity implements WbShareCallback{
    private ImageView close_share_sel;
    private TextView cancle;
    private LinearLayout share2Weixin;
    private LinearLayout share2Pengyouquan;
    private LinearLayout share2Weibo;
    private ImageView shareAlertImg;
    private TextView shareAlertTitle;
    private TextView shareAlertDesc;

    private String baseUrl;
    private String appkey;
    /**
     * Reply buffer for the rebate request; myHandler reads it when a message with what
     * shareUrlData arrives.
     */
    private StringBuilder response;
    private String shareTitle;
    private String shareUrl;
    private String shareIcon;
    private String shareDesc;

    private String imgUrl = "";
    private String explains = "";

    /**
     * Message codes passed to UiUtils.sendHttpRequest and matched in myHandler: 1 for the rebate
     * fetch, 2 for the invite fetch, 4 for the post-share report. Being final with constant
     * initializers lets them serve as case labels.
     */
    private final int shareUrlData = 1;
    private final int shareUrlDataInvite = 2;
    private final int share_num = 4;

    /**
     * Reply buffer for the invite request, read by myHandler under shareUrlDataInvite.
     */
    private StringBuilder responseInvite;

    /**
     * Filled from the intent in init, then compared again in BaseUiListener.onComplete to decide
     * whether to report the share.
     */
    private String shareType = "";

    // 微信分享参数
    private static final String APP_ID = "WECHAT_APP_ID";
    // 携带分享数据去微信
    private IWXAPI api;

    //微博分享
    private WbShareHandler shareHandler;

    //qq分享
    private static final String APP_ID_QQ = "QQ_APP_ID";
    /**
     * Buffer for the post-share report; myHandler only finishes on that message and never reads
     * its content.
     */
    private StringBuilder responseQQ;
    /**
     * Assigned in share(); onActivityResult hands it to Tencent.onActivityResultData, so it is
     * null until share() has run.
     */
    BaseUiListener mListener;
    Tencent mTencent;
    //qq分享

    //微博
    private static final String APP_KEY = "WEIBO_APP_KEY";
    /**
     * Combined with APP_KEY and SCOPE into the AuthInfo passed to WbSdk.install in onCreate.
     */
    private static final String REDIRECT_URL = "http://www.share-redirect.example:9090/";
    private static final String SCOPE = "email,"
            + "direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog,"
            + "invitation_write";
    //微博

    /**
     * 微信注册
     */
    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        // 将应用的appId注册到微信
        api.registerApp(APP_ID);
    }

    /**
     * 微博注册
     */
    private void regToWb(){
        // The handler is bound to this activity; onNewIntent uses it to route Weibo results to the
        // WbShareCallback methods.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        // An opaque ARGB color for the SDK's progress display.
        shareHandler.setProgressColor(0xff33b5e5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view id that init looks up.
        setContentView(R.layout.share_fanli_sel);

        //android高版本执行访问网络
        if (Build.VERSION.SDK_INT > 9) {
            // This policy lifts StrictMode's checks for the main thread, so network access there
            // does not throw NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //初始化
        init();

        //微信注册
        regToWx();

        //微博注册
        WbSdk.install(this,new AuthInfo(this,APP_KEY,REDIRECT_URL,SCOPE));
        // WbSdk.install runs first so the SDK is set up before the share handler registers.
        regToWb();

        //关闭
        close_share_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish() so the fade animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
            }
        });
        //取消
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
            }
        });
        //微信
        share2Weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Session scene sends to a single chat; the Timeline scene below posts to
                // Moments.
                shareToWeChat(SendMessageToWX.Req.WXSceneSession);
            }
        });
        //朋友圈
        share2Pengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
        //微博
        share2Weibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click goes to share(), which builds a QQ share through Tencent rather than
                // using shareHandler.
                share(v);
            }
        });
    }

    private void init(){
        // Both values come from string resources and are part of all three request URLs.
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);

        close_share_sel = (ImageView) this.findViewById(R.id.close_share_sel);
        cancle = (TextView) this.findViewById(R.id.cancle);

        share2Weixin = (LinearLayout) this.findViewById(R.id.share2Weixin);
        share2Pengyouquan = (LinearLayout) this.findViewById(R.id.share2Pengyouquan);
        share2Weibo = (LinearLayout) this.findViewById(R.id.share2Weibo);

        shareAlertImg = (ImageView) this.findViewById(R.id.shareAlertImg);
        shareAlertTitle = (TextView) this.findViewById(R.id.shareAlertTitle);
        shareAlertDesc = (TextView) this.findViewById(R.id.shareAlertDesc);

        // Title and description start hidden. Only "fanli" shows them again; "invite" sets their
        // text but leaves them hidden, and keeps the layout's default visibility for
        // close_share_sel.
        shareAlertTitle.setVisibility(View.GONE);
        shareAlertDesc.setVisibility(View.GONE);

        // Callers must pass a "shareType" string extra, because equals is called on it directly.
        shareType = getIntent().getExtras().getString("shareType");
        if(shareType.equals("fanli")){
            close_share_sel.setVisibility(View.VISIBLE);
            cancle.setVisibility(View.GONE);

            shareAlertTitle.setVisibility(View.VISIBLE);
            shareAlertDesc.setVisibility(View.VISIBLE);
            shareAlertImg.setVisibility(View.VISIBLE);
            shareAlertImg.setImageResource(R.drawable.ic_huodeyouhuika);
            shareAlertTitle.setText("分享折扣卡给好友");
            shareAlertDesc.setText("好友下自提訂單我得獎勵");
            // Opaque ARGB text color; the invite branch uses a different one.
            shareAlertDesc.setTextColor(0xffe31436);
        }else if(shareType.equals("invite")){
            cancle.setVisibility(View.VISIBLE);

            shareAlertImg.setImageResource(R.drawable.ic_coupon);
            shareAlertTitle.setText("邀請即得￥10");
            shareAlertDesc.setText("好友注冊成功即送￥10優惠券");
            shareAlertDesc.setTextColor(0xff333333);
        }

        // An empty userId means no logged-in user. In that case no request is sent, and the share
        // fields stay null.
        SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        String userId = myPre.getString("userId", "");
        String token = myPre.getString("token", "");

        if(!userId.equals("")) {
            if(shareType.equals("invite")) {
                responseInvite = new StringBuilder();

                /**
                 * 邀请获取分享内容参数
                 * appkey	string	应用标识
                 * userId	string	成功登入用户id
                 */
                String url = baseUrl + "/invite/setting?appkey=" + appkey + "&userId=" + userId;
                // The reply goes to myHandler with what 2, which fills the share fields from the
                // invite keys.
                UiUtils.sendHttpRequest(url, shareUrlDataInvite, "GET", responseInvite, myHandler);
            }else if(shareType.equals("fanli")) {
                response = new StringBuilder();

                /**
                 * 返利分享获取参数
                 * appkey	string	应用标识
                 * userId	string	成功登入用户id
                 */
                String url = baseUrl + "/v1.0/rebate/share/before?appkey=" + appkey + "&userId=" + userId;
                // The reply goes to myHandler with what 1, which also stores the rebateId used
                // after a QQ share.
                UiUtils.sendHttpRequest(url, shareUrlData, "GET", response, myHandler);
            }
        }
    }

    /**
     * 创建图片消息对象。
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // Downloads the picture on the calling thread; imgUrl keeps its "" default unless
        // something else assigns it.
        Bitmap bitmap = UiUtils.netPicToBmp(imgUrl);
        imageObject.setImageObject(bitmap);

        return imageObject;
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject getTextObj(String content) {
        TextObject textObject = new TextObject();
        textObject.text = content;
        return textObject;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据
        finish();
        // Passes the returned intent to the Weibo SDK, which calls back onWbShareSuccess,
        // onWbShareCancel or onWbShareFail.
        shareHandler.doResultIntent(intent, ShareFanLiSel.this);
    }

    @Override
    public void onWbShareSuccess() {
        UiUtils.showToast(ShareFanLiSel.this, "分享到微博成功~");
        // Only success closes the dialog; a failure leaves it open so the user can try again, and
        // cancel does nothing.
        finish();
    }

    @Override
    public void onWbShareCancel() {

    }

    @Override
    public void onWbShareFail() {
        UiUtils.showToast(ShareFanLiSel.this, "对不起，分享失败~");
    }

    /**
     * 分享到微信,分享朋友和分享朋友圈
     * @param shareType
     */
    public void shareToWeChat(int shareType) {
        // The int parameter shadows the shareType field and holds a WeChat scene constant, not
        // "fanli" or "invite".
        WXWebpageObject webObj = new WXWebpageObject();
        // 点击分享进入的URL
        webObj.webpageUrl = shareUrl;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        final WXMediaMessage msg = new WXMediaMessage(webObj);
        // 分享标题
        msg.title = shareTitle;
        // 分享描述
        msg.description = shareDesc;

        // Copied into a final local so the inner Runnable can capture it.
        final int scene = shareType;
        new Thread(new Runnable(){
            @Override
            public void run(){
                // 缩略图
                final Bitmap bitmap = UiUtils.netPicToBmp(shareIcon);
                myHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        msg.setThumbImage(bitmap);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The transaction id is the type plus the current milliseconds, e.g.
                        // "webpage" and 12345 give "webpage12345".
                        req.transaction = buildTransaction("webpage");
                        // 填充Req的message请求参数
                        req.message = msg;
                        /**
                         * 分享到朋友圈或者朋友
                         */
                        req.scene = scene;
                        api.sendReq(req);
                        // The dialog closes as soon as the request is handed to WeChat; no result
                        // is awaited here.
                        finish();
                    }
                });
            }
        }).start();
    }
    private String buildTransaction(final String type) {
        // With a null type the id is just the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

    // 分享qq
    public void logout() {
        mTencent.logout(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the QQ SDK's activity result to mListener, a BaseUiListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
    }
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            UiUtils.showToast(ShareFanLiSel.this, "分享成功！");

            // Reads the rebateId that myHandler saved after the rebate fetch.
            SharedPreferences myPre = getSharedPreferences("rebateId",Context.MODE_PRIVATE);
            if(shareType.equals("fanli")){
                String rebateId = myPre.getString("rebateId", "");
                SharedPreferences myPreUID = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
                String userId = myPreUID.getString("userId", "");
                responseQQ = new StringBuilder();
                /**
                 * 返利分享完成上报参数
                 * rebateId	string	返利id
                 * userId	string	成功登入用户id
                 * appkey	string	应用标识
                 */
                String url = baseUrl + "/v1.0/rebate/share/after?rebateId="+rebateId+"&userId="+userId+"&appkey=" + appkey;
                // POSTs the share report; its reply arrives as share_num and closes the activity.
                // Any other share kind closes immediately instead.
                UiUtils.sendHttpRequest(url, share_num, "POST", responseQQ, myHandler);
            }else{
                finish();
            }
        }

        @Override
        public void onError(UiError uiError) {
            UiUtils.showToast(ShareFanLiSel.this, "授權出錯！");
            // Error and cancel both end the Tencent session opened in share(), and the dialog
            // stays open.
            logout();
        }

        @Override
        public void onCancel() {
            logout();
        }
    }
    private class BaseApiListener implements IRequestListener {
        @Override
        public void onComplete(JSONObject response) {

        }

        @Override
        public void onIOException(IOException e) {

        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {

        }

        @Override
        public void onJSONException(JSONException e) {

        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e) {

        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e) {

        }

        @Override
        public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {

        }

        @Override
        public void onHttpStatusException(HttpUtils.HttpStatusException e) {

        }

        @Override
        public void onUnknowException(Exception e) {

        }
    }
    /**
     * Builds a fresh Tencent instance and listener on every click, then fills the bundle from the
     * four share fields loaded by myHandler.
     */
    public void share(View view){
        mTencent = Tencent.createInstance(APP_ID_QQ, this.getApplicationContext());
        mListener = new BaseUiListener();
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareTitle);
        params.putString("summary", shareDesc);
        params.putString("targetUrl", shareUrl);
        params.putString("imageUrl", shareIcon);
        params.putString("appName","示例应用");
        // The share starts only while isSessionValid() is false; with a valid session the click
        // does nothing.
        if (!mTencent.isSessionValid()){
            // The direct callback gets its own BaseUiListener, while results delivered through
            // onActivityResult go to mListener; both behave the same.
            mTencent.shareToQQ(this, params, new BaseUiListener());
        }
    }

    //handler 处理数据回调
    private Handler myHandler = new Handler() {
        // Runs on the main thread and dispatches by the message code given to sendHttpRequest or
        // posted from shareToWeChat.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case shareUrlData:
                    try {
                        String data = response.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt gives 0 when "result" is absent, so a reply without that key is
                        // handled like a success.
                        int result = jsonObject.optInt("result");
                        if (result == 0) {
                            // The rebate reply uses the keys shareTitle, url, shareImage and
                            // shareSubTitle for the four share fields.
                            shareTitle = jsonObject.optJSONObject("data").optString("shareTitle");
                            shareUrl = jsonObject.optJSONObject("data").optString("url");
                            shareIcon = jsonObject.optJSONObject("data").optString("shareImage");
                            shareDesc = jsonObject.optJSONObject("data").optString("shareSubTitle");

                            SharedPreferences myPre = getSharedPreferences("rebateId",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPre.edit();
                            // commit writes synchronously, so the rebateId is stored before any
                            // later QQ callback reads it.
                            editor.putString("rebateId",jsonObject.optJSONObject("data").optString("rebateId"));
                            editor.putString("shareSucType", "fanli");//分享类型
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        // On a parse error the share fields keep their previous values.
                        e.printStackTrace();
                    }
                    break;

                case shareUrlDataInvite:
                    try {
                        String data = responseInvite.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        int result = jsonObject.optInt("result");
                        if (result == 0) {
                            // The invite reply uses different keys (title, url, icon, description)
                            // and stores no rebateId.
                            shareTitle = jsonObject.optJSONObject("data").optString("title");
                            shareUrl = jsonObject.optJSONObject("data").optString("url");
                            shareIcon = jsonObject.optJSONObject("data").optString("icon");
                            shareDesc = jsonObject.optJSONObject("data").optString("description");

                            SharedPreferences myPre = getSharedPreferences("rebateId",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPre.edit();
                            editor.putString("shareSucType", "invite");//分享类型
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case share_num:
                    // Closes the dialog whatever the report reply contains.
                    finish();
                    break;

                default:
                    break;
            }
        }
    };
}
