/*
 * Binds one group of shopping-cart items to list rows. Each row shows selection state, product
 * image, a title with an optional purchase-limit tag, stock warnings, promotion or gift tags, tax
 * text and quantity controls. addList must be called before the adapter is attached, since
 * getCount reads mList directly. Every clickable control carries the group index and row position
 * as view tags. onClick hands most clicks to the Callback, but an image click opens ProDetail with
 * the goods id. Rows are recycled, with their child views cached in a ViewHolder stored as the
 * row's tag.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.BuyCartBean;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.utils.Callback;
import com.cyvolin.yalong.utils.TagAndTextView;
import com.cyvolin.yalong.utils.TwoZero;

import java.util.List;

import org.json.JSONObject;

/**
 * One adapter instance is the click listener for every control in every row, so the clicked item
 * is recovered from the view's tags rather than from listener state.
 */
public class CartListAdapter extends BaseAdapter implements OnClickListener{
	private LayoutInflater mInflater;
	private List<BuyCartBean> mList;
	private Callback mCallback;
	/**
	 * Only tested for null, in the gift branch of getView: when null, gift rows keep their
	 * quantity controls and hide the tag box.
	 */
	private JSONObject promotionCart;
	Context context;
	/**
	 * Index of this item group in the enclosing list; together with a row position it identifies
	 * one cart item to the callback.
	 */
	private int parPosition;
	public CartListAdapter(Context context, Callback callback){
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.mCallback = callback;
	}
	
	/**
	 * Replaces the list reference without calling notifyDataSetChanged, so an attached list view
	 * shows the new data only after the caller refreshes it.
	 */
	public void addList(List<BuyCartBean> buycartBean, int parPosition, JSONObject promotionCart){
		mList = buycartBean;
		this.parPosition = parPosition;
		this.promotionCart = promotionCart;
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
	/**
	 * Most row visuals are set on both branches of each check so a recycled row does not keep an
	 * earlier item's state; the later drop and gift checks override the stock and tag results, so
	 * their order matters.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.cart_item, null);
			holder.proUrl = (ImageView) convertView.findViewById(R.id.cart_pro_img);
			holder.cart_sel_pro = (ImageView) convertView.findViewById(R.id.cart_sel_pro);
			holder.cart_sel_pro_box = (LinearLayout) convertView.findViewById(R.id.cart_sel_pro_box);
			holder.is_zhiyou_img = (ImageView) convertView.findViewById(R.id.is_zhiyou_img);
			holder.cartNoStockImg = (ImageView) convertView.findViewById(R.id.cartNoStockImg);
			
			holder.proTitle = (TagAndTextView) convertView.findViewById(R.id.cart_pro_title);
			holder.proPrice = (TextView) convertView.findViewById(R.id.cart_pro_price);
			holder.cart_pro_tax = (TextView) convertView.findViewById(R.id.cart_pro_tax);
			holder.no_stock_cart_bg = (LinearLayout) convertView.findViewById(R.id.no_stock_cart_bg);
			holder.proQuantity = (TextView) convertView.findViewById(R.id.cart_numIn);	
			holder.cart_tag_box = (RelativeLayout) convertView.findViewById(R.id.cart_tag_box);
			
			holder.cartControllerBg = (LinearLayout) convertView.findViewById(R.id.cartControllerBg);
			holder.cart_act_tag_name = (TextView) convertView.findViewById(R.id.cart_act_tag_name);
			holder.cart_act_tag_change = (TextView) convertView.findViewById(R.id.cart_act_tag_change);
			holder.cart_act_tag_desc = (TextView) convertView.findViewById(R.id.cart_act_tag_desc);
			
			holder.cartNumAdd = convertView.findViewById(R.id.cartNumAdd);
			
			holder.cartNumDec = convertView.findViewById(R.id.cartNumDec);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		String url = mList.get(position).proUrl;
		if(mList.get(position).isSeled){
			holder.cart_sel_pro.setImageResource(R.drawable.address_gou_sel);
		}else{
			holder.cart_sel_pro.setImageResource(R.drawable.address_gou_nor);
		}
		
		// Picasso loads asynchronously, showing the placeholder until the image arrives.
		Picasso.with(context)
		.load(url)
		.placeholder(R.drawable.zheng_zhangwei)
		.into(holder.proUrl);
		holder.proUrl.setOnClickListener((OnClickListener) this);    //商品图片
		// The goods id tag is what onClick reads to open the detail screen; the price and title
		// tags travel with the view for the callback side.
		holder.proUrl.setTag(R.id.tag_cartGoodsId ,mList.get(position).goodsId);
		holder.proUrl.setTag(R.id.tag_cartPrice ,mList.get(position).proPrice); 
		holder.proUrl.setTag(R.id.tag_cartTitle ,mList.get(position).proTitle); 
		// Either flag set to 1 shows a "limit N" tag, e.g. limitQty 2 gives "限購2件"; if beginTime
		// is still after nowTime the tag text is cleared and the blue style is used instead.
		if(mList.get(position).limitBuyFlag  == 1 || mList.get(position).limitFlag  == 1){   //限购几件
			holder.proTitle.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
			holder.proTitle.setSingleTagAndContent("限購"+mList.get(position).limitQty + "件", " " + mList.get(position).proTitle);
			
			if(mList.get(position).beginTime > mList.get(position).nowTime){
				holder.proTitle.setTagsBackgroundStyle(R.drawable.shape_textview_tags_blue_bg);
				holder.proTitle.setSingleTagAndContent("", mList.get(position).proTitle);
			}
		}else{
			holder.proTitle.setTagsBackgroundStyle(R.drawable.shape_textview_tags_bg);
			holder.proTitle.setSingleTagAndContent("", mList.get(position).proTitle);
		}
		
		// One background is used for quantities of 1 or less and another above 1.
		if(mList.get(position).proQuantity <= 1){
			holder.cartControllerBg.setBackgroundResource(R.drawable.detail_quantity_con);
		}else{
			holder.cartControllerBg.setBackgroundResource(R.drawable.detail_quantity_control);
		}
		// Too little stock, e.g. stock 2 for quantity 3, shows the warning while keeping the
		// controls; stock 0 or less hides the controls and picks the image from stockStore and
		// stockStoreWp: neither positive, only stockStore, only stockStoreWp, or both.
		if(mList.get(position).stock < mList.get(position).proQuantity){  //库存不足
			holder.no_stock_cart_bg.setVisibility(View.VISIBLE);
			holder.cartNoStockImg.setVisibility(View.VISIBLE);
			holder.cartNoStockImg.setImageResource(R.drawable.kucunbuzu);
			
			if(mList.get(position).stock <= 0){  //没有库存
				holder.cartControllerBg.setVisibility(View.GONE);
				if(mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp <= 0){
					holder.cartNoStockImg.setImageResource(R.drawable.pic_small_qiangguang);
				}else if(mList.get(position).stockStore > 0 && mList.get(position).stockStoreWp <= 0){
					holder.cartNoStockImg.setImageResource(R.drawable.pic_small_xinkang);
				}else if(mList.get(position).stockStore <= 0 && mList.get(position).stockStoreWp > 0){
					holder.cartNoStockImg.setImageResource(R.drawable.pic_small_xinxiang);
				}else{
					holder.cartNoStockImg.setImageResource(R.drawable.pic_small_xinkangxinxiang);
				}
			}else{
				holder.cartControllerBg.setVisibility(View.VISIBLE);
			}
		}else{
			// Enough stock: the image is reset and the warning and its background are hidden.
			holder.cartNoStockImg.setImageResource(R.drawable.pic_middle_qiangguang);
			holder.cartNoStockImg.setVisibility(View.GONE);
			holder.no_stock_cart_bg.setVisibility(View.GONE);
			holder.cartControllerBg.setVisibility(View.VISIBLE);
		}
		
		// Tag names are joined with a trailing ";" each, so tags A and B give "A;B;".
		if(mList.get(position).promotionTags.length() >= 1){  //显示优惠信息
			holder.cart_tag_box.setVisibility(View.VISIBLE);
			holder.cart_act_tag_name.setText("優惠");
			String desc = "";
			for(int i = 0 ;i < mList.get(position).promotionTags.length();  i++){
				desc = desc + mList.get(position).promotionTags.optJSONObject(i).optString("tagName") + ";";
			}
			holder.cart_act_tag_desc.setText(desc);
		}else{
			holder.cart_tag_box.setVisibility(View.GONE);
		}


		// 0 shows the included-tax text in red and -1 hides the line. Any other value is the
		// per-unit tax times quantity, e.g. 2 × 3 = 6, formatted by TwoZero.
		if(mList.get(position).tax == 0){
			holder.cart_pro_tax.setVisibility(View.VISIBLE);
			holder.cart_pro_tax.setText("商品已包稅");
			holder.cart_pro_tax.setTextColor(0xffe31436);
		}else if(mList.get(position).tax == -1){
			holder.cart_pro_tax.setVisibility(View.GONE);
		}else{
			holder.cart_pro_tax.setVisibility(View.VISIBLE);
			TwoZero twoZero = new TwoZero( mList.get(position).tax * mList.get(position).proQuantity);
			holder.cart_pro_tax.setText("預估稅費：￥" + twoZero.SaveTwoZero());
			holder.cart_pro_tax.setTextColor(0xff989898);
		}
		
		// Runs after the stock checks, so a dropped item always shows this image even when stock
		// is sufficient.
		if(mList.get(position).dropFlag == 1){
			holder.cartNoStockImg.setVisibility(View.VISIBLE);
			holder.cartNoStockImg.setImageResource(R.drawable.pic_middle_qiangguang);
		}
		
		if(mList.get(position).overseaFlag == 1){   //是否是直郵
			holder.is_zhiyou_img.setVisibility(View.VISIBLE);
		}else{
			holder.is_zhiyou_img.setVisibility(View.GONE);
		}
		
		// With a promotion cart present, the gift text replaces any promotion-tag text set above
		// and the quantity controls are hidden.
		if(mList.get(position).giftFlag == 1){   //是否是贈品
			if(promotionCart == null){
				holder.cart_tag_box.setVisibility(View.GONE);
				holder.cartControllerBg.setVisibility(View.VISIBLE);
			}else{
				holder.cart_act_tag_name.setText("贈品");
				holder.cart_act_tag_desc.setText("超出活動贈送數量後將按商品原價計費");
				holder.cart_tag_box.setVisibility(View.VISIBLE);
				holder.cartControllerBg.setVisibility(View.GONE);
			}

		}
		
		// Parent and row positions let the callback locate the item as (parPosition, position).
		holder.cart_sel_pro_box.setOnClickListener((OnClickListener) this);  //选择框
		holder.cart_sel_pro_box.setTag(R.id.tag_cartPositionParent , parPosition);
		holder.cart_sel_pro_box.setTag(R.id.tag_cartPosition , position);
		
		holder.cart_act_tag_change.setOnClickListener((OnClickListener) this);  //变更活动 选择框
		holder.cart_act_tag_change.setTag(R.id.tag_cartPositionParent , parPosition);
		holder.cart_act_tag_change.setTag(R.id.tag_cartPosition , position);
		
		holder.cartNumAdd.setOnClickListener((OnClickListener) this);   //增加数量
		// All three quantity controls reach cartNumChange, so this op-way tag ("add", "dec" or
		// "input") is what tells them apart.
		holder.cartNumAdd.setTag(R.id.tag_cartOpWay ,"add"); 
		holder.cartNumAdd.setTag(R.id.tag_cartPositionParent , parPosition);
		holder.cartNumAdd.setTag(R.id.tag_cartPosition , position);
		holder.cartNumDec.setOnClickListener((OnClickListener) this);   //减少数量
		holder.cartNumDec.setTag(R.id.tag_cartOpWay , "dec"); 
		holder.cartNumDec.setTag(R.id.tag_cartPositionParent , parPosition);
		holder.cartNumDec.setTag(R.id.tag_cartPosition , position);
		holder.proQuantity.setOnClickListener((OnClickListener) this);  //弹出输入数量
		holder.proQuantity.setTag(R.id.tag_cartOpWay , "input");
		holder.proQuantity.setTag(R.id.tag_cartPositionParent , parPosition);
		holder.proQuantity.setTag(R.id.tag_cartPosition , position);

		// Concatenating with "" turns the numeric fields into display strings.
		holder.proPrice.setText(""+mList.get(position).proPrice);
		holder.proQuantity.setText("" + mList.get(position).proQuantity);
		return convertView;
	}

	/**
	 * Dispatches on the clicked view's id; ids not listed here are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cartNumDec :
				mCallback.cartNumChange(v);
				break;
			case R.id.cart_numIn :
				mCallback.cartNumChange(v);
				break;
			case R.id.cartNumAdd :
				mCallback.cartNumChange(v);
				break;
			case R.id.cart_sel_pro_box:
				mCallback.click(v);
				break;
			case R.id.cart_pro_img:
				Intent intent = new Intent(context, ProDetail.class);
				 Bundle b = new Bundle();
			    	// The id is stringified by concatenation, so a missing tag is passed as the
			    	// text "null".
			    	b.putString("proData", "" + v.getTag(R.id.tag_cartGoodsId));
			    intent.putExtras(b);
			     context.startActivity(intent);
				break;
			case R.id.cart_act_tag_change:
				mCallback.changePromotion(v);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Caches the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class ViewHolder{
		private ImageView proUrl;
		private ImageView cart_sel_pro;
		private ImageView is_zhiyou_img;
		private ImageView cartNoStockImg;
		private LinearLayout cart_sel_pro_box;
		private LinearLayout no_stock_cart_bg;
		private RelativeLayout cart_tag_box;
		private TextView proPrice;
		private TextView cart_pro_tax;
		private TagAndTextView proTitle;
		
		private TextView proQuantity;
		private View cartNumAdd;
		private View cartNumDec;
		private LinearLayout cartControllerBg;
		private TextView cart_act_tag_name;
		private TextView cart_act_tag_change;
		private TextView cart_act_tag_desc;
	}
}
