/*
 * Opens an existing on-disk index as a NativeIndex. read loads index.metadata, rejects memory
 * indexes and unaccepted format versions, then resolves the named native database inside a read
 * transaction. It then loads the hash dictionary, wrapping it for inlining when the options allow,
 * and builds the index around the shared kernel, oracle, metrics and process manager. Statistics
 * load optionally under a process monitor tied to the caller's cancel check. The read transaction
 * is committed on every exit from read, including thrown exceptions.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.rocks.RocksHashDictionary;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.mvcc.NativeIndex;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public class RocksIndexReader implements Reader {
	/**
	 * The format version this reader reports. canRead also accepts version 1, so older indexes
	 * remain readable.
	 */
	public static final long VERSION = 4L;

	/**
	 * The storage kernel which contains the open databases
	 */
	private final NativeStorageKernel mKernel;
	/**
	 * The disk file factory used for the index data directory.
	 */
	private final DiskFile.Factory mFileFactory;
	private final MetricRegistry mMetricRegistry;
	/**
	 * Providers defer lookup of the oracle and statistics factory: both are fetched with get() on
	 * each read, not at construction.
	 */
	private final Provider<TransactionOracle> mTxnOracleProvider;
	private final Provider<RocksCharacteristicSetsStatistics.Factory> mStatsProvider;
	private final DictionaryCaches mDictionaryCaches;
	private final KernelProcessManager mProcessManager;

	@Inject
	public RocksIndexReader(final NativeStorageKernel theKernel,
	                        final DiskFile.Factory theFileFactory,
	                        final Provider<RocksCharacteristicSetsStatistics.Factory> theStatsProvider,
	                        final Provider<TransactionOracle> theTxnOracleProvider,
	                        final MetricRegistry theMetricRegistry,
	                        final DictionaryCaches theDictionaryCaches,
	                        final KernelProcessManager theProcessManager) {
		mKernel = theKernel;
		mFileFactory = theFileFactory;
		mStatsProvider = theStatsProvider;
		mMetricRegistry = theMetricRegistry;
		mTxnOracleProvider = theTxnOracleProvider;
		mDictionaryCaches = theDictionaryCaches;
		mProcessManager = theProcessManager;
	}

	@Override
	public long version() {
		return VERSION;
	}

	@Override
	public boolean canRead(final long theVersion) {
		return theVersion == VERSION ||
				theVersion == 1L;
	}

	@Override
	public Index read(final File theIndexDir, boolean loadStats, final CancelCheck check) throws IOException, IndexException {

		// When index.metadata is absent, the default-constructed metadata is used, so the disk and
		// version checks below judge the defaults.
		IndexMetadata theMeta = new IndexMetadata();
		File metaFile = new File(theIndexDir, "index.metadata");
		if (metaFile.exists()) {
			theMeta = IndexMetadata.read(metaFile.toPath());
		}
		if (! theMeta.isDisk()) {
			throw new IndexException("Rocks is Unable to read a memory-based Index");
		}
		if (! canRead(theMeta.getIndexFormatVersion())) {
			throw new IndexException("This Reader cannot read a disk index with version " + theMeta.getIndexFormatVersion());
		}

		final Directory dir = new DiskDirectory(IndexUtils.getDataDir(theIndexDir).toPath(), mFileFactory);
		final Metadata aOptions = theMeta.getOptions();
		// A null value counts as disabled. When true, progress output is redirected to a log4j
		// print stream for the Index logger at INFO.
		final Boolean isProgressEnabled = aOptions.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
		if (null != isProgressEnabled && isProgressEnabled) {
			aOptions.set(IndexOptions.PROGRESS_OUTPUT, IoBuilder.forLogger(Index.class)
					.setLevel(Level.INFO)
					.buildPrintStream());
		}

		final TransactionOracle aTxnOracle = mTxnOracleProvider.get();
		Txn readTxn = aTxnOracle.beginTransaction(false);
		try {
			String dbName = theMeta.getOptions().get(DatabaseOptions.NAME);
			if (null == dbName) {
				throw new IndexException("Database name is not set in the metadata, cannot read the index in " + theIndexDir);
			}
			// The database is looked up by name under readTxn; a null result or an invalid
			// database aborts before any dictionary work.
			final NativeDatabase indexDb = mKernel.getDatabase(dbName, readTxn);
			if (null == indexDb) {
				throw new IndexException("Native database is not present");
			}
			if (!indexDb.isDatabaseValid()) {
				throw new IndexException("Index is not valid");
			}
			// Adjusted on aOptions before the dictionary is read and wrapped, since both of those
			// steps read the same options.
			IndexMetadata.adjustDefaultInliningVersion(aOptions);
			// The shared dictionary caches travel inside the options so that
			// RocksHashDictionary.read can reach them.
			aOptions.set(BaseHashDictionary.DICT_CACHES, mDictionaryCaches);
			final MappingDictionary rhd = RocksHashDictionary.read(indexDb, dir, aOptions);
			final MappingDictionary aDict = InliningMappingDictionary.wrapIfPossible(rhd, aOptions);
			final RocksCharacteristicSetsStatistics.Factory aStatsFactory = mStatsProvider.get();
			// The index size comes from the stored options. NO_BUILDER is passed as the statistics
			// builder argument, so statistics are only loaded below, when loadStats is true.
			final NativeIndex aIndex = new NativeIndex(dbName, theMeta, aOptions.get(IndexOptions.SIZE),
					aDict, mKernel, aStatsFactory, SelectivityStatistics.NO_BUILDER, aTxnOracle, mMetricRegistry, dir, mProcessManager);
			if (loadStats) {
				// The monitor is a child of the caller's cancel check and is closed by
				// try-with-resources once loading finishes or fails. With REBUILD_ON_LOADING_ERROR
				// set to true, loadStatistics is asked to rebuild on a load error.
				try (ProcessMonitor m = mProcessManager.create(ProcessType.Statistics)
						.db(dbName)
						.parent(check)
						.user("admin")
						.build()) {
					aIndex.loadStatistics(Options.of(SelectivityStatisticsOptions.REBUILD_ON_LOADING_ERROR, true), m);
				}
			}
			return aIndex;
		} finally {
			// Committed in finally, so the read transaction ends even when a check above throws or
			// statistics loading fails.
			aTxnOracle.commit(readTxn);
		}
	}
}
