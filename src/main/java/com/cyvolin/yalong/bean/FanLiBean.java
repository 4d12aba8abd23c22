/*
 * Plain holder with three String fields, all null until assigned.
 */
package com.cyvolin.yalong.bean;

// 会员优惠Bean
public class FanLiBean {
	public String content;
	public String validTime;
	public String value;
}
