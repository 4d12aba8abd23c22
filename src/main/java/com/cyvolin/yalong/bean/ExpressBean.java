/*
 * Holds one text message and its time string, both null until set.
 */
package com.cyvolin.yalong.bean;

// 物流Bean
public class ExpressBean {
    public String message;
    public String time;
}
