/*
 * Converts server coupon objects into CouponBeans with toBean and binds each one into a recycled
 * coupon_item row. The received set is kept by reference and read on every bind, so ticks follow
 * the caller's set once the list is redrawn.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CouponBean;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon rows (coupon_item) of DiscountCoupon and CouponPromotionSel: money, condition,
 * description, end date, the background of the coupon type (0 whole shop, 1 brand, 2 category,
 * 3 one goods), the corner tag of its way (pointer 1 store pickup, 2 direct mail) and the stamp of
 * a used (flag 1) or expired (flag 2) coupon. Rows whose id is in received show the tick.
 * Taps are the list's item clicks.
 */
public class CouponAdapter extends BaseAdapter {
	/**
	 * Indexed by the clamped coupon type, in the order 0 to 3.
	 */
	private static final int[] BACKGROUNDS = {R.drawable.bg_coupon_all, R.drawable.bg_coupon_brand,
			R.drawable.bg_coupon_category, R.drawable.bg_coupon_single};
	// By type, then pointer 1 (自提) and 2 (直郵).
	private static final int[][] POINTER_TAGS = {{R.drawable.tag_all_ziti, R.drawable.tag_all_zhiyou},
			{R.drawable.tag_brand_ziti, R.drawable.tag_brand_zhiyou},
			{R.drawable.tag_category_ziti, R.drawable.tag_category_zhiyou},
			{R.drawable.tag_single_ziti, R.drawable.tag_single_zhiyou}};
	private List<CouponBean> mList;
	private Set<Integer> received;
	private LayoutInflater mInflater;

	public CouponAdapter(Context context, List<CouponBean> list, Set<Integer> received) {
		mList = list;
		this.received = received;
		mInflater = LayoutInflater.from(context);
	}

	/** A coupon of the server's couponList. */
	public static CouponBean toBean(JSONObject o) throws JSONException {
		CouponBean coupon = new CouponBean();
		coupon.id = o.getInt("id");
		coupon.type = o.getInt("type");
		coupon.pointer = o.getInt("pointer");
		coupon.flag = o.optInt("flag");
		coupon.name = o.getString("name");
		coupon.money = o.getString("money");
		coupon.condition = o.getString("condition");
		coupon.description = o.getString("description");
		coupon.validTime = o.getString("validTime");
		coupon.invalidTime = o.getString("invalidTime");
		return coupon;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.coupon_item, null);
		}
		CouponBean coupon = mList.get(position);
		((TextView) convertView.findViewById(R.id.sendCouponMoney)).setText("￥" + coupon.money);
		((TextView) convertView.findViewById(R.id.sendCouponCondition))
				.setText(coupon.condition.equals("0") ? "無條件使用" : "滿" + coupon.condition + "可用");
		((TextView) convertView.findViewById(R.id.coupon_desc)).setText(coupon.description);
		((TextView) convertView.findViewById(R.id.time)).setText("有效期至" + coupon.invalidTime);
		// Clamps the type into 0..3 so the table lookups cannot go out of range; for example type
		// 5 gives 3 (one goods) and -1 gives 0 (whole shop).
		int type = Math.min(Math.max(coupon.type, 0), 3);
		convertView.findViewById(R.id.coupon_left).setBackgroundResource(BACKGROUNDS[type]);
		ImageView pointer = (ImageView) convertView.findViewById(R.id.coupon_pointer);
		ImageView used = (ImageView) convertView.findViewById(R.id.coupon_used);
		// Visibility is set on each bind because a recycled row may have shown a tag or a stamp.
		pointer.setVisibility(coupon.pointer == 1 || coupon.pointer == 2 ? View.VISIBLE : View.GONE);
		used.setVisibility(coupon.flag == 0 ? View.GONE : View.VISIBLE);
		if (coupon.flag == 0) {
			if (coupon.pointer == 1 || coupon.pointer == 2) {
				// pointer 1 picks column 0 (自提) and pointer 2 picks column 1 (直郵); for example
				// type 2 with pointer 2 gives tag_category_zhiyou.
				pointer.setImageResource(POINTER_TAGS[type][coupon.pointer - 1]);
			}
		} else {
			if (coupon.pointer == 1 || coupon.pointer == 2) {
				// Used and expired coupons get the grey tags, the same for every type.
				pointer.setImageResource(coupon.pointer == 1 ? R.drawable.tag_unuse_ziti : R.drawable.tag_unuse_zhiyou);
			}
			// Any nonzero flag other than 1 shows the expired stamp.
			used.setImageResource(coupon.flag == 1 ? R.drawable.tag_shiyong : R.drawable.tag_guoqi);
		}
		convertView.findViewById(R.id.select_red_gou)
				.setVisibility(received != null && received.contains(coupon.id) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
