/*
 * Pairs an item name with its bubble text; both are plain Strings.
 */
package com.cyvolin.yalong.bean;

// 我的界面条目Bean
public class UserItemBean {
	public String itemName;
	public String itemBubble;
}
