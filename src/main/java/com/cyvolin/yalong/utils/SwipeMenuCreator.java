/*
 * Single-method callback interface that receives a SwipeMenu and returns nothing.
 */
package com.cyvolin.yalong.utils;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
