/*
 * Lets the user pick a store from their list and returns the choice to the caller. The list comes
 * back through UiUtils.sendHttpRequest into response_address, and myHandler then parses it. The
 * parsed rows become ProDetailBean items that StoreSelAdapter displays. Tapping a row or calling
 * changeDefaultStore updates selectStoreId and selectAddress, and "sure" sends both back with
 * result code 8.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.StoreSelAdapter;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSel extends Activity {
	private ImageView closeSelCouponCard;
	private ListView coupon_center_list;
	private TextView sure;
	private StoreSelAdapter adapter;
	
	private StringBuilder response_address;
	private String userId="";
		
	/**
	 * Message code for the list reply. It must match the case in myHandler.
	 */
	private final int address_num=4;
	private String baseUrl;
	private String appkey;
	private String storeList;
	private List<ProDetailBean> proDetailAddressList = new ArrayList<ProDetailBean>();
	
	/**
	 * The current selection. It starts from the id passed in the intent, and selectAddress is
	 * filled once the list contains that id.
	 */
	private String selectStoreId;
	private String selectAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_sel);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey=getResources().getString(R.string.appkey);
		init();
		userId = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId","");
		// The starting intent must carry extras, or getExtras() returns null here.
		selectStoreId = getIntent().getExtras().getString("selectStoreId");
		
		response_address = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl+"/address/userstorelist?appkey="+appkey+"&userId="+userId,address_num,"GET",response_address,myHandler);
		closeSelCouponCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.enteralpha,R.anim.exitalpha);
			}
		});
		
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("storeId",selectStoreId);
				intent.putExtra("address",selectAddress);
				// Result code 8 with both extras. Either may be null if no row matched or was
				// tapped.
				StoreSel.this.setResult(8, intent);
				finish();
			}
		});
	}
	
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case address_num:
				try {
					String data = response_address.toString();
					JSONObject jsonObject = new JSONObject(data);
					// Read before the result check, so a reply without "addressList" throws and is
					// only printed, whatever its result.
					JSONArray addressList = jsonObject.getJSONArray("addressList");
					int result = jsonObject.optInt("result");
					if (result == 0) {
						getAddressListData(addressList);					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	/**
	 * Rebuilds the list from scratch. A JSONException on one item is caught inside the loop, so
	 * only that item is dropped.
	 */
	private void getAddressListData(JSONArray list) throws JSONException{
		proDetailAddressList.clear();
		for ( int i=0;i<list.length();i++ ) {
				ProDetailBean newBean = new ProDetailBean();
				try {
					// Name "East" with parts P, C, X, D gives "<b>East</b>—PCXD".
					newBean.address="<b>"+list.getJSONObject(i).getString("name")+"</b>"+"—"+list.getJSONObject(i).getString("province")+
							list.getJSONObject(i).getString("city")+list.getJSONObject(i).getString("county")+list.getJSONObject(i).getString("detail");
					newBean.storeId=list.getJSONObject(i).getString("id");
					newBean.isDefault=list.getJSONObject(i).getInt("isDefault");
					if(list.getJSONObject(i).getString("id").equals(selectStoreId)){
						// For the preselected id this uses a different form, such as "East-D".
						selectAddress=list.getJSONObject(i).getString("name")+"-"+list.getJSONObject(i).getString("detail");
					}
					proDetailAddressList.add(newBean);
				} catch (JSONException e) {
					 
					e.printStackTrace();
				}		
		}
		
		// A new adapter and click listener are installed on every load, using the current
		// selection.
		adapter = new StoreSelAdapter(this,proDetailAddressList,selectStoreId,userId);
		coupon_center_list.setAdapter(adapter);
		coupon_center_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A tap changes the selection and the adapter's highlighted id, then redraws the
				// list.
				selectStoreId=proDetailAddressList.get(position).storeId+"";
				selectAddress=proDetailAddressList.get(position).address+"";
				adapter.setAddressIndex(proDetailAddressList.get(position).storeId+"");
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Clears isDefault on every row, then sets it on the given one, so exactly one row is default
	 * locally. That row also becomes the selection. position must be a valid index.
	 */
	public void changeDefaultStore(int position){
		for(int i=0;i<proDetailAddressList.size();i++){
			proDetailAddressList.get(i).isDefault=0;
		}
		proDetailAddressList.get(position).isDefault=1;
		selectStoreId=proDetailAddressList.get(position).storeId;
		selectAddress=proDetailAddressList.get(position).address+"";
		adapter.setSelIndex(selectStoreId);;
		adapter.notifyDataSetChanged();
	}
	
	private void init(){
		closeSelCouponCard=(ImageView) findViewById(R.id.closeSelCouponCard);
		coupon_center_list=(ListView) findViewById(R.id.coupon_center_list);
		sure=(TextView) findViewById(R.id.sure);
		coupon_center_list.setDividerHeight(0);
	}
}
