/*
 * Lists the stores for a product, marks the default one and lets the user pick a new default with
 * a POST request. A tap on the label first checks userId: if it is empty, a marker is saved and
 * the login screen opens. Otherwise the request is sent and the reply arrives through a
 * per-request Handler. That Handler stores the reply in response and passes the message to
 * myHandler, which reloads the addresses from the ProDetail screen when the result is 0.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.ProDetailBean;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProDetailAddressAdapter extends BaseAdapter {
	private List<ProDetailBean> mList;
	private LayoutInflater mInflater;
	private Context mContext;
	private int defaultIndex;
	private String userId;
	/**
	 * Must stay a compile-time constant: it is both the request code given to sendHttpRequest and
	 * the case label that myHandler switches on.
	 */
	private final int default_num = 1;
	private String baseUrl;
	private String appkey;
	/**
	 * Body of the reply being handled. Each request fills its own buffer, which is set here just
	 * before myHandler reads it.
	 */
	private StringBuilder response;

	private static class ViewHolder {
		public TextView isDefault;
		public TextView address;
		public ImageView selStateImg;
	}

	//更新用户id
	public void setUserId(String userId) {
		// The click listener reads userId when the tap happens, so a value set here after login
		// applies even to rows already shown.
		this.userId = userId;
	}

	// 构造ProDetailAddressAdapter
	public ProDetailAddressAdapter(Context pContext,
			List<ProDetailBean> proDetailAddressList,String userId) {
		mContext = pContext;
		mList = proDetailAddressList;
		mInflater = LayoutInflater.from(pContext);
		this.userId = userId;
		// Base URL and app key come from string resources and are read once, when the adapter is
		// built.
		this.baseUrl = pContext.getResources().getString(R.string.baseurl);
		this.appkey = pContext.getResources().getString(R.string.appkey);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		ViewHolder viewHolder;
		// Inflates and caches the widgets only when no recycled row is given; every later bind
		// must reset visibility, colors and text.
		if (convertView == null) {
			// 初始化每个条目布局的控件的引用
			viewHolder = new ViewHolder();
			// 初始化视图元素布局
			convertView = mInflater.inflate(R.layout.sel_store_item1, null);
			// 初始化门店地址
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.proDetailAddressItem);
			// 默认状态
			viewHolder.isDefault = (TextView) convertView
					.findViewById(R.id.isDefault);
			// 初始化设置默认选中状态
			viewHolder.selStateImg = (ImageView) convertView
					.findViewById(R.id.selStateImg);
			// 填充视图
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 默认不显示门店选择按钮
		viewHolder.selStateImg.setVisibility(View.GONE);
		//显示是否默认选项
		viewHolder.isDefault.setVisibility(View.VISIBLE);
		//判断是否默认
		if(mList.get(position).isDefault == 1){
			//默认背景
			viewHolder.isDefault.setBackgroundResource(R.drawable.red_border_bg);
			//字体颜色
			viewHolder.isDefault.setTextColor(0xffe31436);
			// Only isDefault == 1 gets the red "default store" style; any other value falls to the
			// black "set as default" style below.
			viewHolder.isDefault.setText("默認門店");
		}else{
			//非默认背景
			viewHolder.isDefault.setBackgroundResource(R.drawable.black_border_bg);
			//字体颜色
			viewHolder.isDefault.setTextColor(0xff333333);
			viewHolder.isDefault.setText("設為默認");
		}
		// 填充门店地址
		viewHolder.address.setText(Html.fromHtml(mList.get(position).address));
		//设置默认选项按钮
		viewHolder.isDefault.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 判断是否登录
				if (userId.equals("")) {
					//whichClass作用为跳转到目标activity后通过finishActivity关闭上一个activity
					SharedPreferences afterLogin = mContext.getSharedPreferences("afterLogin", 0);
					SharedPreferences.Editor editor = afterLogin.edit();
					editor.putString("whichClass", "buyCart");
					editor.commit();
					// 跳转至登录界面
					Intent intent = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intent);
				} else {
					//设置默认门店
					defaultIndex = index;
					// For userId 12 and storeId 5 this gives baseUrl +
					// "/address/userstore?userId=12&storeId=5&appkey=" + appkey.
					String defaultStoreUrl= new StringBuilder(baseUrl).append("/address/userstore").append("?userId="+userId)
							.append("&storeId="+mList.get(index).storeId)
							.append("&appkey="+appkey).toString();
					final StringBuilder reqResponse = new StringBuilder();
					// The reply is written into a per-request buffer that becomes response when its
					// reply is handled, then delivered to myHandler with what equal to default_num.
					UiUtils.sendHttpRequest(defaultStoreUrl, default_num, "POST", reqResponse, new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							// Swaps in this request's buffer just before parsing, so myHandler
							// reads the reply that belongs to this message.
							response = reqResponse;
							// Calls myHandler directly rather than posting to it, so the buffer
							// assignment and the parse run together in one message.
							myHandler.handleMessage(msg);
						}
					});
				}
			}
		});
		return convertView;
	}
	
	//处理设置默认门店的请求结果，成功后刷新门店数据
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String responseStr;
			// Only messages whose what equals default_num are parsed; any other code is ignored.
			switch (msg.what) {
			case default_num:
				try {
					responseStr = response.toString();
					JSONObject jsonObject = new JSONObject(responseStr);
					//获取返回值
					int result = jsonObject.optInt("result");
					// A result of 0 counts as success; mContext must be a ProDetail or the cast
					// throws, and getAddressData there reloads the list.
					if(result == 0){
						((ProDetail)mContext).getAddressData();
					}
				} catch (JSONException e) {
					// A reply that isn't valid JSON is only logged, and the list stays as it was.
					e.printStackTrace();
				}
			}

		};
	};
}
