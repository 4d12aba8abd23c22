/*
 * Plain holder for one trade item's price, title, image, warehouse name and count.
 */
package com.cyvolin.yalong.bean;

public class ConfirmOrderByselfBean {
	public double trade_price;
	public String trade_title;
	public String trade_img;
	public String warehouseName;
	public int trade_num;
	public int isActivity;
}
