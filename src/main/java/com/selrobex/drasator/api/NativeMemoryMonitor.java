/*
 * Periodically samples OS memory through NativeOSMetrics on one daemon thread and keeps the latest
 * snapshot in an atomic reference that the scheduled check, the gauges and on-demand reports all
 * read. start launches a Runner that reschedules itself: it waits the primary interval while the
 * used ratio stays below the warning ratio, and otherwise logs a detailed report and checks again
 * sooner. stop shuts the scheduler down, and a later start builds a new one. registerMetrics
 * exposes the snapshot as gauges, and reportCurrentUsage logs the same report on demand.
 */
package com.selrobex.drasator.api;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.starrocks.metrics.NativeOSMetrics;
import com.drasator.starrocks.metrics.OSMemory;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Monitoring thread reporting memory usage while the system starts getting
 * low on memory.
 *
 * <p>
 * {@link com.drasator.starrocks.metrics.NativeOSMetrics} reports some metrics about the OS that are not available from
 * java.
 * </p>
 *
 */
public class NativeMemoryMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(NativeMemoryMonitor.class);

    /**
     * Volatile because start can replace the scheduler after a stop, while the Runner thread reads
     * this field to reschedule itself.
     */
    private volatile ScheduledExecutorService scheduler;
    private final long primaryIntervalMillis;
    private final double warningMemUsageRatio;
    /**
     * Null when built with the two-argument constructor until registerMetrics runs; reportStatus
     * skips the metrics dump while it is null.
     */
    private MetricRegistry mMetricsRegistry;
    /**
     * Written by checkMemory and registerMetrics and read by the gauges and reportCurrentUsage; it
     * stays null until one of those writers has run.
     */
    private final AtomicReference<OSMemory> lastSnapshot = new AtomicReference<>(null);
    /**
     * Makes each start and stop transition happen once, and tells the Runner to stop rescheduling.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public NativeMemoryMonitor(long primaryIntervalMillis, double theWarningMemUsageRatio) {
        this(primaryIntervalMillis, theWarningMemUsageRatio, null);
    }

    @VisibleForTesting
    public NativeMemoryMonitor(long thePrimaryIntervalMillis,
                               double theWarningMemUsageRatio,
                               MetricRegistry theMetrics) {
        this.primaryIntervalMillis = thePrimaryIntervalMillis;
        this.warningMemUsageRatio = theWarningMemUsageRatio;
        // The scheduler is created here, but nothing is scheduled until start.
        scheduler = newScheduler();
        mMetricsRegistry = theMetrics;
    }

    private static ScheduledExecutorService newScheduler() {
        // A single thread keeps checks from overlapping, and the daemon flag keeps the monitor
        // from holding the JVM open.
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("memory-monitor")
                        .setDaemon(true)
                        .build()
        );
    }

    /**
     * Replaces any registry given to the constructor, so later reports dump metrics from this one.
     */
    public void registerMetrics(MetricRegistry theMetricRegistry) {
        mMetricsRegistry = theMetricRegistry;
        // The gauge set reads its values from lastSnapshot and is given the primary interval as
        // its timeout.
        final BackUpdatingGaugeSet.Builder<OSMemory> gaugeSetBuilder =
                new BackUpdatingGaugeSet.Builder<OSMemory>()
                        .setTimeout(primaryIntervalMillis, TimeUnit.MILLISECONDS)
                        .reloadWith(lastSnapshot::get)
                        .addGauge(MetricsNaming.Kernel.memRss(), OSMemory::getResidentSize)
                        .addGauge(MetricsNaming.Kernel.memVirtual(), OSMemory::getVirtualSize)
                        .addGauge(MetricsNaming.Kernel.memRssPeak(), OSMemory::getResidentSizePeak)
                        .addGauge(MetricsNaming.Kernel.pageSize(), OSMemory::getPageSize);

        // Taking a snapshot here lets the optional gauges below be probed, and it also means
        // lastSnapshot is not null when the gauges first read it.
        OSMemory memSnapshot = NativeOSMetrics.getMemorySnapshot();
        lastSnapshot.set(memSnapshot);

        BackUpdatingGaugeSet.Builder<OSMemory> b = gaugeSetBuilder;
        // Zero still registers the gauge; only a negative value drops it.
        if (memSnapshot.getRegionCount() >= 0) {// Exclude if not supported
            b = b.addGauge(MetricsNaming.Kernel.memRegionCount(), OSMemory::getRegionCount);
        }
        if (memSnapshot.getPinnedSize() >= 0) {// Exclude if not supported
            b = b.addGauge(MetricsNaming.Kernel.memPinnedSize(), OSMemory::getPinnedSize);
        }
        // The gauge computes the ratio from the stored snapshot, e.g. 2 GB available of 8 GB total
        // gives 0.75.
        b = b.addGauge(MetricsNaming.Kernel.memUsedRato(), this::getUsedRatio);

        // A Dropwizard registry rejects names that are already registered, so a second call
        // against the same registry fails.
        mMetricsRegistry.registerAll(b.build());
    }

    public void start() {
        // Only the false-to-true transition does anything, so repeated start calls are no-ops.
        if (running.compareAndSet(false, true)) {
            // A previous stop shut the scheduler down, so a fresh one is needed.
            if (scheduler.isShutdown()) {
                scheduler = newScheduler();
            }
            // Warn if OS memory information are not accessible.
            OSMemory memSnapshot = NativeOSMetrics.getMemorySnapshot();
            // Zero available memory is taken as an unsupported platform; running still becomes
            // true, so start does nothing more until stop is called.
            if (memSnapshot.getAvailableSystemMemory() == 0) {
                LOGGER.warn("Memory monitor cannot access to OS memory metrics in this platform. Native memory monitoring will be disabled.");
            } else {
                // The first check runs immediately, and later checks are scheduled by the Runner
                // itself.
                scheduler.schedule(new Runner(), 0, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void stop() {
        if (running.compareAndSet(true, false)) {
            // shutdownNow interrupts a running check and drops the pending one; clearing running
            // first also stops a Runner that has not yet rescheduled.
            scheduler.shutdownNow();
        }
    }

    /**
     * Logs the full report whether or not the warning ratio has been reached.
     */
    public void reportCurrentUsage() {
        // If memory analysis has not yet run, perform it
        // since we could get here at start up before the last memory snapshot
        // is populated
        OSMemory memory = lastSnapshot.get();
        if (memory == null) {
            // checkMemory logs its own report when usage is at or above the warning ratio, so this
            // path can log twice.
            checkMemory();
            memory = lastSnapshot.get();
        }
        // The next-check figure in the log is the primary interval here.
        reportStatus(getUsedRatio(memory), memory, primaryIntervalMillis);
    }

    private double getUsedRatio(OSMemory theMemory) {
        // The cast makes this a floating-point division, e.g. available 2,000 and total 8,000 give
        // 1 - 0.25 = 0.75; a zero total gives NaN or negative infinity rather than an exception.
        return 1 - (theMemory.getAvailableSystemMemory() / (double) theMemory.getTotalSystemMemory());
    }

    /**
     * Chooses which registry metrics appear in the report: names starting with dbms.memory, which
     * already covers the blockcache prefix, or names containing either of the two substrings.
     */
    private static final MetricFilter METRIC_FILTER =
            (theName, theMetric) -> theName.startsWith("dbms.memory")
                    || theName.startsWith("dbms.memory.blockcache")
                    || theName.contains(".memtable.total.size.bytes")
                    || theName.contains(".tableReaderMemory.bytes");

    /**
     * nextInterval only feeds the log message; scheduling is done by the caller.
     */
    private void reportStatus(double usedRatio, OSMemory theSnapshot, long nextInterval) {
        // %1.0f rounds to a whole percent, e.g. a ratio of 0.873 is logged as 87.
        LOGGER.info("Memory usage {}% - initiating detailed analysis - will check again in {}",
                String.format("%1.0f", usedRatio * 100),
                Durations.readable(nextInterval));

        // Log native stuff
        LOGGER.info("Drasator JVM memory usage\n{}", theSnapshot.toFriendlyString());

        if (mMetricsRegistry != null) {
            // The filtered metrics become a map, with seconds passed for both time units.
            Map<String, Object> metricsMap
                    = Metrics.toMap(mMetricsRegistry, METRIC_FILTER,
                    TimeUnit.SECONDS, TimeUnit.SECONDS);
            // Each value is formatted, then the entries are joined as one "name = value" line
            // apiece.
            Maps.EntryTransformer<String, Object, String> entryTransformer = (k, v) -> Numbers.formatIfIntegral(v);
            LOGGER.info("Drasator Metrics\n{}",
                    Joiner.on("\n")
                            .withKeyValueSeparator(" = ")
                            .join(Maps.transformEntries(metricsMap, entryTransformer)));

        }

        // Raw values from the snapshot, with no unit conversion.
        LOGGER.info("System mem\n{}\n{}",
                "Total Memory: " + theSnapshot.getTotalSystemMemory(),
                "Available Memory: " + theSnapshot.getAvailableSystemMemory());

        // Log Java stuff
        LOGGER.info(Memory.heapUsage());
        // JVM heap and detailed usage come last, after the native figures.
        LOGGER.info(Memory.detailedUsage());
    }

    /**
     * Rescheduling after each run, instead of using a fixed rate, lets the delay change with each
     * result.
     */
    private class Runner implements Runnable {
        @Override
        public void run() {
            long nextInterval = checkMemory();
            if (nextInterval > 0 // Stop if interval is zero or less
                    && !Thread.currentThread().isInterrupted() // Stop if thread is interrupted
                    && running.get()) { // Stop if monitoring is stopping/stopped
                // Reads the volatile field on every run, so it uses the current scheduler.
                scheduler.schedule(this, nextInterval, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Performs a memory check, reporting if a low memory situation is detected.
     *
     * @return interval before the next memory check, in milliseconds.
     */
    private long checkMemory() {
        // Runs on the monitor thread from the Runner, and on the caller's thread from
        // reportCurrentUsage.
        final OSMemory memSnapshot = NativeOSMetrics.getMemorySnapshot();
        lastSnapshot.set(memSnapshot);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Current memory status: {}", memSnapshot);
        }
        final double usedRatio = getUsedRatio(memSnapshot);
        // Below the threshold nothing is logged and the normal interval is kept.
        if (usedRatio < warningMemUsageRatio) {
            return primaryIntervalMillis;
        }
        // Schedule next run at one forth of the timeout with a minimum of 1 minute
        final long nextIntervalMillis = Math.max(primaryIntervalMillis / 4, 60000);
        // The report is logged before the shorter interval is returned to the Runner.
        reportStatus(usedRatio, memSnapshot, nextIntervalMillis);
        return nextIntervalMillis;
    }
}
