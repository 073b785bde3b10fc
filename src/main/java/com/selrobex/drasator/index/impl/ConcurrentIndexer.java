package com.selrobex.drasator.index.impl;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Indexer;

import java.util.List;
import java.util.concurrent.Callable;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>A collection of {@link com.selrobex.drasator.index.Indexer} which are updated concurrently.</p>
 */
public final class ConcurrentIndexer<E> implements IndexUpdater<E> {

	/**
	 * The collection of {@link com.selrobex.drasator.index.Indexer} which should be updated concurrently
	 */
	private final List<CallableUpdater> mUpdaters;

	/**
	 * The actual execution service
	 */
	private final ExecutionGroup mExecutionGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

	/**
	 * {@link com.selrobex.common.cancellation.CancelCheck}
	 */
	private final CancelCheck mCancelCheck;

	/**
	 * One CallableUpdater is created per indexer, in iteration order. With an empty iterable,
	 * value() does nothing, flush() and values() run no tasks, and size() throws
	 * IndexOutOfBoundsException.
	 */
	public ConcurrentIndexer(final Iterable<? extends Indexer<E, ?>> theBuilders, final CancelCheck theCancelCheck) {
		mCancelCheck = theCancelCheck;
		mUpdaters = Lists.newArrayList();
		for (Indexer<E, ?> aBuilder : theBuilders) {
			mUpdaters.add(new CallableUpdater(aBuilder));
		}
	}

	@Override
	public IndexUpdateFunction<E> getUpdateFunction() {
		// Returns the existing value, so an update through this function keeps the old entry.
		return (vOld, vNew) -> vOld;
	}

	@Override
	public IndexUpdater.Result value(final E theValue) throws IndexException {
		// Passes a null update function; the two-argument overload never reads it.
		return value(theValue, null);
	}

	@Override
	public synchronized IndexUpdater.Result value(final E theQuad, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
		mCancelCheck.check();

		// Single values go to each indexer in turn on the caller's thread, not through the
		// execution group.
		for (CallableUpdater aIndexBuilder : mUpdaters) {
			aIndexBuilder.mBuilder.value(theQuad);
		}

		return null;
	}

	@Override
	public IndexUpdater<E> listener(final IndexListener<E> theListener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void flush() throws IndexException {
		mCancelCheck.check();
		try {
			for (CallableUpdater aIndexBuilder : mUpdaters) {
				// Adds one finish task per indexer; executeAndWait() runs them concurrently and
				// blocks until all are done. Any failure surfaces as IndexException.
				mExecutionGroup.add(aIndexBuilder.build());
			}

			mExecutionGroup.executeAndWait();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Update all the indexers with the contents of the specified buffer, usually, but not necessarily, sorted
	 *
	 * @param theBuffer
	 * @throws IndexException
	 */
	@Override
	public synchronized void values(BufferList<E> theBuffer) throws IndexException {
		mCancelCheck.check();
		try {
			for (CallableUpdater aIndexBuilder : mUpdaters) {
				// Every task reads the same buffer concurrently, so it must stay unchanged until
				// executeAndWait() returns.
				mExecutionGroup.add(aIndexBuilder.copyData(theBuffer));
			}

			mExecutionGroup.executeAndWait();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Calls {@link #flush()}
	 *
	 * @throws IndexException
	 */
	@Override
	public void finish() throws IndexException {
		flush();
	}

	@Override
	public long size() {
		// Reports only the first indexer's size, which holds only if every indexer receives the
		// same values.
		return mUpdaters.get(0).mBuilder.size();
	}

	/**
	 * An individual unit of execution for the {@link Indexer}
	 */
	private class CallableUpdater {

		/**
		 * The actual builder
		 */
		private final Indexer<E, ?> mBuilder;

		/**
		 * Construct a new {@link CallableUpdater} for the specified {@link Indexer}
		 * @param theTernaryBuilder
		 */
		private CallableUpdater(final Indexer<E, ?> theTernaryBuilder) {
			mBuilder = theTernaryBuilder;
		}

		/**
		 * Copy the data into the index
		 * @param theBuffer {@link BufferList}
		 * @return {@link Callable}
		 */
		Callable<Void> copyData(final BufferList<E> theBuffer) {
			// Nothing is written here; the work runs only when the execution group executes the
			// task.
			return () -> {
                mBuilder.values(theBuffer);
                return null;
            };
		}

		/**
		 * Finish the index we're writing to
		 * @return {@link Callable}
		 */
		Callable<Void> build() {
			return () -> {
                mBuilder.finish();
                return null;
            };
		}
	}
}
