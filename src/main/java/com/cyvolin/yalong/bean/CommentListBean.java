/*
 * Holds one user comment; commentImages keeps a raw JSONArray rather than parsed objects.
 */
package com.cyvolin.yalong.bean;

import org.json.JSONArray;

public class CommentListBean {
    public String headPortrait;
    public String username;
    public int stars;
    public String content;
    public String createTime;
    public JSONArray commentImages;


    public String proDetailRealImgUrl;
}
