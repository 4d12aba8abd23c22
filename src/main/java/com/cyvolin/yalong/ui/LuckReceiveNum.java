/*
 * Fetches one winning record when the screen is created and fills four text views with the draw
 * number and title, the prize, the receive code and the pickup deadline. The handler reads the
 * builder passed to the request. A non-zero result shows the server's msg, and any parse failure
 * shows a fixed toast.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import org.json.JSONObject;

//领奖码: the code to show at the store for a won prize; extra "luckId" is the winning record's id.
public class LuckReceiveNum extends Activity {
	/**
	 * Created once in onCreate, so the screen makes a single request.
	 */
	private StringBuilder receiveResponce;
	private final int receiveStatus = 1;
	private TextView luck_receive_title, luck_receive_prize, luck_receive_code, luck_receive_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.luck_receive_num);
		((TextView) findViewById(R.id.message_title_name)).setText("領獎碼");
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		luck_receive_title = (TextView) findViewById(R.id.luck_receive_title);
		luck_receive_prize = (TextView) findViewById(R.id.luck_receive_prize);
		luck_receive_code = (TextView) findViewById(R.id.luck_receive_code);
		luck_receive_time = (TextView) findViewById(R.id.luck_receive_time);

		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		receiveResponce = new StringBuilder();
		// The "luckId" extra must be put as a String, and getExtras() must be non-null; it is sent
		// as the record's id.
		String url = getResources().getString(R.string.baseurl) + "/luckdrawinfo/detail?appkey=" + getResources().getString(R.string.appkey)
				+ "&userId=" + userId + "&id=" + getIntent().getExtras().getString("luckId");
		UiUtils.sendHttpRequest(url, receiveStatus, "GET", receiveResponce, myHandler);
	}

	private Handler myHandler = new Handler() {
		// Does not check msg.what, so any message reaching this handler parses the reply.
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject(receiveResponce.toString());
				if (jsonObject.optInt("result") == 0) {
					JSONObject info = jsonObject.getJSONObject("luckDrawInfo");
					// A missing luckDrawInfo or luckDraw throws; the catch turns that into the
					// generic failure toast.
					JSONObject luckDraw = info.getJSONObject("luckDraw");
					luck_receive_title.setText(luckDraw.optString("number") + " " + luckDraw.optString("title"));
					luck_receive_prize.setText("獎品：" + info.optString("prizeName"));
					luck_receive_code.setText(info.optString("receiveCode"));
					// lastObtainTime is inserted as the server's text, without formatting.
					luck_receive_time.setText("請於" + info.optString("lastObtainTime") + "前憑領獎碼到門店領取獎品");
				} else {
					UiUtils.showToast(LuckReceiveNum.this, jsonObject.optString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				UiUtils.showToast(LuckReceiveNum.this, "獲取領獎碼失敗，請稍後再試");
			}
		}
	};
}
