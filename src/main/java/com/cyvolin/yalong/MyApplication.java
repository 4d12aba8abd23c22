/*
 * Holds app-wide state that screens share through the Application object: the cart count, the
 * flags for a changed cart and for arriving at the cart from a goods page, and the analytics order
 * kept from order submit until payment. Values are plain fields with getters and setters, held in
 * memory only.
 */
package com.cyvolin.yalong;

import android.app.Application;

import com.tendcloud.tenddata.Order;

/**
 * 全局类，保存购物车数量、购物车是否变化和待支付的统计订单
 */
public class MyApplication extends Application {
    private int allCartNum;          // 购物车商品总数（服务器返回的 total）
    private boolean cartChange;      // 购物车是否有变化，购物车页面据此刷新
    private boolean cartBack;        // 是否从商品详情跳到购物车
    private Order TCOrder;           // 提交订单后保存的统计订单，支付成功时上报

    public int getAllCartNum() {
        return allCartNum;
    }

    public void setAllCartNum(int allCartNum) {
        this.allCartNum = allCartNum;
    }

    public boolean getCartChange() {
        return cartChange;
    }

    public void setCartChange(boolean cartChange) {
        this.cartChange = cartChange;
    }

    public boolean getCartBack() {
        return cartBack;
    }

    public void setCartBack(boolean cartBack) {
        this.cartBack = cartBack;
    }

    public Order getTCOrder() {
        return TCOrder;
    }

    public void setTCOrder(Order TCOrder) {
        this.TCOrder = TCOrder;
    }
}
