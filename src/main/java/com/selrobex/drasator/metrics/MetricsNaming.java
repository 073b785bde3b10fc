/*
 * Builds dotted metric names as strings. Each nested class puts its base prefix and the separator
 * before a fixed suffix, sometimes with a cache, database, index type, order or level segment in
 * between. Index names are built on Database.name and Level names on Index.name, so every
 * database, index and level metric starts with 'databases.' and isDatabaseMetric recognises them
 * by that prefix alone. Segments passed in are appended unchanged, so one containing a dot simply
 * adds more levels to the name.
 */
package com.selrobex.drasator.metrics;

/**
 * The names of the metrics the server registers. Kernel metrics begin with {@code dbms.}, the metrics of a database
 * with {@code databases.<name>.}, so that dropping a database removes its metrics by that prefix.
 */
public class MetricsNaming {

	/**
	 * The separator between name segments; License and Virtual also write a literal dot inside
	 * their fixed text.
	 */
	private static final String SEP = ".";

	/**
	 * The first segment of every database metric, shared by isDatabaseMetric and Database.BASE so
	 * the test and the names use the same text.
	 */
	private static final String DATABASES = "databases";

	/**
	 * Protected and empty, unlike the nested classes whose private constructors throw, so this
	 * class can still be subclassed.
	 */
	protected MetricsNaming() {
	}

	/**
	 * @param theName the name of a metric
	 * @return whether it is the metric of a database
	 */
	public static boolean isDatabaseMetric(final String theName) {
		// The trailing separator matters: 'databases.db1.size' matches, while 'databases' alone
		// and 'dbms.version' do not.
		return theName.startsWith(DATABASES + SEP);
	}

	/**
	 * Metrics of the whole server
	 */
	public static final class Kernel {

		/**
		 * Every kernel metric goes through name below and so starts with 'dbms.'.
		 */
		private static final String BASE = "dbms";

		private Kernel() { throw new AssertionError(); }

		private static String name(final String theName) {
			// Puts the base and the separator before the suffix, the single place the kernel
			// prefix is added.
			return BASE + SEP + theName;
		}

		/**
		 * The value of a server option
		 */
		public static String option(final String theOption) {
			// The option name is appended unchanged, so 'memory.heap' gives
			// 'dbms.option.memory.heap', one segment per dot.
			return name("option" + SEP + theOption);
		}

		/**
		 * Example: 'dbms.version'; os, arch, id, home and type are built the same way.
		 */
		public static String version() {
			return name("version");
		}

		public static String os() {
			return name("os");
		}

		/**
		 * Example: 'dbms.system_uptime'; the suffixes use underscores, never the separator, so
		 * each stays one segment.
		 */
		public static String systemUptime() {
			return name("system_uptime");
		}

		public static String arch() {
			return name("arch");
		}

		public static String systemCpuUsage() {
			return name("system_cpu_usage");
		}

		/**
		 * Heap, native, mapped and direct buffer names follow the 'dbms.mem_<kind>_<measure>'
		 * shape, for example 'dbms.mem_heap_max'.
		 */
		public static String memHeapUsed() {
			return name("mem_heap_used");
		}

		public static String memHeapMax() {
			return name("mem_heap_max");
		}

		public static String memNativeMax() {
			return name("mem_native_max");
		}

		public static String memMappedUsed() {
			return name("mem_mapped_used");
		}

		public static String memDirectBufferUsed() {
			return name("mem_direct_buffer_used");
		}

		public static String id() {
			return name("id");
		}

		public static String home() {
			return name("home");
		}

		/**
		 * The three home space names differ only in total, free or usable, for example
		 * 'dbms.home_free_space'.
		 */
		public static String homeTotalSpace() {
			return name("home_total_space");
		}

		public static String homeFreeSpace() {
			return name("home_free_space");
		}

		public static String homeUsableSpace() {
			return name("home_usable_space");
		}

		/**
		 * Query block names pair a max and a used name for heap and native memory, for example
		 * 'dbms.mem_heap_query_blocks_used'.
		 */
		public static String memHeapQueryBlocksMax() {
			return name("mem_heap_query_blocks_max");
		}

		public static String memHeapQueryBlocksUsed() {
			return name("mem_heap_query_blocks_used");
		}

		public static String memNativeQueryBlocksMax() {
			return name("mem_native_query_blocks_max");
		}

		public static String memNativeQueryBlocksUsed() {
			return name("mem_native_query_blocks_used");
		}

		public static String type() {
			return name("type");
		}

		/**
		 * Example: 'dbms.num_databases'; numUsers gives 'dbms.num_users'.
		 */
		public static String numDatabases() {
			return name("num_databases");
		}

		public static String numUsers() {
			return name("num_users");
		}

		/**
		 * The six credentials cache names share the start 'dbms.credentials_cache_' and differ
		 * only in the last word.
		 */
		public static String credentialsCacheSize() {
			return name("credentials_cache_size");
		}

		public static String credentialsCacheHits() {
			return name("credentials_cache_hits");
		}

		public static String credentialsCacheMisses() {
			return name("credentials_cache_misses");
		}

		public static String credentialsCacheLoadSuccesses() {
			return name("credentials_cache_load_successes");
		}

		public static String credentialsCacheLoadFailures() {
			return name("credentials_cache_load_failures");
		}

		public static String credentialsCacheEvictions() {
			return name("credentials_cache_evictions");
		}

		/**
		 * Process memory names, for example 'dbms.mem_rss' and 'dbms.mem_rss_peak'.
		 */
		public static String memRss() {
			return name("mem_rss");
		}

		public static String memVirtual() {
			return name("mem_virtual");
		}

		public static String memRssPeak() {
			return name("mem_rss_peak");
		}

		/**
		 * Example: 'dbms.page_size'.
		 */
		public static String pageSize() {
			return name("page_size");
		}

		public static String memRegionCount() {
			return name("mem_region_count");
		}

		public static String memPinnedSize() {
			return name("mem_pinned_size");
		}

		/**
		 * The suffix is kept as written, giving 'dbms.mem_used_rato'; changing it changes the
		 * published metric name.
		 */
		public static String memUsedRato() {
			return name("mem_used_rato");
		}

		public static String blockCacheUsage(final String theCache) {
			// Block cache names put the cache between two fixed parts: blockCacheUsage("c1") gives
			// 'dbms.block_cache.c1.usage'.
			return name("block_cache" + SEP + theCache + SEP + "usage");
		}

		public static String blockCachePinnedUsage(final String theCache) {
			// Example: 'dbms.block_cache.c1.pinned_usage'; the cache name is not checked, so one
			// containing a dot adds segments.
			return name("block_cache" + SEP + theCache + SEP + "pinned_usage");
		}

		public static String blockCacheCapacity(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "capacity");
		}

		public static String blockCacheIteratorCreated(final String theCache) {
			// Iterator names come as a created and deleted pair,
			// 'dbms.block_cache.c1.iterator_created' and '...iterator_deleted'.
			return name("block_cache" + SEP + theCache + SEP + "iterator_created");
		}

		public static String blockCacheIteratorDeleted(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "iterator_deleted");
		}

		public static String blockCacheIndexRatio(final String theCache) {
			// The index, filter and data groups each have a ratio, hits and misses name, for
			// example 'dbms.block_cache.c1.index_hits'.
			return name("block_cache" + SEP + theCache + SEP + "index_ratio");
		}

		public static String blockCacheIndexHits(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "index_hits");
		}

		public static String blockCacheIndexMisses(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "index_misses");
		}

		public static String blockCacheFilterRatio(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "filter_ratio");
		}

		public static String blockCacheFilterHits(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "filter_hits");
		}

		public static String blockCacheFilterMisses(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "filter_misses");
		}

		public static String blockCacheDataRatio(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "data_ratio");
		}

		public static String blockCacheDataHits(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "data_hits");
		}

		public static String blockCacheDataMisses(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "data_misses");
		}

		public static String blockCacheCachesIndexBlocks(final String theCache) {
			// Example: 'dbms.block_cache.c1.caches_index_blocks'.
			return name("block_cache" + SEP + theCache + SEP + "caches_index_blocks");
		}

		public static String blockCacheHasStrictCapacityLimit(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "has_strict_capacity_limit");
		}

		public static String blockCacheRatio(final String theCache) {
			// Without a group word this is the overall ratio, 'dbms.block_cache.c1.ratio',
			// alongside the index, filter and data ratios above.
			return name("block_cache" + SEP + theCache + SEP + "ratio");
		}

		public static String blockCacheHits(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "hits");
		}

		public static String blockCacheMisses(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "misses");
		}

		public static String blockCacheAdds(final String theCache) {
			// Example: 'dbms.block_cache.c1.adds'; addFailures gives '...add_failures'.
			return name("block_cache" + SEP + theCache + SEP + "adds");
		}

		public static String blockCacheAddFailures(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "add_failures");
		}

		public static String blockCacheBytesRead(final String theCache) {
			return name("block_cache" + SEP + theCache + SEP + "bytes_read");
		}

		public static String blockCacheBytesWritten(final String theCache) {
			// Example: 'dbms.block_cache.c1.bytes_written'.
			return name("block_cache" + SEP + theCache + SEP + "bytes_written");
		}
	}

	/**
	 * Metrics of the license
	 */
	public static final class License {

		/**
		 * Written with a literal dot rather than through Kernel.name, yet every license name still
		 * starts with 'dbms.', so isDatabaseMetric is false for them.
		 */
		private static final String BASE = "dbms.license";

		private License() { throw new AssertionError(); }

		public static String expiration() {
			// Example: 'dbms.license.expiration'.
			return BASE + SEP + "expiration";
		}

		public static String quantity() {
			return BASE + SEP + "quantity";
		}

		/**
		 * Example: 'dbms.license.voicebox_limit'.
		 */
		public static String voiceboxLimit() {
			return BASE + SEP + "voicebox_limit";
		}

		/**
		 * Gives 'dbms.license.type', distinct from Kernel.type's 'dbms.type'.
		 */
		public static String type() {
			return BASE + SEP + "type";
		}

		public static String uuid() {
			return BASE + SEP + "uuid";
		}
	}

	/**
	 * Metrics of one database
	 */
	public static final class Database {

		/**
		 * The same 'databases' segment that isDatabaseMetric tests, so every name built here
		 * passes that test.
		 */
		private static final String BASE = DATABASES;

		private Database() { throw new AssertionError(); }

		/**
		 * The prefix of every metric of the database
		 */
		public static String name(final String theDb) {
			// Example: name("db1") gives 'databases.db1'; the per-database names below append one
			// more segment to it.
			return BASE + SEP + theDb;
		}

		public static String planCache(final String theDb) {
			// Example: 'databases.db1.plan_cache'.
			return name(theDb) + SEP + "plan_cache";
		}

		public static String queries(final String theDb) {
			// Example: 'databases.db1.queries'; runningQueries gives
			// 'databases.db1.running_queries'.
			return name(theDb) + SEP + "queries";
		}

		public static String runningQueries(final String theDb) {
			return name(theDb) + SEP + "running_queries";
		}

		public static String spilledBytes(final String theDb) {
			// Example: 'databases.db1.spilled_bytes'.
			return name(theDb) + SEP + "spilled_bytes";
		}

		public static String acquiredBytes(final String theDb) {
			return name(theDb) + SEP + "acquired_bytes";
		}

		public static String openConnections(final String theDb) {
			return name(theDb) + SEP + "open_connections";
		}

		public static String openTransactions(final String theDb) {
			return name(theDb) + SEP + "open_transactions";
		}

		public static String txTimer(final String theDb) {
			return name(theDb) + SEP + "tx_timer";
		}

		public static String txSize(final String theDb) {
			return name(theDb) + SEP + "tx_size";
		}

		/**
		 * Examples: 'databases.db1.added' and, next, 'databases.db1.deleted'.
		 */
		public static String added(final String theDb) {
			return name(theDb) + SEP + "added";
		}

		public static String deleted(final String theDb) {
			return name(theDb) + SEP + "deleted";
		}

		/**
		 * Example: 'databases.db1.state'.
		 */
		public static String state(final String theDb) {
			return name(theDb) + SEP + "state";
		}

		public static String size(final String theDb) {
			return name(theDb) + SEP + "size";
		}

		/**
		 * Dictionary cache names: 'databases.db1.dictionary_cache_hits' and
		 * '...dictionary_cache_misses'.
		 */
		public static String dictionaryCacheHits(final String theDb) {
			return name(theDb) + SEP + "dictionary_cache_hits";
		}

		public static String dictionaryCacheMisses(final String theDb) {
			return name(theDb) + SEP + "dictionary_cache_misses";
		}

		public static String numFiles(final String theDb) {
			// Gives 'databases.db1.num_files'; Index.numFiles with a null type yields the very
			// same string.
			return name(theDb) + SEP + "num_files";
		}
	}

	/**
	 * Metrics of the indexes of a database in the storage layer
	 */
	public static final class Index {

		private Index() { throw new AssertionError(); }

		/**
		 * The prefix of the metrics of an index; without an index type, the metrics of the database's storage
		 */
		public static String name(final String theDb, final String theType) {
			// A null type drops the type segment: ("db1", null) gives 'databases.db1', while
			// ("db1", "t1") gives 'databases.db1.t1'; both keep the database prefix.
			return theType == null ? Database.name(theDb) : Database.name(theDb) + SEP + theType;
		}

		public static String activeMemtableEntries(final String theDb, final String theType) {
			// Every index metric is name(theDb, theType) plus one suffix, for example
			// 'databases.db1.t1.active_memtable_entries'.
			return name(theDb, theType) + SEP + "active_memtable_entries";
		}

		public static String avgCompactionTime(final String theDb, final String theType) {
			// Example with a null type: 'databases.db1.avg_compaction_time'.
			return name(theDb, theType) + SEP + "avg_compaction_time";
		}

		public static String backgroundErrors(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "background_errors";
		}

		public static String compactionBytesRead(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "compaction_bytes_read";
		}

		public static String compactionBytesWritten(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "compaction_bytes_written";
		}

		public static String compactionReadThroughput(final String theDb, final String theType) {
			// Compaction throughput and byte counts come in read and write pairs with matching
			// suffixes.
			return name(theDb, theType) + SEP + "compaction_read_throughput";
		}

		public static String compactionWriteThroughput(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "compaction_write_throughput";
		}

		public static String completedCompactions(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "completed_compactions";
		}

		public static String immutableMemtableCount(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "immutable_memtable_count";
		}

		public static String immutableMemtableEntries(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "immutable_memtable_entries";
		}

		public static String keysCompacted(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "keys_compacted";
		}

		public static String keysDropped(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "keys_dropped";
		}

		public static String liveDataSize(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "live_data_size";
		}

		/**
		 * The four l0 names combine slowdowns or stalls with an optional '_with_compaction'
		 * suffix.
		 */
		public static String l0Slowdowns(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "l0_slowdowns";
		}

		public static String l0SlowdownsWithCompaction(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "l0_slowdowns_with_compaction";
		}

		public static String l0Stalls(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "l0_stalls";
		}

		public static String l0StallsWithCompaction(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "l0_stalls_with_compaction";
		}

		public static String memtableSlowdowns(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "memtable_slowdowns";
		}

		public static String memtableStalls(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "memtable_stalls";
		}

		public static String numFiles(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "num_files";
		}

		public static String numFilesCompacting(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "num_files_compacting";
		}

		/**
		 * Example: 'databases.db1.t1.num_keys'; Level.numKeys adds the order and level before the
		 * same suffix.
		 */
		public static String numKeys(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "num_keys";
		}

		public static String numLevels(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "num_levels";
		}

		/**
		 * Example: 'databases.db1.t1.pending_compactions'.
		 */
		public static String pendingCompactions(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "pending_compactions";
		}

		public static String pendingFlushes(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "pending_flushes";
		}

		/**
		 * Examples: 'databases.db1.t1.running_compaction_count' and, next,
		 * '...running_flush_count'.
		 */
		public static String runningCompactionCount(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "running_compaction_count";
		}

		public static String runningFlushCount(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "running_flush_count";
		}

		public static String slowdownsPendingCompaction(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "slowdowns_pending_compaction";
		}

		public static String stallsPendingCompaction(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "stalls_pending_compaction";
		}

		/**
		 * Example: 'databases.db1.t1.table_reader_memory'.
		 */
		public static String tableReaderMemory(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "table_reader_memory";
		}

		public static String totalActiveMemtableSize(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_active_memtable_size";
		}

		public static String totalCompactionTime(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_compaction_time";
		}

		public static String totalImmutableMemtableSize(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_immutable_memtable_size";
		}

		/**
		 * Memory names cover total_memory_usage, total_memtable_size and the active, immutable,
		 * pinned and unpinned memtable sizes.
		 */
		public static String totalMemoryUsage(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_memory_usage";
		}

		public static String totalMemtableSize(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_memtable_size";
		}

		public static String totalPinnedMemtableSize(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_pinned_memtable_size";
		}

		/**
		 * Example: 'databases.db1.t1.total_slowdowns'.
		 */
		public static String totalSlowdowns(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_slowdowns";
		}

		public static String totalStalls(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_stalls";
		}

		public static String totalUnpinnedMemtableSize(final String theDb, final String theType) {
			return name(theDb, theType) + SEP + "total_unpinned_memtable_size";
		}

		public static String writeAmplification(final String theDb, final String theType) {
			// The last index-wide name: 'databases.db1.t1.write_amplification'.
			return name(theDb, theType) + SEP + "write_amplification";
		}

		/**
		 * Metrics of one level of an index
		 */
		public static final class Level {

			private Level() { throw new AssertionError(); }

			public static String name(final String theDb, final String theType, final String theOrder, final int theLevel) {
				// Index.name must be qualified, because inside Level an unqualified name resolves
				// only to this four-argument method. Example: ("db1", "t1", "o1", 2) gives
				// 'databases.db1.t1.o1.level2', with no separator before the number.
				return Index.name(theDb, theType) + SEP + theOrder + SEP + "level" + theLevel;
			}

			public static String files(final String theDb, final String theType, final String theOrder, final int theLevel) {
				// Example: ("db1", null, "o1", 0) gives 'databases.db1.o1.level0.files'.
				return name(theDb, theType, theOrder, theLevel) + SEP + "files";
			}

			public static String liveDataSize(final String theDb, final String theType, final String theOrder, final int theLevel) {
				// Example: 'databases.db1.t1.o1.level2.live_data_size', one level below the name
				// from Index.liveDataSize.
				return name(theDb, theType, theOrder, theLevel) + SEP + "live_data_size";
			}

			public static String numKeys(final String theDb, final String theType, final String theOrder, final int theLevel) {
				// Example: 'databases.db1.t1.o1.level2.num_keys'.
				return name(theDb, theType, theOrder, theLevel) + SEP + "num_keys";
			}
		}
	}

	/**
	 * Metrics of the virtual graphs
	 */
	public static final class Virtual {

		/**
		 * Virtual names start with 'virtual.', so isDatabaseMetric is false for them.
		 */
		private static final String BASE = "virtual";

		private Virtual() { throw new AssertionError(); }

		public static String totalVirtualGraphs() {
			// The 'graphs.count' text carries its own dot, giving 'virtual.graphs.count'.
			return BASE + SEP + "graphs.count";
		}

		/**
		 * The number of data sources of a type
		 */
		public static String totalDataSourceType(final String theType) {
			// Example: totalDataSourceType("t1") gives 'virtual.data_sources.t1.count'.
			return BASE + SEP + "data_sources" + SEP + theType + SEP + "count";
		}
	}
}
