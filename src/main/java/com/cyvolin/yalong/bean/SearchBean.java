/*
 * Holds one goods result with prices, stock counts, flags and brand data. The country, goodsLabels
 * and promotionTags fields stay raw org.json values.
 */
package com.cyvolin.yalong.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchBean {
	public double price;
	public String tradeImg;
	public String tradeTitle;
	public int trade_id;
	public String all_message;
	/**
	 * This field is a String, unlike the double price fields, and it is null until set.
	 */
	public String b2bOriginalPrice;
	public JSONObject country;
	public JSONArray goodsLabels;
	public double originalPrice;
	public int limitStatus;
	public JSONArray promotionTags;
	public int dropFlag;
	public int copywritingEnable;
	public String copywritingText;
	public int stock;
	public int dutyFreeFlag;
	public String brand;
	public int brand_id;
	public int overseaFlag;
	public int limitBuyFlag;
	public int stockStore;
	public int stockStoreWp;
	public int stockStoreBh;


}
