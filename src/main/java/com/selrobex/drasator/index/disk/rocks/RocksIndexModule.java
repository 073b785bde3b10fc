/*
 * Guice module that wires the disk index backend. configure binds the @Disk statistics factory and
 * reader set, registers two option metadata classes and maps the file and transaction store
 * interfaces. The provider methods create one native storage kernel per injector, and the
 * transaction store is taken from that kernel, so the kernel is always opened before the store is
 * handed out. Opening the kernel creates the data and tmp_sst_data directories under the home
 * directory, builds kernel options from configuration, and recovers from one specific corruption
 * case by advancing the timestamp generator and reopening once.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.disk.statistics.StatisticsMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spi.annotations.Disk;
import com.drasator.starrocks.CorruptionException;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Provides;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;
import shadow.com.google.inject.google.inject.name.Named;

public class RocksIndexModule extends AbstractModule {

	@Override
	protected void configure() {
		// Any injection point that asks for a @Disk SelectivityStatistics.Factory receives the
		// characteristic-sets statistics factory.
		bind(SelectivityStatistics.Factory.class).annotatedWith(Disk.class).to(RocksCharacteristicSetsStatistics.Factory.class);
		// Contributes to the set of readers qualified with @Disk, to which other modules can add
		// their own bindings; this module adds the Rocks reader.
		Multibinder<Reader> readerMultibinder = Multibinder.newSetBinder(binder(), Reader.class, Disk.class);
		readerMultibinder.addBinding().to(RocksIndexReader.class);
		// These registrations are static calls that run each time configure runs, not bindings
		// resolved by the injector.
		MetaProperties.register(DiskOptions.class);
		MetaProperties.register(StatisticsMetadata.class);
		bind(DiskFile.Factory.class).to(ChannelFile.Factory.class);
		// Requests for TransactionStore resolve to MutableTransactionStore, which
		// getTransactionStore supplies, so both names refer to the kernel's single store.
		bind(TransactionStore.class).to(MutableTransactionStore.class);
	}

	/**
	 * Names the same class that RocksIndexBulkLoaderFactory.create instantiates, and is available
	 * without an injector.
	 */
	public static Class<? extends IndexBulkLoader> getLoaderClass() {
		return RocksConcurrentIndexLoader.class;
	}

	/**
	 * Both this method and the kernel provider are singletons, so every consumer in one injector
	 * sees the same store from the same kernel.
	 */
	@Provides
	@Singleton
	public MutableTransactionStore getTransactionStore(NativeStorageKernel theStorageKernel) {
		return theStorageKernel.getTransactionStore();
	}

	/**
	 * Recomputed on every open attempt because the initial timestamp is read from the generator
	 * when the options are built; the retry in getStorageKernel depends on this to pick up an
	 * advanced timestamp.
	 */
	private static NativeStorageKernel.KernelOptions createOptions(final Path drasatorHomePath,
	                                                               final DrasatorConfiguration theConfiguration,
	                                                               final TimestampGenerator theTimestampGenerator) throws IOException {
		// createDirectories does not fail if the directory already exists, so restarts reuse the
		// existing data directory.
		final Path rocksDataDir = Files.createDirectories(drasatorHomePath.resolve("data"));
		final MemoryConfiguration aMemConfig = theConfiguration.getMemoryConfiguration();
		final NativeStorageKernel.KernelOptions kernelOpts = NativeStorageKernel.newOptions(rocksDataDir.toAbsolutePath().toString());

		// The setters chain, each copying one configuration entry onto the options. The memory
		// budget comes from the memory configuration instead, and the initial timestamp comes from
		// the generator's last value.
		kernelOpts
			.setMemoryBudget(aMemConfig.getMemory(MemoryConfiguration.NativeComponent.STARROCKS_SIZE))
			.setMemoryMode(theConfiguration.get(DrasatorConfiguration.MEMORY_MODE))
			.setCacheIndexBlocks(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_INDEX_BLOCKS))
			.setBlockSize(theConfiguration.get(DrasatorConfiguration.ROCKS_BLOCK_SIZE_BYTES))
			.setCacheDictionaryIndexBlocks(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_DICTIONARY_INDEX_BLOCKS))
			.setCacheTxnIndexBlocks(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_TXN_INDEX_BLOCKS))
			.setGatherRocksNativeStatistics(theConfiguration.get(DrasatorConfiguration.ROCKS_STATISTICS_TIMING))
			.setNumCfLevels(theConfiguration.get(DrasatorConfiguration.ROCKS_CF_LEVELS))
			.setParallelism(theConfiguration.get(DrasatorConfiguration.ROCKS_PARALLELISM))
			.setBloomBitsPerKey(theConfiguration.get(DrasatorConfiguration.ROCKS_BLOOM_BITS_PER_KEY))
			.setCleanDuplicateDatabases(theConfiguration.get(DrasatorConfiguration.ROCKS_CLEAN_DUPLICATE_DATABASES))
			.setEncodeCommitInLineage(theConfiguration.get(DrasatorConfiguration.ROCKS_ENCODE_COMMIT_IN_LINEAGE))
			.setMaxWalSize(theConfiguration.get(DrasatorConfiguration.ROCKS_MAX_TOTAL_WAL_SIZE))
			.setWalFlushSeconds(theConfiguration.get(DrasatorConfiguration.ROCKS_WAL_FLUSH_SECONDS))
			.setWalRecoverySkipCorrupted(theConfiguration.get(DrasatorConfiguration.ROCKS_WAL_RECOVERY_SKIP_CORRUPTED))
			.setInitialMatTimestamp(theTimestampGenerator.lastGeneratedTimestamp())
			.setInfoLogLevel(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_LEVEL))
			.setInfoLogMaxSize(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_MAX_SIZE))
			.setInfoLogKeepNum(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_KEEP_NUM))
			.setInfoLogStatsDumpSec(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_STATS_DUMP_SEC))
			.setStarrocksEnableSnmp(theConfiguration.get(DrasatorConfiguration.ROCKS_ENABLE_SNMP))
			.setEnvOptionsMmapReads(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_MMAP_READS))
			.setEnvOptionsMmapWrites(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_MMAP_WRITES))
			.setEnvOptionsDirectReads(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_DIRECT_READS))
			.setEnvOptionsDirectWrites(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_DIRECT_WRITES))
			.setEnvOptionsHardLinks(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_HARD_LINKS))
			.setCheckpointSystemIntervalMinutes(theConfiguration.get(DrasatorConfiguration.ROCKS_CHECKPOINT_SYSTEM_INTERVAL_MINUTES))
			.setCheckpointSystemIntervalsKeep(theConfiguration.get(DrasatorConfiguration.ROCKS_CHECKPOINT_SYSTEM_INTERVALS_KEEP))
			.setCheckpointSystemDaysKeep(theConfiguration.get(DrasatorConfiguration.ROCKS_CHECKPOINT_SYSTEM_DAYS_KEEP))
			.setCheckpointSystemWeeksKeep(theConfiguration.get(DrasatorConfiguration.ROCKS_CHECKPOINT_SYSTEM_WEEKS_KEEP))
			.setErrorInjectionEnabled(theConfiguration.get(DrasatorConfiguration.ROCKS_ERROR_INJECTION_ENABLED))
			.setSystemDBRestoreEnabled(theConfiguration.get(DrasatorConfiguration.ROCKS_SYSTEM_DB_RESTORE_ENABLED))
			.setSystemDBOptimizeEnabled(theConfiguration.get(DrasatorConfiguration.ROCKS_SYSTEM_DB_OPTIMIZE_ENABLED))
                .setDrasatorHome(drasatorHomePath.toString())
				.setOverloadOptimizeThreads(theConfiguration.get(DrasatorConfiguration.ROCKS_OVERLOAD_OPTIMIZE_THREADS));

		if(null != theConfiguration.get(DrasatorConfiguration.KRB5_KEYTAB)) {
		}

		return kernelOpts;
	}

	@Provides
	@Singleton
	public NativeStorageKernel getStorageKernel(@Named("drasator.home") File drasatorHome
			, DrasatorConfiguration theConfiguration
			,TimestampGenerator theTimestampGenerator
			,CancellationManager theCancellationManager) throws IOException {
		final Path drasatorHomePath = drasatorHome.toPath();
		// The temporary SST directory is created before the kernel opens and is passed to open
		// separately from the options.
		final Path rocksTmpSSTDataDir = Files.createDirectories(drasatorHomePath.resolve("tmp_sst_data"));
		try {
			return NativeStorageKernel.open(createOptions(drasatorHomePath,theConfiguration,theTimestampGenerator), rocksTmpSSTDataDir, theCancellationManager);
		}
		catch (CorruptionException e) {
			// the txn store may be ahead of the timestamp generator; take its timestamp from the message and retry once
			String msg = e.getMessage();
			// Only this exact message is treated as recoverable; any other corruption, or a
			// message-less one, propagates unchanged.
			if (null == msg || !msg.contains("Cannot start due to inconsistent txn_blocks file.")) {
				throw e;
			}
			// The store's timestamp is parsed from the text between the quotes after this marker.
			// For "...txn store has '1500'..." the first index lands just after the opening quote,
			// the second on the closing quote, and the substring is "1500". If either marker is
			// missing, the original exception is rethrown, and a non-numeric value makes parseLong
			// throw NumberFormatException instead.
			String val = "txn store has '";
			int idx1 = msg.indexOf(val);
			if (idx1 < 0) {
				throw e;
			}
			idx1 += val.length();
			int idx2 = msg.indexOf("'", idx1);
			if (idx2 < 0) {
				throw e;
			}
			long mat = Long.parseLong(msg.substring(idx1, idx2));
			// Retries only when the store is strictly ahead. With the generator at 1200 and the
			// store at 1500, the generator advances to 1500; with the store at 1000 or 1200,
			// advancing would change nothing, so the error is rethrown.
			if (mat <= theTimestampGenerator.lastGeneratedTimestamp()) {
				throw e;
			}
			theTimestampGenerator.updateGeneratedTimestamp(mat);
			// The options are rebuilt so that the initial timestamp becomes the updated value.
			// This second open is not guarded, so a second failure reaches the caller.
			return NativeStorageKernel.open(createOptions(drasatorHomePath,theConfiguration,theTimestampGenerator), rocksTmpSSTDataDir, theCancellationManager);
		}
	}
}
