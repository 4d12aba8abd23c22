/*
 * Shows a list of slogans, each with a copy button that puts that slogan's text on the system
 * clipboard as plain text and confirms it with a toast. Rows are inflated once and then reused
 * through a ViewHolder stored in the view's tag.
 */
package com.cyvolin.yalong.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.HomeNewsBean;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapListView;

import java.util.List;

public class ProDetailRealSloganAdapter extends BaseAdapter {
	private List<HomeNewsBean> mList;
	private LayoutInflater mInflater;
	private ClipboardManager mClipboardManager;
    /**
     * Rebuilt on every copy tap, so it holds only the most recent clip.
     */
    private ClipData mClipData;
	private Context mContent;

	class ViewHolder {
		public TextView tvValue;
		public TextView sloganCopy; // 复制
	}

	// 构造BaseAdapter
	public ProDetailRealSloganAdapter(Context pContext, List<HomeNewsBean> pList,
			WrapListView slogan_list) {
		this.mList = pList;
		this.mContent = pContext;
		mInflater = LayoutInflater.from(pContext);
		// The clipboard service is fetched once here and reused by every row's copy button.
		mClipboardManager = (ClipboardManager) pContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	// 获取条目的数量
	@Override
	public int getCount() {
		return mList.size();
	}

	// 获取条目内容对象
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	// 获取条目的id
	@Override
	public long getItemId(int position) {
		return position;
	}

	// 实例化各个条目的布局
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Recycled rows keep their holder, so the slogan text and the listener are set again on
		// every bind.
		if (convertView == null) {
			// 初始化每个条目布局的控件的引用
			viewHolder = new ViewHolder();
			// 初始化视图元素布局
			convertView = mInflater.inflate(R.layout.pro_detail_slogan_item_,
					null);
			// 初始化标语
			viewHolder.tvValue = (TextView) convertView
					.findViewById(R.id.pro_slogan_text);
			// 复制
			viewHolder.sloganCopy = (TextView) convertView
					.findViewById(R.id.sloganCopy);
			// 填充视图
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvValue.setText(mList.get(position).slogan);
		// The listener captures the final position and reads mList when tapped, so it copies
		// whatever slogan is at that index at the time of the tap.
		viewHolder.sloganCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// "Simple test" is only the clip's description label; the copied text is the
				// slogan.
				mClipData = ClipData.newPlainText("Simple test",
						mList.get(position).slogan);
				//文字复制到剪贴板
				mClipboardManager.setPrimaryClip(mClipData);
				//弹出是否复制成功
				UiUtils.showToast(mContent.getApplicationContext(), "複制成功！");
			}
		});
		return convertView;
	}
}
