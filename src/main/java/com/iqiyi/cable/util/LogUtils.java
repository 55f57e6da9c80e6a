package com.iqiyi.cable.util;

import android.util.Log;

import com.iqiyi.cable.Cable;
import com.iqiyi.cable.CableInitializer;

public class LogUtils {

	private static volatile CableInitializer.ILog sLog;

	/**
	 * The log is taken once, on first use, from the initializer in force then.
	 */
	private static CableInitializer.ILog getImpl() {
		if (sLog == null) {
			synchronized (LogUtils.class) {
				if (sLog == null) {
					sLog = CableInitializer.getInitializer().initLog();
				}
			}
		}

		return sLog;
	}

	private LogUtils() {}

	public static void d(String tag, String format, Object... args) {
		if (Cable.isDebug()) {
			getImpl().d(tag, format(format, args));
		}
	}

	public static void w(String tag, String format, Object... args) {
		getImpl().w(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		getImpl().e(tag, format(format, args));
	}

	/**
	 * A message with no args is already built and is not formatted.
	 */
	private static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	public static class Default implements CableInitializer.ILog {

		@Override
		public void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		@Override
		public void w(String tag, String msg) {
			Log.w(tag, msg);
		}

		@Override
		public void e(String tag, String msg) {
			Log.e(tag, msg);
		}
	}
}
