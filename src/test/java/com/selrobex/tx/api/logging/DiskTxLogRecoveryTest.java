/*
 * Writes transactions to a disk log, reads the file back and runs recovery on what it finds.
 * writeLog leaves one committed and one prepared transaction in a file under mDir. read turns the
 * file into a Log while tolerating the transaction left open. Recovery then completes that
 * transaction through a RecoveryContext, which maps each resource id to a supplier, a redo action
 * and an undo action. Other tests damage the file, hand-write a log interrupted during rollback,
 * exercise rotation across two files, and check what PrintLog prints.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.tx.api.TestResource;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.impl.navigable.CombinedNavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import com.selrobex.tx.api.logging.recovery.CommitFailurePolicy;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.Recovery;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryResult;
import com.selrobex.tx.api.logging.recovery.RecoverySuccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transaction log on disk: transactions are written with {@code TxLogs.buildDiskLog()}, the log is read back
 * after the process stopped with a transaction in-doubt, and recovery completes that transaction; {@code PrintLog}
 * shows the file.
 */
class DiskTxLogRecoveryTest {

	@TempDir
	Path mDir;

	/**
	 * One id for the in-doubt transaction is shared by writeLog and the assertions, so the tests
	 * can pick it out of the log and out of the results.
	 */
	private static final UUID IN_DOUBT = UUID.randomUUID();

	/**
	 * One transaction committed, a second one prepared when the process stops.
	 */
	private Path writeLog() throws Exception {
		Path aFile = DiskTxLogs.getActualLogFile(mDir);
		// A 64-byte buffer forces the records to be written over many blocks.
		NavigableDiskTxLog aLog = TxLogs.buildDiskLog().bufferSize(64).build(aFile);
		DefaultTransactionManager aMgr = new DefaultTransactionManager(aLog);

		TestResource aFirst = new TestResource("first");
		TestResource aSecond = new TestResource("second");
		Transaction aTx = aMgr.getTransaction(CancelCheck.DUMMY);
		aTx.begin();
		aFirst.join(aTx);
		aFirst.write("committed value");
		aSecond.join(aTx);
		aSecond.write("another committed value");
		aTx.commit();

		// The in-doubt transaction is created with a known id rather than a generated one, so it
		// can be found after the restart.
		Transaction aInDoubt = aMgr.create(IN_DOUBT, true, CancelCheck.DUMMY);
		aInDoubt.begin();
		aFirst.join(aInDoubt);
		aFirst.write("c");
		aSecond.join(aInDoubt);
		// a change larger than the 64 byte buffer, written over several blocks
		aSecond.write("d".repeat(300));
		aInDoubt.prepare();

		// the process stops here: the log is on disk, the transaction neither committed nor rolled back
		aLog.close();
		return aFile;
	}

	private static Log read(Path theFile) throws IOException, InconsistentLogException {
		// quiet lets build succeed despite the transaction that was never closed, which the strict
		// builder rejects.
		Log.Builder aBuilder = DefaultLogicalLog.builder().quiet();
		DiskTxLogs.read(theFile, aBuilder);
		return aBuilder.build();
	}

	@Test
	void recoverInDoubtTransaction() throws Exception {
		Path aFile = writeLog();

		// strictly read, the log reports the transaction that was never closed
		Log.Builder aStrict = DefaultLogicalLog.builder();
		DiskTxLogs.read(aFile, aStrict);
		InconsistentLogException aErr = assertThrows(InconsistentLogException.class, aStrict::build);
		assertTrue(aErr.getMessage().contains("was not closed"), aErr.getMessage());

		Log aLog = read(aFile);
		List<Log.MasterTx> aRecoverable = new ArrayList<>();
		Logs.getRecoverableTransactions(aLog).forEach(aRecoverable::add);
		// Only the in-doubt transaction counts as recoverable, because the first one ran to
		// completion.
		assertEquals(1, aRecoverable.size());
		Log.MasterTx aTx = aRecoverable.get(0);
		assertEquals(IN_DOUBT, aTx.getId());
		assertTrue(aTx.isPrepared() && aTx.isCommitInitiated() && !aTx.isComplete());
		// the time the transaction began is kept in the log
		assertTrue(System.currentTimeMillis() - aTx.getTime() < 60_000, () -> "Time " + aTx.getTime());

		// after the restart the resources are new instances; recovery rolls the prepared transaction forward
		List<String> aRedone = new ArrayList<>();
		TestResource aFirst = new TestResource("first");
		TestResource aSecond = new TestResource("second");
		// The same redo action serves both resources and collects each change's value in the order
		// recovery applies it.
		DefaultRecoveryContext.RecoveryAction aRedo = (theResource, theData) -> aRedone.add((String) theData.getData());
		RecoveryContext aContext = DefaultRecoveryContext.builder()
		                                                 .addResource(aFirst.getId(), () -> aFirst, aRedo, DefaultRecoveryContext.noOp())
		                                                 .addResource(aSecond.getId(), () -> aSecond, aRedo, DefaultRecoveryContext.noOp())
		                                                 .build();

		// RetryCommit makes recovery finish the commit. With the undo actions set to no-ops, only
		// redo records anything.
		RecoveryResult aResult = Recovery.initiate().withCommitFailurePolicy(CommitFailurePolicy.RetryCommit).recover(aLog, aContext);
		assertTrue(aResult.isSuccess());
		assertEquals(Optional.of(RecoverySuccess.Committed), aResult.getSuccess(IN_DOUBT));
		// Each resource logged one change, so the list shows the first resource's "c" before the
		// second's 300-character value, read back whole from its several blocks.
		assertEquals(List.of("c", "d".repeat(300)), aRedone);

		// by default a commit that did not complete is rolled back: the changes of the dirty resources are undone
		List<String> aUndone = new ArrayList<>();
		DefaultRecoveryContext.RecoveryAction aUndo = (theResource, theData) -> aUndone.add((String) theData.getData());
		RecoveryContext aUndoContext = DefaultRecoveryContext.builder()
		                                                     .addResource(aFirst.getId(), () -> aFirst, DefaultRecoveryContext.noOp(), aUndo)
		                                                     .addResource(aSecond.getId(), () -> aSecond, DefaultRecoveryContext.noOp(), aUndo)
		                                                     .build();
		// The file is read again for each run, so every recovery starts from the state writeLog
		// left.
		aResult = Recovery.initiate().recover(read(aFile), aUndoContext);
		assertEquals(Optional.of(RecoverySuccess.Rolledback), aResult.getSuccess(IN_DOUBT));
		assertEquals(List.of("c", "d".repeat(300)), aUndone);

		// without a resource in the context the transaction cannot be recovered and stays in the result's log
		aResult = Recovery.initiate().recover(read(aFile), DefaultRecoveryContext.builder().build());
		// With no resource registered, recovery fails for the in-doubt transaction, records a
		// cause for it, and leaves it in the returned log.
		assertFalse(aResult.isSuccess());
		assertTrue(aResult.getCause(IN_DOUBT).isPresent());
		assertTrue(aResult.getLog().get(IN_DOUBT).isPresent());
	}

	@Test
	void recoverInterruptedRollback() throws Exception {
		// the process stopped while a transaction rolled back; its last change was an empty value
		TestResource aFirst = new TestResource("first");
		Path aFile = DiskTxLogs.getActualLogFile(mDir);
		NavigableDiskTxLog aDiskLog = TxLogs.buildDiskLog().build(aFile);
		UUID aId = UUID.randomUUID();
		// The started and rollback records carry the number 1. The update records carry the number
		// 2, which the join record pairs with 1 and the resource id. No record closes the
		// transaction after the rollback.
		aDiskLog.append(TxLogRecord.started(aId, 1));
		aDiskLog.append(TxLogRecord.join(1, 2, aFirst.getId()));
		aDiskLog.append(TxLogRecord.update(TransactionData.create(TestResource.Text.INSTANCE, "c"), 2));
		// The empty value is a valid change, which Text writes as a byte count of 0.
		aDiskLog.append(TxLogRecord.update(TransactionData.create(TestResource.Text.INSTANCE, ""), 2));
		aDiskLog.append(TxLogRecord.rollback(1));
		aDiskLog.close();

		// the undo writes compensating values in the recovery transaction, which must commit them
		RecoveryContext aContext = DefaultRecoveryContext.builder()
		                                                 .addResource(aFirst.getId(), () -> aFirst, DefaultRecoveryContext.noOp(),
		                                                              (theResource, theData) -> aFirst.write("undo " + theData.getData()))
		                                                 .build();
		// The undo action calls aFirst.write, which needs the resource joined to a transaction.
		// Values reach mCommitted only when that transaction commits, so the result shows recovery
		// joined and committed it.
		RecoveryResult aResult = Recovery.initiate().recover(read(aFile), aContext);
		assertEquals(Optional.of(RecoverySuccess.Rolledback), aResult.getSuccess(aId));
		// undone last change first
		assertEquals(List.of("undo ", "undo c"), aFirst.mCommitted);
	}

	@Test
	void corruptedLogIsRefused() throws Exception {
		Path aFile = writeLog();

		// flip a byte in the middle of the records: the block's hash no longer matches
		try (RandomAccessFile aRaf = new RandomAccessFile(aFile.toFile(), "rw")) {
			long aPos = aRaf.length() / 2;
			aRaf.seek(aPos);
			// read moves the position forward, so the code seeks back before writing.
			int aByte = aRaf.read();
			aRaf.seek(aPos);
			// XOR with 0xFF flips all eight bits, so the byte changes whatever its value.
			aRaf.write(aByte ^ 0xFF);
		}
		// The record consumer ignores records, so the error comes from reading the file itself.
		IOException aErr = assertThrows(IOException.class, () -> DiskTxLogs.read(aFile, theRecord -> {}));
		assertTrue(aErr.getMessage().contains("Corrupted"), aErr.getMessage());

		// a log cut off in the middle of an entry
		Path aCut = mDir.resolve("cut.log");
		// A copy missing its last 5 bytes is written to cut.log, leaving the file from writeLog
		// unchanged.
		byte[] aBytes = Files.readAllBytes(writeLog());
		Files.write(aCut, java.util.Arrays.copyOf(aBytes, aBytes.length - 5));
		assertThrows(IOException.class, () -> DiskTxLogs.read(aCut, theRecord -> {}));
	}

	@Test
	void rotatedLogStaysReadable() throws Exception {
		// as a database configures it: rotation by size, the rotated file kept and read along with the current one
		Path aFile = DiskTxLogs.getActualLogFile(mDir);
		// With 2000-byte size rotation and a 256-byte buffer, 40 transactions of two records each
		// outgrow the current file. preserveOldLogOnRotation keeps the rotated file on disk.
		NavigableDiskTxLog aLog = TxLogs.buildDiskLog()
		                                .rotationStrategy(new SizeRotationStrategy(2000))
		                                .useRotated(true)
		                                .preserveOldLogOnRotation(true)
		                                .bufferSize(256)
		                                .build(aFile);

		List<UUID> aIds = new ArrayList<>();
		for (int i = 1; i <= 40; i++) {
			UUID aId = UUID.randomUUID();
			aIds.add(aId);
			aLog.append(TxLogRecord.started(aId, i));
			aLog.append(TxLogRecord.done(aId, i));
		}
		// Flushing pushes the buffered records to the files before the rotation checks.
		aLog.flush();

		// The test expects useRotated(true) to build a CombinedNavigableDiskTxLog; otherwise the
		// cast fails.
		assertTrue(((CombinedNavigableDiskTxLog) aLog).getRotatedCount() > 0);
		assertTrue(Files.exists(DiskTxLogs.getActualRotatedLogFile(mDir)));

		// the records of the last transactions, across the rotated and the current file, in the order written
		aLog.prohibitRotationTemporarily();
		List<TxLogRecord> aRecords = new ArrayList<>();
		// Rotation is held off until the stream is read, so the files cannot change under it. The
		// range runs from the first record of aIds.get(30) to the last of aIds.get(39): ten
		// transactions of two records each, hence 20.
		try (InputStream aIn = aLog.getInputStream(aIds.get(30), aIds.get(39))) {
			DiskTxLogs.read(() -> aIn, aRecords::add);
		}
		aLog.allowRotation();
		assertEquals(20, aRecords.size());
		assertEquals(aIds.get(30), aRecords.get(0).getUUID());
		assertEquals(aIds.get(39), aRecords.get(19).getUUID());
		aLog.close();
	}

	@Test
	void printLog() throws Exception {
		Path aFile = writeLog();

		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		PrintStream aStdOut = System.out;
		// System.out is swapped for a buffer because PrintLog.main prints there. The finally block
		// restores it even if main throws.
		System.setOut(new PrintStream(aOut, true));
		try {
			PrintLog.main(new String[] { aFile.toString() });
		}
		finally {
			System.setOut(aStdOut);
		}

		String aPrinted = aOut.toString();
		assertTrue(aPrinted.contains("Format:                   Default Log Format"), aPrinted);
		assertTrue(aPrinted.contains("Version:                  3"), aPrinted);
		// Both transactions from writeLog are counted, but only the in-doubt one is recoverable.
		// Resource ids appear as text, such as "second", since TestResource made them from names,
		// and the data line shows the first committed value.
		assertTrue(aPrinted.contains("Total Transactions:       2"), aPrinted);
		assertTrue(aPrinted.contains("Recoverable Transactions: 1"), aPrinted);
		assertTrue(aPrinted.contains("UUID:               " + IN_DOUBT), aPrinted);
		assertTrue(aPrinted.contains("Resource Id: second"), aPrinted);
		assertTrue(aPrinted.contains("Data Desc:   committed value"), aPrinted);
	}
}
