/*
 * Plain holder for one record. Unlike ExtractBean, orderId here is a String, and this class adds
 * the carrier and logisticNum fields.
 */
package com.cyvolin.yalong.bean;

// 物流Bean
public class LogisticBean {
    public int status;
    public int dealType;
    public String statue;
    public String remark;
    public String orderId;
    public String refundMoney;
    public String time;
    public String carrier;
    public String logisticNum;
    public String tradeImg;
    public String tradeTitle;
}
