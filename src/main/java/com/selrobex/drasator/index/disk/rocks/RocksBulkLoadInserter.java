/*
 * Feeds values, in index order, into an SST writer and imports the written files into the index on
 * finish. value counts and writes each value and reports it to the listener. flush may be called
 * between values. finish must come last, and it disposes the writer whether or not the import
 * succeeds.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.drasator.starrocks.index.SstIndexWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdaterBase;

/**
 * Writes the sorted values given to it into SST files of a native index and imports them into the index when
 * finished. Each value is reported to the listener as added, or as removed when the files hold deletions.
 */
public class RocksBulkLoadInserter<T> extends IndexUpdaterBase<T> {

	private final SstIndexWriter<T> mWriter;

	/**
	 * Decides whether each value is reported as ADDED or REMOVED; the writer receives the value
	 * either way.
	 */
	private final boolean mIsInsert;

	public RocksBulkLoadInserter(final SstIndexWriter<T> theWriter, final boolean theIsInsert) {
		mWriter = theWriter;
		mIsInsert = theIsInsert;
	}

	/**
	 * The values must come in the order of the index; the function is not applied, SST files hold no lookups.
	 */
	@Override
	public Result value(final T theValue, final IndexUpdateFunction<T> theFunction) throws IndexException {
		// Every value is counted, without any lookup of whether it was already present.
		mSize.incrementAndGet();
		mWriter.add(theValue);
		if (mIsInsert) {
			mListener.added(theValue);
			return Result.ADDED;
		}
		else {
			mListener.removed(theValue);
			return Result.REMOVED;
		}
	}

	@Override
	public void flush() throws IndexException {
		mWriter.flush();
	}

	/**
	 * Completes the files, imports them into the index and releases the writer
	 */
	@Override
	public void finish() throws IndexException {
		try {
			mWriter.importFiles();
			mListener.finish();
		}
		catch (RuntimeException e) {
			// Only runtime failures are wrapped; an IndexException from the import passes through
			// as it is.
			throw new IndexException(e);
		}
		finally {
			// Runs even on failure, so the writer cannot be used after finish.
			mWriter.dispose();
		}
	}
}
