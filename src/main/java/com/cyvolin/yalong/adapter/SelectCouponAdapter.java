/*
 * Shows a list of coupons, styles each row by its type, pointer and usage flag, and hands the
 * tapped coupon back to the caller. The constructor keeps the list and the id of the coupon
 * already chosen. getView reuses row views through a ViewHolder kept in each view's tag, fills in
 * the text, picks backgrounds and tag images, and marks the row whose id matches the chosen id.
 * Tapping a row's box sets result code 6 on the hosting activity, with the coupon id and money as
 * string extras, and then finishes it, so the context passed in must be an Activity.
 */
package com.cyvolin.yalong.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CouponBean;

import java.util.List;

/**
 * 自定义优惠券列表适配器
 */

public class SelectCouponAdapter extends BaseAdapter {
	private Context mContext;
	private Activity activity;
	private List<CouponBean> mList;
	private LayoutInflater mInflater;
	/**
	 * Id of the coupon shown as chosen. It is compared with each coupon's id turned into a string,
	 * so it must hold the id's decimal form, e.g. "12" for id 12.
	 */
	private String select_id="";
	public SelectCouponAdapter(Context context, List<CouponBean> list,String couponId) {
		mContext = context;
		// The cast runs at construction, so a context that is not an Activity fails here with a
		// ClassCastException rather than at the first tap.
		activity = (Activity)mContext;
		mList = list;
		mInflater = LayoutInflater.from(context);
		this.select_id=couponId;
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
		// The row position serves as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final copy of the position, so the click listener created below can capture it and read
		// the row it was bound for.
		final int cartId = position;
		ViewHolder viewHolder;
		// A new row is inflated and its child views are looked up only once, then cached in the
		// tag so recycled rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.coupon_item, null);
			viewHolder.sendCouponMoney = (TextView) convertView.findViewById(R.id.sendCouponMoney);
			viewHolder.sendCouponCondition = (TextView) convertView.findViewById(R.id.sendCouponCondition);
			viewHolder.coupon_desc=(TextView) convertView.findViewById(R.id.coupon_desc);  
			viewHolder.coupon_pointer=(ImageView) convertView.findViewById(R.id.coupon_pointer);  
			viewHolder.coupon_box=(RelativeLayout) convertView.findViewById(R.id.coupon_box);  
			viewHolder.coupon_used=(ImageView) convertView.findViewById(R.id.coupon_used);  
			viewHolder.time= (TextView) convertView.findViewById(R.id.time);
			viewHolder.coupon_left=(RelativeLayout) convertView.findViewById(R.id.coupon_left);  
			viewHolder.select_red_gou=(RelativeLayout) convertView.findViewById(R.id.select_red_gou);  
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.coupon_desc.setText(mList.get(position).description);
		viewHolder.sendCouponMoney.setText(mList.get(position).money);
		//满X可用
		if(mList.get(position).condition.equals("0")){
			viewHolder.sendCouponCondition.setText("無條件使用");
		}else{
			// Any other condition is shown as a spending threshold, e.g. "100" gives 滿100可用.
			viewHolder.sendCouponCondition.setText("滿"+mList.get(position).condition+"可用");
		}
		viewHolder.time.setText("有效期至"+mList.get(position).invalidTime);
		//优惠券类型 0:全场，1:品牌，2:品类，3:单品
		//指向(0:无，1:自提，2:直邮)
		if(mList.get(position).type==0){
			// Each type sets its own left background. Inside each type, pointer 0 hides the tag,
			// and 1 or 2 show a tag image specific to that type.
			viewHolder.coupon_left.setBackgroundResource(R.drawable.bg_coupon_all);//设置全场券背景
			if(mList.get(position).pointer ==0){
				viewHolder.coupon_pointer.setVisibility(View.GONE);
			}else if(mList.get(position).pointer ==1){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
			    viewHolder.coupon_pointer.setImageResource(R.drawable.tag_all_ziti);//自提类全场券
			}else if(mList.get(position).pointer ==2){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
				viewHolder.coupon_pointer.setImageResource(R.drawable.tag_all_zhiyou);//直邮类全场券
			}
		}else if(mList.get(position).type==1){
			viewHolder.coupon_left.setBackgroundResource(R.drawable.bg_coupon_brand);
			if(mList.get(position).pointer ==0){
				viewHolder.coupon_pointer.setVisibility(View.GONE);
			}else if(mList.get(position).pointer ==1){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
			    viewHolder.coupon_pointer.setImageResource(R.drawable.tag_brand_ziti);//自提类品牌券
			}else if(mList.get(position).pointer ==2){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
				viewHolder.coupon_pointer.setImageResource(R.drawable.tag_brand_zhiyou);//直邮类品牌券
			}
		}else if(mList.get(position).type==2){
			viewHolder.coupon_left.setBackgroundResource(R.drawable.bg_coupon_category);
			if(mList.get(position).pointer ==0){
				viewHolder.coupon_pointer.setVisibility(View.GONE);
			}else if(mList.get(position).pointer ==1){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
			    viewHolder.coupon_pointer.setImageResource(R.drawable.tag_category_ziti);//自提类品类券
			}else if(mList.get(position).pointer ==2){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
				viewHolder.coupon_pointer.setImageResource(R.drawable.tag_category_zhiyou);//直邮类品类券
			}
		}else if(mList.get(position).type==3){
			viewHolder.coupon_left.setBackgroundResource(R.drawable.bg_coupon_single);
		    if(mList.get(position).pointer ==0){
			viewHolder.coupon_pointer.setVisibility(View.GONE);
		    }else if(mList.get(position).pointer ==1){
			viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
		    viewHolder.coupon_pointer.setImageResource(R.drawable.tag_single_ziti);//自提类单品券
		}else if(mList.get(position).pointer ==2){
			viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
			viewHolder.coupon_pointer.setImageResource(R.drawable.tag_single_zhiyou);//直邮类单品券
		 }
		}
		//0：正常，1：已使用 2：已过期
		if(mList.get(position).flag==0){
			// Normal coupons hide the stamp, because a recycled row may still show one left from a
			// used or expired coupon.
			viewHolder.coupon_used.setVisibility(View.GONE);
		}else if(mList.get(position).flag==1){
			// Used and expired coupons replace the type-specific pointer image chosen above with a
			// shared one, so this block must stay after the type block.
			if(mList.get(position).pointer ==0){
				viewHolder.coupon_pointer.setVisibility(View.GONE);
			}else if(mList.get(position).pointer ==1){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
			    viewHolder.coupon_pointer.setImageResource(R.drawable.tag_unuse_ziti);//失效的自提券
			}else if(mList.get(position).pointer ==2){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
				viewHolder.coupon_pointer.setImageResource(R.drawable.tag_unuse_zhiyou);//失效的直邮券
			} 
			viewHolder.coupon_used.setVisibility(View.VISIBLE);
			viewHolder.coupon_used.setImageResource(R.drawable.tag_shiyong);//设置已使用图片
		}else if(mList.get(position).flag==2){
			if(mList.get(position).pointer ==0){
				viewHolder.coupon_pointer.setVisibility(View.GONE);
			}else if(mList.get(position).pointer ==1){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
			    viewHolder.coupon_pointer.setImageResource(R.drawable.tag_unuse_ziti);//失效的自提券
			}else if(mList.get(position).pointer ==2){
				viewHolder.coupon_pointer.setVisibility(View.VISIBLE);
				viewHolder.coupon_pointer.setImageResource(R.drawable.tag_unuse_zhiyou);//失效的直邮券
			} 
			viewHolder.coupon_used.setVisibility(View.VISIBLE);
			viewHolder.coupon_used.setImageResource(R.drawable.tag_guoqi);//设置已过期图片
		}
		// Both branches set visibility because a recycled row may still carry the mark from the
		// coupon it showed before. For example, a coupon with id 12 is marked only when select_id
		// is "12".
		if((mList.get(position).id+"").equals(select_id)){
			viewHolder.select_red_gou.setVisibility(View.VISIBLE);
		}else{
			viewHolder.select_red_gou.setVisibility(View.GONE);
		}
		// A new listener is attached on each bind, so a recycled box always reports the row it
		// currently shows.
		viewHolder.coupon_box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity thisActivity = (Activity)mContext;
				Intent intent = new Intent();
				// Id and money are sent back as strings, whatever their field types.
				intent.putExtra("couponId", mList.get(cartId).id+"");
				intent.putExtra("couponMoney", mList.get(cartId).money+"");
		        // The caller tells this reply apart by result code 6, and finish closes the list
		        // straight after.
		        thisActivity.setResult(6, intent);
		        thisActivity.finish();
			}
		});
		return convertView;
	}

	/**
	 * Holds the child views of one inflated row; one instance lives in each row's tag.
	 */
	private static class ViewHolder {
		public TextView sendCouponMoney;//优惠券面值
		public TextView sendCouponCondition;//满XX可以用
		public TextView coupon_desc;//优惠券描述
		public TextView time;
		private ImageView coupon_pointer;
		private ImageView coupon_used;
		private RelativeLayout coupon_box;
		private RelativeLayout coupon_left;
		private RelativeLayout select_red_gou;
	}
	
	
}
