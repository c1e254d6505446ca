/*
 * Runs render work on a cached thread pool. addTask hands any Runnable to the executor, which
 * reuses an idle thread or starts a new one. shutdown refuses new tasks, while tasks already
 * accepted still run. Task wraps a unit of work so that run calls doRun and then exactly one of
 * onSuccess or onFailure, all on the same pool thread, and records the failure text before
 * onFailure is called.
 */
package com.zalnolia.emp.render;

import com.zalnolia.emp.tool.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The render's task pool: each added task runs on a pool thread as soon as one is free; a new
 * thread is started when none is, so a task waiting on another never starves it.
 */
public class EMPThreadPool {

	/**
	 * Priority given to long offline and download jobs.
	 */
	public static int priorityLimit = 10;

	/**
	 * A cached pool has no upper limit on threads; idle threads are reclaimed after a timeout, so
	 * a burst of tasks can briefly create many threads.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void addTask(Runnable task) {
		executor.execute(task);
	}

	public void shutdown() {
		executor.shutdown();
	}

	/**
	 * A pool task: doRun runs on a pool thread, then onSuccess; when doRun throws, the error
	 * message is kept for getErrorMessage and onFailure is called instead.
	 */
	public static abstract class Task implements Runnable {

		private final int priority;

		/**
		 * Volatile so that a setStop call from another thread is seen by the pool thread that
		 * polls isStop inside doRun.
		 */
		private volatile boolean stop = false;

		/**
		 * Written by run on the pool thread just before onFailure, so onFailure and later readers
		 * on that thread see it set; it stays null after a successful run.
		 */
		private String errorMessage = null;

		public Task(int priority) {
			this.priority = priority;
		}

		public abstract void doRun() throws Exception;

		public void onSuccess() {
		}

		public void onFailure() {
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public boolean isStop() {
			return stop;
		}

		/**
		 * A stopped task's requests give up at their next check.
		 */
		public void setStop(boolean stop) {
			this.stop = stop;
		}

		@Override
		public final void run() {
			boolean success = false;
			// Throwable is caught, not just Exception, so even an Error ends in onFailure instead
			// of escaping into the executor.
			try {
				doRun();
				success = true;
			} catch (Throwable e) {
				// Falls back to toString when there is no message, so an exception without a
				// message still leaves its class name here instead of null.
				errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				Utils.printException(e);
			}
			// The callbacks run in their own try block, so an exception thrown by onSuccess or
			// onFailure is only logged and never reaches the pool thread.
			try {
				if (success) {
					onSuccess();
				} else {
					onFailure();
				}
			} catch (Throwable e) {
				Utils.printException(e);
			}
		}
	}
}
