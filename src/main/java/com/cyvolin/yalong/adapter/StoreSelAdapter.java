/*
 * Lists a product's pickup stores, marks the chosen one with a check image and lets the user make
 * a row the default store. Tapping a row's label sends a POST to the address/userstore endpoint,
 * built from the base URL and app key resources. The reply handler stores the reply text and the
 * row index in the shared fields response and defaultIndex, then passes the message on to
 * myHandler. myHandler parses the reply and, when result is 0, asks the owning StoreSel screen to
 * change its default store for that row.
 */
package com.cyvolin.yalong.adapter;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.ProDetailBean;
import com.cyvolin.yalong.ui.StoreSel;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelAdapter extends BaseAdapter {
		private List<ProDetailBean> mList;
		private LayoutInflater mInflater;
        /**
         * Store id of the chosen row. It must not be null because getView calls equals on it. Both
         * setSelIndex and setAddressIndex replace it.
         */
        private String selIndex;
        private String userId,baseUrl,appkey;
        private StoreSel mContext;
        /**
         * Value of isDefault that marks the default store.
         */
        private final int  default_num=1;
        private int defaultIndex;
        /**
         * Reply text of the latest default-store request, read by myHandler together with
         * defaultIndex.
         */
        private StringBuilder response;
        
		public StoreSelAdapter(StoreSel context, List<ProDetailBean> proDetailAddressList,String selectStoreId,String userId) {
			mContext = context;
			mList = proDetailAddressList;
			mInflater = LayoutInflater.from(context); // 通过LayoutInflater解析器，将XML转化为View对象
			selIndex=selectStoreId;
			this.userId=userId;
			baseUrl=context.getResources().getString(R.string.baseurl);
			appkey=context.getResources().getString(R.string.appkey);
		}

		//调用此方法重设当前选中的门店id
		public void setSelIndex(String storeId) {
			this.selIndex = storeId;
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
			// Final copy of the position, so the click listener can capture it.
			final int index=position;
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sel_store_item1, null);
				viewHolder.address = (TextView) convertView.findViewById(R.id.proDetailAddressItem);
				viewHolder.isDefault = (TextView) convertView.findViewById(R.id.isDefault);
				viewHolder.selStateImg = (ImageView) convertView.findViewById(R.id.selStateImg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.isDefault.setVisibility(View.VISIBLE);
			// 默认门店与非默认门店显示不同的标签样式
			if (mList.get(position).isDefault== default_num) {
				viewHolder.isDefault.setBackgroundResource(R.drawable.red_border_bg);
				viewHolder.isDefault.setTextColor(0xffe31436);
				viewHolder.isDefault.setText("默認門店");
			}else{
				viewHolder.isDefault.setBackgroundResource(R.drawable.black_border_bg);
				viewHolder.isDefault.setTextColor(0xff333333);
				viewHolder.isDefault.setText("設為默認");
			}
			// The address is parsed as HTML, so any markup in it is rendered rather than shown as
			// text.
			viewHolder.address.setText(Html.fromHtml(mList.get(position).address));

			// Rows are matched by store id string, not by position, so the check follows the store
			// even if rows move. For example, selIndex "5" checks only the row whose storeId is
			// "5".
			if (selIndex.equals(mList.get(position).storeId)) {
				viewHolder.selStateImg.setImageResource(R.drawable.address_gou_sel);
			} else {
				viewHolder.selStateImg.setImageResource(R.drawable.address_gou_nor);
			}

			viewHolder.isDefault.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//点击设为默认门店
					final int reqIndex=index;
					// The store id comes from the row this listener was bound to; userId and
					// appkey are sent as query parameters.
					String defaultStoreUrl=baseUrl+"/address/userstore?userId="+userId+"&storeId="+mList.get(index).storeId+"&appkey="+appkey;
					final StringBuilder reqResponse=new StringBuilder();
					// The reply text is written into a per-request buffer that becomes response
					// when its reply is handled, and the handler only reacts to message what 1.
					UiUtils.sendHttpRequest(defaultStoreUrl, 1, "POST",reqResponse,new Handler(){
						@Override
						public void handleMessage(Message msg) {
							// Both fields are set before myHandler runs, because it reads them
							// rather than anything in the message.
							response=reqResponse;
							defaultIndex=reqIndex;
							// myHandler is called directly, so its code runs on this handler's
							// thread straight away instead of being queued.
							myHandler.handleMessage(msg);
						}
					});
				}
			});
				return convertView;
		}

		public void setAddressIndex(String selIndex) {
			this.selIndex = selIndex;
		}

		private static class ViewHolder {
			public TextView address;
			public TextView isDefault;
			public ImageView selStateImg;
		}
		
		/**
		 * Receives the replies forwarded from the click handlers and acts only on what 1.
		 */
		private Handler myHandler =new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					try {
					String defaultStoreReply=response.toString();
					JSONObject json = new JSONObject(defaultStoreReply);
					// optInt gives 0 when result is missing or not a number, so such replies take
					// the same path as a result of 0.
					int result =json.optInt("result");
						if(result==0){
							
							// The owning screen makes the change, using the row index saved with
							// this reply.
							mContext.changeDefaultStore(defaultIndex);
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON is only logged, and the list is left as
						// it was.
						e.printStackTrace();
					}
					 break;
					}
			}
			
		};

	}
