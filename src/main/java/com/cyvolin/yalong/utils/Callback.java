package com.cyvolin.yalong.utils;

import android.view.View;

import com.cyvolin.yalong.bean.BuyCartBean;

import java.util.List;

/**
 * Row callbacks of the cart lists. CartPromotionAdapter and CartListAdapter pass their clicks here,
 * and the views carry the row's position tags (tag_cartPositionParent, tag_cartPosition).
 */
public interface Callback {
	/** A row's select box was tapped. */
	public void click(View v);

	/** The quantity was changed; tag_cartOpWay holds "dec", "input" or "add". */
	public void cartNumChange(View v);

	/** The row's promotion tag was tapped, to pick another promotion. */
	public void changePromotion(View v);

	/** Called on every bind of a promotion group, so the totals are computed again. */
	public void calForPriceAndNum(List<BuyCartBean> list);

	/** A promotion group's button was tapped; type is the button's label. */
	public void goPromotion(int position, String type);

	/** A swipe-menu item of a row was tapped; tag_cartId holds the menu index. */
	public void cartLeftBox(View v);
}
