/*
 * Turns a stream of transaction log records into a read-only log of master transactions and their
 * branches. Builder.handleRecord replays each record into mutable master and branch objects keyed
 * by tx id, and records inconsistencies as errors instead of failing at once. build then adds an
 * error for each master not marked done, and throws, warns or logs at debug level according to the
 * error mode. It then snapshots everything into immutable objects, indexed both by master UUID and
 * by tx id. A master's Started record must come before records that name it, and a Join must come
 * before records that name its branch; otherwise those records are reported as missing
 * transactions.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * The default implementation of the logical log API
 */
public final class DefaultLogicalLog implements Log {

	/**
	 * Used only by build, to report collected errors in LAX and QUIET modes.
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(DefaultLogicalLog.class);

	/**
	 * Masters only, keyed by their UUID; iteration order is the order in which they were put in.
	 */
	private final ImmutableMap<UUID, MasterTx> mMasterTxs;
	/**
	 * Masters and branches together, keyed by their numeric tx id; a master appears in both maps,
	 * and get(long) looks up this map.
	 */
	private final ImmutableMap<Long, Tx> mTxs;

	private DefaultLogicalLog(ImmutableMap<UUID, MasterTx> theMasterTxs, ImmutableMap<Long, Tx> theTxs) {
		mTxs = theTxs;
		mMasterTxs = theMasterTxs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Only branches listed by some master are reached, so a branch with no master has its data
		// left open.
		for (MasterTx aTx : mMasterTxs.values()) {
			for (long aId : aTx.getBranches()) {
				// Branch ids listed by a master are looked up in the tx map; the cast relies on
				// Join having stored only branches under those ids.
				BranchTx aBranch = (BranchTx) mTxs.get(aId);
				for (TransactionData aData : aBranch.getChanges()) {
					aData.close();
				}
			}
		}
	}
	
	@Override
	public Log filter(Predicate<MasterTx> thePredicate) {
		ImmutableMap.Builder<UUID, MasterTx> aMasters = ImmutableMap.builder();
		Map<Long, Tx> aTxs = Maps.newLinkedHashMap();
		// Only masters are tested; a branch is kept exactly when some kept master lists it. A
		// branch listed twice, or shared by two kept masters, is kept once.
		for (MasterTx aTx : mMasterTxs.values()) {
			if (!thePredicate.test(aTx)) {
				continue;
			}
			
			// Masters are put under their UUID and their tx id, so both get overloads also work on
			// the filtered log.
			aMasters.put(aTx.getId(), aTx);
			aTxs.put(aTx.getTxId(), aTx);
			for (long aId : aTx.getBranches()) {
				aTxs.put(aId, mTxs.get(aId));
			}
		}
		
		// The new log holds the same Tx instances as this one, so closing either one closes the
		// same TransactionData objects.
		return new DefaultLogicalLog(aMasters.build(), ImmutableMap.copyOf(aTxs));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<MasterTx> iterator() {
		// Masters come out in the map's insertion order; a built log orders them by ascending tx
		// id.
		return mMasterTxs.values().iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends Tx> Optional<T> get(long theId) {
		Tx aTx = mTxs.get(theId);
		if (aTx == null) {
			return Optional.empty();
		}
		else {
			// The cast is unchecked and erased, so asking for the wrong subtype only fails with
			// ClassCastException where the caller uses the result.
			return Optional.of((T) aTx);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<MasterTx> get(UUID theId) {
		MasterTx aTx = mMasterTxs.get(theId);
		if (aTx == null) {
			return Optional.empty();
		}
		else {
			return Optional.of(aTx);
		}
	}
	
	/**
	 * Each call returns a new builder in STRICT mode with empty state.
	 */
	public static DefaultLogicalLog.Builder builder() {
		return new Builder();
	}

	public static class Builder implements Log.Builder {

		private enum ErrorMode {
			STRICT,
			LAX,
			QUIET
		}

		/**
		 * Chooses what build does with collected errors: STRICT throws, LAX logs each one as a
		 * warning, QUIET logs each one at debug level.
		 */
		private ErrorMode mLax = ErrorMode.STRICT;
		/**
		 * A tree map keyed by tx id, so build emits masters in ascending tx id order whatever
		 * order the Started records came in.
		 */
		private final Map<Long, MutableMasterTx> mMasterTxs = Maps.newTreeMap();
		/**
		 * Holds masters and branches in the order their Started or Join records created them;
		 * every record except Started resolves its tx id here.
		 */
		private final Map<Long, AbstractMutableTx> mTxs = Maps.newLinkedHashMap();
		/**
		 * Collects errors across all handleRecord calls; nothing is thrown until build.
		 */
		private Collection<Error> mErrors = Lists.newArrayList();

		protected Builder() {
		}

		@Override
		public void close() {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Log.Builder lax() {
			mLax = ErrorMode.LAX;
			return this;
		}

		@Override
		public Log.Builder quiet() {
			mLax = ErrorMode.QUIET;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleRecord(TxLogRecord theRecord) {
			Preconditions.checkNotNull(theRecord, "Cannot pass null records to a handler");

			// In every case a record naming an unknown tx id adds a missingTx error and leaves all
			// state unchanged.
			switch (theRecord.getType()) {
				case Done: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						// For a branch this flag has no effect on isDone, which the branch answers
						// from its complete flag.
						aTx.done();
					}

					break;
				}
				case Rollback: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).rolledBack();
						// A branch's Rollback ends it outright by marking it complete and done;
						// for a master it only records that rollback began.
						aTx.complete().done();
					}
					else {
						((MutableMasterTx) aTx).rollbackInitiated();
					}
					break;
				}
				case Update: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (!(aTx instanceof MutableBranchTx)) {
						mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						((MutableBranchTx) aTx).appendData(theRecord.getData());
					}
					break;
				}
				case Commit: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).committed();
						// A branch's Commit works like Rollback and ends the branch at once; a
						// master only records that commit began.
						aTx.complete().done();
					}
					else {
						((MutableMasterTx) aTx).commitInitated();
					}
					break;
				}
				case Complete: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						// This sets complete but not done, so a master still needs a separate Done
						// record to pass the check in build.
						aTx.complete();
					}
					break;
				}
				case Join: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					AbstractMutableTx aResTx = mTxs.get(theRecord.getResourceTxId());
					// The checks run in this order: master missing, id not a master, resource id
					// held by a master.
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (!(aTx instanceof MutableMasterTx)) {
						mErrors.add(Error.notMasterTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aResTx != null && !(aResTx instanceof MutableBranchTx)) {
						mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getResourceTxId()));
					}
					else {
						// A branch is created on its first Join. A later Join with the same
						// resource tx id reuses it and adds the id to the master again, so a
						// branch list can hold duplicates.
						if (aResTx == null) {
							aResTx = new MutableBranchTx(theRecord.getResourceId(), theRecord.getResourceTxId());
							mTxs.put(aResTx.getTxId(), aResTx);
						}

						((MutableMasterTx) aTx).addBranch(aResTx.getTxId());
					}
					break;
				}
				case Prepare: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).prepared();
					}
					else {
						((MutableMasterTx) aTx).prepareInitiated();
					}
					break;
				}
				case Started: {
					// The duplicate check only looks at masters, so a tx id already used by a
					// branch is not reported here.
					if (mMasterTxs.containsKey(theRecord.getTxId())) {
						mErrors.add(Error.alreadyStarted(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						// The master takes its UUID and its timestamp from the Started record.
						MutableMasterTx aMutableMasterTx = new MutableMasterTx(theRecord.getUUID(), theRecord.getTxId()).timestamp(theRecord.getTime());
						mMasterTxs.put(theRecord.getTxId(), aMutableMasterTx);
						mTxs.put(aMutableMasterTx.getTxId(), aMutableMasterTx);
					}
					break;
				}
				case DataComplete: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (!(aTx instanceof MutableBranchTx)) {
						mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						((MutableBranchTx) aTx).dataComplete();
					}
					break;
				}
				case Incomplete: {
					// This error carries no log or tx id; any number of Incomplete records produce
					// one error each with the same message.
					mErrors.add(Error.incomplete());
					break;
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public DefaultLogicalLog build() throws InconsistentLogException {
			// Only masters are checked: a master that never received a Done record adds an
			// incompleteTx error, even if it is complete.
			for (AbstractMutableTx aTx : mTxs.values()) {
				if (aTx instanceof MutableMasterTx && !aTx.isDone()) {
					mErrors.add(Error.incompleteTx(aTx.getTxId()));
				}
			}

			if (!mErrors.isEmpty()) {
				if (mLax == ErrorMode.STRICT) {
					// All collected errors are joined into one exception message, and no log is
					// built.
					throw DefaultLogicalLog.create(mErrors);
				}
				else if (mLax == ErrorMode.LAX) {
					for (Error aError : mErrors) {
						LOGGER.warn(aError.toString());
					}
				}
				else {
					for (Error aError : mErrors) {
						LOGGER.debug(aError.toString());
					}
				}
			}

			// Masters reach this map in tx id order through the tree map; if two masters share a
			// UUID, the immutable map builder rejects the duplicate key.
			ImmutableMap.Builder<UUID, MasterTx> aMasterTxs = ImmutableMap.builder();
			for (MutableMasterTx aMasterTx : mMasterTxs.values()) {
				aMasterTxs.put(aMasterTx.getId(), aMasterTx.immutable(this));
			}

			ImmutableMap.Builder<Long, Tx> aTxs = ImmutableMap.builder();
			// Each master is converted again here, so the UUID map and the tx map hold separate
			// but equal ImmutableMasterTx instances. Any entry that is not a master is cast as a
			// branch.
			mTxs.forEach((theKey, theAbstractMutableTx) -> 	aTxs.put(theKey, theAbstractMutableTx instanceof MutableMasterTx ? ((MutableMasterTx) theAbstractMutableTx).immutable(this) : ((MutableBranchTx) theAbstractMutableTx).immutable()));

			return new DefaultLogicalLog(aMasterTxs.build(), aTxs.build());
		}
	}

	/**
	 * Wraps one preformatted message; the factories put the log record number and tx id into
	 * standard texts.
	 */
	private static final class Error {
		private final String mError;

		private Error(String theError) {
			mError = theError;
		}

		public static Error of(String theMsg) {
			return new Error(theMsg);
		}

		public static Error missingTx(long theLogId, long theId) {
			return new Error(String.format("Transaction log record #%s referenced transaction <%s> but the transaction does not exist.", theLogId, theId));
		}

		public static Error notBranchTx(long theLogId, long theId) {
			return new Error(String.format("Transaction log record #%s referenced branch transaction <%s>; the transaction exists, but is not a branch transaction.", theLogId, theId));
		}

		public static Error notMasterTx(long theLogId, long theId) {
			return new Error(String.format("Transaction log record #%s referenced master transaction <%s>; the transaction exists, but is not a master transaction.", theLogId, theId));
		}

		public static Error alreadyStarted(long theLogId, long theId) {
			return new Error(String.format("Transaction log record #%s referenced start of master transaction <%s>; the transaction exists, but is already started.", theLogId, theId));
		}

		public static Error incompleteTx(long theTxId) {
			return new Error(String.format("Transaction log referenced transaction <%s>, but transaction was not closed.  Transaction log information may be incomplete.", theTxId));
		}

		public static Error incomplete() {
			return new Error("Transaction log contains one or more incomplete records");
		}

		@Override
		public String toString() {
			return mError;
		}
	}

	/**
	 * Each error is followed by a newline; two errors "a" and "b" give the message "a\nb\n", and
	 * an empty collection gives an empty message.
	 */
	private static InconsistentLogException create(Collection<Error> theErrors) {
		StringBuilder aStringBuilder = new StringBuilder();
		for (Error aError : theErrors) {
			aStringBuilder.append(aError).append("\n");
		}

		return new InconsistentLogException(aStringBuilder.toString());
	}
	
	/**
	 * Keeps two separate flags: complete, set by Complete, Commit or Rollback records, and done,
	 * set by Done records or by a branch finishing. Setters return this so they can be chained.
	 */
	private static abstract class AbstractMutableTx {
		private boolean mComplete = false;
		private boolean mDone = false;
		private final long mTxId;
		
		protected AbstractMutableTx(long theTxId) {
			mTxId = theTxId;
		}
		
		public AbstractMutableTx complete() {
			mComplete = true;
			return this;
		}
		
		public AbstractMutableTx done() {
			mDone = true;
			return this;
		}
		
		public boolean isDone() {
			return mDone;
		}
		
		public long getTxId() {
			return mTxId;
		}
		
		public boolean isComplete() {
			return mComplete;
		}
	}
	
	private static final class MutableMasterTx extends AbstractMutableTx {
		private final UUID mId;
		/**
		 * Branch tx ids in Join order, duplicates kept; getBranches returns a copy of this list.
		 */
		private List<Long> mBranches = Lists.newArrayList();
		/**
		 * Zero until timestamp is called; a master created by a Started record always gets the
		 * record's time.
		 */
		private long mTimestamp = 0;
		private boolean mCommitInit = false;
		private boolean mRollbackInit = false;
		private boolean mPrepareInit = false;
		
		private MutableMasterTx(UUID theId, long theTxId) {
			super(theTxId);
			mId = theId;
		}
		
		public MutableMasterTx complete() {
			super.complete();
			return this;
		}

		public MutableMasterTx commitInitated() {
			mCommitInit = true;
			return this;
		}

		public MutableMasterTx rollbackInitiated() {
			mRollbackInit = true;
			return this;
		}
		
		public MutableMasterTx prepareInitiated() {
			mPrepareInit = true;
			return this;
		}

		public MutableMasterTx timestamp(long theTimestamp) {
			mTimestamp = theTimestamp;
			return this;
		}

		public MutableMasterTx addBranch(long theBranch) {
			mBranches.add(theBranch);
			return this;
		}

		public UUID getId() {
			return mId;
		}

		public ImmutableList<Long> getBranches() {
			return ImmutableList.copyOf(mBranches);
		}

		public long getTime() {
			return mTimestamp;
		}

		/**
		 * A master counts as prepared, committed or rolled back here only when that step was
		 * initiated (a commit without a rollback) and every one of its branches is; so with no
		 * branches, the steps initiated decide. Each branch id must map to a MutableBranchTx in the
		 * builder, which holds whenever the id was added through a Join record.
		 */
		public ImmutableMasterTx immutable(Builder theBuilder) {
			boolean aPrepared = mPrepareInit && mBranches.stream().allMatch(theValue -> ((MutableBranchTx)theBuilder.mTxs.get(theValue)).isPrepared());
			// Example: commit and rollback both initiated, with every branch rolled back, gives
			// committed false and rolled back true.
			boolean aCommitted = mCommitInit && !mRollbackInit && mBranches.stream().allMatch(theValue -> ((MutableBranchTx)theBuilder.mTxs.get(theValue)).isCommitted());
			boolean aRolledBack = mRollbackInit && mBranches.stream().allMatch(theValue -> ((MutableBranchTx)theBuilder.mTxs.get(theValue)).isRolledBack());
			
			return new ImmutableMasterTx(mId, getTxId(), mPrepareInit, mCommitInit, mRollbackInit, aPrepared, aCommitted, aRolledBack, isComplete(), mBranches, mTimestamp);
		}
	}
	
	private static final class MutableBranchTx extends AbstractMutableTx {
		private final byte[] mResId;
		/**
		 * Data from Update records, in arrival order; the list is copied whenever it is read or
		 * converted.
		 */
		private final List<TransactionData> mChanges = Lists.newArrayList();

		private boolean mPrepared = false;
		private boolean mCommitted = false;
		private boolean mRolledBack = false;
		/**
		 * Set by a DataComplete record and reported as hasAllChanges.
		 */
		private boolean mDataComplete = false;
		
		private MutableBranchTx(byte[] theResId, long theTxId) {
			super(theTxId);
			mResId = theResId;
		}
		
		public MutableBranchTx appendData(TransactionData theData) {
			mChanges.add(theData);
			return this;
		}

		public boolean hasAllChanges() {
			return mDataComplete;
		}

		public MutableBranchTx dataComplete() {
			mDataComplete = true;
			return this;
		}

		public MutableBranchTx complete() {
			super.complete();
			return this;
		}

		public AbstractMutableTx committed() {
			mCommitted = true;
			return this;
		}

		public AbstractMutableTx rolledBack() {
			mRolledBack = true;
			return this;
		}

		public AbstractMutableTx prepared() {
			mPrepared = true;
			return this;
		}

		public boolean isCommitted() {
			return mCommitted;
		}
		
		public boolean isPrepared() {
			return mPrepared;
		}
		
		public boolean isRolledBack() {
			return mRolledBack;
		}
		
		/**
		 * A branch counts as done once it is complete, whatever Done records it received.
		 */
		public boolean isDone() {
			return isComplete();
		}

		public Iterable<TransactionData> getChanges() {
			return ImmutableList.copyOf(mChanges);
		}

		public byte[] getResourceId() {
			return mResId;
		}
		
		public ImmutableBranchTx immutable() {
			return new ImmutableBranchTx(mResId, getTxId(), isPrepared(), isCommitted(), isRolledBack(), isComplete(), hasAllChanges(), mChanges);
		}
	}

	/**
	 * Holds the state shared by read-only masters and branches, fixed when build runs.
	 */
	private static abstract class AbstractTx implements Tx {

		protected final boolean mPrepared;
		protected final boolean mCommitted;
		protected final boolean mRolledBack;
		protected final boolean mComplete;
		protected final long mTxId;

		protected AbstractTx(long theTxId, boolean thePrepared, boolean theCommitted, boolean theRolledBack, boolean theComplete) {
			mTxId = theTxId;
			mPrepared = thePrepared;
			mCommitted = theCommitted;
			mRolledBack = theRolledBack;
			mComplete = theComplete;
		}

		public long getTxId() {
			return mTxId;
		}

		public boolean isComplete() {
			return mComplete;
		}

		public boolean isPrepared() {
			return mPrepared;
		}

		public boolean isCommitted() {
			return mCommitted;
		}

		public boolean isRolledBack() {
			return mRolledBack;
		}

		/**
		 * Any transaction not marked complete counts as recoverable; for example, a branch that
		 * was only prepared stays recoverable.
		 */
		public boolean isRecoverable() {
			return !isComplete();
		}
	}

	private static final class ImmutableMasterTx extends AbstractTx implements MasterTx {

		private final UUID mId;
		private final ImmutableList<Long> mBranches;
		private final long mTimestamp;

		private final boolean mPrepareInitiated;

		private final boolean mCommitInitiated;

		private final boolean mRollbackInitiated;

		private ImmutableMasterTx(UUID theId, long theTxId, boolean thePrepareInit, boolean theCommitInit, boolean theRollbackInit, boolean thePrepared, boolean theCommitted, boolean theRolledBack, boolean theComplete, List<Long> theBranches, long theTimestamp) {
			super(theTxId, thePrepared, theCommitted, theRolledBack, theComplete);
			mId = theId;
			mBranches = ImmutableList.copyOf(theBranches);
			mTimestamp = theTimestamp;
			mPrepareInitiated = thePrepareInit;
			mCommitInitiated = theCommitInit;
			mRollbackInitiated = theRollbackInit;
		}

		@Override
		public String toString() {
			// Each status shows three states: for example, commit initiated while some branch has
			// not committed prints "commit initiated", and full agreement prints "committed".
			return MoreObjects.toStringHelper("MasterTx").add("id", mTxId).add("uuid", mId).add("prepare status", mPrepareInitiated ? (mPrepared ? "prepared" : "prepare initiated") : "not prepared").add("commit status", mCommitInitiated ? (mCommitted ? "committed" : "commit initiated") : "not committed").add("rollback status", mRollbackInitiated ? (mRolledBack ? "rolled back" : "rollback initiated") : "not rolled back").toString();
		}

		@Override
		public int hashCode() {
			// Hashes the same fields that equals compares, so equal masters get equal hash codes.
			return Objects.hash(mId, mBranches, mTimestamp, mPrepared, mPrepareInitiated, mCommitInitiated, mCommitted, mRolledBack, mRollbackInitiated, mComplete, mTxId);
		}

		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}

			if (theObj == this) {
				return true;
			}

			if (theObj instanceof ImmutableMasterTx) {
				ImmutableMasterTx aTx = (ImmutableMasterTx)theObj;
				return mId.equals(aTx.mId) && mTxId == aTx.mTxId && mTimestamp == aTx.mTimestamp && mPrepareInitiated == aTx.mPrepareInitiated && mPrepared == aTx.mPrepared && mCommitInitiated == aTx.mCommitInitiated && mCommitted == aTx.mCommitted && mRollbackInitiated == aTx.mRollbackInitiated && mRolledBack == aTx.mRolledBack && mComplete == aTx.mComplete && mBranches.equals(aTx.mBranches);
			}

			else {
				return false;
			}
		}

		public boolean isCommitInitiated() {
			return mCommitInitiated;
		}
		
		public boolean isPrepareInitiated() {
			return mPrepareInitiated;
		}

		public boolean isRollbackInitiated() {
			return mRollbackInitiated;
		}

		public ImmutableList<Long> getBranches() {
			return mBranches;
		}

		public UUID getId() {
			return mId;
		}

		public long getTime() {
			return mTimestamp;
		}
	}

	private static final class ImmutableBranchTx extends AbstractTx implements BranchTx {
		private final byte[] mResId;

		private final ImmutableList<TransactionData> mChanges;

		private final boolean mHasAllChanges;

		private ImmutableBranchTx(byte[] theResId, long theTxId, boolean thePrepared, boolean theCommitted, boolean theRolledBack, boolean theComplete, boolean theHasAllChanges, List<TransactionData> theChanges) {
			super(theTxId, thePrepared, theCommitted, theRolledBack, theComplete);
			mChanges = ImmutableList.copyOf(theChanges);
			mResId = theResId;
			mHasAllChanges = theHasAllChanges;
		}

		public boolean hasAllChanges() {
			return mHasAllChanges;
		}

		@Override
		public String toString() {
			// The resource id bytes are decoded with the platform default charset, for display
			// only.
			return MoreObjects.toStringHelper("BranchTx").add("id", mTxId).add("resource", new String(mResId)).add("prepare status", mPrepared ? "prepared" : "not prepared").add("commit status", mCommitted ? "committed" : "not committed").add("rollback status", mRolledBack ? "rolled back" : "not rolled back").add("data complete", mHasAllChanges).toString();
		}

		@Override
		public int hashCode() {
			// Arrays.hashCode hashes the resource id by its contents, which matches Arrays.equals
			// in equals.
			return Objects.hash(Arrays.hashCode(mResId), mChanges, mPrepared, mCommitted, mRolledBack, mComplete, mHasAllChanges, mTxId);
		}

		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}

			if (theObj == this) {
				return true;
			}

			if (theObj instanceof ImmutableBranchTx) {
				ImmutableBranchTx aTx = (ImmutableBranchTx)theObj;
				// The change lists are compared element by element, so equality also depends on
				// how TransactionData defines equals.
				return Arrays.equals(mResId, aTx.mResId) && mTxId == aTx.mTxId && mPrepared == aTx.mPrepared && mCommitted == aTx.mCommitted && mRolledBack == aTx.mRolledBack && mComplete == aTx.mComplete && mHasAllChanges == aTx.mHasAllChanges && mChanges.equals(aTx.mChanges);
			}

			else {
				return false;
			}
		}

		@Override
		public Iterable<TransactionData> getChanges() {
			return mChanges;
		}

		@Override
		public byte[] getResourceId() {
			// Returns the stored array, the same one passed to the builder's Join handling, not a
			// copy.
			return mResId;
		}
	}

}
