/*
 * Holds the indexes of one snapshot transaction, creating each one on first request and keeping it
 * for later calls. Every getter first asks the superclass group for an existing index and, if none
 * is there, calls the matching abstract create method with the stored transaction and adds a
 * non-null result to the group. Options are frozen at construction, lifetime is reference-counted
 * through an auto-dispose helper, and dispose calls dispose on each index the group holds.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.index.AbstractIndexGroup;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexWriterDataMap;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.metadata.Metadata;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>The {@link IndexData} implementation responsible for keeping track of the indexes used in a
 * snapshot of an index.</p>
 */
public abstract class SnapshotIndexData<T extends TernaryIndex, B extends BinaryIndex, U extends UnaryIndex, C extends ContextIndex>
		extends AbstractIndexGroup<T, B, U, C> implements MvccIndexData {

	/**
	 * Set from theOptions.immutable() and also the source of mStrategy, which is read only once,
	 * in the constructor.
	 */
	private final Metadata mOptions;

	private final AtomicBoolean mClosed = new AtomicBoolean(false);

	private final IndexStrategy mStrategy;

	/**
	 * Counts acquire and release calls; getRefCount reports its count.
	 */
	private final AutoDisposable mAutoDisposable = Disposables.autoDispose(this);

	private final Txn mTxn;

	SnapshotIndexData(final Txn theTxn, final Metadata theOptions) {
		mTxn = theTxn;
		mOptions = theOptions.immutable();
		mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
	}

	@Override
	public IndexData acquire() {
		mAutoDisposable.acquire();

		return this;
	}

	@Override
	public IndexData tryAcquire() {
		// Returns null when the helper's acquire returns null, so callers must check the result;
		// acquire() above returns this whatever the helper returns.
		return mAutoDisposable.acquire() != null ? this : null;

	}

	@Override
	public void release() {
		mAutoDisposable.release();
	}

	@Override
	public IndexData getBaseData() {
		return this;
	}

	@Override
	public IndexStrategy getIndexStrategy() {
		return mStrategy;
	}

	@Override
	public IndexedCollectionManager getIndexManager() throws IndexException {
		throw new UnsupportedOperationException("IMPLEMENT");
	}

	@Override
	public int getRefCount() {
		return mAutoDisposable.getRefCount();
	}

	@Override
	public Metadata getOptions() {
		return mOptions;
	}

	@Override
	public boolean isClosed() {
		return mClosed.get();
	}

	@Override
	public void close() throws IndexException {
		// Only sets the flag, once; indexes stay in the group until dispose is called.
		mClosed.compareAndSet(false, true);
	}

	@Override
	public void dispose() {
		// Covers only indexes already created by the getters; index types never requested were
		// never built.
		for (NaryIndex<?> aIdx : getIndexes()) {
			aIdx.dispose();
		}
	}

	@Override
	public IndexDataCommit update(final IndexWriterDataMap theUpdateData) throws IndexException {
		throw new UnsupportedOperationException("IMPLEMENT");
	}

	@Override
	public void persist() {
	}

	@Override
	public Set<IndexOrder> getOrders() {
		return mStrategy.getOrders();
	}

	@Override
	public T getTernaryIndex(IndexOrder theOrder) {

		// Example: the first call for SPO finds nothing, creates the index for mTxn and adds it; a
		// second SPO call returns that same instance. A null from the factory is not stored, so
		// the next call tries to create it again.
		T aTernaryIndex = super.getTernaryIndex(theOrder);

		if (aTernaryIndex == null) {

			aTernaryIndex = createTernaryIndex(mTxn, theOrder);

			if (aTernaryIndex != null) {
				add(aTernaryIndex);
			}
		}

		return aTernaryIndex;
	}

	@Override
	public B getBinaryIndex(IndexOrder theOrder) {

		B bIdx = super.getBinaryIndex(theOrder);

		if (bIdx == null) {
			bIdx = createBinaryIndex(mTxn, theOrder);

			if (bIdx != null) {
				add(bIdx);
			}
		}

		return bIdx;
	}

	@Override
	public U getUnaryIndex(IndexOrder theOrder) {

		U uIdx = super.getUnaryIndex(theOrder);

		if (uIdx == null) {
			uIdx = createUnaryIndex(mTxn, theOrder);

			if (uIdx != null) {
				add(uIdx);
			}
		}

		return uIdx;
	}

	@Override
	public C getContextIndex() {

		C cIdx = super.getContextIndex();

		if (cIdx == null) {
			cIdx = createContextIndex(mTxn);

			if (cIdx != null) {
				add(cIdx);
			}
		}

		return cIdx;
	}

	@Override
	protected C createContextIndex() {
		// Lets the superclass build the context index through the same transaction-bound factory.
		return createContextIndex(mTxn);
	}

	protected abstract T createTernaryIndex(Txn theTxn, IndexOrder theOrder);

	protected abstract B createBinaryIndex(Txn theTxn, IndexOrder theOrder);

	protected abstract U createUnaryIndex(Txn theTxn, IndexOrder theOrder);

	protected abstract C createContextIndex(Txn theTxn);

	@Override
	public Txn getTxn() {
		return mTxn;
	}

	@Override
	public MvccIndexData preWriteIndexData() throws IndexException {
		// Reads as of the instant just before this transaction began: a begin timestamp of 100
		// gives a view at 99.
		TxnImpl before = new TxnImpl(mTxn.beginTimestamp() - 1L, -1L, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true);

		return asOfTransaction(before);
	}

	protected abstract MvccIndexData asOfTransaction(Txn theTxn) throws IndexException;

	private void assertOpen() {
		if (mClosed.get()) {
			throw new IllegalStateException("Closed: " + this);
		}
	}

}
