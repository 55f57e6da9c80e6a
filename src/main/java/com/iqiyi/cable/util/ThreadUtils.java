/*
 * Runs background tasks on a thread pool taken lazily from the initializer on the first execute
 * call, and posts UI tasks to a main-looper handler; Default is one pool the initializer can
 * return.
 */
package com.iqiyi.cable.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.iqiyi.cable.CableInitializer;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {
	private static Handler sUIHandler = new Handler(Looper.getMainLooper());

	private static volatile CableInitializer.IThreadPool sThreadPool;

	/**
	 * Double-checked locking on the volatile field means concurrent first calls ask the
	 * initializer for a pool just once.
	 */
	private static CableInitializer.IThreadPool getImpl() {
		if (sThreadPool == null) {
			synchronized (ThreadUtils.class) {
				if (sThreadPool == null) {
					sThreadPool = CableInitializer.getInitializer().initThreadPool();
				}
			}
		}

		return sThreadPool;
	}

	private ThreadUtils() {}

	public static void execute(Runnable runnable, String tag) {
		getImpl().execute(runnable, tag);
	}

	public static void runOnUiThread(Runnable runnable) {
		sUIHandler.post(runnable);
	}

	public static class Default implements CableInitializer.IThreadPool {
		private final AtomicInteger index = new AtomicInteger(1);

		/**
		 * Zero core threads with a SynchronousQueue hand each task straight to an idle or new
		 * thread, and idle threads end after 60 seconds.
		 */
		private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(@NonNull Runnable r) {
				return new Thread(r, "ThreadUtils.Default#" + index.getAndIncrement());
			}
		}, new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				// A rejected task is only logged and never runs.
				LogUtils.w("ThreadPool", "rejectedExecution");
			}
		});

		@Override
		public void execute(Runnable runnable, String tag) {
			// The tag is not used by this pool.
			executor.execute(runnable);
		}
	}
}
