/*
 * Feeds a sticky-header grid of brands, grouping items under headers keyed by the first character
 * of each item's Fpinyin. getView binds the image, name and tap handler, while getHeaderId and
 * getHeaderView supply the group headers. getPositionForSelection turns a selected letter into a
 * scroll position that accounts for the header rows before it. It counts groups only where
 * consecutive items change Fpinyin, so it relies on the list being ordered by it. A tap stores the
 * brand in preferences and opens BrandDetail.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.ClassifyBrandBean;
import com.cyvolin.yalong.ui.BrandDetail;
import com.cyvolin.yalong.utils.RoundImageView;

import java.util.List;

public class ClassifyBrandAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    Context context;
    private List<ClassifyBrandBean> mList;

    private LayoutInflater mInflater;
    public ClassifyBrandAdapter(Context context, List<ClassifyBrandBean> data) {
        this.context = context;
        this.mList = data;
        this.mInflater = LayoutInflater.from(context);
    }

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

    /**
     * Returns -1 when no item's Fpinyin starts with the selection; each item must have a non-empty
     * Fpinyin.
     */
    public int getPositionForSelection(char selection) {
        String fPinYin = "";
        int num=0;
        for (int index = 0; index <mList.size(); index++) {
            // fPinYin starts empty, so the first item always opens group 1, and each later change
            // of Fpinyin adds one more group.
            if(!fPinYin.equals(mList.get(index).Fpinyin)){
                num++;
                fPinYin=mList.get(index).Fpinyin;
            }
            String Fpinyin = mList.get(index).Fpinyin;
            char first = Fpinyin.toUpperCase().charAt(0);
            if (first == selection) {
                // Adds an offset that grows with the group count, truncated to an int. For
                // example, the first item of the second group at index 5 gives 5 + 2 × 2.6 = 10.2,
                // returned as 10, and index 0 in group 1 gives 2.5, returned as 2.
                return (int) (index+num*(2.4+num*0.1));// 加上已出现的头部标签所占的位置偏移
            }

        }
        return -1;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.brand_item, null);
            viewHolder.brandImg = (RoundImageView) convertView
                    .findViewById(R.id.brand_img);
            viewHolder.marginTop = (LinearLayout) convertView
                    .findViewById(R.id.marginTop);
            viewHolder.classifyBrandItem = (LinearLayout) convertView
                    .findViewById(R.id.classifyBrandItem);

            viewHolder.brandName = (TextView) convertView
                    .findViewById(R.id.brand_name);


            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }
        // The top margin view is shown only for positions 0 to 2 and hidden for all later ones.
        if(position>2){
            viewHolder.marginTop.setVisibility(View.GONE);
        }else{
            viewHolder.marginTop.setVisibility(View.VISIBLE);
        }
          String url=mList.get(position).brnadImgUrl;
            if(url!=null&&!url.equals("")){
                Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(viewHolder.brandImg);
           }else{
                // Cancels any load still pending for this recycled view, so an older image cannot
                // land after the placeholder is set.
                Picasso.with(context).cancelRequest(viewHolder.brandImg);
                viewHolder.brandImg.setImageResource(R.drawable.zheng_zhangwei);
           }
        viewHolder.brandName.setText(mList.get(position).brandName);

        viewHolder.classifyBrandItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = myPre.edit();
                editor.putInt("brandWallId",mList.get(position).brandId);
                editor.putString("brandWallName",mList.get(position).brandName);
                editor.commit();

                // The intent carries no extras; the brand reaches BrandDetail only through the
                // brandWallId and brandWallName preferences committed above.
                Intent intent = new Intent(context, BrandDetail.class);

                context.startActivity(intent);
            }
        });


        return convertView;
    }



    @Override
    public long getHeaderId(int position) {
        // Uses the first character as the header id, so all items whose Fpinyin starts with the
        // same character share one header.
        return mList.get(position).Fpinyin.charAt(0);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder ;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            // Inflated with the parent but not attached, so the header's layout params come from
            // the grid.
            convertView = mInflater.inflate(R.layout.brand_header, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.brand_header_text);

            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder =(HeaderViewHolder)convertView.getTag();
        }
        // The header shows the whole Fpinyin string of the item at that position, not just its
        // first character.
        mHeaderHolder.mTextView.setText(mList.get(position).Fpinyin);
        return convertView;
    }
    public static class HeaderViewHolder {
        public TextView mTextView;
    }
    private static class ViewHolder {
        public RoundImageView brandImg;
        public LinearLayout marginTop;
        public LinearLayout classifyBrandItem;
        public TextView brandName;
    }
}
