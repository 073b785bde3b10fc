/*
 * Runs one transaction at a time over an MVCC index. Begin gets a transaction from the oracle,
 * opens an index state and snapshots the index data, and readers and writers are built over that
 * snapshot. Commit prepares and closes the open writer, commits the oracle transaction, then hands
 * the collected index data commits to the index as one commit. Making a writer upgrades the
 * transaction to writable and takes the index's shared mode, which checkAndRelease gives back at
 * commit, rollback or close. The state manager gates each phase: when it declines begin or
 * prepare, that call returns without doing anything.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.BaseIndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

public abstract class MvccIndexConnection<MvccIndexT extends MvccIndex>
		extends BaseIndexConnection<MvccIndexT, MvccIndexWriter, MvccIndexReader>
		implements TransactionalIndexConnection,
				ReaderWriterManagingConnection<MvccIndexReader, MvccIndexWriter> {

	/**
	 * Moves through begin, prepare, commit, rollback and close, and answers isInTransaction, so
	 * per-transaction fields below are trusted only while it reports a transaction.
	 */
	private final TxnStateManager state;
	private final IsolationLevel readLevel;

	private final TransactionOracle mTxnOracle;
	/**
	 * Null outside a transaction; ensureTransactionWritable may replace it with the upgraded
	 * transaction.
	 */
	private Txn currentTxn;
	/**
	 * CancelCheck.DUMMY outside a transaction; begin sets it, and commit and rollback reset it.
	 */
	protected CancelCheck            mTxCancelCheck;
	private MvccIndexData            currentIndexData;
	/**
	 * True from newWriter until checkAndRelease; it also picks forWriteTx over forReadTx in
	 * newReader.
	 */
	private volatile boolean   mIsWriterAcquired;
	/**
	 * One entry per writer closed during the transaction that produced a commit, in close order;
	 * cleared at the end of commit, rollback and close.
	 */
	private final List<IndexDataCommit> commitData;
	private       SimpleIndexState      mIdxState;

	private IndexListener<Quad> mIndexChangeListener;

	MvccIndexConnection(MvccIndexT theIndex, TransactionOracle theTxnOracle, IsolationLevel readLevel) {
		super(theIndex);
		this.state        = new TxnStateManager();
		this.currentTxn = null;
		this.mTxCancelCheck = CancelCheck.DUMMY;
		this.currentIndexData = null;
		this.mIsWriterAcquired = false;
		this.commitData = new ArrayList<>(0);
		this.mIdxState = null;
		this.readLevel  = readLevel;
		mTxnOracle = theTxnOracle;
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty list; commit calls these two only when
	 * commitData holds at least one entry.
	 */
	private IndexDataCommit getFirstCommitData() {
		return commitData.get(0);
	}
	private IndexDataCommit getLastCommitData() {
		return commitData.get(commitData.size() - 1);
	}

	@Override
	protected final MvccIndexWriter newWriter() throws IndexException {

		// A writer needs the snapshot and index state set up by begin.
		Preconditions.checkState(isInTransaction(), "Cannot create a writer outside of a transaction!");



		// Upgrading first means currentTxn.isWritable() is true by commit time, which sends commit
		// down the path that hands writes to the index.
		ensureTransactionWritable();
		getIndex().acquireSharedMode();
		// Set right after acquiring, so commit or rollback still releases shared mode if
		// createWriter or init throws.
		mIsWriterAcquired = true;

		final MvccIndexWriter aWriter = createWriter(mIdxState, getNGChangeListener());
		aWriter.init(currentIndexData);
		// A reader opened before this point was built for read use; closing it makes the next
		// newReader build one with forWriteTx over the same data.
		AutoCloser.close(mReader);
		return aWriter;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInTransaction() {
		return state.isInTransaction();
	}

	@Override
	public MvccIndexReader newReader() {

		Preconditions.checkState(isInTransaction(), "Cannot create a reader without calling begin() first");

		// Syncing the writer first means its pending writes are done before the reader is built.
		if(null != mWriter) {
			mWriter.sync();
		}

		// Read-transaction readers compute single-context and emptiness once and cache them;
		// write-transaction readers recompute them on every call.
		return mIsWriterAcquired ? MvccIndexReader.forWriteTx(this, currentIndexData, mIdxState.getStatistics(), mIdxState.getMappings(), mTxCancelCheck) :
		                           MvccIndexReader.forReadTx(this, currentIndexData, mIdxState.getStatistics(), mIdxState.getMappings(), mTxCancelCheck);
	}

	@Override
	public void close(final MvccIndexReader reader) throws IndexException {
		// Only the connection's current reader may be closed here; the field is cleared so
		// newWriter and cleanup do not close it again.
		assert reader == mReader;
		reader.close();
		mReader = null;
	}

	@Override
	public void close(final MvccIndexWriter writer) throws IndexException {
		commitAndCloseWriter(writer);
	}

	/**
	 * mWriter is cleared first so the writer's own close, reached through try-with-resources, does
	 * not find it still registered.
	 */
	void commitAndCloseWriter(final MvccIndexWriter theWriter) throws IndexException {
		mWriter = null;
		IndexDataCommit cr;
		// try-with-resources closes the writer even when commitWrites throws; an IOException from
		// either is wrapped in IndexException.
		try(IndexWriter writer = theWriter) {
			cr = theWriter.commitWrites();
		}
		catch (IOException theE) {
			throw new IndexException(theE);
		}

		// commitWrites returns null when the writer's data map is already gone, and then nothing
		// is recorded.
		if(cr != null) {
			commitData.add(cr);
		}
	}

	/**
	 * Used by the writer's rollback: the writer is dropped without committing, so commitData is
	 * left as it is.
	 */
	void removeWriter(MvccIndexWriter theWriter) {
		assert theWriter == mWriter;
		mWriter = null;
	}

	/**
	 * Allow NG transactions to get the right listener
	 */
	@Override
	protected IndexListener<Quad> getNGChangeListener(){
		// The listener is first set by begin, so this fails on a connection that has never begun a
		// transaction.
		Preconditions.checkState(mIndexChangeListener != null, "Must begin a transaction first");
		return this.mIndexChangeListener;
	}

	@Override
	public void begin(final CancelCheck check) throws IndexException {

		Preconditions.checkState(!getIndex().isClosed(), "Cannot begin a transaction on a closed index");
		if (!state.markBeginning()) {
			return;
		}

		// The oracle transaction is started before anything else so the failure path below can
		// roll it back.
		try {
			currentTxn = mTxnOracle.beginTransaction(false, readLevel);
			mTxCancelCheck = check;
			mIdxState   = getIndex().newIndexState();
			currentIndexData = snapshotIndexData(currentTxn);

			// The listener is taken per transaction, and writers made later get it through
			// getNGChangeListener.
			this.mIndexChangeListener = super.getNGChangeListener();

		} catch (Throwable t) {
			// On failure the state is reset and a started transaction rolled back, with their own
			// errors added as suppressed; IndexException and unchecked throwables are rethrown as
			// they are and other checked ones wrapped.
			try{
				state.abortBegin();
			} catch (Throwable t2) {
				t.addSuppressed(t2);
			}
			if (currentTxn != null) {
				try {
					mTxnOracle.rollback(currentTxn);
				} catch (Throwable t2) {
					t.addSuppressed(t2);
				}
			}

			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		}

		// The state becomes active only after every step above succeeded.
		state.markActive();
	}

	@Override
	public void prepare() throws IndexException {
		if (!state.markPreparing()) {
			return;
		}
		try {
			final MvccIndexWriter writer = mWriter;
			if (writer != null) {
				// Waits for the writer's pending updates, builds its index data commit and checks
				// the update limit.
				writer.prepareWrites();
			}
		} catch (Throwable t) {
			try{
				state.abortPrepare();
			} catch (Throwable t2) {
				t.addSuppressed(t2);
			}

			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		}

		state.markPrepared();
	}

	@Override
	public CommitResult commit() throws IndexException {

		// Preparing first runs the writer's limit check before anything is committed at the
		// oracle.
		this.prepare();
		state.markCommitting();

		CommitResult cr;
		boolean success = false;
		try {
			// A transaction that never made a writer stays read-only and only needs the oracle
			// commit.
			final boolean isWritable = currentTxn.isWritable();
			if (isWritable) {
				final MvccIndexWriter aWriter = mWriter;
				if(null != aWriter) {
					// Closing the open writer commits its writes and appends its result to
					// commitData.
					commitAndCloseWriter(aWriter);
				}

				// The oracle transaction is committed before the index commit, and the listener is
				// finished in between.
				mTxnOracle.commit(currentTxn);
				mIndexChangeListener.finish();

				if(commitData.isEmpty()) {
					cr = CommitResult.EMPTY;
				}
				else if(commitData.size() == 1) {
					getIndex().commit(getFirstCommitData(), Liveness.wrap(mTxCancelCheck));
					cr = getFirstCommitData().getResult();
				}
				else {
					// Several writers fold into one commit from the first base data to the last
					// new data, with the last writer's metadata; counts add up, so (5 added, 1
					// removed) and (2 added, 3 removed) give (7, 4).
					final IndexData start = getFirstCommitData().getBaseData();
					final IndexData end   = getLastCommitData().getNewData();
					final Metadata metadataChanges = getLastCommitData().getMetadataChanges();

					long added = 0;
					long removed = 0;
					for(IndexDataCommit idc : commitData) {
						added += idc.getResult().getAdded();
						removed += idc.getResult().getRemoved();
					}

					cr = new CommitResult(added, removed);
					getIndex().commit(new IndexDataCommit(start, end, metadataChanges, cr), Liveness.wrap(mTxCancelCheck));
				}
				mWriter = null;
			} else {
				mTxnOracle.commit(currentTxn);
				cr = CommitResult.EMPTY;
			}

			success = true;
		} catch (Throwable t) {
			// abortTerminate records the failure; the finally block still runs cleanup.
			try {
				state.abortTerminate();
			} catch (Throwable t2) {
				t.addSuppressed(t2);
			}

			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		} finally {
			// Runs on success and on failure; the state is marked terminated only on success.
			mTxCancelCheck = CancelCheck.DUMMY;

			if (success) {
				state.markTerminated();
			}

			commitData.clear();
			doTxCleanup();
			checkAndRelease();
		}

		return cr;
	}

	/**
	 * The counts of the writers committed in the transaction, summed as commit sums them, and those of the open
	 * writer after its pending writes.
	 */
	@Override
	public CommitResult changes() throws IndexException {
		CommitResult aResult = CommitResult.EMPTY;
		for (IndexDataCommit aCommit : commitData) {
			aResult = CommitResult.merge(aResult, aCommit.getResult());
		}
		final MvccIndexWriter aWriter = mWriter;
		return aWriter == null ? aResult : CommitResult.merge(aResult, aWriter.counts());
	}

	/**
	 * Releases shared mode only when newWriter took it, and clears the flag so a second call does
	 * nothing.
	 */
	private void checkAndRelease() {
		if (mIsWriterAcquired) {
			getIndex().releaseSharedMode();
			mIsWriterAcquired = false;
		}
	}

	@Override
	public void rollback() throws IndexException {

		state.markRollingBack();
		try {
			// With no transaction open only the state moves; the finally block still clears
			// commitData and releases shared mode.
			if (currentTxn != null) {
				doRollback();
			}
		} catch (Throwable t) {
			try {
				state.abortTerminate();
			} catch (Throwable t2) {
				t.addSuppressed(t2);
			}
			Throwables.propagateIfPossible(t, IndexException.class);
			throw new IndexException(t);
		} finally{
			commitData.clear();
			checkAndRelease();
		}

		state.markTerminated();
	}

	/**
	 * doTxCleanup runs last because the writer step still reads currentTxn, which cleanup nulls.
	 */
	private void doRollback() {
		Preconditions.checkNotNull(currentTxn);

		AutoCloser.close(() -> mTxnOracle.rollback(currentTxn),
		                 () -> {  mTxCancelCheck = CancelCheck.DUMMY;
			                 if (currentTxn.isWritable()) {
				                final MvccIndexWriter aWriter = mWriter;
				                if(null != aWriter) {
					                aWriter.abortWrites();
					                aWriter.close();
					                mWriter = null;
				                }
			                }
		                },
		                 this::doTxCleanup);
	}

	@Override
	public void close() throws IndexException {

		// compareAndSet lets only the first close run the steps below.
		if (mIsOpen.compareAndSet(true, false)) {

			// Any open transaction is rolled back before the writer and reader are closed and the
			// state marked closed.
			AutoCloser.close(state::markClosing,
			                 () -> { if (currentTxn != null) {
                                        doRollback();
                                      }
			                 },
			                  mWriter, mReader,
			                 commitData::clear,
			                 state::markClosed);
		}
	}

	/**
	 * Returns the index state to the index and nulls the per-transaction fields, so getTransaction
	 * returns null afterwards.
	 */
	private void doTxCleanup() {
		AutoCloser.close(mReader);

		mIndex.closeIndexState(mIdxState);

		currentTxn = null;
		mIdxState  = null;
		currentIndexData = null;
	}

	@Override
	public Txn getTransaction() {
		return this.currentTxn;
	}

	/**
	 * Called once per begin with the new transaction; its result backs every reader and writer of
	 * that transaction.
	 */
	protected abstract MvccIndexData snapshotIndexData(Txn theTxn) throws IndexException;

	protected abstract MvccIndexWriter createWriter(SimpleIndexState theState, IndexListener<Quad> theListener);

	public String getState() {
		return state.currentState().name();
	}


	/**
	 * An already writable transaction is kept; otherwise currentTxn becomes the upgraded one, and
	 * an IOException is wrapped in IndexException.
	 */
	private void ensureTransactionWritable() throws IndexException {
		try {
			final Txn cTxn = currentTxn;
			if(!cTxn.isWritable()) {
				currentTxn = mTxnOracle.upgradeToWritable(cTxn);
			}
		}
		catch (IOException ioe) {
			throw new IndexException(ioe);
		}
	}
}
