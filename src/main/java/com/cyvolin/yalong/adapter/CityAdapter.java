/*
 * Lists city names, and tapping a row saves that city's code and name into the userInfo
 * preferences before opening SelectCounty. Rows are recycled through a ViewHolder stored as the
 * view's tag.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.CityBean;
import com.cyvolin.yalong.ui.SelectCounty;

import java.util.List;

public class CityAdapter extends BaseAdapter {
    Context context;
    private StringBuilder response;
    private String baseUrl;
    private int userId = -1;
    private String token = "";
    final private int default_realname_num = 1;
    private int change_num;
    private int wait_change_num;

    private List<CityBean> mList;
    private LayoutInflater mInflater;

    private boolean isFirstTime;

    public CityAdapter(Context context, List<CityBean> data, ListView listView) {
        this.context = context;
        // The base URL is read from the string resources when the adapter is built.
        this.baseUrl = context.getResources().getString(R.string.baseurl);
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


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.city_item, null);
            viewHolder.city_text = (TextView) convertView
                    .findViewById(R.id.city_text);
            viewHolder.city_item = (RelativeLayout) convertView
                    .findViewById(R.id.city_item_id);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }
        viewHolder.city_text.setText(mList.get(position).name);
        // A new listener is set on every bind, so a recycled row always acts on the position it
        // currently shows.
        viewHolder.city_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            SharedPreferences myPre = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPre.edit();
            editor.putString("cityCode",mList.get(position).code);
            editor.putString("city",mList.get(position).name);
            // commit writes synchronously, so the cityCode and city values are stored before
            // SelectCounty starts. The intent carries no extras, and the city is passed only
            // through these preferences.
            editor.commit();

                Intent intent = new Intent(context,SelectCounty.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches the row container and its text view so each recycled row skips the lookups.
     */
    private static class ViewHolder {

        public RelativeLayout city_item;
        public TextView city_text;
    }
}
