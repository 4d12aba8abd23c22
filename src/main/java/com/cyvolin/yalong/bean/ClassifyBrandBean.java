/*
 * Plain holder for one brand entry, with public fields and no logic.
 */
package com.cyvolin.yalong.bean;

public class ClassifyBrandBean {
	public String Fpinyin;
	public String brnadImgUrl;
	public String brandName;
	public int brandId;
	public String pinyin;
}
