/*
 * Compares full process names to tell whether code runs in a given process or in the app's main
 * one. The current name is found by matching this pid in the running process list and kept in a
 * static field for later calls; isMainProcess does not use it and compares with the package name
 * only.
 */
package com.iqiyi.cable.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/**
 * Process names are full names: the package name for the main process, or
 * {@code <package>:<name>} for another.
 */
public class ProcessUtils {

	private static volatile String sCurrentProcessName;

	private ProcessUtils() {}

	public static boolean isCurrentProcess(Context context, String processName) {
		return TextUtils.equals(getCurrentProcessName(context), processName);
	}

	public static boolean isMainProcess(Context context, String processName) {
		return TextUtils.equals(context.getPackageName(), processName);
	}

	private static String getCurrentProcessName(Context context) {
		// If the list is null or has no entry for this pid, the field stays null and the lookup
		// repeats on the next call; TextUtils.equals then matches only a null name.
		if (sCurrentProcessName == null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					if (info.pid == Process.myPid()) {
						sCurrentProcessName = info.processName;
						break;
					}
				}
			}
		}
		return sCurrentProcessName;
	}
}
