/*
 * Plain holder for one county record; each field keeps Java's default until set.
 */
package com.cyvolin.yalong.bean;

// 县 Bean
public class CountyBean {
	public int id;
	public String name;
	public String code;
	public String city_code;
}
