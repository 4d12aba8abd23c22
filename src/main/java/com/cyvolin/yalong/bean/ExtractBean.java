/*
 * Plain holder for one record with status codes, an order id, amounts and times. The refundMoney
 * and time fields are Strings, not numbers.
 */
package com.cyvolin.yalong.bean;

// 我的提现Bean
public class ExtractBean {

    public int status;
    public int dealType;
    public int orderId;
    public String statue;
    public String remark;
    public String refundMoney;
    public String time;
    public String payWay;
    public String outOrderNo;
    public String tradeImg;
    public String tradeTitle;
    public String validity;
}
