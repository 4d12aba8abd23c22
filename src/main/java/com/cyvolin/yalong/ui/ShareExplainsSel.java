/*
 * Lists the share slogans of the product last stored by ProDetail, each row with its own copy
 * button. init finds the views, then reads the "explains" array from the JSON saved under
 * "proData" in the proInfo preferences and turns each string into a HomeNewsBean. onCreate then
 * wires the back button.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.ProDetailRealSloganAdapter;
import com.cyvolin.yalong.bean.HomeNewsBean;
import com.cyvolin.yalong.utils.WrapListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The share slogans of the product on screen in ProDetail (its "explains", read back from the
 * "proInfo" preferences), each with a copy button. ProDetail has already copied the first one.
 */
public class ShareExplainsSel extends Activity {
	private ImageView back_btn;
	private TextView title_name;
	private WrapListView slogan_list;
	/**
	 * Filled once in init; the adapter is given this same list.
	 */
	private List<HomeNewsBean> sloganList = new ArrayList<HomeNewsBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_explains_sel);
		init();
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化控件和口令列表
	 */
	private void init() {
		back_btn = (ImageView) findViewById(R.id.message_back_btn);
		title_name = (TextView) findViewById(R.id.message_title_name);
		slogan_list = (WrapListView) findViewById(R.id.slogan_list);
		title_name.setText("轉發口令");

		// Holds the product data as saved by ProDetail; this screen only reads it.
		SharedPreferences myProPre = getSharedPreferences("proInfo", MODE_PRIVATE);
		// A missing or empty proData, or a missing goodinfo or explains, throws JSONException; it
		// is only printed and the list stays empty.
		try {
			JSONArray explains = new JSONObject(myProPre.getString("proData", "")).getJSONObject("goodinfo")
					.getJSONArray("explains");
			for (int i = 0; i < explains.length(); i++) {
				HomeNewsBean bean = new HomeNewsBean();
				// Each entry of explains is a plain string, used as the slogan.
				bean.slogan = explains.getString(i);
				sloganList.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter also gets the list view, which it needs for its own updates.
		slogan_list.setAdapter(new ProDetailRealSloganAdapter(this, sloganList, slogan_list));
	}
}
