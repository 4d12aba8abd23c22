/*
 * Stand-in for the old Weibo SDK's share handler (com.sina.weibo.sdk.share), which no package
 * registry serves in this API. There is no Weibo client here to share through, so shareMessage
 * records the message in the log and answers "failed" the way a Weibo client answers: it starts
 * the calling activity again (CLEAR_TOP | SINGLE_TOP) with the result in the intent, the activity
 * gets it in onNewIntent and passes it to doResultIntent, which calls the WbShareCallback
 * (here onWbShareFail). Nothing is sent anywhere.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static final String TAG = "WbShareHandler";
    private static final String EXTRA_RESULT = "com.sina.weibo.sdk.share.result";
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CANCEL = 1;
    private static final int RESULT_FAIL = 2;

    private final Activity activity;
    private boolean registered;
    private int progressColor;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    /** True when WbSdk.install has been given the app's AuthInfo. */
    public boolean registerApp() {
        registered = WbSdk.getAuthInfo() != null;
        return registered;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        String text = message.textObject != null ? message.textObject.text : null;
        boolean image = message.imageObject != null && message.imageObject.bitmap != null;
        Log.i(TAG, "shareMessage registered=" + registered + " text=" + text + " image=" + image
                + ": no Weibo client, share failed");
        Intent result = new Intent(activity, activity.getClass());
        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra(EXTRA_RESULT, RESULT_FAIL);
        activity.startActivity(result);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_RESULT)) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_RESULT, RESULT_FAIL)) {
            case RESULT_SUCCESS:
                callback.onWbShareSuccess();
                break;
            case RESULT_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
