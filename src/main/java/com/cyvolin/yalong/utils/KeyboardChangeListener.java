package com.cyvolin.yalong.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard of an Activity's window shows or hides. It watches the layouts of
 * the window's content view and compares the visible part of the window with the whole window.
 * It stays registered for the life of the window, so the caller need not keep the instance.
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface KeyBoardListener {
		/**
		 * @param isShow         true when the keyboard has just shown, false when it has hidden
		 * @param keyboardHeight height in px of the part of the window the keyboard covers; 0
		 *                       when hidden
		 */
		void onKeyboardChange(boolean isShow, int keyboardHeight);
	}

	private View mContentView;
	private KeyBoardListener mKeyBoardListener;
	/**
	 * Last state reported, so a layout that does not change it reports nothing.
	 */
	private boolean mShowing = false;

	public KeyboardChangeListener(Activity activity) {
		mContentView = activity.findViewById(android.R.id.content);
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
		this.mKeyBoardListener = keyBoardListener;
	}

	@Override
	public void onGlobalLayout() {
		int windowHeight = mContentView.getRootView().getHeight();
		// Before the first layout there is nothing to compare.
		if (windowHeight == 0) {
			return;
		}
		Rect visible = new Rect();
		mContentView.getWindowVisibleDisplayFrame(visible);
		// The part of the window below the visible frame: the keyboard, or only the navigation
		// bar when it is hidden. More than a quarter of the window counts as the keyboard.
		int coveredHeight = windowHeight - visible.bottom;
		boolean isShow = coveredHeight > windowHeight / 4;
		if (isShow != mShowing) {
			mShowing = isShow;
			if (mKeyBoardListener != null) {
				mKeyBoardListener.onKeyboardChange(isShow, isShow ? coveredHeight : 0);
			}
		}
	}
}
