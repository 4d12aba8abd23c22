/*
 * Holds one purchase entry with no logic, shared by direct purchase and selected cart items. Its
 * list and cartList fields hold more BuyCartBean objects, so one instance can group child entries
 * of the same type. The adapter field carries a CartListAdapter alongside the data.
 */
package com.cyvolin.yalong.bean;

import com.cyvolin.yalong.adapter.CartListAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 立即购买类  及  购物车选中项类  共用此类
 */
public class BuyCartBean {
    public int id;
    public int shipWay;
    public CartListAdapter adapter;
    public List<BuyCartBean> list;
    public JSONObject promotionCart;
    public int limitQty;
    public long beginTime;
    public long endTime;
    public long nowTime;
    public double tax;
    public List<BuyCartBean> cartList;
    public boolean isSeled;
    public boolean isManZeng;
    public int goodsId;
    public int promotionId;
    public double proPrice;
    public int proQuantity;
    public String proTitle;
    public String proUrl;
    public String lack;
    public String zongji;
    public double saveMoney;


    public int dropFlag;
    public int stock;
    public int stockStore;
    public int stockStoreWp;
    public int stockStoreBh;
    public int couponFlag;
    public int overseaFlag;
    public int limitFlag;
    public int dutyFreeFlag;
    public int giftFlag;
    public int limitBuyFlag;
    /**
     * These three fields keep raw org.json values rather than parsed beans, and they stay null
     * until assigned.
     */
    public JSONArray promotionTags;
    public JSONObject promotionTag;
    public JSONArray shoppingCartModel;
}
