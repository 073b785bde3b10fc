/*
 * A bulk updater for one transaction. It collects quads, all added or all removed as fixed at
 * construction, into a RocksIndexUpdateRunner that works in a temporary directory, and writes them
 * all when finish is called. The runner, its sorter factory and the directory come into being on
 * the first value or values call. cleanUp releases them on an IOException while they are created,
 * and after finish whether or not the run succeeded. Cancellation is checked on every call, and
 * after a successful run the data map's read caches are marked dirty.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.drasator.starrocks.index.NativeDatabase;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.rocks.ExternalSorterFactory;
import com.selrobex.drasator.index.disk.rocks.RocksIndexUpdateRunner;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.mvcc.api.Txn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the quads of a large transaction through SST files instead of the write pipeline: the quads are sorted on
 * disk for each ternary index, written into SST files for the transaction and imported into the indexes when the
 * updater is finished. Used for large updates when the last commit wins (no write conflicts are checked).
 */
public class NativeBulkUpdater extends IndexUpdaterBase<Quad> {

	private static final Logger LOGGER = LoggerFactory.getLogger(NativeBulkUpdater.class);

	private final Txn mTxn;

	private final NativeDatabase mDb;

	private final NativeWriterDataMap mDataMap;

	private final boolean mIsDelete;

	private final CancelCheck mCancelCheck;

	/**
	 * Created with the first quads, removed when the updater is finished
	 */
	private Path mWorkDir;

	/**
	 * Non-null only between the first quads and cleanUp, together with mRunner and mWorkDir.
	 */
	private ExternalSorterFactory mSorterFactory;

	private RocksIndexUpdateRunner mRunner;

	NativeBulkUpdater(final Txn theTxn, final NativeDatabase theDb, final NativeWriterDataMap theDataMap, final boolean theIsDelete, final CancelCheck theCancelCheck) {
		mTxn = theTxn;
		mDb = theDb;
		mDataMap = theDataMap;
		mIsDelete = theIsDelete;
		mCancelCheck = theCancelCheck;
	}

	private IndexUpdater<Quad> updater() throws IndexException {
		if (mRunner == null) {
			try {
				// Without a configured location, the directory goes into the platform's default
				// temporary directory.
				final Path aParent = mDb.getTmpSstLocation();
				if (aParent != null) {
					Files.createDirectories(aParent);
				}
				mWorkDir = aParent != null ? Files.createTempDirectory(aParent, "bulk-update") : Files.createTempDirectory("bulk-update");

				final Metadata aOptions = mDataMap.getIndexData().getOptions();
				mSorterFactory = new ExternalSorterFactory(new DiskDirectory(mWorkDir, new ChannelFile.Factory()), aOptions);
				mRunner = new RocksIndexUpdateRunner(mDb, mTxn, true, mIsDelete, aOptions, mSorterFactory, mWorkDir.toString(), mCancelCheck, null);
			}
			catch (IOException e) {
				// Releases whatever was created before the failure, so the next call starts from
				// scratch.
				cleanUp();
				throw new IndexException(e);
			}
		}
		return mRunner.getUpdater();
	}

	@Override
	public Result value(final Quad theQuad, final IndexUpdateFunction<Quad> theFunction) throws IndexException {
		mCancelCheck.check();
		// Counts the quads passed in, not their effect, which only the run knows.
		mSize.incrementAndGet();
		updater().value(theQuad);
		// the effect is known only once the quads are written
		return Result.UNKNOWN;
	}

	@Override
	public void values(final BufferList<Quad> theQuads) throws IndexException {
		mCancelCheck.check();
		mSize.addAndGet(theQuads.size());
		updater().values(theQuads);
	}

	/**
	 * Sorts the quads, writes them into the indexes and notifies the listeners of the data map of each quad written
	 */
	@Override
	public void finish() throws IndexException {
		// No quads were passed, so no runner exists and there is nothing to write.
		if (mRunner == null) {
			return;
		}
		try {
			final IndexListener<Quad> aListener = mDataMap.getListeners().asListener();
			final long aCount = mRunner.run(aListener);
			LOGGER.debug("{} {} quads through SST files", mIsDelete ? "Removed" : "Added", aCount);
			// Reached only when the run succeeded; a failed run skips this but still cleans up.
			mDataMap.dirtyReadCaches();
		}
		finally {
			cleanUp();
		}
	}

	private void cleanUp() {
		// The fields are cleared before anything is closed, so even if closing fails the updater
		// holds no released runner, and a later call builds a new one.
		final RocksIndexUpdateRunner aRunner = mRunner;
		final ExternalSorterFactory aFactory = mSorterFactory;
		final Path aDir = mWorkDir;
		mRunner = null;
		mSorterFactory = null;
		mWorkDir = null;
		AutoCloser.close(aRunner, aFactory, () -> {
			if (aDir != null) {
				Files2.deleteRecursively(aDir);
			}
		});
	}
}
