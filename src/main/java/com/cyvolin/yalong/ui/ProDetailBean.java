/*
 * Public-field record; ProDetailPromotion fills its three promotion text fields.
 */
package com.cyvolin.yalong.ui;

public class ProDetailBean {
	public String promotionId,saleTagName,tagName,storeId,address;
	public int isDefault;
}
