/*
 * Drives the native storage kernel through its index API on a fresh temporary home for each test.
 * A kernel is opened on its data and temporary SST directories, and a database is created inside a
 * write transaction. Quads go in through insert or delete pipelines or through an SST bulk writer,
 * and the transaction store commits or rolls back each transaction by timestamp. Reads use a later
 * read transaction and see only committed data. Each test disposes the kernel and opens it again
 * on the same directories, after a plain restart or after a backup restore, to check that
 * committed quads persist.
 */
package com.drasator.starrocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeReader;
import com.drasator.starrocks.index.NativeWriterOptions;
import com.drasator.starrocks.index.SstIndexWriter;
import com.drasator.starrocks.index.TernaryOrder;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage kernel driven the way the kernel's native indexes drive it: a physical database written through
 * pipelines in transactions and read back by pattern as of a transaction's begin timestamp.
 */
class NativeStorageKernelTest {

	@TempDir
	Path mHome;

	/**
	 * Creates the data and temporary SST directories under the test home before opening.
	 * createDirectories leaves existing directories in place, so calling this again after dispose
	 * reopens the same stored data.
	 */
	private NativeStorageKernel open() throws IOException {
		final Path aDataDir = Files.createDirectories(mHome.resolve(NativeStorageKernel.DATA_DIR_NAME));
		final Path aTmpSst = Files.createDirectories(mHome.resolve(NativeStorageKernel.TMP_SST_DATA_DIR_NAME));
		return NativeStorageKernel.open(NativeStorageKernel.newOptions(aDataDir.toString()).setDrasatorHome(mHome.toString()),
		                                aTmpSst, new CancellationManager());
	}

	/**
	 * Writes the quads through one pipeline of the transaction: theDelete true removes them and
	 * false inserts them. terminate runs inside the try, so the pipeline is finished before the
	 * writer and then the options are closed.
	 */
	private static void write(final NativeDatabase theDb, final Txn theTxn, final boolean theDelete, final Quad... theQuads) throws IOException {
		try (NativeWriterOptions aOpts = new NativeWriterOptions();
		     NativePipelineWriter aWriter = theDb.newPipeline(theTxn, theDelete, aOpts, CancelCheck.DUMMY)) {
			aWriter.write(theQuads);
			aWriter.terminate();
		}
	}

	/**
	 * The quads with subject 1, read from SPOC.
	 */
	private static List<Quad> subjectOne(final NativeDatabase theDb, final Txn theTxn) throws IOException {
		final List<Quad> aResult = new ArrayList<>();
		// The bounds fix subject 1 and span every predicate, object and context from 0 up to
		// Long.MAX_VALUE. A quad such as (5,2,3,0) falls outside, so only subject-1 quads come
		// back, in SPOC order.
		try (NativeReader<Quad> aReader = theDb.ternaryIndex(TernaryOrder.SPOC)
		                                       .newReader(Quads.create(1, 0, 0, 0), Quads.create(1, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE),
		                                                  theTxn, CancelCheck.DUMMY)) {
			while (aReader.hasNext()) {
				// Each quad is copied before it is kept, so the list holds its own objects and not
				// the ones the reader hands out.
				aResult.add(aReader.next().copy());
			}
		}
		return aResult;
	}

	@Test
	void writeReadRollbackAndReopen() throws IOException {
		NativeStorageKernel aKernel = open();
		try {
			final MutableTransactionStore aStore = aKernel.getTransactionStore();

			// Timestamps rise across transactions: this one starts at 10 and commits at 11, the
			// rolled-back one starts at 20 and the read at 30, so the read begins after the
			// commit.
			final Txn aCreate = aStore.recordNewTxn(10, true);
			final NativeDatabase aDb = aKernel.createDatabase("test", aCreate);
			write(aDb, aCreate, false, Quads.create(1, 2, 3, 0), Quads.create(1, 2, 4, 0), Quads.create(5, 2, 3, 0));
			aStore.commit(aCreate, 11);

			final Txn aRolledBack = aStore.recordNewTxn(20, true);
			write(aDb, aRolledBack, false, Quads.create(1, 9, 9, 0));
			write(aDb, aRolledBack, true, Quads.create(1, 2, 3, 0));
			// Rolling back drops both the insert of (1,9,9,0) and the delete of (1,2,3,0), so the
			// read below still sees the three committed quads.
			aStore.rollback(aRolledBack);

			final Txn aRead = aStore.recordNewTxn(30, false);
			final NativeDatabase aSnapshot = aKernel.getDatabase("test", aRead);
			assertNotNull(aSnapshot);
			assertEquals(List.of(Quads.create(1, 2, 3, 0), Quads.create(1, 2, 4, 0)), subjectOne(aSnapshot, aRead));
			// POSC holds all three committed quads, including the one with subject 5.
			assertEquals(3, aSnapshot.ternaryIndex(TernaryOrder.POSC).size(aRead));
			// Subject 1 with predicate 2 matches (1,2,3,0) and (1,2,4,0), which gives 2.
			assertEquals(2, aSnapshot.binaryIndex(BinaryOrder.SPC).count(BinaryCounts.create(1, 2, 0, 0), aRead, CancelCheck.DUMMY));
			aStore.commit(aRead, 31);
		}
		finally {
			aKernel.dispose();
		}

		// The directories are the same as before dispose, so the database is found by name without
		// being created again.
		aKernel = open();
		try {
			final Txn aRead = aKernel.getTransactionStore().recordNewTxn(40, false);
			final NativeDatabase aDb = aKernel.getDatabase("test", aRead);
			assertNotNull(aDb);
			assertEquals(List.of(Quads.create(1, 2, 3, 0), Quads.create(1, 2, 4, 0)), subjectOne(aDb, aRead));
		}
		finally {
			aKernel.dispose();
		}
	}

	@Test
	void bulkLoadBackupAndRestore() throws IOException {
		final Path aBackupDir = Files.createDirectories(mHome.resolve("backup"));
		final String aDataDir = mHome.resolve(NativeStorageKernel.DATA_DIR_NAME).toString();

		NativeStorageKernel aKernel = open();
		try {
			final MutableTransactionStore aStore = aKernel.getTransactionStore();

			// the bulk loader writes each index's SST files in the index's order, then imports them
			final Txn aLoad = aStore.recordNewTxn(10, true);
			final NativeDatabase aDb = aKernel.createDatabase("bulk", aLoad);
			final SstIndexWriter<Quad> aWriter = aDb.ternaryIndex(TernaryOrder.SPOC)
			                                        .newSstIndexWriter(aLoad, aKernel.getTmpSstLocation().toString(), 1_000_000L, false, false);
			try {
				aWriter.add(Quads.create(1, 2, 3, 0));
				aWriter.add(Quads.create(1, 2, 4, 0));
				aWriter.add(Quads.create(2, 2, 3, 0));
				aWriter.importFiles();
			}
			finally {
				aWriter.dispose();
			}
			aStore.commit(aLoad, 11);

			final Txn aRead = aStore.recordNewTxn(20, false);
			// The SPOC-ordered adds are visible after importFiles: subject 1 gives two quads, and
			// the size of 3 below also counts (2,2,3,0).
			assertEquals(List.of(Quads.create(1, 2, 3, 0), Quads.create(1, 2, 4, 0)), subjectOne(aKernel.getDatabase("bulk", aRead), aRead));
			assertEquals(3, aKernel.getDatabase("bulk", aRead).ternaryIndex(TernaryOrder.SPOC).size(aRead));
			aStore.commit(aRead, 21);

			final Options aOptions = Options.create();
			aOptions.set(BackupOptions.BACKUP_OPERATION, "backup");
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_HOME, mHome.toString());
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_DATA, aDataDir);
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_BACKUP, aBackupDir.toString());
			final Collection<String> aReply = RocksBackUp.backUpAll(aKernel, aOptions, (theDone, theEstimated) -> false);
			// The first value of the reply is 1, the same number passed to restoreFromBackup once
			// the kernel is disposed.
			assertEquals("1", aReply.iterator().next());

			// written after the backup, so the restore does not bring it back
			final Txn aLater = aStore.recordNewTxn(30, true);
			write(aKernel.getDatabase("bulk", aLater), aLater, false, Quads.create(1, 7, 7, 0));
			aStore.commit(aLater, 31);
		}
		finally {
			aKernel.dispose();
		}

		RocksBackUp.restoreFromBackup(1, aBackupDir.toString(), aDataDir, mHome.toString());

		aKernel = open();
		try {
			final Txn aRead = aKernel.getTransactionStore().recordNewTxn(40, false);
			assertEquals(List.of(Quads.create(1, 2, 3, 0), Quads.create(1, 2, 4, 0)), subjectOne(aKernel.getDatabase("bulk", aRead), aRead));
		}
		finally {
			aKernel.dispose();
		}
	}

	@Test
	void copyOfFreshWriterOptions() throws IOException {
		// No kernel is opened in this test, so the native library is loaded before any native
		// options are created.
		StarrocksUtils.loadLibrary();
		try (NativeWriterOptions aOpts = new NativeWriterOptions(); NativeWriterOptions aCopy = aOpts.copy()) {
			assertEquals(aOpts.getBufferBlockSize(), aCopy.getBufferBlockSize());
		}
	}
}
