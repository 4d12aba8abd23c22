/*
 * Plain holder for one item with an id, titles, an image URL and a time string.
 */
package com.cyvolin.yalong.bean;

/**
 * 资讯Bean
 */

public class ZiXunBean {
    public int id;
    public String title;
    public String subTitle;
    public String imgUrl;
    public String time;
}
