/*
 * Plain holder for one draw entry. The luckDrawInfos field keeps raw JSON, and nowTime is a long
 * while openTime and lastObtainTime are Strings.
 */
package com.cyvolin.yalong.bean;

import org.json.JSONArray;

// 抽奖Bean
public class LuckBean {
    public int id;
    public int status;
    public String title;
    public String subTitle;
    public int joinCount;
    public long nowTime;
    public String imgpath;
    public int hasCount;
    public String lastObtainTime;
    public String number;
    public JSONArray luckDrawInfos;
    public String openTime;
}
