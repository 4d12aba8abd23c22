package com.cyvolin.yalong.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Caches inflated views per orientation, shared through getInstance.
 */
public final class ViewCache {

	private static final String TAG = "ViewCache";

	/**
	 * These statics are overwritten by every constructor call. LazyHolder reads them at the first
	 * getInstance, so a ViewCache must be constructed before that call.
	 */
	private static Context context;
	
	private static int viewId;

	private final ExecutorService service;

	private final SparseArray<List<View>> mStack;

	public ViewCache(Context context, int viewId) {
		// A single worker thread runs inflations one at a time, away from the caller.
		this.service = Executors.newSingleThreadExecutor();
		this.mStack = new SparseArray<>(2);
		this.context = context;
		this.viewId = viewId;
	}

	/**
	 * Lazily created shared instance.
	 */
	private static class LazyHolder {
		private static final ViewCache INSTANCE = new ViewCache(context, viewId);
	}

	/**
	 * Single ton.
	 *
	 * @return View cache box.
	 */
	public static ViewCache getInstance() {
		return LazyHolder.INSTANCE;
	}


	/**
	 * @return the cached view if there is any, otherwise null; a new one is prepared either way.
	 */
	@Nullable
	public synchronized View popAndAquire(Configuration config) {
		View ret = null;
		List<View> stack = mStack.get(config.orientation);
		//we will create a new instance for the page after used the existed one
		push(config);
		if (stack != null && stack.size() > 0) {
			ret = stack.remove(stack.size() - 1);
		}
		return ret;
	}

	/**
	 * Prepare the instance in advance.
	 */
	private void push(final Configuration config) {
		service.execute(new Runnable() {
			@Override
			public void run() {
				// The worker thread has no Looper, and views that create a Handler while inflating
				// need one.
				if (Looper.myLooper() == null) Looper.prepare();
				long start = SystemClock.uptimeMillis();
				View cachedVg = View.inflate(context, viewId, null);
				long time = SystemClock.uptimeMillis() - start;
				synchronized (ViewCache.this) {
					List<View> stack = mStack.get(config.orientation);
					if (stack == null) {
						stack = new ArrayList<>();
						mStack.put(config.orientation, stack);
					}
					stack.add(cachedVg);
				}
			}
		});
	}


	/**
	 * Cache one if the same orientation's view is not existed.
	 */
	public void push(Configuration config, boolean onlyNotExist) {
		if (!onlyNotExist || !isInstanceExisted(config)) push(config);
	}

	/**
	 * Push a view instance into the stack if it holds fewer than the max.
	 */
	public synchronized void push(Configuration config, int instanceMax) {
		// A non-positive limit queues nothing. The size check does not count inflations still
		// queued.
		if (instanceMax <= 0) return;
		List<View> stack = mStack.get(config.orientation);
		if (stack == null || stack.size() < instanceMax)
			push(config);
	}

	/**
	 * @return whether a view for the same orientation is cached.
	 */
	public synchronized boolean isInstanceExisted(Configuration config) {
		// A null config counts as nothing cached.
		if (config == null) return false;
		List stack = mStack.get(config.orientation);
		return !(stack == null || stack.size() == 0);
	}
}
