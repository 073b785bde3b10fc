package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 * Class representing a log record that can be fed into a logger.
 * </p>
 *
 *
 *
 */
public final class TxLogRecord {

	public enum RecordType {
		/**
		 * fromInt maps numbers back through these codes, so each must stay distinct and
		 * non-negative.
		 */
		Commit((byte) 0), // Transaction has been committed on disk, this is the sole indicator that this transaction has been successfully committed.
		Rollback((byte) 1), // Transaction has been written into the rollback state
		Update((byte) 2), // Transaction has been updated with additional information
		Prepare((byte) 3), // Transaction is in the prepared state and attempting to commit
		Complete((byte) 4), // Indicates that a branch transaction has completed for this particular master transaction.
		Started((byte) 5), // Transaction has been started
		Join((byte) 6), // Transaction was joined
		Done((byte) 7), // Transaction is done
		DataComplete((byte) 8), // All data for a branch transaction has been collected.
		Incomplete((byte) 9); // A negative value will be removed by marking the log file as corrupt and rebuilding the file.  It will ONLY occur if the file was corrupted.

		private final byte mValue;

		RecordType(final byte theByte) {
			mValue = theByte;
		}

		public static Optional<RecordType> fromInt(final int theValue) {
			// With abs, a negative value decodes to the same type as its positive value, e.g. -3
			// gives Prepare. abs(Integer.MIN_VALUE) stays negative, matches nothing, and yields
			// empty.
			int aByte = Math.abs(theValue);
			for (RecordType aType : values()) {
				if (aByte == aType.mValue) {
					return Optional.of(aType);
				}
			}
			return Optional.empty();
		}

		public int toInt() {
			return mValue;
		}
	}

	/**
	 * Counter for the whole process, starting at 0. The first generated log id is therefore 1, and
	 * numbering restarts with each JVM.
	 */
	private static final AtomicLong ID_GEN = new AtomicLong(0);

	private final RecordType mType;

	@Nullable
	private final UUID mUUID;

	private final long mLogId;

	// The id of the transaction this record applies to
	private final long mTxId;

	// The id of the resource transaction this record applies to
	private final long mResTxId;

	// The id of the res this record applies to
	@Nullable
	private final byte[] mResId;

	@Nullable
	private final TransactionData mChange;

	// The time the record was made (milliseconds since the epoch); a Started record's is the time of its transaction
	private final long mTime;

	/**
	 * Marks an absent resource tx id. A transaction id may never equal it.
	 */
	public static final int NO_ID = 0;

	private TxLogRecord(final RecordType theType,
	                    @Nullable
	                    final UUID theUuid,
	                    final long theTx,
	                    final long theResourceTxId,
	                    @Nullable
	                    final byte[] theResourceId,
	                    @Nullable
	                    final TransactionData theChange) {
		// Takes the next generated log id and the current time.
		this(ID_GEN.incrementAndGet(), theType, theUuid, theTx, theResourceTxId, theResourceId, theChange, System.currentTimeMillis());
	}

	/**
	 * Takes an explicit log id and time, for records whose id already exists.
	 */
	public TxLogRecord(final long theLogId,
	                   final RecordType theType,
	                   @Nullable
	                   final UUID theUuid,
	                   final long theTx,
	                   final long theResourceTxId,
	                   @Nullable
	                   final byte[] theResourceId,
	                   @Nullable
	                   final TransactionData theChange,
	                   final long theTime) {
		Preconditions.checkNotNull(theType, "Record type cannot be null");
		Preconditions.checkArgument(theTx >= 0, "Cannot have negative tx id's");
		Preconditions.checkArgument(theTx != NO_ID, "All records must apply to a transaction");
		Preconditions.checkArgument(theResourceTxId >= 0, "Cannot have negative resource tx id's");
		if (theType == RecordType.Join) {
			// Join is the one type that must carry resource details.
			Preconditions.checkArgument(theResourceTxId != NO_ID && theResourceId != null, "For join records both tx & resource tx identifiers should be provided as well as the resource identifier");
		}
		// The resource tx id and the resource id come as a pair: both set or both absent.
		Preconditions.checkArgument((theResourceTxId == NO_ID && theResourceId == null) || (theResourceTxId != NO_ID && theResourceId != null), "The res tx id & the the res id should both be set or neither should be set.");

		if (theResourceId != null) {
			Preconditions.checkArgument(theResourceId.length > 0, "Cannot have an empty resource identifier");
		}

		mChange = theChange;
		mType = theType;
		mUUID = theUuid;
		mLogId = theLogId;
		mTxId = theTx;
		mResTxId = theResourceTxId;
		mResId = theResourceId;
		mTime = theTime;
	}

	public static TxLogRecord started(UUID theUUID, long theId) {
		return new TxLogRecord(RecordType.Started, theUUID, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord commit(long theId) {
		return new TxLogRecord(RecordType.Commit, null, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord done(final UUID theUUID, long theId) {
		return new TxLogRecord(RecordType.Done, theUUID, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord rollback(long theId) {
		return new TxLogRecord(RecordType.Rollback, null, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord complete(long theId) {
		return new TxLogRecord(RecordType.Complete, null, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord prepared(long theId) {
		return new TxLogRecord(RecordType.Prepare, null, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord update(TransactionData theData, long theResourceTxId) {
		Preconditions.checkNotNull(theData, "Cannot have a null transaction payload");
		// The resource tx id goes into the tx id slot, so the resource fields stay empty and the
		// payload is the only extra data.
		return new TxLogRecord(RecordType.Update, null, theResourceTxId, TxLogRecord.NO_ID, null, theData);
	}

	public static TxLogRecord join(long theTxId, long theResourceTxId, byte[] theResourceId) {
		return new TxLogRecord(RecordType.Join, null, theTxId, theResourceTxId, theResourceId, null);
	}

	public static TxLogRecord dataComplete(long theId) {
		return new TxLogRecord(RecordType.DataComplete, null, theId, TxLogRecord.NO_ID, null, null);
	}

	public static TxLogRecord incomplete() {
		// Long.MAX_VALUE meets the positive, non-zero tx id rule.
		return new TxLogRecord(RecordType.Incomplete, null, Long.MAX_VALUE, TxLogRecord.NO_ID, null, null);
	}

	@Nullable
	public UUID getUUID() {
		return mUUID;
	}

	public long getTxId() {
		return mTxId;
	}

	public long getLogId() {
		return mLogId;
	}

	public long getTime() {
		return mTime;
	}

	public RecordType getType() {
		return mType;
	}

	@Nullable
	public TransactionData getData() {
		return mChange;
	}

	public long getResourceTxId() {
		return mResTxId;
	}

	@Nullable
	public byte[] getResourceId() {
		return mResId;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof TxLogRecord) {
			TxLogRecord aLogRecord = (TxLogRecord) theObj;

			// Log ids take part in equality, so two records built the same way through the
			// factories never compare equal. Resource ids are compared by content.
			return mType == aLogRecord.mType && mTxId == aLogRecord.mTxId && mResTxId == aLogRecord.mResTxId && mLogId == aLogRecord.mLogId && Objects.equals(mUUID, aLogRecord.mUUID) && Objects.equals(mChange, aLogRecord.mChange) && Arrays.equals(mResId, aLogRecord.mResId);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode keeps the hash consistent with the content comparison in equals.
		return Objects.hash(mType, mTxId, mResTxId, mLogId, mChange, mUUID, Arrays.hashCode(mResId));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(TxLogRecord.class).add("type", mType).add("uuid", mUUID).add("logId", mLogId).add("txId", getTxId()).add("resId", getResourceTxId()).toString();
	}
}
