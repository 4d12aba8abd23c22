/*
 * Wraps a single String named news, which is null until assigned.
 */
package com.cyvolin.yalong.bean;

public class UpdataBean {
	public String news;

}
