/*
 * Plain holder for one province record's id, name and code.
 */
package com.cyvolin.yalong.bean;

// 省份Bean
public class ProvinceBean {
	public int id;
	public String province;
	public String code;
}
