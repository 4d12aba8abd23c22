/*
 * Wraps a single image URL string, which is null until assigned.
 */
package com.cyvolin.yalong.bean;

// 商品详情图片Bean
public class ProDetailImgBean {
	public String imgUrl;
}
