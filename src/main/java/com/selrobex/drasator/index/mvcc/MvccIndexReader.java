/*
 * Read view over one index data snapshot handed out by the connection. Each index accessor checks
 * that the reader is open, meaning both its own flag and the connection are open, and then
 * delegates to the snapshot. Readers built with forReadTx compute the single context and emptiness
 * once and cache them with double-checked locking; those built with forWriteTx recompute them on
 * every call. The estimated size is taken once from the index when the reader is built.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A reader for use with a {@link TransactionalIndexConnection}.</p>
 */
public final class MvccIndexReader implements IndexReader {

	/**
	 * Flipped once by close; isOpen also requires the connection to be open.
	 */
	private final AtomicBoolean               mIsOpen = new AtomicBoolean(true);
	private final ReaderWriterManagingConnection<MvccIndexReader, ?> mIndexConn;
	private final MappingDictionary           mMappings;
	private final SelectivityStatistics       mStats;
	private final IndexData                   mData;
	private final CancelCheck                 mCancelCheck;
	/**
	 * True for forReadTx readers, which cache getSingleContext and isEmpty.
	 */
	private final boolean                     mIsReadTx;


	// Lazily set
	private volatile long mSingleContext = -3L;
	/**
	 * Null marks not yet computed.
	 */
	private volatile Boolean mIsEmpty = null;
	private final long mEstimatedSize;

	private MvccIndexReader(final ReaderWriterManagingConnection<MvccIndexReader, ?> theIndexConn,
	                        final IndexData theData,
                            final SelectivityStatistics theStats,
                            final MappingDictionary theMappings,
                            final CancelCheck theCheck,
	                        final boolean isReadTx){
		Preconditions.checkNotNull(theCheck);
		this.mIndexConn = theIndexConn;
		this.mData = theData;
		this.mStats = theStats;
		this.mMappings = theMappings;
		this.mIsReadTx = isReadTx;
		this.mCancelCheck = theCheck;
		// Taken once here, so estimatedSize does not follow writes made after the reader was
		// built.
		this.mEstimatedSize = theIndexConn.getIndex().size();
	}


	static MvccIndexReader forReadTx(final ReaderWriterManagingConnection<MvccIndexReader, ?> theIndexConn,
	                                 final IndexData theData,
                            final SelectivityStatistics theStats,
                            final MappingDictionary theMappings,
                            final CancelCheck theCheck) {
		return new MvccIndexReader(theIndexConn, theData, theStats, theMappings, theCheck, true);
	}

	static MvccIndexReader forWriteTx(final ReaderWriterManagingConnection<MvccIndexReader, ?> theIndexConn,
	                        final IndexData theData,
	                                  final SelectivityStatistics theStats,
	                                  final MappingDictionary theMappings,
	                                  final CancelCheck theCheck) {
		return new MvccIndexReader(theIndexConn, theData, theStats, theMappings, theCheck, false);

	}

	@Override
	public boolean hasSingleContext() {
		// Any value but -2, including a real context id, counts as a single context.
		return getSingleContext() != -2L;
	}

	@Override
	public long getSingleContext() {

		if(mIsReadTx) {
			long val = mSingleContext;
			// The volatile read skips the lock once a value is cached; the second read under the
			// lock stops two threads from both computing it.
			if (val == -3L) {
				// computed once and cached for read transactions
				synchronized (this) {
					val = mSingleContext;
					if (val == -3L) {
						val = mData.getContextIndex().getSingleContext(mCancelCheck);
						mSingleContext = val;
					}
				}
			}

			return val;
		}else{
			// Write-transaction readers ask the context index each time.
			return mData.getContextIndex().getSingleContext(mCancelCheck);
		}
	}

	public Txn getTransaction() {
		return mIndexConn.getTransaction();
	}

	@Override
	public boolean isOpen() {
		return mIndexConn.isOpen() && mIsOpen.get();
	}

	@Override
	public void close() throws IndexException {

		// The connection is told only once; it expects this reader to be its current one.
		if(mIsOpen.compareAndSet(true, false)) {
			mIndexConn.close(this);
		}
	}

	@Override
	public MappingDictionary getMappings() {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mMappings;
	}

	@Override
	public SelectivityStatistics getStatistics() {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mStats;
	}

	@Override
	public boolean isEmpty() {

		if(mIsReadTx) {
			Boolean val = mIsEmpty;
			if (val == null) {
				// computed once and cached for read transactions
				synchronized (this) {
					val = mIsEmpty;
					if (val == null) {
						val = isDataEmpty();
						mIsEmpty = val;
					}
				}
			}
			// Once cached, this value is returned even after the reader is closed.
			return val;
		}
		else{
			return isDataEmpty();
		}
	}


	private boolean isDataEmpty(){
		// Empty when the SPOC ternary index yields no first element; try-with-resources closes the
		// iterator, and getTernaryIndex throws on a closed reader.
		try (CloseableIterator<?> i = getTernaryIndex(IndexOrder.SPOC).iterator(mCancelCheck)) {
			return !i.hasNext();
		}
	}

	@Override
	public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mData.getTernaryIndex(theOrder);
	}

	@Override
	public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mData.getBinaryIndex(theOrder);
	}

	@Override
	public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mData.getUnaryIndex(theOrder);
	}

	@Override
	public ContextIndex getContextIndex() {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mData.getContextIndex();
	}

	@Override
	public Set<IndexOrder> getOrders() {
		Preconditions.checkState(isOpen(), "Cannot use a closed reader");
		return mData.getOrders();
	}

	@Override
	public PlanCache getPlanCache() {
		// Unlike the index accessors, this and getIndexMetadata do not check that the reader is
		// open.
		return mIndexConn.getPlanCache();
	}

	@Override
	public long estimatedSize() {
		return mEstimatedSize;
	}

	@Override
	public Metadata getIndexMetadata() {
		return mData.getOptions();
	}
}
