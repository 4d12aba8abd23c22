/*
 * Holds one goods item's detail with no logic. Prices are doubles except the String
 * b2bOriginalPrice, stock and flags are ints, and tags, labels and country stay raw org.json
 * values.
 */
package com.cyvolin.yalong.bean;

import org.json.JSONArray;
import org.json.JSONObject;

// 官方同款 详情 Bean
public class OfficialDetailBean {
	public String trade_title;
	public String trade_img;
	public int trade_id;
	public double trade_price;
	public double originalPrice;
	public String b2bOriginalPrice;
	public int stock;
	public int limitStatus;
	public int dutyFreeFlag;
	public JSONArray promotionTags;
	public int copywritingEnable;
	public int limitBuyFlag;
	public JSONObject country;
	public int overseaFlag;
	public String copywritingText;
	public JSONArray goodsLabels;
	public int stockStore;
	public int stockStoreWp;
	public int stockStoreBh;
}
