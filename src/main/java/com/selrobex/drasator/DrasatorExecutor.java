package com.selrobex.drasator;

import com.selrobex.common.util.concurrent.SharedExecutor;

import java.util.concurrent.Callable;

import shadow.com.google.common.google.common.util.concurrent.ListenableFuture;
import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Loads {@link com.selrobex.common.util.concurrent.SharedExecutor#get()}.
 */
@Singleton
public final class DrasatorExecutor {

	/**
	 * Same as {@link #get get().submit}.
	 */
	public static <T> ListenableFuture<T> execute(final Callable<T> theTask) {
		// Tasks run on the one pool shared with every other user of SharedExecutor, not on a pool
		// of their own.
		return get().submit(theTask);
	}

	/**
	 * Same as {@link #get get().submit}.
	 */
	public static ListenableFuture<?> execute(final Runnable theTask) {
		return get().submit(theTask);
	}

	/**
	 * Returns the singleton shared thread pool.
	 */
	public static ListeningExecutorService get() {
		// No pool is held here. Each call delegates to SharedExecutor, so the Singleton marker
		// carries no state.
		return SharedExecutor.get();
	}
}
