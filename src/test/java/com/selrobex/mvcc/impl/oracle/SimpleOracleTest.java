/*
 * Drives the transaction oracle end to end against an in-memory store of transaction states and a
 * block timestamp file in a temporary directory. Each test opens the oracle through open, which
 * ties the file under mHome to a given store. The oracle records begins, commits and rollbacks in
 * that store, and the tests read the states back through the oracle. One test checks that
 * timestamps keep rising across a dispose and a reopen with a fresh store; the other checks the
 * conflict and visibility rules between writers and readers.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transaction oracle over the file block timestamp generator, as the MVCC module sets it up (file
 * {@code txn_blocks} under the home directory).
 */
class SimpleOracleTest {

	/**
	 * JUnit gives each test a new empty directory, so every test starts with no timestamp file.
	 */
	@TempDir
	File mHome;

	/**
	 * Keeps the transactions' states in memory, as the native transaction store does.
	 */
	private static final class MemoryTransactionStore implements MutableTransactionStore {
		/**
		 * Keyed by begin timestamp, which serves as the transaction id. commit and rollback put a
		 * new TxnImpl under the same key, so a Txn obtained earlier keeps its old state, and
		 * callers must fetch the entry again to see the outcome.
		 */
		private final Map<Long, Txn> mTxns = new ConcurrentHashMap<>();

		@Override
		public Txn recordNewTxn(long theBeginTimestamp, IsolationLevel theIsolationLevel, boolean theIsWritable) {
			Txn aTxn = new TxnImpl(theBeginTimestamp, theIsolationLevel, Txn.State.ACTIVE, theIsWritable);
			recordNewTxn(aTxn);
			return aTxn;
		}

		@Override
		public void recordNewTxn(Txn theNewTxn) {
			mTxns.put(theNewTxn.beginTimestamp(), theNewTxn);
		}

		@Override
		public void commit(Txn theTxn, long theCommitTimestamp) {
			mTxns.put(theTxn.beginTimestamp(), new TxnImpl(theTxn.beginTimestamp(), theCommitTimestamp, theTxn.isolationLevel(), Txn.State.COMMITTED, theTxn.isWritable()));
		}

		@Override
		public void rollback(Txn theTxn) {
			mTxns.put(theTxn.beginTimestamp(), new TxnImpl(theTxn.beginTimestamp(), theTxn.isolationLevel(), Txn.State.ROLLED_BACK, theTxn.isWritable()));
		}

		@Override
		public Txn getTransaction(long theTransactionId) {
			// An unknown id throws NoSuchElementException, whereas getIfPresent returns an empty
			// Optional.
			return getIfPresent(theTransactionId).orElseThrow(NoSuchElementException::new);
		}

		@Override
		public Optional<Txn> getIfPresent(long theTransactionId) {
			return Optional.ofNullable(mTxns.get(theTransactionId));
		}

		@Override
		public long minimumActiveTxnId() {
			// With no active transaction the minimum is 0 rather than an exception.
			return mTxns.values().stream().filter(Txn::isActive).mapToLong(Txn::beginTimestamp).min().orElse(0);
		}

		@Override
		public long[] getActiveTxnIds() {
			return mTxns.values().stream().filter(Txn::isActive).mapToLong(Txn::beginTimestamp).toArray();
		}
	}

	private TransactionOracle open(MemoryTransactionStore theStore) throws IOException {
		// a block of 4 timestamps, so that the transactions below reserve several blocks
		return new SimpleOracle(new FileBlockTimestampGenerator(new File(mHome, "txn_blocks"), 4), theStore, false);
	}

	@Test
	void timestampsKeepRisingAcrossReopen() throws IOException {
		MemoryTransactionStore aStore = new MemoryTransactionStore();
		TransactionOracle aOracle = open(aStore);

		long aLast = 0;
		// Five writers take at least ten rising timestamps, a begin and a commit each. That is
		// more than two blocks of four, so the sequence crosses block reservations. Each begin
		// must also exceed the previous commit.
		for (int i = 0; i < 5; i++) {
			Txn aTxn = aOracle.beginTransaction(true);
			assertTrue(aTxn.beginTimestamp() > aLast);
			long aCommit = aOracle.commit(aTxn);
			assertTrue(aCommit > aTxn.beginTimestamp());
			assertTrue(aOracle.getTransaction(aTxn.beginTimestamp()).isCommitted());
			aLast = aCommit;
		}

		// a read-only transaction takes no commit timestamp
		Txn aReader = aOracle.beginTransaction(false);
		// -1 stands for no commit timestamp. aLast then becomes the reader's begin timestamp,
		// which was taken after all the commits above.
		assertEquals(-1L, aOracle.commit(aReader));
		aLast = aReader.beginTimestamp();
		aOracle.dispose();

		// the process restarts: timestamps continue past every one handed out before
		TransactionOracle aReopened = open(new MemoryTransactionStore());
		// The new store knows nothing of earlier transactions, so a begin above aLast can only
		// come from what txn_blocks recorded.
		Txn aTxn = aReopened.beginTransaction(true);
		assertTrue(aTxn.beginTimestamp() > aLast, aTxn.beginTimestamp() + " should be above " + aLast);
		aReopened.rollback(aTxn);
		aReopened.dispose();
	}

	/**
	 * The check the storage makes before a write (as VersionedDatabaseManager does on a drop).
	 */
	private static void write(Txn theWriter, Txn theOtherWriter) throws WriteConflictException {
		if (theWriter.conflicts(theOtherWriter)) {
			throw new WriteConflictException("Conflicts with other write");
		}
	}

	@Test
	void writeWriteConflict() throws IOException {
		MemoryTransactionStore aStore = new MemoryTransactionStore();
		TransactionOracle aOracle = open(aStore);

		Txn aFirst = aOracle.beginTransaction(true);
		Txn aSecond = aOracle.beginTransaction(true);
		Txn aReader = aOracle.beginTransaction(false);

		// notified on the committing thread once the first writer commits
		AtomicInteger aCommits = new AtomicInteger();
		// The listener is tied to aFirst through getAssociatedTransaction. The count is already 1
		// when commit returns, so the listener ran before commit returned.
		aOracle.registerStateListener(new TransactionStateListener() {
			@Override
			public Txn getAssociatedTransaction() {
				return aFirst;
			}

			@Override
			public void onCommit() {
				aCommits.incrementAndGet();
			}
		}, true);

		aOracle.commit(aFirst);
		assertEquals(1, aCommits.get());
		// aFirst still holds the ACTIVE TxnImpl, because the store replaced the entry on commit.
		// The committed state has to be read back under the same begin timestamp.
		Txn aCommitted = aOracle.getTransaction(aFirst.beginTimestamp());

		// the second writer ran concurrently with the first one: its write conflicts, and it does not see the first
		assertThrows(WriteConflictException.class, () -> write(aSecond, aCommitted));
		// Both aSecond and aReader began before aFirst committed, and the test expects neither of
		// them to see that commit.
		assertFalse(aSecond.canSee(aCommitted));
		assertFalse(aReader.canSee(aCommitted));
		aOracle.rollback(aSecond);
		assertTrue(aOracle.getTransaction(aSecond.beginTimestamp()).isRolledback());

		// a writer begun after the commit sees it and does not conflict; a rolled back writer conflicts with no one
		Txn aThird = aOracle.beginTransaction(true);
		// aThird began after aFirst committed, so its write over aCommitted passes. The
		// rolled-back aSecond raises no conflict either.
		assertTrue(aThird.canSee(aCommitted));
		write(aThird, aCommitted);
		write(aThird, aOracle.getTransaction(aSecond.beginTimestamp()));

		// a reader that reads uncommitted data sees the active writer
		Txn aDirtyReader = aOracle.beginTransaction(false, IsolationLevel.READ_UNCOMMITTED);
		// aDirtyReader sees aThird although aThird is still active. aReader, begun with the
		// one-argument beginTransaction, does not.
		assertTrue(aDirtyReader.canSee(aThird));
		assertFalse(aReader.canSee(aThird));

		// Still active here are aReader, aThird and aDirtyReader, since aFirst committed and
		// aSecond rolled back. aReader began first, so the oracle must count the never-committed
		// reader as active for it to be the minimum.
		assertEquals(aReader.beginTimestamp(), aOracle.minimumActiveTransaction());
		aOracle.dispose();
	}
}
