/*
 * Plain holder for one ordered goods line; canSaleAfter starts false until set.
 */
package com.cyvolin.yalong.bean;

// 订单详情 Bean
public class OrderDetailBean {
	public int proQuantity;
	public int goodinfoId;
	public String proTitle;
	public String proUrl;
	public double proPrice;
	public String goodData;
	public String warehouseName;
	public boolean canSaleAfter;
}
