/*
 * Holds one goods item; goodPrice is a boxed Double and stays null until set.
 */
package com.cyvolin.yalong.bean;

// 评论Bean
public class EvaluateBean {
	public int goodinfoId;
	public Double goodPrice;
	public String trade_img;
	public String trade_title;
	public int quantity;
}
