/*
 * Plain holder pairing a first-level category id with its name.
 */
package com.cyvolin.yalong.bean;

// 一级分类Bean
public class FirstClassBean {
	public int first_class_id;
	public String first_class_name;
}
