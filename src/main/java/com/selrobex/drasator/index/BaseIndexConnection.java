/*
 * Connection to an index that lazily creates at most one reader and one writer. Both are created
 * with double-checked locking on volatile fields, so concurrent callers share one instance. close
 * runs only once thanks to an atomic flag, rolling back any open transaction before closing the
 * reader and writer. getIndex and getWriter require an open connection; getReader does not check.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class BaseIndexConnection<IndexT extends AbstractIndex, WriterT extends IndexWriter, ReaderT extends IndexReader> implements IndexConnection {
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseIndexConnection.class);

	protected final IndexT mIndex;

	protected volatile WriterT mWriter = null;

	protected volatile ReaderT mReader = null;

	/**
	 * Set to {@code true} when the connection is open, {@code false} otherwise.
	 */
	protected final AtomicBoolean mIsOpen = new AtomicBoolean(true);

	public BaseIndexConnection(final IndexT theIndex) {
		mIndex = theIndex;
	}

	/**
	 *
	 *
	 * @return the index of this connection
	 */
	@Override
	public IndexT getIndex() {
		assertOpen();

		return mIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Txn getTransaction() {
		// Transactions are not exposed by this base connection.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata getOptions() {
		return mIndex.getOptions();
	}

	@Override
	public String toString() {
		// Reports at most one reader and one writer, matching the single lazily created instances.
		return String.format("Connection%s(%s; %s, %s)",
		                     System.identityHashCode(this),
		                     mIndex.getName(),
		                     mReader == null ? "no readers" : "1 reader",
		                     mWriter == null ? "no writers" : "1 writer");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReaderT getReader() {
		// read the volatile field once
		ReaderT reader = mReader;

		// create the reader lazily if there is none yet
		if (reader == null) {
			// The second read under the lock stops two threads that both saw null from creating
			// two readers.
			synchronized(this) {
				reader = mReader;
				if (reader == null) {
					reader = newReader();
					mReader = reader;
				}
			}
		}
		return reader;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexWriter getWriter() throws IndexException {
		// A closed connection never creates a writer.
		assertOpen();

		WriterT aWriter = mWriter;
		if (aWriter == null) {
			synchronized (this) {
				aWriter = mWriter;
				if (aWriter == null) {
					aWriter = newWriter();
					mWriter = aWriter;
				}
			}
		}

		return aWriter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() {
		return mIsOpen.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IndexException {
		// compareAndSet makes only the first close do the work; later calls return without effect.
		if (mIsOpen.compareAndSet(true, false)) {
			LOGGER.debug("Closing connection: {} ", this);

			// roll back any open transaction, then close the reader and the writer
			AutoCloser.close(
				new AutoCloseable() {
					// Listed before the reader and writer so an open transaction is rolled back
					// while they are still available.
					@Override
					public void close() throws Exception {
						if (isInTransaction()) {
							rollback();
						}
					}
				},
				this.mReader,
				this.mWriter
			);
		}
	}

	/**
	 * Throw an exception if this connection is not open.
	 */
	protected void assertOpen() throws IllegalStateException {
		// Throws IllegalStateException with this message when the connection has been closed.
		Preconditions.checkState(mIsOpen.get(), "IndexConnection must be open.");
	}

	@Override
	public PlanCache getPlanCache() {
		return mIndex.getPlanCache();
	}

	protected IndexListener<Quad> getNGChangeListener() {
		// Supplies the index's quad listener for named-graph changes to subclasses.
		return mIndex.getNGChangeListeners().getQuadListener();
	}

	protected abstract WriterT newWriter() throws IndexException;

	@Override
	public abstract ReaderT newReader();
}
