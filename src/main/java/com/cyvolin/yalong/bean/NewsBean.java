/*
 * Plain holder for one recommended goods entry, with no logic.
 */
package com.cyvolin.yalong.bean;

import org.json.JSONArray;

/**
 * 推荐 Bean、推荐商品 Bean
 */
public class NewsBean {
    public String newsIconUrl;
    public String newsTitle;
    public double price;
    /**
     * Starts as "0.0" instead of null, unlike the same field in SearchBean and OfficialDetailBean,
     * so it is non-null even if never assigned.
     */
    public String b2bOriginalPrice="0.0";
    public int goodId;
    public int stock;
    public String all_message;
    public String copywritingText;
    public int copywritingEnable;
    public int dutyFreeFlag;
    public int overseaFlag;
    public int dropFlag;
    public int stockStore;
    public int stockStoreWp;
    public int stockStoreBh;
    public int limitBuyFlag;
    public JSONArray promotionTags;
    public JSONArray goodsLabels;
}
