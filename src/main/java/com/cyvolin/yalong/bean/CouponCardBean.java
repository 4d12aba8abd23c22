/*
 * Plain holder for one card; savePercent is a double, and isUsed starts false.
 */
package com.cyvolin.yalong.bean;

// 优惠卡Bean
public class CouponCardBean {
    public int id;
    public double savePercent;
    public String validTime;
    public boolean isUsed;
    public String content;
}
