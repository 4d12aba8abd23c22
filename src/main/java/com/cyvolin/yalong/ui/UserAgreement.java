/*
 * Shows the bundled user agreement and privacy page from the app's assets in a WebView, with a
 * back button that closes the screen and page-view tracking while the screen is visible.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;

public class UserAgreement extends Activity {

    private ImageView back_btn;

    private TextView title_name;

    private WebView agreement_web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement);
        initial();

        /*返回按钮*/
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPageStart here and onPageEnd in onPause are paired, so the tracked time matches the
        // visible period.
        TCAgent.onPageStart(this, "用户协议");
    }
    @Override
    public void onPause() {
        super.onPause();

        TCAgent.onPageEnd(this, "用户协议");
    }

    private void initial(){
        title_name = (TextView) findViewById(R.id.message_title_name);
        title_name.setText("雅龙用户协议与隐私政策");

        back_btn = (ImageView) findViewById(R.id.message_back_btn);

        agreement_web = (WebView) findViewById(R.id.agreement_web);
        // The page loads from the APK's assets folder, so it shows without a network connection.
        agreement_web.loadUrl("file:///android_asset/protocol.html");
    }

}
