/*
 * Plain holder for one city record; each field keeps Java's default until set.
 */
package com.cyvolin.yalong.bean;

// 城市Bean
public class CityBean {
    public int id;
    public String name;
    public String code;
    public String province_code;
}
