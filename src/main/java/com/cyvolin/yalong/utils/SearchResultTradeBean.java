/*
 * Plain holder of one search result's integer price, image and title as public fields.
 */
package com.cyvolin.yalong.utils;

public class SearchResultTradeBean {
    public int trade_price;
    public String trade_img;
    public String trade_title;
}
