/*
 * Holds static helpers for running work on other threads and for formatting the current time.
 * uiThread hops through one shared HandlerThread, which is started when the class loads, and then
 * posts to the main looper. The runnable therefore always runs later on the main thread, even when
 * it is called from the main thread. connThread starts a new thread for each call. Both of them
 * swallow exceptions.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

final class Utils {
	private static final String _THREAD_NAME = "Utils";
	
	private static HandlerThread thread = new HandlerThread(_THREAD_NAME);
	static {
		if (thread == null) {
			thread = new HandlerThread(_THREAD_NAME);
		}
		
		thread.start();
	}
	
	private Utils() {}

	/**
	 * スレッド作成
	 */
	static final void connThread(Runnable runnable) {
		try {
			new Thread(runnable).start();
		} catch (Exception e) {}
	}

	/**
	 * スレッド作成
	 */
	static final void uiThread(final Runnable runnable) {
		try {
			// getLooper blocks until the helper thread's looper is ready, so the first call may
			// wait briefly.
			new Handler(thread.getLooper()).post(new Runnable() {
				public void run() {
					new Handler(Looper.getMainLooper()).post(runnable);
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * 日時
	 */
	@SuppressLint("SimpleDateFormat")
	static final String getDatetime() {
		// The pattern uses the default time zone and locale, with millisecond precision and a
		// 24-hour clock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}	
	
	/**
	 * 日時FORMAT
	 */
	@SuppressLint("SimpleDateFormat")
	static final String getDatetime(String format) {
		// The caller's pattern is used as it is; an invalid pattern makes SimpleDateFormat throw
		// IllegalArgumentException to the caller.
		return new SimpleDateFormat(format).format(new Date());
	}
}
