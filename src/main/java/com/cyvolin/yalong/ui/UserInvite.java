/*
 * Shows the invite-a-friend web page for the signed-in user and lets the page start the invite
 * flow. initial picks the page URL from the configured server address and the stored userId. It
 * enables JavaScript, exposes WebHost to the page as js, then either loads the page or shows the
 * no-network panel. The reload button retries after a connectivity check. The back key walks back
 * through the WebView history before closing the screen.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.NetworkUtils;
import com.cyvolin.yalong.utils.UiUtils;

public class UserInvite extends Activity {

    private ImageView back_btn;

    private TextView title_name,reload_btn;

    /**
     * Stays empty unless baseUrl matches one of the two servers checked in initial.
     */
    private String url = "";

    private LinearLayout no_network_page;

    private WebView invite_web;

    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_invite);
        initial();

        reload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isNetwork = NetworkUtils.isNetworkConnected(UserInvite.this);
                if(isNetwork){
                    no_network_page.setVisibility(View.GONE);
                    invite_web.loadUrl(url);
                    // This client makes followed links load inside this WebView instead of opening
                    // another app.
                    invite_web.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }else{
                    UiUtils.showToast(UserInvite.this,"網絡出錯!");
                }
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg){
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        TCAgent.onPageStart(this, "邀请好友注册");
    }

    @Override
    public void onPause() {
        super.onPause();

        TCAgent.onPageEnd(this, "邀请好友注册");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initial(){

        baseUrl = getResources().getString(R.string.baseurl);

        title_name = (TextView) findViewById(R.id.message_title_name);

        back_btn = (ImageView) findViewById(R.id.message_back_btn);

        invite_web = (WebView) findViewById(R.id.invite_web);
        invite_web.getSettings().setJavaScriptEnabled(true);
        // Exposes WebHost to page script under the name js; the page can call only methods marked
        // @JavascriptInterface.
        invite_web.addJavascriptInterface(new WebHost(this),"js");

        no_network_page = (LinearLayout) findViewById(R.id.no_network_page);
        reload_btn = (TextView) findViewById(R.id.reload_btn);

        boolean isNetwork = NetworkUtils.isNetworkConnected(UserInvite.this);

        SharedPreferences userInfo = getSharedPreferences("userInfo",0);
        String userId = userInfo.getString("userId","");
        // pick the invite page on the same server the app talks to
        if(baseUrl.equals("http://203.0.113.10:8090")){
            // The user id is passed to the page as a query parameter; with any other baseUrl, url
            // stays empty.
            url = "http://203.0.113.10/gy/inviteRegister.html?userId="+userId;
        }else if(baseUrl.equals("http://www.app.example:8090")){
            url = "http://www.app.example/gy/inviteRegister.html?userId="+userId;
        }

        title_name.setText("邀請好友");

        // The page loads only when there is a connection and a stored userId; otherwise the
        // no-network panel shows, including for a signed-out user.
        if(isNetwork && !userId.equals("")){
            no_network_page.setVisibility(View.GONE);
            invite_web.loadUrl(url);
            invite_web.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }else {
            no_network_page.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Page script calls this bridge object. Its method runs on a WebView thread rather than the
     * main thread, and it uses the outer activity's preferences and startActivity.
     */
    public class WebHost{
        public Context context;
        public WebHost(Context context){
            this.context = context;
        }
        @JavascriptInterface
        public void inviteFriends(){
            SharedPreferences userInfo = getSharedPreferences("userInfo",0);
            String user = userInfo.getString("user","");
            // An empty user means nobody is signed in. In that case it records buyCart as the
            // screen to return to after login and opens the login screen; otherwise it opens the
            // share screen with shareType set to invite.
            if(user.equals("")){
                SharedPreferences afterLogin_sharedPreferences = getSharedPreferences("afterLogin",0);
                SharedPreferences.Editor editor = afterLogin_sharedPreferences.edit();
                editor.putString("whichClass","buyCart");
                editor.commit();
                Intent intent = new Intent(UserInvite.this,LoginActivity.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent(UserInvite.this,ShareFanLiSel.class);
                Bundle bundle = new Bundle();
                bundle.putString("shareType","invite");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While the WebView has history, back goes to the previous page and consumes the key. With
        // no history it finishes the activity and still passes the key on to super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(invite_web.canGoBack()){
                invite_web.goBack();
                return true;
            }else{
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
