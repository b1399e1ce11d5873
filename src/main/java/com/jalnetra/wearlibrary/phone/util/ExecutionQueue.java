package com.jalnetra.wearlibrary.phone.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One background worker that runs its tasks one at a time, in the order they were given.
 */
public class ExecutionQueue implements Executor {
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ExecutionQueue");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Override
	public void execute(Runnable task) {
		executor.execute(task);
	}
}
