/*
 * Plain holder for one identity record; is_default is an int, not a boolean.
 */
package com.cyvolin.yalong.bean;

// 默认实名认证Bean
public class RealNameBean {
    public int real_name_id;
    public String name;
    public String card_num;
    public int is_default;
    public String real_name_allInfo;
}
