/*
 * Binds each product comment to a recycled row that shows the avatar, user name, text, star rating
 * and the first attached picture, using Picasso for the images. Rows are inflated once and then
 * reused through a ViewHolder kept in the view's tag, so every call to getView has to reset each
 * widget for the current comment. Tapping any row opens CommentCenter for the product given to the
 * constructor, not for the tapped comment.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CommentListBean;
import com.cyvolin.yalong.ui.CommentCenter;
import com.cyvolin.yalong.utils.CircleImageView;

import java.util.List;

public class ProComAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Product id sent with every row tap, so all rows open the same comment screen.
	 */
	private String proId;
	int layoutId;

	private List<CommentListBean> mList;
	private LayoutInflater mInflater;

	public static String[] URLS;

	public ProComAdapter(Context pContext, List<CommentListBean> pList,
			String proId) {
		this.mContext = pContext;
		this.proId = proId;
		mList = pList;
		mInflater = LayoutInflater.from(pContext);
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

	// 实例化布局
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// widgets are looked up once; otherwise the cached holder is reused.
		if (convertView == null) {
			// 初始化每个条目布局的控件的引用
			viewHolder = new ViewHolder();
			// 初始化视图元素布局
			convertView = mInflater.inflate(R.layout.pro_com_item, null);
			// 初始化详情页评价头像
			viewHolder.com_header_img = (CircleImageView) convertView
					.findViewById(R.id.com_header_img);
			// 初始化评价用户
			viewHolder.com_name = (TextView) convertView
					.findViewById(R.id.com_name);
			// 初始化文字评价
			viewHolder.com_text = (TextView) convertView
					.findViewById(R.id.com_text);
			// 初始化图片评价
			viewHolder.com_img = (ImageView) convertView
					.findViewById(R.id.com_img);
			// 初始化评价星级
			viewHolder.com_star = (RatingBar) convertView
					.findViewById(R.id.com_star);
			// 初始化评论布局，用于单击跳转
			viewHolder.com_item_box = (LinearLayout) convertView
					.findViewById(R.id.com_item_box);

			// 填充视图
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 文字评价用户头像
		if (mList.get(position).headPortrait.equals("null")
				|| mList.get(position).headPortrait.equals("")) {
			// Cancelling first stops a Picasso load still pending for this recycled row's earlier
			// comment from later replacing the default avatar.
			Picasso.with(mContext).cancelRequest(viewHolder.com_header_img);
			viewHolder.com_header_img
					.setImageResource(R.drawable.morentouxiang2);
		} else {
			// The placeholder fills the avatar while the load runs, so a recycled row never shows
			// the previous user's face.
			Picasso.with(mContext)
					.load(mList.get(position).headPortrait)
					.placeholder(R.drawable.zheng_zhangwei)
					.into(viewHolder.com_header_img);
		}

		// 文字评价的星级
		viewHolder.com_star.setRating(mList.get(position).stars / 20);

		// 文字评价用户名
		viewHolder.com_name.setText(mList.get(position).username);
		// 文字评价
		viewHolder.com_text.setText(mList.get(position).content);
		// 文字评价的图片
		if (mList.get(position).commentImages.length() > 0) {
			// 显示评价图片控件
			viewHolder.com_img.setVisibility(View.VISIBLE);
			// 文字评价的图片
			Picasso.with(mContext)
					.load(mList.get(position).commentImages.optJSONObject(0)
							.optString("image"))
					.placeholder(R.drawable.zheng_zhangwei)
					.into(viewHolder.com_img);
		} else {
			// Must be reset to GONE because a recycled row may still be visible from a comment
			// that had a picture.
			viewHolder.com_img.setVisibility(View.GONE);
		}
		// The listener is set again on each bind; it opens CommentCenter with the product id and
		// does not use the position.
		viewHolder.com_item_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, CommentCenter.class);
				intent.putExtra("pro_id", proId);
				mContext.startActivity(intent);

			}
		});
		

		// 返回视图
		return convertView;
	}

	/**
	 * 存放控件
	 */
	class ViewHolder {

		// 评论头像
		public CircleImageView com_header_img;
		// 评论用户
		public TextView com_name;
		// 评论文字
		public TextView com_text;
		// 评论图片
		public ImageView com_img;
		// 整个评论区域
		public LinearLayout com_item_box;
		// 评论星级
		public RatingBar com_star;

	}

}
