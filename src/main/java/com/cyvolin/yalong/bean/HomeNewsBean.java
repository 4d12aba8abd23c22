/*
 * Holds one home-screen block, with no logic: raw JSON arrays for its contents plus display
 * fields.
 */
package com.cyvolin.yalong.bean;

import android.graphics.Bitmap;

import java.util.List;

import org.json.JSONArray;

// 消息类Bean
public class HomeNewsBean {
	public String backupImg;
	public String title;
	public String subTitle;
	public JSONArray templates;
	public JSONArray goodsForD;
	public JSONArray bannerList;
	public JSONArray goodsLabels;
	public long nowTime;

    // 模板“精选商品”展示用
    public String ModelDTitle;
    public String ModelDImgUrl;
    public double ModelDPrice;
    public int ModelDId;
    /**
     * This list holds SearchBean objects directly, unlike the JSONArray fields above, which keep
     * raw JSON.
     */
    public List<SearchBean> newsBeanReMaiList;
    public String imgUrl;
    public int iconType;
    public int lastTimesFlag;
    public int timesId;
    public long beginTime;
    public long endTime;
    public boolean isUpFinish;
    public boolean isAddEvaImg;
    public boolean isAddmore;
    /**
     * This is a String despite the name, so its unset state is null, not false.
     */
    public String isTitle;
    public int templateId;
    public String templateNo;
    public String proDetailRealImgUrl;
    public String slogan;
    public int page;
    /**
     * Keeps a decoded Bitmap reachable for as long as this bean is referenced.
     */
    public Bitmap imgBitmap;

}
