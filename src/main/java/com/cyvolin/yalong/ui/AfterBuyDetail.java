/*
 * Loads one order with a GET and lists every goods across its warehouse groups, each drawn by the
 * static row helper that AfterBuyCenter also uses. The handler sets canApply from the order
 * status. The adapter then shows an apply button only on goods that may be applied for, and the
 * reason field shows only when canApply holds. A tap on that button sends the shared reason with
 * the goods' goodinfoId as a PUT, and any reply to that is followed by loadOrder so the states on
 * screen are refreshed.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After-sales of one direct-mail order (extra "orderId"): its goods with their after-sales state.
 * Once the order is signed for, a goods with none yet (or a refused one) can be applied for with
 * the reason typed above the list.
 */
public class AfterBuyDetail extends Activity {
	/**
	 * Indexed by saleAfterFlag: 0 shows no text, 1 in progress, 2 finished, 3 refused.
	 */
	static final String[] SALE_AFTER = {"", "售後處理中", "售後已完成", "售後未通過"};
	/**
	 * Message codes; the handler checks for apply and treats any other code as the order reply.
	 */
	private final int getOrder = 1, apply = 2;
	private StringBuilder orderResponse = new StringBuilder(), applyResponse = new StringBuilder();
	private List<JSONObject> goods = new ArrayList<JSONObject>();
	private ArrayAdapter<JSONObject> adapter;
	private EditText after_buy_reason;
	private String orderId, baseUrl, appkey;
	/**
	 * Set in the handler before notifyDataSetChanged, so rows redrawn after it use the new value.
	 */
	private boolean canApply;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == apply) {
					JSONObject obj = new JSONObject(applyResponse.toString());
					// On failure the toast shows the server's msg instead.
					UiUtils.showToast(AfterBuyDetail.this, obj.optInt("result") == 0 ? "售後申請已提交" : obj.optString("msg"));
					loadOrder();
					return;
				}
				JSONObject obj = new JSONObject(orderResponse.toString());
				// A failed order reply changes nothing on screen and shows no message.
				if (obj.optInt("result") != 0) {
					return;
				}
				int status = obj.getJSONObject("order").optInt("status");
				// Only status 9 or 25 allows applying; for any other status, buttons and the
				// reason field are hidden.
				canApply = status == 9 || status == 25;
				goods.clear();
				JSONArray groups = obj.getJSONArray("wareHouseOrderGoods");
				for (int i = 0; i < groups.length(); i++) {
					JSONArray list = groups.getJSONObject(i).getJSONArray("orderGoods");
					for (int j = 0; j < list.length(); j++) {
						goods.add(list.getJSONObject(j));
					}
				}
				adapter.notifyDataSetChanged();
				after_buy_reason.setVisibility(canApply ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.after_buy);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		orderId = getIntent().getExtras().getString("orderId");
		((TextView) findViewById(R.id.message_title_name)).setText("售後詳情");
		after_buy_reason = (EditText) findViewById(R.id.after_buy_reason);
		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ArrayAdapter<JSONObject>(this, R.layout.goods_row_item, goods) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final JSONObject good = getItem(position);
				int flag = good.optInt("saleAfterFlag");
				// row hides the button on every call, since the view may be reused; the lines
				// below turn it back on where allowed.
				convertView = row(AfterBuyDetail.this, convertView, parent, good, SALE_AFTER[flag]);
				TextView btn = (TextView) convertView.findViewById(R.id.goods_row_btn);
				btn.setText("申請售後");
				// A goods qualifies with flag 0 or 3, so a refused request may be applied for
				// again, while 1 and 2 never show the button.
				btn.setVisibility(canApply && (flag == 0 || flag == 3) ? View.VISIBLE : View.GONE);
				// The listener is replaced on each call so a reused row applies for its current
				// goods.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applyFor(good.optInt("goodinfoId"));
					}
				});
				return convertView;
			}
		};
		((ListView) findViewById(R.id.after_buy_list)).setAdapter(adapter);
		loadOrder();
	}

	/** A goods_row_item row for an ordered goods, with note under its title. */
	static View row(Activity activity, View convertView, ViewGroup parent, JSONObject good, String note) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.goods_row_item, parent, false);
		}
		// Picasso shows the placeholder while the image loads.
		Picasso.with(activity).load(good.optString("image")).placeholder(R.drawable.zheng_zhangwei)
				.into((ImageView) convertView.findViewById(R.id.goods_row_img));
		((TextView) convertView.findViewById(R.id.goods_row_title)).setText(good.optString("title"));
		((TextView) convertView.findViewById(R.id.goods_row_warehouse)).setText(note);
		((TextView) convertView.findViewById(R.id.goods_row_price)).setText("￥" + good.optDouble("price"));
		((TextView) convertView.findViewById(R.id.goods_row_num)).setText("x" + good.optInt("quantity"));
		// Hidden here so rows from AfterBuyCenter never show it; a caller that needs it shows it
		// again.
		convertView.findViewById(R.id.goods_row_btn).setVisibility(View.GONE);
		return convertView;
	}

	private void loadOrder() {
		orderResponse = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/order/overseadetail?orderId=" + orderId + "&appkey=" + appkey, getOrder,
				"GET", orderResponse, myHandler);
	}

	private void applyFor(int goodinfoId) {
		String reason = after_buy_reason.getText().toString().trim();
		// The same reason field serves every goods; an empty one stops the request with a hint.
		if (reason.length() == 0) {
			UiUtils.showToast(this, "請填寫售後原因");
			return;
		}
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		try {
			applyResponse = new StringBuilder();
			// Spaces in the reason are sent as %20 rather than '+', as in AddNewAddress.enc.
			UiUtils.sendHttpRequest(baseUrl + "/order/aftersale?userId=" + myPre.getString("userId", "") + "&orderId="
					+ orderId + "&goodinfoId=" + goodinfoId + "&reason=" + URLEncoder.encode(reason, "UTF-8").replace("+", "%20")
					+ "&token=" + myPre.getString("token", "") + "&appkey=" + appkey, apply, "PUT", applyResponse, myHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
