/*
 * Forms the shared base for index writers. Every add or remove first requires an open writer whose
 * connection is in a transaction. The statements are then either streamed straight into an
 * IndexUpdater or handed to the IndexWriterDataMap for buffered processing. Updaters always come
 * from the data map, which a subclass must assign to mDataMap before any modification. Metadata
 * changes are collected locally, and cancellation queries are delegated to the CancelCheck given
 * at construction.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.mvcc.ReaderWriterManagingConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Ints;

public abstract class BaseIndexWriter<W extends IndexWriter> implements IndexWriter {

	protected static final Logger LOGGER = LoggerFactory.getLogger(BaseIndexWriter.class);

	protected final ReaderWriterManagingConnection<?, W> mIndexConn;

	/**
	 * Not assigned in this class. The modifying methods and createUpdater dereference it, while
	 * sync treats null as nothing pending.
	 */
	protected IndexWriterDataMap mDataMap;

	protected final MappingDictionary mDictionary;

	/**
	 * Collects the properties passed to set; this class only records them.
	 */
	protected final Metadata mMetadataChanges = Metadata.create();

	protected final CancelCheck mCancelCheck;

	public BaseIndexWriter(ReaderWriterManagingConnection<?, W> theConn, IndexState theState, CancelCheck theCheck) {
		mIndexConn = theConn;
		mDictionary = theState.getMappings();
		mCancelCheck = theCheck;
	}

	@Override
	public void close() throws IndexException {

	}

	@Override
	public MappingDictionary getMappings() {
		return mDictionary;
	}

	@Override
	public IndexUpdater<Quad> add() {
		// -1 means no size estimate; createUpdater passes it through saturatedCast unchanged.
		return add(-1);
	}

	@Override
	public IndexUpdater<Quad> add(long estimatedSize) {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

		return createUpdater(true, estimatedSize);
	}

	/**
	 * Returns true when the source was fully applied here, and false when the caller must buffer
	 * it. The updater comes from a Supplier so it is created only when needed: a QuadSource with
	 * no quads creates none.
	 */
	private boolean updateWithIteration(final StatementSource theSource, Supplier<IndexUpdater<Quad>> theUpdater) throws IndexException {
		if (theSource instanceof QuadSource) {
            try (CloseableIterator<Quad> aQuads = ((QuadSource) theSource).iterator()) {
            	if (aQuads.hasNext()) {
					IndexUpdaters.update(theUpdater.get(), aQuads);
				}
			}
			return true;
		}
		// otherwise, we can stream into an IndexUpdater from any source that is in memory
		else if (theSource.inMemory()) {
			IndexUpdaterHandler aUpdater = new IndexUpdaterHandler(theUpdater.get(), getMappings(), (int) theSource.estimatedCount(), mCancelCheck);

			try (StatementIterator aIt = theSource.statements()) {
				aUpdater.handleStatements(aIt, theSource.getContext());
			}

			// Called after the statement iterator has been closed, so the handler flushes what it
			// gathered only once input is exhausted.
			aUpdater.finish();

			return true;
		}

		return false;
	}

	@Override
	public void add(final StatementSource theSource) throws IndexException {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

		// attempt to stream directly to updater if possible, otherwise buffer
		if (updateWithIteration(theSource, new Supplier<IndexUpdater<Quad>>() {
			@Override
			public IndexUpdater<Quad> get() {
				// Calls back into add(long), which repeats the transaction check and sizes the
				// updater from the source's estimate.
				return add(theSource.estimatedCount());
			}
		})) {
			return;
		}

		try {
			// Reached only for sources that are neither a QuadSource nor held in memory.
			mDataMap.add(theSource);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	/**
	 * @see com.selrobex.drasator.index.IndexWriter#sync()
	 */
	@Override
	public boolean sync() {
		if (mDataMap != null) {
			return mDataMap.waitForUpdates();
		}
		return false;
	}

	private IndexUpdater<Quad> createUpdater(boolean isAddition, long estimatedCount) {
		// saturatedCast clamps to the int range. An estimate of 5,000,000,000 becomes
		// 2,147,483,647, while -1 stays -1.
		return mDataMap.createUpdater(isAddition, Ints.saturatedCast(estimatedCount));
	}

	@Override
	public IndexUpdater<Quad> remove() {
		return remove(-1L);
	}

	@Override
	public IndexUpdater<Quad> remove(long estimatedSize) {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

		return createUpdater(false, estimatedSize);
	}


	@Override
	public void remove(final StatementSource theSource) throws IndexException {
		Preconditions.checkState(isInTransaction(), "Cannot modify outside of a transaction");

		// attempt to stream directly to updater if possible, otherwise buffer
		if (updateWithIteration(theSource, new Supplier<IndexUpdater<Quad>>() {
			@Override
			public IndexUpdater<Quad> get() {
				return remove(theSource.estimatedCount());
			}
		})) {
			return;
		}

		try {
			mDataMap.remove(theSource);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public <T> void set(MetaProperty<T> theProperty, T theValue) {
		mMetadataChanges.set(theProperty, theValue);
	}

	@Override
	public boolean isInTransaction() {
		// isOpen is checked first, so a closed writer reports false without asking the connection.
		return isOpen() && mIndexConn.isInTransaction();
	}

	@Override
	public void check() {
		mCancelCheck.check();
	}

	@Override
	public boolean isCancelled() {
		return mCancelCheck.isCancelled();
	}

	@Nullable
	@Override
	public String getCancellationMessage() {
		return mCancelCheck.getCancellationMessage();
	}
}
