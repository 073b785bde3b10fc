/*
 * Supplies an IndexBulkLoader for each index build by combining shared, injected services with
 * per-call inputs. The constructor stores the kernel, transaction oracle, statistics factory, file
 * factory, metrics registry, dictionary caches and process manager. Each create call passes all of
 * them, plus the home directory, options, transaction and liveness, to a new
 * RocksConcurrentIndexLoader. Any IOException raised while that loader is constructed is rethrown
 * as an IndexException, the only checked exception the factory interface declares.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.IOException;

import shadow.com.google.inject.google.inject.Inject;

public class RocksIndexBulkLoaderFactory implements IndexBulkLoaderFactory {
	private final NativeStorageKernel storageKernel;
	private final TransactionOracle txnOracle;
	private final RocksCharacteristicSetsStatistics.Factory statsFactory;
	private final DiskFile.Factory fileFactory;
	private final MetricRegistry metricsRegistry;
	private final DictionaryCaches dictionaryCaches;
	private final KernelProcessManager mProcessManager;

	@Inject
	public RocksIndexBulkLoaderFactory(final NativeStorageKernel theStorageKernel,
	                                   final TransactionOracle theTxnOracle,
	                                   final RocksCharacteristicSetsStatistics.Factory theStatsFactory,
	                                   final DiskFile.Factory theFileFactory,
	                                   final MetricRegistry theMetricsRegistry,
	                                   final DictionaryCaches theDictionaryCaches,
	                                   final KernelProcessManager theProcessManager) {
		storageKernel = theStorageKernel;
		txnOracle = theTxnOracle;
		statsFactory = theStatsFactory;
		fileFactory = theFileFactory;
		metricsRegistry = theMetricsRegistry;
		dictionaryCaches = theDictionaryCaches;
		mProcessManager = theProcessManager;
	}

	/**
	 * Builds a fresh loader on every call and caches nothing. Two calls for the same home
	 * directory therefore yield two separate loaders that share the same injected kernel and
	 * dictionary caches.
	 */
	@Override
	public IndexBulkLoader create(File theHome, Metadata theOptions, Txn theTxn, Liveness theAlive) throws IndexException {
		try {
			return new RocksConcurrentIndexLoader(storageKernel,
			                                      txnOracle,
			                                      statsFactory,
			                                      fileFactory,
			                                      metricsRegistry,
			                                      dictionaryCaches,
			                                      mProcessManager,
			                                      theHome,
			                                      theOptions,
			                                      theTxn,
			                                      theAlive);
		}
		catch (IOException theE) {
			// The IOException is handed to the IndexException constructor, so callers only have to
			// catch IndexException.
			throw new IndexException(theE);
		}
	}
}
