package com.cyvolin.yalong.ui;

import android.app.Activity;

// Not written yet: the issue of its jobs replaces this placeholder.
public class CouponPromotionSel extends Activity {
}
