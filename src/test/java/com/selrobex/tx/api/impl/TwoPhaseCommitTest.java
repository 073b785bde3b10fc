/*
 * Runs transactions over two TestResource instances through DefaultTransactionManager and
 * PerThreadTransactionManager, with in-memory logs. Each test builds a transaction with write,
 * then commits it, prepares it or lets it time out. It then checks the resources' committed values
 * and rollback counts, the transaction state, the log records, and which ids the manager still
 * knows.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.TestResource;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.Lists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two-phase commit of a transaction over two resources through the transaction managers.
 */
class TwoPhaseCommitTest {

	/**
	 * The transaction must be begun before a resource joins, and each resource must join before it
	 * writes, since write uses the resource transaction that join created. The first resource's
	 * "a" is written before the second's "b".
	 */
	private static Transaction write(Transaction theTx, TestResource theFirst, TestResource theSecond) throws Exception {
		theTx.begin();
		theFirst.join(theTx);
		theFirst.write("a");
		theSecond.join(theTx);
		theSecond.write("b");
		return theTx;
	}

	@Test
	void commitOverTwoResources() throws Exception {
		MemTxLog aLog = TxLogs.memory();
		DefaultTransactionManager aMgr = new DefaultTransactionManager(aLog);
		TestResource aFirst = new TestResource("first");
		TestResource aSecond = new TestResource("second");

		Transaction aTx = write(aMgr.getTransaction(CancelCheck.DUMMY), aFirst, aSecond);
		// While the transaction runs, looking it up by its id returns the same object.
		assertSame(aTx, aMgr.getTransaction(aTx.getId()));
		aTx.commit();

		assertEquals(TxState.Committed, aTx.getState());
		assertEquals(List.of("a"), aFirst.mCommitted);
		assertEquals(List.of("b"), aSecond.mCommitted);
		// the finished transaction is no longer known to the manager
		assertThrows(UnknownTransactionException.class, () -> aMgr.getTransaction(aTx.getId()));

		// the log holds the whole protocol, ending with the transaction done
		List<TxLogRecord> aRecords = Lists.newArrayList(aLog);
		// Only the ends and the updates are checked: one Update record per write, two in all,
		// between the Started and Done records.
		assertEquals(TxLogRecord.RecordType.Started, aRecords.get(0).getType());
		assertEquals(TxLogRecord.RecordType.Done, aRecords.get(aRecords.size() - 1).getType());
		assertEquals(2, aRecords.stream().filter(r -> r.getType() == TxLogRecord.RecordType.Update).count());

		// a committed transaction cannot be committed again
		assertThrows(IllegalTransactionStateException.class, aTx::commit);
		aMgr.close();
	}

	@Test
	void heuristicOutcomesWhenAResourceFails() throws Exception {
		DefaultTransactionManager aMgr = new DefaultTransactionManager(TxLogs.memory());

		// the second resource fails after the first committed: the outcome is mixed
		TestResource aFirst = new TestResource("first");
		TestResource aSecond = new TestResource("second");
		aSecond.mFailCommit = true;
		Transaction aTx = write(aMgr.getTransaction(CancelCheck.DUMMY), aFirst, aSecond);
		// The first resource's commit is not undone: it keeps "a", while the failed second
		// resource is rolled back once. The overall state is Unknown rather than Rolledback.
		assertThrows(HeuristicMixedException.class, aTx::commit);
		assertEquals(TxState.Unknown, aTx.getState());
		assertEquals(List.of("a"), aFirst.mCommitted);
		assertEquals(1, aSecond.mRollbacks);

		// the first resource fails: nothing committed, everything rolled back
		aFirst = new TestResource("first");
		// New resources are made because the flags and counters of the previous ones still hold
		// their values.
		aSecond = new TestResource("second");
		aFirst.mFailCommit = true;
		aTx = write(aMgr.getTransaction(CancelCheck.DUMMY), aFirst, aSecond);
		assertThrows(HeuristicRollbackException.class, aTx::commit);
		assertEquals(TxState.Rolledback, aTx.getState());
		// When the first commit fails, the second resource is rolled back rather than committed.
		// Both count one rollback, and the state is Rolledback.
		assertEquals(1, aFirst.mRollbacks);
		assertEquals(1, aSecond.mRollbacks);

		// a resource votes no: the prepare phase rolls both back, with the resource's reason
		aFirst = new TestResource("first");
		aSecond = new TestResource("second");
		aSecond.mVoteNo = true;
		aTx = write(aMgr.getTransaction(CancelCheck.DUMMY), aFirst, aSecond);
		// The refusal comes from prepare itself, so commit is never called, and the exception
		// message carries the reason the voting resource gave.
		HeuristicRollbackException aErr = assertThrows(HeuristicRollbackException.class, aTx::prepare);
		assertTrue(aErr.getMessage().contains("second cannot commit"), aErr.getMessage());
		assertEquals(TxState.Rolledback, aTx.getState());
		assertTrue(aFirst.mCommitted.isEmpty() && aSecond.mCommitted.isEmpty());
		aMgr.close();
	}

	@Test
	void perThreadTransactions() throws Exception {
		PerThreadTransactionManager aMgr = new PerThreadTransactionManager(TxLogs.memory());
		TestResource aFirst = new TestResource("first");
		TestResource aSecond = new TestResource("second");

		Transaction aTx = aMgr.getTransaction(CancelCheck.DUMMY);
		// The manager hands the calling thread the same transaction until that transaction
		// finishes.
		assertSame(aTx, aMgr.getTransaction(CancelCheck.DUMMY));

		// another thread has a transaction of its own and does not see this one
		Transaction aOther = CompletableFuture.supplyAsync(() -> aMgr.getTransaction(CancelCheck.DUMMY)).get();
		assertNotSame(aTx, aOther);
		// Ids resolve per thread: this thread cannot fetch the other thread's transaction by its
		// id.
		assertThrows(UnknownTransactionException.class, () -> aMgr.getTransaction(aOther.getId()));

		// a suspended transaction can be resumed and committed on this thread
		write(aTx, aFirst, aSecond);
		// suspend detaches the transaction from the thread and returns it. Until resume, its id is
		// unknown on this thread.
		assertSame(aTx, aMgr.suspend());
		assertThrows(UnknownTransactionException.class, () -> aMgr.getTransaction(aTx.getId()));
		aMgr.resume(aTx);
		aTx.commit();
		assertEquals(List.of("a"), aFirst.mCommitted);
		assertEquals(List.of("b"), aSecond.mCommitted);

		// once committed, the thread can start a new transaction
		assertNotSame(aTx, aMgr.getTransaction(CancelCheck.DUMMY));
		aMgr.close();
	}

	@Test
	void perThreadTransactionsTimeOut() throws Exception {
		PerThreadTransactionManager aMgr = new PerThreadTransactionManager(TxLogs.memory());
		// At 50 ms, the timeout falls well within the 10-second limit of the polling in
		// nextTransaction.
		aMgr.setTransactionTimeout(50, TimeUnit.MILLISECONDS);

		// the timeout rolls back a begun transaction, and closes one not begun: the thread then gets a new one
		Transaction aBegun = aMgr.getTransaction(CancelCheck.DUMMY);
		aBegun.begin();
		// nextTransaction returns as soon as the thread's transaction changes, that is, once the
		// timeout has handled aBegun. The replacement is never begun and waits for the next
		// timeout.
		Transaction aNotBegun = nextTransaction(aMgr, aBegun);
		assertEquals(TxState.Rolledback, aBegun.getState());
		nextTransaction(aMgr, aNotBegun);
		assertEquals(TxState.Closed, aNotBegun.getState());
		aMgr.close();
	}

	/**
	 * The thread's transaction once it is no longer theTx, waiting up to 10 seconds.
	 */
	private static Transaction nextTransaction(PerThreadTransactionManager theMgr, Transaction theTx) throws InterruptedException {
		Transaction aTx = theTx;
		// Polls every 10 ms, up to 1000 times (about 10 seconds), and stops at the first
		// transaction other than theTx.
		for (int i = 0; i < 1000 && aTx == theTx; i++) {
			Thread.sleep(10);
			aTx = theMgr.getTransaction(CancelCheck.DUMMY);
		}
		assertNotSame(theTx, aTx);
		return aTx;
	}
}
