/*
 * Plain holder for one coupon. The money, condition and two time fields are Strings, so arithmetic
 * or date checks need parsing first.
 */
package com.cyvolin.yalong.bean;

// 优惠券Bean
public class CouponBean {
    public int id;
    public int coupon_id;// 优惠券id
    public int used_num;// 有多少人使用过
    public int type;
    public int flag;
    public int pointer;
    public String name;
    public String money;
    public String condition;
    public String stamper;
    public String description;
    public String validTime;
    public String invalidTime;
    public int not_used_num;
}
