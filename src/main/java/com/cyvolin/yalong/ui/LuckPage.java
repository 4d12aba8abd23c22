package com.cyvolin.yalong.ui;

import android.app.Activity;

// Not written yet: the issue of its jobs replaces this placeholder.
public class LuckPage extends Activity {
	public static void showProgress() {
	}

	public static void hideProgress() {
	}

	public static void luckSuccess(String msg, int id) {
	}
}
