/*
 * Wraps android.util.Log behind one tag and a level filter. Every public method routes to log,
 * which drops levels below Consts.LOG_LEVEL and appends the stack trace of any throwable.
 */
package uk.gov.selrara.android.utils;

import android.util.Log;

import uk.gov.selrara.android.Consts;

/**
 * Static logger with one tag for the whole app. Messages below Consts.LOG_LEVEL are dropped.
 * Any object can be logged (its String.valueOf is written), and no Context is needed, so it can
 * be used from static initializers.
 */
public final class QLog {

	private static final String TAG = "SelraRa";

	private QLog() {
	}

	/** True when debug messages are written. */
	public static boolean isDebug() {
		// Lets callers test the level before building a message that would be dropped.
		return Consts.LOG_LEVEL <= Log.DEBUG;
	}

	public static void v(Object msg) {
		log(Log.VERBOSE, msg, null);
	}

	public static void d(Object msg) {
		log(Log.DEBUG, msg, null);
	}

	public static void i(Object msg) {
		log(Log.INFO, msg, null);
	}

	public static void w(Object msg) {
		log(Log.WARN, msg, null);
	}

	public static void w(Object msg, Throwable t) {
		log(Log.WARN, msg, t);
	}

	public static void e(Object msg) {
		log(Log.ERROR, msg, null);
	}

	public static void e(Object msg, Throwable t) {
		log(Log.ERROR, msg, t);
	}

	private static void log(int level, Object msg, Throwable t) {
		if (level < Consts.LOG_LEVEL) {
			return;
		}
		String text = String.valueOf(msg);
		if (t != null) {
			// The trace is folded into the text because Log.println takes no throwable argument.
			text = text + '\n' + Log.getStackTraceString(t);
		}
		Log.println(level, TAG, text);
	}
}
