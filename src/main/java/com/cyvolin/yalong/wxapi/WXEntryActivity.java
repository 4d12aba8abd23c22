/*
 * Receives WeChat's answers through the SDK's handleIntent, which calls onReq or onResp on this
 * screen. Only a granted SendAuth answer starts work: its code is posted to /login2, and the
 * screen stays open until myHandler gets message 4 and reads the answer text from the response
 * builder. The handler then either stores the account under qqInfo and opens BindPhone, or stores
 * the login under userInfo and moves on to the page named by afterLogin's whichClass. Every answer
 * the handler takes ends with finish.
 */
package com.cyvolin.yalong.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.TDAccount;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.BindPhone;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat hands its answers to the login screens' SendAuth.Req and the share screens'
 * SendMessageToWX.Req to this screen, which has no view. A granted login goes to /login2 with
 * WeChat's code and is treated as LoginActivity treats a QQ login; any other answer closes it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private final int wx_login_num = 4;   //微信登录
	private IWXAPI api;
	private String baseUrl;
	private String appkey;
	private StringBuilder response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// False means the intent held no answer the SDK could read, so the screen, which shows
		// nothing, closes at once.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent becomes the current one, so getIntent matches the answer being handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// The granted path returns without finish; myHandler closes the screen once the server has
		// answered.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			UiUtils.showToast(this, "授權成功！");
			// A new builder is made for each answer, since myHandler parses whatever text this
			// builder holds.
			response = new StringBuilder();
			UiUtils.sendHttpRequest(baseUrl + "/login2?type=wechat&code=" + ((SendAuth.Resp) resp).code + "&appkey=" + appkey,
					wx_login_num, "POST", response, myHandler);
			return;
		}
		// 如QQ登录：取消不提示，其余失败提示授權出錯
		if (resp instanceof SendAuth.Resp && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
			UiUtils.showToast(this, "授權出錯！");
		}
		finish();
	}

	//主線程：与LoginActivity的QQ登录相同
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages with any other code are ignored and leave the screen open.
			if (msg.what != wx_login_num) {
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				// result, user and token are all read before any branch. An answer missing user or
				// token therefore goes to the catch, with no toast, and the screen just closes.
				int result = jsonObject.getInt("result");
				String user = jsonObject.getJSONObject("user").toString();
				String userId = jsonObject.getJSONObject("user").optString("id").toString();
				String token = jsonObject.getString("token");
				// isNull is true both for a missing and for a JSON-null phoneNumber. Result 2
				// needs binding whatever the phone.
				if ((result == 0 && new JSONObject(user).isNull("phoneNumber")) || result == 2) {
					SharedPreferences qqPre = getSharedPreferences("qqInfo", MODE_PRIVATE);
					Editor qqEditor = qqPre.edit();
					qqEditor.putString("user", user);
					qqEditor.putString("token", token);
					// qqInfo is shared with the QQ sign-in, and loginWay records which service
					// this stored account came from.
					qqEditor.putString("loginWay", "wechat");
					qqEditor.commit();
					startActivity(new Intent(WXEntryActivity.this, BindPhone.class));
				} else if (result == 0) {
					JSONObject userInfo = jsonObject.optJSONObject("user");
					TCAgent.onLogin(userInfo.optString("id"), TDAccount.AccountType.REGISTERED, userInfo.optString("sysUsername"));
					SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
					// When nothing was written under afterLogin, an empty whichClass is passed on
					// to page_chage as it is.
					String className = getSharedPreferences("afterLogin", MODE_PRIVATE).getString("whichClass", "");
					int login_times = myPre.getInt("login_times", 0);
					Editor editor = myPre.edit();
					editor.putString("user", user);
					editor.putString("token", token);
					editor.putString("userId", userId);
					// login_times counts successful logins on this device, starting from 0 when
					// the key is absent.
					editor.putInt("login_times", login_times + 1);
					editor.commit();
					UiUtils.page_chage(WXEntryActivity.this, className);
				} else if (result == 1) {
					UiUtils.showToast(WXEntryActivity.this, "登錄失敗，請重試");
					startActivity(new Intent(WXEntryActivity.this, LoginActivity.class));
				} else if (result == 5) {
					// Any other result shows nothing; the screen only closes below.
					UiUtils.showToast(WXEntryActivity.this, "該賬號已被凍結，24小時後自動解凍");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}
	};
}
