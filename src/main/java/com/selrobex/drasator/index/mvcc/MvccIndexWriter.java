/*
 * Collects a transaction's writes in a data map over the index data passed to init. prepareWrites
 * waits for pending updates, turns them into an index data commit and checks the update limit
 * against the net change. commitWrites persists mappings and returns that commit, preparing first
 * if needed, and then disposes the data map. close hands the writer to its connection, which
 * commits it, while rollback aborts the writes and detaches the writer with removeWriter.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.BaseIndexWriter;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>A writer for use with a {@link TransactionalIndexConnection}.</p>
 * Carries the {@link com.selrobex.drasator.index.IndexData} around which will be updated
 * and supports operations to commit the index writes, abort the writes, or close the writer.
 */
public abstract class MvccIndexWriter extends BaseIndexWriter<MvccIndexWriter> {
	final         TripleCountLimit mUpdateLimit;
	protected           IndexData      mData;
	/**
	 * Null until prepareWrites, which lets commitWrites skip preparing again.
	 */
	private             IndexDataCommit mIndexDataCommit;

	private final AtomicBoolean mClosed = new AtomicBoolean(false);

	MvccIndexWriter(final MvccIndexConnection<?> theConn,
	                final IndexState theState,
	                final TripleCountLimit updateLimit,
	                final CancelCheck theCheck) {
		super(theConn, theState, theCheck);
		this.mUpdateLimit = updateLimit;
	}

	protected abstract MvccWriterDataMap newWriterDataMap();

	void prepareWrites() throws IndexException {
		try{
			// If waiting for updates fails, the writes are aborted before the exception is
			// rethrown.
			mDataMap.waitForUpdates();
		} catch (Exception e) {
			abortWrites();
			throw e;
		}

		mIndexDataCommit = mDataMap.applyChanges(mData, mMetadataChanges);

		final Metadata options = mData.getOptions();
		// Net change, so 10 added and 4 removed gives 6, checked against the index size option.
		final long updateCount = mIndexDataCommit.getResult().getAdded() - mIndexDataCommit.getResult().getRemoved();
		mUpdateLimit.ensureLimit(options.get(IndexOptions.SIZE), updateCount);
	}

	IndexDataCommit commitWrites() throws IndexException, IOException {
		synchronized (this) {
			getMappings().persist();

			// After a first commitWrites has disposed the data map, a second call returns null.
			if (mDataMap == null) {
				return null;
			}

			// if they haven't called prepare, call it
			if (mIndexDataCommit == null) {
				prepareWrites();
			}

			((MvccWriterDataMap) mDataMap).setTxn(null);
			disposeDataMap();
			return mIndexDataCommit;
		}
	}

	/**
	 * What the data map counted so far, once the writes pending in it are done.
	 */
	CommitResult counts() {
		// Syncing first includes the pending writes in the counts.
		sync();
		return ((MvccWriterDataMap) mDataMap).counts();
	}

	void abortWrites() throws IndexException {
		synchronized (this) {
			disposeDataMap();

			// The index data is disposed too, so the writer has nothing left to commit.
			if (mData != null) {
				mData.dispose();
				mData = null;
			}
		}
	}

	void init(IndexData theIndexData) {
		// Metadata changes made before init are not carried into this transaction's commit.
		this.mMetadataChanges.clear();
		mData = theIndexData;
		mDataMap = newWriterDataMap();
	}

	@Override
	public void close() throws IndexException {

		// Only the first close or rollback runs; the other then returns at once.
		if(!mClosed.compareAndSet(false, true)) {
			return;
		}

		// The connection commits the writer before the data map's index data is disposed and the
		// base writer closed.
		AutoCloser.close(() -> mIndexConn.close(this),
		                 this::disposeIndexData,
		                 () -> super.close());
	}

	@Override
	public void rollback() throws IndexException {

		if(!mClosed.compareAndSet(false, true)) {
			return;
		}

		// Writes are discarded before detaching, so the connection never commits them.
		abortWrites();

		AutoCloser.close(this::disposeIndexData,
		                 () -> ((MvccIndexConnection) mIndexConn).removeWriter(this),
        		            () -> super.close());
	}

	@Override
	public boolean isOpen() {
		return !mClosed.get();
	}

	private void disposeIndexData() {
		// Unlike disposeDataMap, this also tolerates a data map whose index data is null.
		if(mDataMap != null && mDataMap.getIndexData() != null) {
			mDataMap.getIndexData().dispose();
		}
	}

	@Override
	public IndexReader getReader() {
		return mIndexConn.getReader();
	}

	private void disposeDataMap() throws IndexException {
		if (mDataMap != null) {
			mDataMap.getIndexData().dispose();
			mDataMap.close();
			mDataMap = null;
		}
	}
}
