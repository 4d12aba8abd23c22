/*
 * Holds one goods entry's prices, stock counts, flags and raw JSON tags, with no logic.
 */
package com.cyvolin.yalong.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectBean {
	/**
	 * This is a boxed Double, so it is null until assigned, and unboxing it to a double before
	 * then throws NullPointerException.
	 */
	public Double collect_price;
	public String collect_img;
	public String collect_title;
	public int goodinfoId;
	public double originalPrice;
	public int sales;
	public int stock;
	public int stockAll;
	public String isStart;
	public String all_message;
	/**
	 * Unlike originalPrice, this price is a String, so it must be parsed before any arithmetic.
	 */
	public String b2bOriginalPrice;
	public int limitBuyFlag;
	public String copywritingText;
	public int copywritingEnable;
	public int limitStatus;
	public int overseaFlag;
	public int dropFlag;
	public int footId;
	public int flag;
	public String footTime;
	public boolean isTimeTitle;
	public JSONArray promotionTags;
	public int virtualStock;
	public int virtualStockAll;
	public int dutyFreeFlag;
	public int timesId;
	public JSONArray goodsLabels;
	public JSONObject country;
	public int stockStore;
	public int stockStoreWp;
	public int stockStoreBh;
}
