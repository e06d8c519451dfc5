/*
 * Three static helpers pass a message to android.util.Log at debug, info or error level under
 * Common.APP_TAG, each checking BuildConfig.DEBUG before logging.
 */
package jp.mideren.sinchan2.util;

import android.util.Log;

import jp.mideren.sinchan2.BuildConfig;
import jp.mideren.sinchan2.common.Common;

/**
 * ログ出力クラス。デバッグビルドのときのみ出力する。
 */
public final class Logger {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private Logger() {
	}

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(Common.APP_TAG, msg);
		}
	}

	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(Common.APP_TAG, msg);
		}
	}

	public static void e(String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(Common.APP_TAG, msg);
		}
	}
}
