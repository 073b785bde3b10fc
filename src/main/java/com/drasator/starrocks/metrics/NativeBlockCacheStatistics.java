/*
 * Turns one native statistics buffer into immutable Java value objects describing block-cache
 * usage. parseStruct reads four fixed-layout records from the buffer in sequence: first the total
 * across caches, then the DATA, DICTIONARY and TXN sub-caches. Each record passes through a
 * CacheUsageStatisticsBuilder and becomes a CacheUsageStatistics. The total is kept on its own,
 * while the three sub-cache records go into an immutable enum map. Because the constructor is
 * private, parseStruct is the only way to obtain an instance, and the ratio getters compute their
 * values from the stored counters on each call.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * A simple wrapper around all native metrics we obtain from the block cache
 */
public class NativeBlockCacheStatistics {

  /**
   * Order here matters: parseStruct reads the sub-cache records as DATA, DICTIONARY, TXN, and
   * NATIVE_SIZE counts these constants, so adding a constant enlarges NATIVE_SIZE while
   * parseStruct still reads exactly four records.
   */
  public enum SubCacheType {
    DATA,
    DICTIONARY,
    TXN,
  }

  /**
   * The amount of native memory required for this object to properly map
   * all cache statistics with a buffer obtained from a native call.
   */
  static final int NATIVE_SIZE = ((SubCacheType.values().length) + 1) * ((2 * Integer.BYTES) + (18 * Long.BYTES));

  /**
   * a map of all caches.
   */
  private final Map<SubCacheType, CacheUsageStatistics> cacheUsageStats;
  /**
   * Aggregate record across all caches, read first from the native buffer; the getTotal shortcuts
   * below all read from this object.
   */
  private final CacheUsageStatistics totalCacheUsageStats;

  /**
   * Takes the map already made immutable by parseStruct and stores that reference as is.
   */
  private NativeBlockCacheStatistics(CacheUsageStatistics theTotalCacheUsage, Map<SubCacheType, CacheUsageStatistics> theCacheUsageStats) {
    this.cacheUsageStats = theCacheUsageStats;
    this.totalCacheUsageStats = theTotalCacheUsage;
  }

  /**
   * Get all separate cache usage statistics
   *
   * @return a map object
   */
  public Map<SubCacheType, CacheUsageStatistics> getCacheUsageStats() {
    // Returns the immutable map built in parseStruct, so put or remove on it throws
    // UnsupportedOperationException; iteration follows enum declaration order.
    return cacheUsageStats;
  }

  /**
   * Get the usage stats for the specified cache type
   *
   * @param cache the cache type
   * @return the usage stats object
   */
  public CacheUsageStatistics getUsageStats(final SubCacheType cache) {
    // A null key fails fast with IllegalArgumentException carrying this message instead of
    // reaching the map lookup.
    Preconditions.checkArgument(cache != null, "Cannot get usage for null cache!");

    // parseStruct puts every current constant into the map, so the all-zero UNUSED fallback is
    // returned only for a type that has no entry.
    return cacheUsageStats.getOrDefault(cache, CacheUsageStatistics.UNUSED);
  }

  /**
   * Get the total cache usage
   *
   * @return the total usage from all caches
   */
  public CacheUsageStatistics getTotalCacheUsageStats() {
    return totalCacheUsageStats;
  }

  /**
   * Each getTotal method reads the aggregate record taken from the buffer, never a sum of the
   * per-type entries.
   */
  public long getTotalUsage() {
    return this.totalCacheUsageStats.getUsage();
  }

  public long getTotalPinnedBlockUsage() {
    return this.totalCacheUsageStats.getPinnedBlockUsage();
  }

  public long getTotalCapacity() {
    return this.totalCacheUsageStats.getCapacity();
  }

  public long getTotalIteratorCreated() {
    return this.totalCacheUsageStats.getIteratorCreated();
  }

  public long getTotalIteratorDeleted() {
    return this.totalCacheUsageStats.getIteratorDeleted();
  }

  @Override
  public String toString() {
    // Only the per-type map is printed; the aggregate record is left out of the string.
    return "NativeBlockCacheStatistics{" +
        "cacheUsage=" + cacheUsageStats +
        '}';
  }

  /**
   * Parse the incoming native struct buffer, creating the usage stats
   * value objects for the total and each known caching type.
   *
   * @param theNativeStruct the native structure.
   * @return a NativeBlockCacheStatistics object
   */
  static NativeBlockCacheStatistics parseStruct(final ByteBuffer theNativeStruct) {
    // The buffer must hold at least NATIVE_SIZE bytes from its current position: 608 = (3
    // sub-cache types + 1 total) × (2 four-byte ints + 18 eight-byte longs) = 4 × 152. This check
    // runs only with assertions enabled; otherwise a short buffer surfaces as
    // BufferUnderflowException from a relative get. Values are decoded in the buffer's own byte
    // order, and on return its position has moved 608 bytes forward.
    assert (theNativeStruct.remaining() >= NATIVE_SIZE);

    // Each record is two ints followed by eighteen longs, and the relative gets consume them left
    // to right, so the order of these setter calls is the buffer layout itself. Index and filter
    // hit counts are read before their miss counts. Any nonzero int becomes true, so 1 and 2 both
    // give true.
    CacheUsageStatistics totalCacheUsage = new CacheUsageStatisticsBuilder()
        .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
        .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
        .setRequestCount(theNativeStruct.getLong())
        .setHitCount(theNativeStruct.getLong())
        .setMissCount(theNativeStruct.getLong())
        .setAddCount(theNativeStruct.getLong())
        .setAddFailures(theNativeStruct.getLong())
        .setIndexHitCount(theNativeStruct.getLong())
        .setIndexMissCount(theNativeStruct.getLong())
        .setFilterHitCount(theNativeStruct.getLong())
        .setFilterMissCount(theNativeStruct.getLong())
        .setDataHitCount(theNativeStruct.getLong())
        .setDataMissCount(theNativeStruct.getLong())
        .setBytesRead(theNativeStruct.getLong())
        .setBytesWritten(theNativeStruct.getLong())
        .setUsage(theNativeStruct.getLong())
        .setPinnedBlockUsage(theNativeStruct.getLong())
        .setCapacity(theNativeStruct.getLong())
        .setIteratorCreated(theNativeStruct.getLong())
        .setIteratorDeleted(theNativeStruct.getLong())
        .build();
    // Second record, bytes 152 to 303 from the start position, for the DATA sub-cache, in the same
    // layout as the total.
    CacheUsageStatistics dataCacheUsage = new CacheUsageStatisticsBuilder()
        .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
        .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
        .setRequestCount(theNativeStruct.getLong())
        .setHitCount(theNativeStruct.getLong())
        .setMissCount(theNativeStruct.getLong())
        .setAddCount(theNativeStruct.getLong())
        .setAddFailures(theNativeStruct.getLong())
        .setIndexHitCount(theNativeStruct.getLong())
        .setIndexMissCount(theNativeStruct.getLong())
        .setFilterHitCount(theNativeStruct.getLong())
        .setFilterMissCount(theNativeStruct.getLong())
        .setDataHitCount(theNativeStruct.getLong())
        .setDataMissCount(theNativeStruct.getLong())
        .setBytesRead(theNativeStruct.getLong())
        .setBytesWritten(theNativeStruct.getLong())
        .setUsage(theNativeStruct.getLong())
        .setPinnedBlockUsage(theNativeStruct.getLong())
        .setCapacity(theNativeStruct.getLong())
        .setIteratorCreated(theNativeStruct.getLong())
        .setIteratorDeleted(theNativeStruct.getLong())
        .build();
    // Third record, bytes 304 to 455, for the DICTIONARY sub-cache.
    CacheUsageStatistics dictCacheUsage = new CacheUsageStatisticsBuilder()
        .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
        .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
        .setRequestCount(theNativeStruct.getLong())
        .setHitCount(theNativeStruct.getLong())
        .setMissCount(theNativeStruct.getLong())
        .setAddCount(theNativeStruct.getLong())
        .setAddFailures(theNativeStruct.getLong())
        .setIndexHitCount(theNativeStruct.getLong())
        .setIndexMissCount(theNativeStruct.getLong())
        .setFilterHitCount(theNativeStruct.getLong())
        .setFilterMissCount(theNativeStruct.getLong())
        .setDataHitCount(theNativeStruct.getLong())
        .setDataMissCount(theNativeStruct.getLong())
        .setBytesRead(theNativeStruct.getLong())
        .setBytesWritten(theNativeStruct.getLong())
        .setUsage(theNativeStruct.getLong())
        .setPinnedBlockUsage(theNativeStruct.getLong())
        .setCapacity(theNativeStruct.getLong())
        .setIteratorCreated(theNativeStruct.getLong())
        .setIteratorDeleted(theNativeStruct.getLong())
        .build();
    // Fourth and last record, bytes 456 to 607, for the TXN sub-cache.
    CacheUsageStatistics txnCacheUsage = new CacheUsageStatisticsBuilder()
        .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
        .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
        .setRequestCount(theNativeStruct.getLong())
        .setHitCount(theNativeStruct.getLong())
        .setMissCount(theNativeStruct.getLong())
        .setAddCount(theNativeStruct.getLong())
        .setAddFailures(theNativeStruct.getLong())
        .setIndexHitCount(theNativeStruct.getLong())
        .setIndexMissCount(theNativeStruct.getLong())
        .setFilterHitCount(theNativeStruct.getLong())
        .setFilterMissCount(theNativeStruct.getLong())
        .setDataHitCount(theNativeStruct.getLong())
        .setDataMissCount(theNativeStruct.getLong())
        .setBytesRead(theNativeStruct.getLong())
        .setBytesWritten(theNativeStruct.getLong())
        .setUsage(theNativeStruct.getLong())
        .setPinnedBlockUsage(theNativeStruct.getLong())
        .setCapacity(theNativeStruct.getLong())
        .setIteratorCreated(theNativeStruct.getLong())
        .setIteratorDeleted(theNativeStruct.getLong())
        .build();
    // An enum map keys by ordinal, so iteration and toString follow DATA, DICTIONARY, TXN whatever
    // the insertion order.
    Map<SubCacheType, CacheUsageStatistics> cacheUsageMap = Maps.newEnumMap(SubCacheType.class);
    cacheUsageMap.put(SubCacheType.DATA, dataCacheUsage);
    cacheUsageMap.put(SubCacheType.DICTIONARY, dictCacheUsage);
    cacheUsageMap.put(SubCacheType.TXN, txnCacheUsage);

    // Guava's immutableEnumMap copies the entries into an immutable map, so the mutable staging
    // map is not reachable from the returned object.
    return new NativeBlockCacheStatistics(totalCacheUsage, Maps.immutableEnumMap(cacheUsageMap));
  }

  /**
   * Immutable snapshot of one cache's counters; every field is final and set once by the
   * package-private constructor, normally through the builder.
   */
  public static class CacheUsageStatistics {
    /**
     * Fallback returned by getUsageStats for a type with no map entry: all eighteen counters are
     * zero and both flags false, so every ratio getter yields 0.0.
     */
    private static final CacheUsageStatistics UNUSED = new CacheUsageStatistics(0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0L, 0L, 0L, 0L, 0, false, false);

    private final long requestCount;
    private final long hitCount;
    private final long missCount;
    private final long addCount;
    private final long addFailures;
    /**
     * Miss is declared, and taken by the constructor, before hit for the index and filter
     * counters, the reverse of the read order in parseStruct; the builder passes both by name, so
     * the two orders stay independent.
     */
    private final long indexMissCount;
    private final long indexHitCount;
    private final long filterMissCount;
    private final long filterHitCount;
    private final long dataHitCount;
    private final long dataMissCount;
    private final long bytesRead;
    private final long bytesWritten;
    private final long usage;
    private final long pinnedBlockUsage;
    private final long capacity;
    private final long iterator_created;
    private final long iterator_deleted;

    /**
     * Decoded from the two leading ints of each native record rather than stored as counters.
     */
    private final boolean hasStrictCapacityLimits;
    private final boolean cachesIndexBlocks;

    /**
     * Arguments are positional, eighteen longs then two booleans, and index and filter miss counts
     * come before their hit counts, so a call that swaps them still compiles but mixes up the
     * values.
     */
    CacheUsageStatistics(final long theRequestCount,
                         final long theHitCount,
                         final long theMissCount,
                         final long theAddCount,
                         final long theAddFailures,
                         final long theIndexMissCount,
                         final long theIndexHitCount,
                         final long theFilterMissCount,
                         final long theFilterHitCount,
                         final long theDataHitCount,
                         final long theDataMissCount,
                         final long theBytesRead,
                         final long theBytesWritten,
                         final long theUsage,
                         final long thePinnedBlockUsage,
                         final long theCapacity,
                         final long theIteratorCreated,
                         final long theIteratorDeleted,
                         final boolean theHasStrictCapacityLimits,
                         final boolean theCachesIndexBlocks) {
      requestCount = theRequestCount;
      hitCount = theHitCount;
      missCount = theMissCount;
      addCount = theAddCount;
      addFailures = theAddFailures;
      indexMissCount = theIndexMissCount;
      indexHitCount = theIndexHitCount;
      filterMissCount = theFilterMissCount;
      filterHitCount = theFilterHitCount;
      dataHitCount = theDataHitCount;
      dataMissCount = theDataMissCount;
      bytesRead = theBytesRead;
      bytesWritten = theBytesWritten;
      usage = theUsage;
      pinnedBlockUsage = thePinnedBlockUsage;
      capacity = theCapacity;
      iterator_created = theIteratorCreated;
      iterator_deleted = theIteratorDeleted;
      hasStrictCapacityLimits = theHasStrictCapacityLimits;
      cachesIndexBlocks = theCachesIndexBlocks;
    }

    public long getRequestCount() {
      return requestCount;
    }

    public long getHitCount() {
      return hitCount;
    }

    public long getMissCount() {
      return missCount;
    }

    /**
     * Fraction of requests that hit: hitCount 75 with requestCount 100 gives 0.75.
     */
    public double getHitRatio() {
      // Floating-point 0.0 / 0.0 would give NaN, so a cache with no requests reports 0.0 instead.
      if (requestCount == 0L) {
        return 0.0D;
      }

      return (double) hitCount / (double) requestCount;
    }

    public long getAddCount() {
      return addCount;
    }

    public long getAddFailures() {
      return addFailures;
    }

    public long getIndexMissCount() {
      return indexMissCount;
    }

    public long getIndexHitCount() {
      return indexHitCount;
    }

    /**
     * The denominator is index hits plus misses, not requestCount: 30 hits and 10 misses give 30 /
     * 40 = 0.75.
     */
    public double getIndexHitRatio() {
      final long totalIndexCount = indexHitCount + indexMissCount;
      if (totalIndexCount == 0L) {
        return 0.0D;
      }
      return (double) indexHitCount / (double) totalIndexCount;
    }

    public long getFilterMissCount() {
      return filterMissCount;
    }

    public long getFilterHitCount() {
      return filterHitCount;
    }

    /**
     * Same scheme as getIndexHitRatio on the filter counters; with no filter lookups at all the
     * result is 0.0.
     */
    public double getFilterHitRatio() {
      final long totalFilterCount = (filterHitCount + filterMissCount);
      if (totalFilterCount == 0L) {
        return 0.0D;
      }

      return (double) filterHitCount / (double) totalFilterCount;
    }

    public long getDataHitCount() {
      return dataHitCount;
    }

    public long getDataMissCount() {
      return dataMissCount;
    }

    /**
     * Data hits over data hits plus misses, so 9 hits and 1 miss give 0.9, and zero lookups give
     * 0.0.
     */
    public double getDataHitRatio() {
      final long totalDataCount = (dataHitCount + dataMissCount);
      if (totalDataCount == 0L) {
        return 0.0D;
      }
      return (double) dataHitCount / (double) totalDataCount;
    }

    public long getBytesRead() {
      return bytesRead;
    }

    public long getBytesWritten() {
      return bytesWritten;
    }

    public long getUsage() {
      return usage;
    }

    public long getPinnedBlockUsage() {
      return pinnedBlockUsage;
    }

    public long getCapacity() {
      return capacity;
    }

    /**
     * Backed by the field iterator_created, which toString prints under the label iteratorCreated.
     */
    public long getIteratorCreated() {
      return iterator_created;
    }

    public long getIteratorDeleted() {
      return iterator_deleted;
    }

    /**
     * Taken from the first int of the native record; any nonzero value reads as true.
     */
    public boolean isHasStrictCapacityLimits() {
      return hasStrictCapacityLimits;
    }

    public boolean isCachesIndexBlocks() {
      return cachesIndexBlocks;
    }

    @Override
    public String toString() {
      return "CacheUsageStatistics{" +
          "requestCount=" + requestCount +
          ", hitCount=" + hitCount +
          ", missCount=" + missCount +
          ", addCount=" + addCount +
          ", addFailures=" + addFailures +
          ", indexMissCount=" + indexMissCount +
          ", indexHitCount=" + indexHitCount +
          ", filterMissCount=" + filterMissCount +
          ", filterHitCount=" + filterHitCount +
          ", dataHitCount=" + dataHitCount +
          ", dataMissCount=" + dataMissCount +
          ", bytesRead=" + bytesRead +
          ", bytesWritten=" + bytesWritten +
          ", usage=" + usage +
          ", pinnedBlockUsage=" + pinnedBlockUsage +
          ", capacity=" + capacity +
          ", iteratorCreated=" + iterator_created +
          ", iteratorDeleted=" + iterator_deleted +
          ", hasStrictCapacityLimits=" + hasStrictCapacityLimits +
          ", cachesIndexBlocks=" + cachesIndexBlocks +
          '}';
    }
  }

  /**
   * Internal builder class which wraps the usably immutable state of
   * our usage statistics.
   */
  private static class CacheUsageStatisticsBuilder {
    /**
     * Fields start at zero and false, so any setter left uncalled yields a zero counter or a false
     * flag in the built object.
     */
    private long requestCount;
    private long hitCount;
    private long missCount;
    private long addCount;
    private long addFailures;
    private long indexMissCount;
    private long indexHitCount;
    private long filterMissCount;
    private long filterHitCount;
    private long dataHitCount;
    private long dataMissCount;
    private long bytesRead;
    private long bytesWritten;
    private long usage;
    private long pinnedBlockUsage;
    private long capacity;
    private long iterator_created;
    private long iterator_deleted;

    private boolean hasStrictCapacityLimits;
    private boolean cachesIndexBlocks;

    /**
     * Each setter overwrites its field and returns this so that parseStruct can chain calls;
     * calling one twice keeps the last value.
     */
    CacheUsageStatisticsBuilder setRequestCount(final long theRequestCount) {
      this.requestCount = theRequestCount;
      return this;
    }

    CacheUsageStatisticsBuilder setHitCount(final long theHitCount) {
      this.hitCount = theHitCount;
      return this;
    }

    CacheUsageStatisticsBuilder setMissCount(final long theMissCount) {
      this.missCount = theMissCount;
      return this;
    }

    CacheUsageStatisticsBuilder setAddCount(final long theAddCount) {
      this.addCount = theAddCount;
      return this;
    }

    CacheUsageStatisticsBuilder setAddFailures(final long theAddFailures) {
      this.addFailures = theAddFailures;
      return this;
    }

    CacheUsageStatisticsBuilder setIndexMissCount(final long theIndexMissCount) {
      this.indexMissCount = theIndexMissCount;
      return this;
    }

    CacheUsageStatisticsBuilder setIndexHitCount(final long theIndexHitCount) {
      this.indexHitCount = theIndexHitCount;
      return this;
    }

    CacheUsageStatisticsBuilder setFilterMissCount(final long theFilterMissCount) {
      this.filterMissCount = theFilterMissCount;
      return this;
    }

    CacheUsageStatisticsBuilder setFilterHitCount(final long theFilterHitCount) {
      this.filterHitCount = theFilterHitCount;
      return this;
    }

    CacheUsageStatisticsBuilder setDataHitCount(final long theDataHitCount) {
      this.dataHitCount = theDataHitCount;
      return this;
    }

    /**
     * Some setters are public and others package-private, but the builder class is private to
     * NativeBlockCacheStatistics, so only the enclosing class can reach either kind.
     */
    public CacheUsageStatisticsBuilder setDataMissCount(final long theDataMissCount) {
      this.dataMissCount = theDataMissCount;
      return this;
    }

    public CacheUsageStatisticsBuilder setBytesRead(final long theBytesRead) {
      this.bytesRead = theBytesRead;
      return this;
    }

    public CacheUsageStatisticsBuilder setBytesWritten(final long theBytesWritten) {
      this.bytesWritten = theBytesWritten;
      return this;
    }

    public CacheUsageStatisticsBuilder setUsage(final long theUsage) {
      this.usage = theUsage;
      return this;
    }

    CacheUsageStatisticsBuilder setPinnedBlockUsage(final long thePinnedBlockUsage) {
      this.pinnedBlockUsage = thePinnedBlockUsage;
      return this;
    }

    public CacheUsageStatisticsBuilder setCapacity(final long theCapacity) {
      this.capacity = theCapacity;
      return this;
    }

    public CacheUsageStatisticsBuilder setIteratorCreated(final long theIteratorCreated) {
      this.iterator_created = theIteratorCreated;
      return this;
    }

    public CacheUsageStatisticsBuilder setIteratorDeleted(final long theIteratorDeleted) {
      this.iterator_deleted = theIteratorDeleted;
      return this;
    }

    CacheUsageStatisticsBuilder setHasStrictCapacityLimits(final boolean theHasStrictCapacityLimits) {
      this.hasStrictCapacityLimits = theHasStrictCapacityLimits;
      return this;
    }

    CacheUsageStatisticsBuilder setCachesIndexBlocks(final boolean theCachesIndexBlocks) {
      this.cachesIndexBlocks = theCachesIndexBlocks;
      return this;
    }

    /**
     * Creates a new value object from the current fields; setter calls made afterwards do not
     * affect objects already built.
     */
    public CacheUsageStatistics build() {
      return new CacheUsageStatistics(requestCount,
          hitCount,
          missCount,
          addCount,
          addFailures,
          indexMissCount,
          indexHitCount,
          filterMissCount,
          filterHitCount,
          dataHitCount,
          dataMissCount,
          bytesRead,
          bytesWritten,
          usage,
          pinnedBlockUsage,
          capacity,
          iterator_created,
          iterator_deleted,
          hasStrictCapacityLimits,
          cachesIndexBlocks);
    }
  }
}
