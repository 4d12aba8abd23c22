package com.cyvolin.yalong.utils;

/**
 * One item of an order, from an entry of the order's "orderGoods".
 */
public class OrderStoreBeanIn {
	/** Image URL ("image"). */
	public String trade_img;
	/** Quantity ("quantity"). */
	public int trade_num;
	/** Unit price ("price"). */
	public double trade_price;
	/** Goods title ("title"). */
	public String trade_title;
	/** Goods id ("goodinfoId"), opened as the product detail. */
	public String goodinfoId;
}
