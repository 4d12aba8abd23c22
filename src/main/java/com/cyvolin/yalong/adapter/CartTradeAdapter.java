/*
 * Binds product rows for a list from a list of SearchBean items, reusing each row's views through
 * a ViewHolder kept as the row's tag. For every row, getView rebuilds the label overlays and
 * promotion tags, then sets the stock and direct-mail badges, formats the prices by limitBuyFlag,
 * loads the product image and wires the click. The click is wired only while isCanClick is true,
 * and setItemBg changes that flag. A click reports the viewed item to TCAgent and opens ProDetail
 * with the trade id.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.utils.TagLayout;
import com.cyvolin.yalong.utils.UiUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartTradeAdapter extends BaseAdapter {
    private Context context;
	private List<SearchBean> mList;
	private LayoutInflater mInflater;
	/**
	 * Starts true, so rows are clickable until setItemBg(false) is called.
	 */
	private Boolean isCanClick=true;

	public CartTradeAdapter(Context context,
			List<SearchBean> data) {
		this.context = context;
		this.mList = data;
		mInflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		// Captured as a final copy so the click listener can read the list entry for this row when
		// the click happens.
		final int cartId = position;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
		    // Inflated only when there is no recycled view; the findViewById lookups below then
		    // run once per row view, and later binds read them from the tag.
		    convertView = mInflater.inflate(R.layout.search_result_item, null);	
		    viewHolder.tradeImg = (ImageView) convertView
					.findViewById(R.id.search_result_img);
		    viewHolder.countryImg=(ImageView)convertView.findViewById(R.id.countryImg);
		    viewHolder.countryName=(TextView)convertView.findViewById(R.id.countryName);
		    viewHolder.introduce = (TextView) convertView
					.findViewById(R.id.search_result_introduce);
		    viewHolder.discount_box=(TextView)convertView.findViewById(R.id.discount_box);
			viewHolder.tradeCart = (ImageView) convertView
					.findViewById(R.id.search_result_cart);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.search_result_price);
			viewHolder.priceOrigin = (TextView) convertView
					.findViewById(R.id.search_result_price_new);
            viewHolder.labelBox=(FrameLayout)convertView.findViewById(R.id.labelBox);
            viewHolder.no_stock_pic=(ImageView)convertView.findViewById(R.id.no_stock_pic);
            viewHolder.pro_tags = (TagLayout)convertView.findViewById(R.id.pro_tags);
            viewHolder.zhiyou_img=(ImageView)convertView.findViewById(R.id.zhiyou_img);
			viewHolder.bg_box = (LinearLayout) convertView
					.findViewById(R.id.result_item_bg);
            viewHolder.search_no_stock_img=(RelativeLayout) convertView
                    .findViewById(R.id.search_no_stock_img);
            viewHolder.search_is_zhiyou_img=(RelativeLayout) convertView
                    .findViewById(R.id.search_is_zhiyou_img);
			convertView.setTag(viewHolder);
		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}
        JSONArray goodsLabels= mList.get(position).goodsLabels;
        // Recycled rows still hold the previous item's label views, so they are cleared before the
        // new ones are added.
        viewHolder.labelBox.removeAllViews();

        // Walks the labels from last to first, so index 0 is added last and drawn on top in the
        // FrameLayout. goodsLabels must be non-null, and each entry must be a JSON object, or the
        // calls on labelItem throw.
        for(int i=goodsLabels.length()-1;i>=0;i--){
            JSONObject labelItem=goodsLabels.optJSONObject(i);
            View groupView = mInflater.inflate(R.layout.label_item, null);

            ImageView label_img=(ImageView)groupView.findViewById(R.id.label_img);
            TextView zhiyoujia = (TextView) groupView
                    .findViewById(R.id.zhiyoujia);
            TextView zitijia = (TextView) groupView
                    .findViewById(R.id.zitijia);
            // Only labelType 0 shows the two price texts at 14sp. Other types hide them and show
            // just the label image.
            if(labelItem.optInt("labelType")==0){
                zhiyoujia.setVisibility(View.VISIBLE);
                zitijia.setVisibility(View.VISIBLE);
                zhiyoujia.setTextSize(14);
                zitijia.setTextSize(14);


                 zhiyoujia.setText(Html.fromHtml(labelItem.optString("priceOverseaVATTheir")));
                 zitijia.setText(Html.fromHtml(labelItem.optString("priceAppTheir")));
            }else{
                zhiyoujia.setVisibility(View.GONE);
                zitijia.setVisibility(View.GONE);
            }
            Picasso.with(context).load(labelItem.optString("labelImg")).into(label_img);

            viewHolder.labelBox.addView(groupView);

        }
		if(mList.get(position).country!=null){
			viewHolder.countryName.setText(mList.get(position).country.optString("cnName")+"品牌");
			Picasso.with(context).load(mList.get(position).country.optString("logo")).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.countryImg);
		}
        // Cleared each time because recycled rows keep the previous item's tags, and the cart icon
        // is always hidden here.
        viewHolder.pro_tags.removeAllViews();
        viewHolder.tradeCart.setVisibility(View.GONE);

        if(mList.get(position).promotionTags!=null){
            JSONArray newArr;
            // At most three promotion tags are shown. For example, five tags are copied into a new
            // array as entries 0 to 2, while two tags use the original array as is.
            if(mList.get(position).promotionTags.length()>3){
                  newArr=new JSONArray();
                    for(int i=0;i<3;i++){
                        try {
                            newArr.put(i,mList.get(position).promotionTags.optJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
            }else{
                 newArr=mList.get(position).promotionTags;
            }

            try {
                UiUtils.addTag(context,viewHolder.pro_tags,newArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The sold-out overlay is hidden only when stock is positive and dropFlag is not 1.
        // Otherwise one of four pictures is chosen from stockStore and stockStoreWp: both at or
        // below 0, only stockStore above 0, only stockStoreWp above 0, or both above 0. For
        // example, stockStore 3 with stockStoreWp 0 picks the second picture.
        if( mList.get(position).stock > 0&&mList.get(cartId).dropFlag!=1){
            viewHolder.search_no_stock_img.setVisibility(View.GONE);
         }else{
            viewHolder.search_no_stock_img.setVisibility(View.VISIBLE);
          if(mList.get(position).stockStore <= 0&&mList.get(position).stockStoreWp <= 0){
              viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_qiangguang);
          }else if(mList.get(position).stockStore > 0&&mList.get(position).stockStoreWp<=0){
              viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkang);
          }else if(mList.get(position).stockStore <= 0&&mList.get(position).stockStoreWp>0){
              viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinxiang);
          }else{
              viewHolder.no_stock_pic.setImageResource(R.drawable.pic_middle_xinkangxinxiang);
          }
        }
        if(mList.get(position).overseaFlag==1){//判断是否为直邮商品
            viewHolder.search_is_zhiyou_img.setVisibility(View.VISIBLE);
			// Within the direct-mail badge, dutyFreeFlag 1 picks the duty-free variant of the
			// large tag.
			if(mList.get(position).dutyFreeFlag == 1) {
				viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyoubaoshui_large);
			}else{
				viewHolder.zhiyou_img.setImageResource(R.drawable.tag_zhiyou_large);
			}
		}else{
            viewHolder.search_is_zhiyou_img.setVisibility(View.GONE);
		}

        // Resets the strike-through left by a limit-buy row. Only that flag is cleared, and the
        // paint's other flags are kept.
        viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        // Hidden by default so that only the branches below that compute a discount show it.
        viewHolder.discount_box.setVisibility(View.GONE);
        if(mList.get(position).limitBuyFlag==1){//商品是否是限时抢购商品
			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
			// UiUtils.divide's element 0 goes before the dot and element 1 after it, with the
			// fractional part and the currency sign shrunk by nested small tags.
			viewHolder.priceOrigin.setText(Html.fromHtml("原價<small><small>￥</small></small>"+ UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
            viewHolder.priceOrigin.getPaint().setFlags(viewHolder.priceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.priceOrigin.setTextColor(0xFF858585);
			viewHolder.discount_box.setVisibility(View.VISIBLE);
			// The discount is price times ten over originalPrice, to one decimal. For example,
			// price 59 and originalPrice 100 give 5.9.
			viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).price*10/mList.get(position).originalPrice)+"折");
		}else if(mList.get(position).limitBuyFlag==0){//普通商品
			 // Prefixed to the original price only when copywritingEnable is 0; otherwise it stays
			 // empty.
			 String b2bOriginalPrice="";
	         if(mList.get(position).copywritingEnable==0){
	        	 b2bOriginalPrice=mList.get(position).copywritingText+" ";
	         }
			 // b2bOriginalPrice is a string and must parse as a number, or Double.parseDouble
			 // throws. A value of 0 or less hides the original price and shows the price alone.
			 if(Double.parseDouble(mList.get(position).b2bOriginalPrice)<=0){
				 viewHolder.priceOrigin.setVisibility(View.GONE);
				 viewHolder.price.setText(Html
							.fromHtml(UiUtils.divide(mList.get(position).price)[0]
									+ "."
									+ "<small><small>"
									+ UiUtils.divide(mList.get(position).price)[1]
									+ "</small></small>"));
			 }else{
				 viewHolder.priceOrigin.setVisibility(View.VISIBLE);
				 viewHolder.priceOrigin.setText(Html
						 .fromHtml(b2bOriginalPrice+" <small><small>￥</small></small>"
								 + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[0]
								 + "."
								 + "<small><small>"
								 + UiUtils.divide(Double.parseDouble(mList.get(position).b2bOriginalPrice))[1]
								 + "</small></small>"));
						viewHolder.price.setText(Html
								.fromHtml(UiUtils.divide(mList.get(position).price)[0]
										+ "."
										+ "<small><small>"
										+ UiUtils.divide(mList.get(position).price)[1]
										+ "</small></small>"));
						
			            viewHolder.discount_box.setVisibility(View.VISIBLE);
			            // Same discount formula as the limit-buy branch, but over the parsed
			            // b2bOriginalPrice. The original price is not struck through here because
			            // the flag was cleared above.
			            viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).price*10/Double.parseDouble(mList.get(position).b2bOriginalPrice))+"折");
			            viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			        
			 }
		}else if(mList.get(position).limitBuyFlag==2){
			viewHolder.priceOrigin.setVisibility(View.VISIBLE);
			viewHolder.priceOrigin.setText(Html.fromHtml("搶購價 <small><small>￥</small></small>"+ UiUtils.divide(mList.get(position).originalPrice)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).originalPrice)[1]+"</small></small>"));
			viewHolder.price.setText(Html.fromHtml(UiUtils.divide(mList.get(position).price)[0]+"."+"<small><small>"+UiUtils.divide(mList.get(position).price)[1]+"</small></small>"));
            viewHolder.priceOrigin.setTextColor(0xFFF3A147);
			// For this branch the discount box stays hidden, even though its text is still set on
			// the next line.
			viewHolder.discount_box.setVisibility(View.GONE);
			viewHolder.discount_box.setText(String.format("%.1f",mList.get(position).originalPrice*10/mList.get(position).price)+"折");
		}
		// Resets the image to a local drawable before the Picasso load, so a recycled row does not
		// keep showing the previous product while the new one loads.
		viewHolder.tradeImg.setImageResource(R.drawable.testtrade);
		String url = mList.get(position).tradeImg;
		Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.tradeImg);
		viewHolder.introduce.setText(mList.get(position).tradeTitle);
		if(isCanClick){
			viewHolder.bg_box.setBackgroundResource(R.drawable.item_click_bg);
			viewHolder.bg_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				   double price=mList.get(cartId).price;	 
				   // The price is truncated to an int for the analytics call, so 59.9 is reported
				   // as 59.
				   TCAgent.onViewItem(mList.get(cartId).trade_id+"", "商品", mList.get(cartId).tradeTitle, (int) price);
					Intent intent = new Intent(context, ProDetail.class);
					Bundle bundle = new Bundle();
					// The detail screen gets only the trade id, as a string under proData.
					bundle.putString("proData", mList.get(cartId).trade_id + "");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		

		}else{
			viewHolder.bg_box.setBackgroundColor(Color.WHITE);
			// Removes any listener left on a recycled row from a time when clicks were enabled.
			viewHolder.bg_box.setOnClickListener(null);
		  }
		return convertView;
	}

	
	/**
	 * Only rows bound after this call pick up the new value, because rows already shown keep their
	 * listener and background until getView runs for them again.
	 */
	public void  setItemBg(Boolean canClick){
		isCanClick=canClick;
	}
	/**
	 * Holds the views found once per inflated row, stored as the row's tag so rebinding skips
	 * findViewById.
	 */
	private static class ViewHolder {
		public ImageView tradeImg;
		public ImageView countryImg;
		public ImageView tradeCart;
        public TextView countryName;
        public TextView introduce;
        public TextView discount_box;
        public TextView price;
        public TextView priceOrigin;
        public TagLayout pro_tags;
        public FrameLayout labelBox;
        public ImageView no_stock_pic;
        public ImageView zhiyou_img;
        public LinearLayout bg_box;
        public RelativeLayout search_no_stock_img;
        public RelativeLayout search_is_zhiyou_img;
	}
}
