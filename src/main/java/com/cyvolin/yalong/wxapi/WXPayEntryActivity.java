/*
 * Receives WeChat's pay answer through the SDK's handleIntent and turns it into PayFinish's
 * extras. The order comes from the JSON stored as orderInfo in the orderPayInfo preferences, and
 * the pay way comes from the same preferences. A success also reports the payment to TCAgent with
 * the stored user's id.
 */
package com.cyvolin.yalong.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.ui.PayFinish;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat hands its answer to PayCenter's PayReq to this screen, which has no view. errCode 0
 * goes on as PayCenter does after a paid Alipay answer, any other code as after an unpaid one:
 * PayFinish for the order in "orderPayInfo".
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Answers of any other type only close the screen.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			SharedPreferences myPre = getSharedPreferences("orderPayInfo", 0);
			JSONObject orderInfo = new JSONObject();
			try {
				// A missing orderInfo yields an empty string, which fails to parse. The empty
				// object made above then gives empty strings for id and outOrderNo.
				orderInfo = new JSONObject(myPre.getString("orderInfo", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String payStatus = "fail";
			// Only errCode 0 counts as paid; a cancel or any error code leaves "fail".
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				payStatus = "success";
				String user = getSharedPreferences("userInfo", 0).getString("user", "");
				try {
					// With no stored user, parsing the empty string throws and the analytics call
					// is skipped, but payStatus stays "success".
					String userId = new JSONObject(user).getInt("id") + "";
					TCAgent.onOrderPaySucc(userId, "WeChatPay", ((MyApplication) getApplication()).getTCOrder());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(this, PayFinish.class);
			Bundle bundle = new Bundle();
			bundle.putString("orderId", orderInfo.optString("id"));
			bundle.putString("payStatus", payStatus);
			bundle.putString("paySucOrderNo", orderInfo.optString("outOrderNo"));
			bundle.putString("payWay", myPre.getString("payWay", ""));
			intent.putExtras(bundle);
			startActivity(intent);
		}
		// finish runs for every answer, including types this screen ignores.
		finish();
	}
}
