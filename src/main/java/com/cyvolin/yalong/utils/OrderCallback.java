package com.cyvolin.yalong.utils;

import android.view.View;

/**
 * Button clicks of the direct-mail order rows (OrderNormalAdapter). The view carries the tags
 * tag_OrderOpWay (the action), tag_OrderId, tag_OrderStatus, tag_OrderPrice and tag_OrderInfo (the
 * list position).
 */
public interface OrderCallback {
	public void click(View v);
}
