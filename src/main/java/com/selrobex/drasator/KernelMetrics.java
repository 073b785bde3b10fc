/*
 * Collects kernel, JVM, memory, license, configuration and native block-cache measurements into
 * one immutable name-to-metric map, exposed as a MetricSet. A caller gets a Builder from
 * builder(), which registers the always-present gauges, then chains kernel(), license(),
 * nativeStorage() and similar methods, and finally calls build(). Every method adds entries to the
 * same ImmutableMap.Builder, so each metric name may be added only once across the whole chain.
 * Most gauges read their source on every poll, but the disk-space and identity values from
 * kernel() are fixed when kernel() runs.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.memory.memoryblock.MemoryBlockPool;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryType;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.MemoryUsageGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.common.metrics.OperatingSystemGaugeSet;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.metrics.NativeBlockCacheStatistics;
import com.drasator.starrocks.metrics.NativeKernelStatistics;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * <p>Metrics which are kernel related</p>
 */
public final class KernelMetrics {
    /**
     * Keeps a configuration option out of the published metrics when its string form contains any
     * of the four listed fragments; for example an option named javax.net.ssl.keyStore is skipped,
     * while one without those fragments passes.
     */
    private static final Predicate<Option<?>> shouldBeIncluded = theOption ->
            !theOption.toString().contains("javax.net.ssl") &&
                    !theOption.toString().contains("ldap.security") &&
                    !theOption.toString().contains("pack.zookeeper.auth") &&
                    !theOption.toString().contains("security.admin.password");

    /**
     * Builds a Builder whose constructor already registers the base gauges, so the returned
     * builder is never empty.
     */
    public static Builder builder(MemoryContext theMemoryContext) {
        return new Builder(theMemoryContext);
    }

    /**
     * Accumulates gauges for one MetricSet; methods return this for chaining, and kernel()
     * internally calls memoryConfig(), memoryContext() and, when enabled, jvm(), so calling those
     * again for the same builder repeats metric names.
     */
    public static class Builder {
        /**
         * Shared by all builder methods; Guava's ImmutableMap.Builder throws
         * IllegalArgumentException at build() when the same key was put twice, so a duplicated
         * registration surfaces only when build() is called.
         */
        private final ImmutableMap.Builder<String, Metric> aBuilder = ImmutableMap.builder();
        /**
         * May be null, in which case byteBuffersUsed() reports the whole direct-memory figure.
         */
        private final MemoryContext mMemoryContext;

        /**
         * Reports direct memory used by byte buffers, excluding what a native memory block pool
         * holds; for example 500 MB of direct memory used with a native pool using 300 MB yields
         * 200 MB.
         */
        private long byteBuffersUsed() {
            if (mMemoryContext == null) {
                return MemoryInfo.getDirectMemUsed();
            }

            MemoryBlockPool pool = mMemoryContext.getMemoryBlockPool();

            long aUsedNativeMemory = 0;
            // A heap-type pool does not draw on direct memory, so nothing is subtracted for it.
            if (pool.getMemoryType() == MemoryType.NATIVE) {
                aUsedNativeMemory = pool.getUsed();
            }

            return MemoryInfo.getDirectMemUsed() - aUsedNativeMemory;

        }

        /**
         * Registers the gauges that need no kernel or license: a constant version string, OS
         * description, JVM uptime, architecture, process CPU share, heap and direct-memory limits
         * and usage; each lambda is evaluated on every poll.
         */
        public Builder(MemoryContext theMemoryContext) {
            mMemoryContext = theMemoryContext;

            aBuilder.put(MetricsNaming.Kernel.version(), (Gauge<String>) () -> "11.1.0")
                    .put(MetricsNaming.Kernel.os(), (Gauge<String>) this::getSystemInfo)
                    .put(MetricsNaming.Kernel.systemUptime(), (Gauge<Long>) () -> ManagementFactory.getRuntimeMXBean().getUptime())
                    .put(MetricsNaming.Kernel.arch(), (Gauge<String>) this::getPlatformArch)
                    .put(MetricsNaming.Kernel.systemCpuUsage(), getCpuUsageGauge())
                    .put(MetricsNaming.Kernel.memHeapUsed(), (Gauge<Long>) MemoryInfo::getHeapMemUsed)
                    .put(MetricsNaming.Kernel.memHeapMax(), (Gauge<Long>) MemoryInfo::getHeapMemMax)
                    .put(MetricsNaming.Kernel.memNativeMax(), (Gauge<Long>) MemoryInfo::getDirectMemMax)
                    .put(MetricsNaming.Kernel.memMappedUsed(), (Gauge<Long>) MemoryInfo::getMappedMemUsed)
                    .put(MetricsNaming.Kernel.memDirectBufferUsed(), (Gauge<Long>) this::byteBuffersUsed);
        }

        /**
         * Adds kernel identity, home-directory disk space, filtered configuration options, OS
         * gauges, optional JVM gauges and memory configuration; calling it twice on one builder
         * repeats names such as the jvm.os. entries.
         */
        public Builder kernel(Kernel theKernel) {
            String id = theKernel.getId();
            String path = theKernel.getHome().getAbsolutePath();
            File home = new File(path);
            // Disk-space figures are read once here and captured by the lambdas below, so these
            // gauges keep reporting the values from the moment kernel() ran.
            Long total = home.getTotalSpace();
            Long free = home.getFreeSpace();
            Long usable = home.getUsableSpace();

            aBuilder.put(MetricsNaming.Kernel.id(), (Gauge<String>) () -> id)
                    .put(MetricsNaming.Kernel.home(), (Gauge<String>) () -> path)
                    .put(MetricsNaming.Kernel.homeTotalSpace(), (Gauge<Long>) () -> total)
                    .put(MetricsNaming.Kernel.homeFreeSpace(), (Gauge<Long>) () -> free)
                    .put(MetricsNaming.Kernel.homeUsableSpace(), (Gauge<Long>) () -> usable);

            DrasatorConfiguration aConfig = theKernel.getConfiguration();

            Options aOptions = aConfig.asOptions();

            // Publishes each option that passes the exclusion filter and is present in the
            // configuration as a string gauge; the value is looked up on every poll and a null
            // value is reported as an empty string.
            Streams.stream(aOptions)
                    .filter(theObjectOption -> shouldBeIncluded.test(theObjectOption) && aConfig.contains(theObjectOption))
                    .forEach(aOpt -> aBuilder.put(MetricsNaming.Kernel.option(aOpt.toString()), (Gauge<String>) () -> Optional.ofNullable(aOptions.get(aOpt)).map(Object::toString).orElse("")));

            // Registered unconditionally, unlike the other JVM groups, which depend on the metrics
            // option below.
            putWithPrefix("jvm.os.", new OperatingSystemGaugeSet());

            // Calling jvm() here makes a later explicit jvm() call on the same builder register
            // its names a second time.
            if (aOptions.is(Metrics.JVM_METRICS_ENABLED)) {
                jvm();
            }

            memoryConfig(aConfig.getMemoryConfiguration());

            // memoryContext() dereferences its argument without a null check, so it is reached
            // only when the kernel has a memory context.
            MemoryContext aMemContext = theKernel.getMemoryContext();
            if (aMemContext != null) {
                memoryContext(theKernel.getMemoryContext());
            }

            return this;

        }

        /**
         * Registers all four query-block gauges for either pool type, filling the gauges of the
         * other type with a constant zero so the set of names does not depend on configuration.
         */
        public Builder memoryContext(MemoryContext theMemContext) {
            MemoryBlockPool aPool = theMemContext.getMemoryBlockPool();
            if (aPool.getMemoryType() == MemoryType.HEAP) {
                aBuilder.put(MetricsNaming.Kernel.memHeapQueryBlocksMax(), (Gauge<Long>) aPool::getTotal);
                // Used is derived as total minus available; a pool of 1024 bytes with 256
                // available reports 768.
                aBuilder.put(MetricsNaming.Kernel.memHeapQueryBlocksUsed(), (Gauge<Long>) () -> aPool.getTotal() - aPool.getAvailableMemory());
                aBuilder.put(MetricsNaming.Kernel.memNativeQueryBlocksMax(), (Gauge<Long>) () -> 0L);
                aBuilder.put(MetricsNaming.Kernel.memNativeQueryBlocksUsed(), (Gauge<Long>) () -> 0L);
            } else {
                aBuilder.put(MetricsNaming.Kernel.memHeapQueryBlocksMax(), (Gauge<Long>) () -> 0L);
                aBuilder.put(MetricsNaming.Kernel.memHeapQueryBlocksUsed(), (Gauge<Long>) () -> 0L);
                aBuilder.put(MetricsNaming.Kernel.memNativeQueryBlocksMax(), (Gauge<Long>) aPool::getTotal);
                aBuilder.put(MetricsNaming.Kernel.memNativeQueryBlocksUsed(), (Gauge<Long>) () -> aPool.getTotal() - aPool.getAvailableMemory());
            }

            return this;
        }

        /**
         * Publishes each heap and native memory component as dbms.memory.config. followed by the
         * lower-cased enum name, reading the configured amount on every poll.
         */
        public Builder memoryConfig(MemoryConfiguration theMemConfig) {
            String aPrefix = "dbms.memory.config.";

            for (MemoryConfiguration.HeapComponent aComponent : MemoryConfiguration.HeapComponent.values()) {
                aBuilder.put(aPrefix + aComponent.name().toLowerCase(), (Gauge<Long>) () -> theMemConfig.getMemory(aComponent));
            }

            for (MemoryConfiguration.NativeComponent aComponent : MemoryConfiguration.NativeComponent.values()) {
                aBuilder.put(aPrefix + aComponent.name().toLowerCase(), (Gauge<Long>) () -> theMemConfig.getMemory(aComponent));
            }

            return this;
        }

        /**
         * Adds license gauges; the License object is fetched once and read on each poll, while the
         * voicebox limit goes back to the DrasatorLicense every time.
         */
        public Builder license(DrasatorLicense theLicense) {
            License licenseInfo = theLicense.getInfo();

            aBuilder.put(MetricsNaming.Kernel.type(), (Gauge<String>) () -> licenseInfo.getVariant().name())
                    .put(MetricsNaming.License.expiration(), (Gauge<Long>) () -> getExpirationDays(licenseInfo))
                    .put(MetricsNaming.License.quantity(), (Gauge<Long>) () -> (long) licenseInfo.getQuantity())
                    .put(MetricsNaming.License.voiceboxLimit(), (Gauge<Long>) () -> (long) theLicense.getDataOrDefault(DrasatorLicenseMetadata.VOICEBOX_COUNT_LIMIT).intValue())
                    .put(MetricsNaming.License.type(), (Gauge<String>) () -> {
                        // A licensee email ending in this fixed domain takes precedence over the
                        // license type.
                        if (licenseInfo.getLicensee().getEmail().endsWith("@vendor.example")) {
                            return "Vendor Employee";
                        }
                        switch (licenseInfo.getType()) {
                            case Perpetual:
                            case Subscription:
                                return "Customer/Partner";
                            case Trial:
                                // A trial whose issue-to-expiration span is at least 365 days is
                                // labelled as academic; a 400-day trial becomes Academic Trial, a
                                // 30-day one stays Trial.
                                if (licenseInfo.getExpirationDate().getTime() - licenseInfo.getIssueDate().getTime() >= TimeUnit.DAYS.toMillis(365)) {
                                    return "Academic Trial";
                                }
                                return "Trial";
                            // Any license type besides the three handled above falls through to
                            // Unknown.
                            default:
                                return "Unknown";
                        }
                    })
                    .put(MetricsNaming.License.uuid(), (Gauge<String>) () -> licenseInfo.getUUID().toString());
            return this;
        }

        /**
         * Registers native block-cache gauges backed by a BackUpdatingGaugeSet that reloads
         * statistics through the supplier below with a 200 millisecond timeout; every gauge reads
         * from the same loaded statistics object.
         */
        public Builder nativeStorage(NativeStorageKernel theKernel) {

            BackUpdatingGaugeSet.Builder<NativeKernelStatistics> nativeStatsBuilder = new BackUpdatingGaugeSet.Builder<NativeKernelStatistics>()
                    .reloadWith(() -> {
                        // A null kernel or one that is not valid yields null statistics instead of
                        // calling getStatistics().
                        if (theKernel != null && theKernel.isValid()) {
                            return theKernel.getStatistics();
                        } else {
                            return null;
                        }
                    })
                    .setTimeout(200, TimeUnit.MILLISECONDS);

            // Aggregate gauges are registered under the name total: fourteen of them covering
            // usage, capacity, iterators and index, filter and data hit ratios, hits and misses.
            nativeStatsBuilder = nativeStatsBuilder.addGauge(MetricsNaming.Kernel.blockCacheUsage("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalUsage())
                    .addGauge(MetricsNaming.Kernel.blockCachePinnedUsage("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalPinnedBlockUsage())
                    .addGauge(MetricsNaming.Kernel.blockCacheCapacity("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCapacity())
                    .addGauge(MetricsNaming.Kernel.blockCacheIteratorCreated("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalIteratorCreated())
                    .addGauge(MetricsNaming.Kernel.blockCacheIteratorDeleted("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalIteratorDeleted())
                    .addGauge(MetricsNaming.Kernel.blockCacheIndexRatio("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexHitRatio())
                    .addGauge(MetricsNaming.Kernel.blockCacheIndexHits("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexHitCount())
                    .addGauge(MetricsNaming.Kernel.blockCacheIndexMisses("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getIndexMissCount())
                    .addGauge(MetricsNaming.Kernel.blockCacheFilterRatio("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterHitRatio())
                    .addGauge(MetricsNaming.Kernel.blockCacheFilterHits("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterHitCount())
                    .addGauge(MetricsNaming.Kernel.blockCacheFilterMisses("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getFilterMissCount())
                    .addGauge(MetricsNaming.Kernel.blockCacheDataRatio("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataHitRatio())
                    .addGauge(MetricsNaming.Kernel.blockCacheDataHits("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataHitCount())
                    .addGauge(MetricsNaming.Kernel.blockCacheDataMisses("total"), theNKStats -> theNKStats.getBlockCacheStats().getTotalCacheUsageStats().getDataMissCount());

            // Each sub-cache type adds fourteen more gauges named by its lower-cased enum name;
            // the lambdas capture that iteration's cacheType, so each gauge reads its own
            // sub-cache.
            for (NativeBlockCacheStatistics.SubCacheType cacheType : NativeBlockCacheStatistics.SubCacheType.values()) {
                String name = cacheType.name().toLowerCase();
                nativeStatsBuilder = nativeStatsBuilder.addGauge(MetricsNaming.Kernel.blockCacheCachesIndexBlocks(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).isCachesIndexBlocks())
                        .addGauge(MetricsNaming.Kernel.blockCacheHasStrictCapacityLimit(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).isHasStrictCapacityLimits())
                        .addGauge(MetricsNaming.Kernel.blockCacheRatio(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getHitRatio())
                        .addGauge(MetricsNaming.Kernel.blockCacheHits(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getHitCount())
                        .addGauge(MetricsNaming.Kernel.blockCacheMisses(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getMissCount())
                        .addGauge(MetricsNaming.Kernel.blockCacheAdds(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getAddCount())
                        .addGauge(MetricsNaming.Kernel.blockCacheAddFailures(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getAddFailures())
                        .addGauge(MetricsNaming.Kernel.blockCacheBytesRead(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getBytesRead())
                        .addGauge(MetricsNaming.Kernel.blockCacheBytesWritten(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getBytesWritten())
                        .addGauge(MetricsNaming.Kernel.blockCacheUsage(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getUsage())
                        .addGauge(MetricsNaming.Kernel.blockCachePinnedUsage(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getPinnedBlockUsage())
                        .addGauge(MetricsNaming.Kernel.blockCacheCapacity(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getCapacity())
                        .addGauge(MetricsNaming.Kernel.blockCacheIteratorCreated(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getIteratorCreated())
                        .addGauge(MetricsNaming.Kernel.blockCacheIteratorDeleted(name), theNKStats -> theNKStats.getBlockCacheStats().getUsageStats(cacheType).getIteratorDeleted());
            }

            // The gauge set is built once here and its metrics merged into the shared map under
            // the names given above, without a prefix.
            aBuilder.putAll(nativeStatsBuilder.build().getMetrics());
            return this;
        }

        /**
         * Adds garbage-collector, memory-usage and buffer-pool metrics, each under its own jvm.
         * prefix; each call registers the same names again.
         */
        public Builder jvm() {
            putWithPrefix("jvm.gc.", new GarbageCollectorMetricSet());
            putWithPrefix("jvm.memory.", new MemoryUsageGaugeSet());
            putWithPrefix("jvm.memory.buffers.", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()));
            return this;
        }

        /**
         * Copies every metric of the set into the shared map with the key prefixed; for example a
         * key count under jvm.gc. becomes jvm.gc.count.
         */
        private void putWithPrefix(String thePrefix, MetricSet theMetrics) {
            theMetrics.getMetrics().entrySet().forEach(e -> aBuilder.put(thePrefix + e.getKey(), e.getValue()));
        }

        /**
         * Freezes the accumulated entries; the returned MetricSet always hands back this one
         * immutable map, and duplicate names make this call throw.
         */
        public MetricSet build(){
            ImmutableMap<String, Metric> aMetrics = aBuilder.build();
            return () -> aMetrics;
        }

        /**
         * Formats as os.name, a space, os.version, then a comma and Java followed by java.version.
         */
        private String getSystemInfo() {
            return new StringBuilder(System.getProperty("os.name"))
                .append(" ")
                .append(System.getProperty("os.version"))
                .append(", Java ")
                .append(System.getProperty("java.version"))
                .toString();
        }

        private String getPlatformArch() {
            return System.getProperty("os.arch");
        }

        /**
         * Days from now until expiration, truncated toward zero: 36 hours left gives 1, 12 hours
         * past gives 0, 36 hours past gives -1.
         */
        private long getExpirationDays(License theLicense) {
            Date aDate = theLicense.getExpirationDate();
            if (aDate == null) {
                // A license without an expiration date reports this fixed day count instead of a
                // computed one.
                return 5820;
            }
            return TimeUnit.MILLISECONDS.toDays(aDate.getTime() - System.currentTimeMillis());
        }
    }

    /**
     * Returns the share of total CPU capacity this process used since the previous poll; 400 ms of
     * process CPU over 1000 ms of wall time on 4 processors gives 0.4 / 4 = 0.1.
     */
    private static Gauge<Double> getCpuUsageGauge() {
        return new Gauge<Double>() {
            // The processor count is read once when the gauge is created and used to normalise
            // every later reading.
            private final OperatingSystemMXBean mOperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
            private final int mAvailableProcessors = mOperatingSystemMXBean.getAvailableProcessors();
            // Zero marks that no baseline has been taken yet, which getValue() checks on each
            // call.
            private long mLastSystemTime = 0;
            private long mLastProcessCpuTime = 0;

            @Override
            public Double getValue() {
                // On the first poll the baseline is taken immediately before measuring, so that
                // reading covers only the short interval inside this call.
                if (mLastSystemTime == 0) {
                    baselineCounters();
                }

                // calculate elapsed system and process times
                long systemTime = System.nanoTime();
                long processCpuTime = 0;
                // Process CPU time is available only from the com.sun.management extension of the
                // bean; otherwise it stays 0 here and in the baseline, so the reported usage is 0.
                if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                    processCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
                }
                // Both deltas are in nanoseconds, since System.nanoTime and getProcessCpuTime use
                // the same unit, so their ratio is a fraction of one processor.
                long deltaTime = systemTime - mLastSystemTime;
                long deltaProcessTime = processCpuTime - mLastProcessCpuTime;

                // calculate elapsed/total cpu usage
                double cpuUsage = (double) (deltaProcessTime) / deltaTime;

                // save data for next time
                mLastSystemTime = systemTime;
                // Storing both readings makes the next poll measure only the interval since this
                // one.
                mLastProcessCpuTime = processCpuTime;

                // normalize by number of processors
                return cpuUsage / mAvailableProcessors;
            }

            // Records the starting wall-clock and process CPU times that the first delta is
            // measured against.
            private void baselineCounters() {
                // set last system time
                mLastSystemTime = System.nanoTime();

                // set last cpu times
                if (mOperatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                    mLastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) mOperatingSystemMXBean).getProcessCpuTime();
                }
            }
        };
    }

}
