package com.drasator.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.ObjectNameFactory;
import com.codahale.metrics.RatioGauge;
import com.codahale.metrics.Reporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.util.ThreadDump;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.metrics.MetricsNaming;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.rmi.registry.LocateRegistry;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Collection of routines for common metrics collection
 *
 */
public final class Metrics {
	private static final Logger LOGGER = LoggerFactory.getLogger(Metrics.class);

    private static final String RMI_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://:%s/jmxrmi";

    private Metrics() {
		// Guards against reflective instantiation of this utility class.
		throw new AssertionError();
	}

    public static final Option<MetricRegistry> METRICS = DrasatorConfiguration.createOption("dbms.metrics", null);

    /** enable metrics */
    public static final Option<Boolean> METRICS_ENABLED = DrasatorConfiguration.createOption("metrics.enabled", true);

    /** prefixes not matching filter won't be included when scraping */
    public static final Option<String> PROMETHEUS_INCLUDE = DrasatorConfiguration.createOption("metrics.prometheus.include", null);

    /** prefixes matching filter won't be included when scraping */
    public static final Option<String> PROMETHEUS_EXCLUDE = DrasatorConfiguration.createOption("metrics.prometheus.exclude", null);

    /** JVM metrics enabled */
    public static final Option<Boolean> JVM_METRICS_ENABLED = DrasatorConfiguration.createOption("metrics.jvm.enabled", false);

    /** report metrics over a reporter besides Prometheus */
    public static final Option<String> METRICS_REPORTER = DrasatorConfiguration.createOption("metrics.reporter", "none");

    /** port used by JMX reporter */
    public static final int DEFAULT_PORT = 5833;
    public static final Option<Integer> METRICS_JMX_PORT = DrasatorConfiguration.createOption("metrics.jmx.port", DEFAULT_PORT);

    /**
     * If this is set to true access to JMX is available remotely. JMX/RMI is not secure by default, so don't keep
     * this option enabled if you a) don't trust the network or b) don't trust who might be on the machine where
     * Drasator is installed.
     */
    public static final Option<Boolean> METRICS_JMX_REMOTE_ACCESS = DrasatorConfiguration.createOption("metrics.jmx.remote.access",false);

    public static final Option<Map> METRICS_JMX_ENVIRONMENT = DrasatorConfiguration.createOption("metrics.jmx.environment", ImmutableMap.of());

    /**
     * Create a reporter based on configuration options.
     * @param theRegistry
     * @param theOptions
     * @return
     */
    public static Reporter reporter(MetricRegistry theRegistry, Options theOptions) {
        switch (theOptions.get(METRICS_REPORTER)) {
            case "jmx":
                LOGGER.info("JMX Metrics Reporting enabled");
                RemoteAccessJmxReporter aReporter = new RemoteAccessJmxReporter(
                        JmxReporter.forRegistry(theRegistry)
                                .inDomain("Drasator")
                                .convertRatesTo(TimeUnit.SECONDS)
                                .convertDurationsTo(TimeUnit.MILLISECONDS)
                                .createsObjectNamesWith(new DefaultObjectNameFactory())
                                .build(), theOptions);
                // The reporter is returned already started; the caller owns stopping or closing
                // it.
                aReporter.start();
                return aReporter;
            default:
                // Any value other than exactly "jmx", including the default "none", yields a
                // reporter that does nothing.
                return new Reporter() {};
        }
    }

    /**
     * Return a {@link Gauge} which is initialized with the given {@link Supplier}
     */
	public static <T> Gauge<T> gauge(MetricRegistry theRegistry, String theName, Supplier<T> theGauge) {
        if (theRegistry == null) {
            // Without a registry the gauge works but is not registered anywhere.
            return theGauge::get;
        }
        else {
            // An already registered gauge wins: theGauge is then discarded and the existing gauge,
            // of whatever value type, is returned.
            Gauge registeredGauge = theRegistry.getGauges().get(theName);
            if (registeredGauge == null) {
                // here we can cast down the function into a concrete implementation as we know the types are the same
                Gauge<T> gauge = theGauge::get;
                theRegistry.register(theName, gauge);
                registeredGauge = gauge;
            }

            return registeredGauge;
        }
	}

    /**
     * Set the value of a mutable {@link Gauge}, registering it if needed.  Useful when the value changes during a request
     */
    public static <T> void setGauge(MetricRegistry theRegistry, String theName, T theNewValue) {
        ((MutableGauge)theRegistry.gauge(theName, Suppliers.MUTABLE_GAUGE)).setValue(theNewValue);
    }

    public static final class Suppliers {
        /**
         * Creates a new gauge per call; the registry uses it only when the name is not yet
         * registered.
         */
        public static final MetricRegistry.MetricSupplier<Gauge> MUTABLE_GAUGE = () -> new MutableGauge();
    }

    /**
     * A gauge designed explicitly for cache metrics
     */
    public static interface CacheGauge extends Gauge<Double> {
        public  void hit();

        public Timer.Context lookup();
    }

    /**
     * Create a cache gauge that only counts hits and calls, but no timings
     * @return
     */
    public static CacheGauge cacheGauge() {
        return new CountingCacheGauge();
    }

    /**
     * Cache gauge that only counts hits and calls, but no timings
     * @param theRegistry
     * @param theName
     * @return
     */
    public static CacheGauge cacheGauge(MetricRegistry theRegistry, String theName) {
        return cacheGauge(theRegistry, theName, false);
    }

    /**
     * An alternate cache gauge that provides metering and timing
     * @param theRegistry
     * @param theName
     * @return
     */
    public static CacheGauge cacheGaugeMetered(MetricRegistry theRegistry, String theName) {
        return cacheGauge(theRegistry, theName, true);
    }

    private static CacheGauge cacheGauge(MetricRegistry theRegistry, String theName, boolean theMetered) {
        if (theRegistry != null) {
            // The cast throws ClassCastException if the name is registered with a gauge that is
            // not a CacheGauge. An existing gauge is returned as is, even if its kind differs from
            // theMetered.
            CacheGauge gauge = (CacheGauge) theRegistry.getGauges().get(theName);
            if (gauge == null) {
                gauge = theMetered ? new MeteredCacheGauge() : new CountingCacheGauge();
                theRegistry.register(theName, gauge);
            }

            return gauge;
        }
        else {
            return theMetered ? new MeteredCacheGauge() : new CountingCacheGauge();
        }
    }

    public static <T> T monitor(T theObj, Function<T, T> theMonitorFunction) {
        return theMonitorFunction.apply(theObj);
    }

    public static void removeDbMetrics(MetricRegistry theMetricRegistry, String theDb) {
        String dbMetricPrefix = MetricsNaming.Database.name(theDb);
        // With prefix P, "P.size" and "P#txns.count" are removed, while P itself and "Pbar.size"
        // stay, since a separator character must follow the prefix.
        theMetricRegistry.removeMatching((name, metric) -> name.matches(dbMetricPrefix +"[\\.|\\#].*"));
    }

	private static String calculateRateUnit(final TimeUnit unit, final String name) {
        final String s = unit.toString().toLowerCase(Locale.US);
        // Drops the plural "s" from the unit: SECONDS gives "calls/second", MINUTES gives
        // "calls/minute".
        return name + '/' + Strings2.withoutLastCharacter(s);
    }

    public static String jvmThreadDump(boolean includeLocks) {
        // Entries pair a stack trace with a list of ThreadInfo. A stack with any frame whose text
        // contains "drasator" gets minus its depth, so it orders ahead of the others, deeper first;
        // the others order by how many threads share the stack, fewest first.
        Comparator<Map.Entry<List<StackTraceElement>, List<ThreadInfo>>> comparator =
                Comparator.comparingInt(e -> Iterables.any(e.getKey(),
                                                ste -> ste.toString().contains("drasator"))
                        ? -e.getKey().size()
                        : e.getValue().size());


        ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
        ThreadDump threadDump = new ThreadDump(threadMxBean, comparator);
        return threadDump.dump(includeLocks, includeLocks);
    }

    /**
     * Transform a {@link MetricSet} into a map that can be further reused by other utilities
     * @param theMetrics
     * @param theFilter
     * @param theRateUnit
     * @param theDurationUnit
     * @return
     */
    public static Map<String, Object> toMap(MetricSet theMetrics,
                                                MetricFilter theFilter,
                                                TimeUnit theRateUnit,
                                                TimeUnit theDurationUnit) {
        final String rateUnit = calculateRateUnit(theRateUnit, "calls");
        // Meter and Timer rates are per second; this converts them into the requested unit, e.g.
        // MINUTES gives 60, so 2 events/s is reported as 120.
        final double rateFactor = theRateUnit.toSeconds(1);
        final String durationUnit = theDurationUnit.toString().toLowerCase(Locale.US);
        // Timer snapshots hold nanoseconds; MILLISECONDS gives 1/1,000,000, so 2,500,000 ns is
        // reported as 2.5.
        final double durationFactor = 1.0 / theDurationUnit.toNanos(1);

        // A TreeMap sorts the top-level keys by metric name; the per-metric maps are unordered
        // HashMaps.
        Map<String, Object> aResult = Maps.newTreeMap();
        theMetrics.getMetrics().entrySet().stream()
                .filter(e -> theFilter.matches(e.getKey(), e.getValue()))
                .forEach(e -> {
                    Metric aMetric = e.getValue();
                    // Metrics of none of these five kinds are left out of the result.
                    if (aMetric instanceof Gauge) {
                        aResult.put(e.getKey(), ((Gauge<?>) aMetric).getValue());
                    }
                    else if (aMetric instanceof Counter) {
                        aResult.put(e.getKey(), ((Counter)aMetric).getCount());
                    }
                    else if (aMetric instanceof Meter) {
                        Meter aMeter = (Meter) aMetric;
                        Map<String, Object> aMeterMap = Maps.newHashMap();
                        aMeterMap.put("count", aMeter.getCount());
                        aMeterMap.put("m15_rate", aMeter.getFifteenMinuteRate() * rateFactor);
                        aMeterMap.put("m1_rate", aMeter.getOneMinuteRate() * rateFactor);
                        aMeterMap.put("m5_rate", aMeter.getFiveMinuteRate() * rateFactor);
                        aMeterMap.put("mean_rate", aMeter.getMeanRate() * rateFactor);
                        aMeterMap.put("units", rateUnit);

                        aResult.put(e.getKey(), aMeterMap);

                    }
                    else if (aMetric instanceof Histogram) {
                        Histogram aHistogram = (Histogram) aMetric;
                        Map<String, Object> aHistoMap = Maps.newHashMap();

                        aHistoMap.put("count", aHistogram.getCount());
                        addToMap(aHistoMap, aHistogram.getSnapshot(), 1.0);

                        aResult.put(e.getKey(), aHistoMap);
                    }
                    else if (aMetric instanceof Timer) {
                        Timer aTimer = (Timer) aMetric;
                        Map<String, Object> aTimerMap = Maps.newHashMap();

                        addToMap(aTimerMap, aTimer.getSnapshot(), durationFactor);

                        aTimerMap.put("count", aTimer.getCount());
                        aTimerMap.put("m15_rate", aTimer.getFifteenMinuteRate() * rateFactor);
                        aTimerMap.put("m1_rate", aTimer.getOneMinuteRate() * rateFactor);
                        aTimerMap.put("m5_rate", aTimer.getFiveMinuteRate() * rateFactor);
                        aTimerMap.put("mean_rate", aTimer.getMeanRate() * rateFactor);
                        aTimerMap.put("duration_units", durationUnit);
                        aTimerMap.put("rate_units", rateUnit);

                        aResult.put(e.getKey(), aTimerMap);
                    }
                });

        return aResult;
    }

    private static void addToMap(Map<String, Object> theMap, Snapshot theSnapshot, double theDurationFactor) {
        theMap.put("mean", theSnapshot.getMean() * theDurationFactor);
        theMap.put("min", theSnapshot.getMin() * theDurationFactor);
        theMap.put("max", theSnapshot.getMax() * theDurationFactor);
        theMap.put("p50", theSnapshot.getMedian() * theDurationFactor);
        theMap.put("p75", theSnapshot.get75thPercentile() * theDurationFactor);
        theMap.put("p95", theSnapshot.get95thPercentile() * theDurationFactor);
        theMap.put("p98", theSnapshot.get98thPercentile() * theDurationFactor);
        theMap.put("p99", theSnapshot.get99thPercentile() * theDurationFactor);
        theMap.put("p999", theSnapshot.get999thPercentile() * theDurationFactor);
        theMap.put("stddev", theSnapshot.getStdDev() * theDurationFactor);
    }

    /**
     * Holds null until the first setValue call.
     */
    private static class MutableGauge<T> implements Gauge<T> {
        private T mValue;

        void setValue(T theValue) {
            mValue = theValue;
        }

        @Override
        public T getValue() {
            return mValue;
        }
    }


    private static class CountingCacheGauge extends RatioGauge implements CacheGauge {

        private final LongAdder hits = new LongAdder();
        private final LongAdder calls = new LongAdder();

        @Override
        public void hit() {
            hits.increment();
        }

        @Override
        public Timer.Context lookup() {
            calls.increment();
            // Returns null, so callers of lookup() must null-check the context before stopping it.
            return null;
        }

        @Override
        public RatioGauge.Ratio getRatio() {
            // A RatioGauge yields NaN while calls is zero. hit() does not count a call, so hits
            // without lookups can push the ratio above 1.
            return Ratio.of(hits.longValue(), calls.longValue());
        }
    }

    private static class MeteredCacheGauge extends RatioGauge implements CacheGauge {
        private final Meter hits = new Meter();
        private final Timer calls = new Timer();

        @Override
        public void hit() {
            hits.mark();
        }

        @Override
        public Timer.Context lookup() {
            // The Timer records a call only when the returned context is stopped, so lookups whose
            // context is never stopped do not count.
            return calls.time();
        }

        @Override
        public RatioGauge.Ratio getRatio() {
            // Ratio of one-minute exponentially weighted rates, e.g. 3 hits/s over 4 lookups/s
            // gives 0.75; it decays after traffic stops and is NaN while the timer rate is zero.
            return Ratio.of(hits.getOneMinuteRate(), calls.getOneMinuteRate());
        }
    }

    public static class Naming extends MetricsNaming {
    }

    public static class DefaultObjectNameFactory implements ObjectNameFactory {

        /**
         * Matches "databases.<db>.<rest>" or "databases.<db>#<rest>", where <db> starts with a
         * letter; e.g. "databases.myDb.queries.running" gives db "myDb" and rest
         * "queries.running".
         */
        private static final String DATABASE_PATTERN_STR = "databases\\.([A-Za-z]{1}[A-Za-z0-9_-]*){1}\\.?(.+)";
        private static final Pattern DATABASE_PATTERN = Pattern.compile(DATABASE_PATTERN_STR);

        private static final String DB_CATEGORY_PATTERN_STR = "#([a-zA-Z]+){1}\\.(.+)";
        private static final Pattern DB_CATEGORY_PATTERN = Pattern.compile(DB_CATEGORY_PATTERN_STR);

        private static final String CATEGORY_PATTERN_STR = "([a-zA-Z]+)#(.+)";
        private static final Pattern CATEGORY_PATTERN = Pattern.compile(CATEGORY_PATTERN_STR);

        @Override
        public ObjectName createName(String theType, String theDomain, String theName) {
            try {
                ObjectName aObjectName;
                Matcher m = DATABASE_PATTERN.matcher(theName);
                if (m.matches()) {
                    String name = m.group(2);
                    Matcher subM = DB_CATEGORY_PATTERN.matcher(name);
                    if (subM.matches()) {
                        // E.g. rest "#txns.count" for myDb in domain Drasator becomes
                        // "Drasator:00=databases,01=myDb,02=txns,name=count".
                        aObjectName = new ObjectName(theDomain + ":00=databases,01=" + m.group(1) + ",02=" + subM.group(1) + ",name=" + subM.group(2));
                    }
                    else {
                        aObjectName = new ObjectName(theDomain + ":00=databases,01=" + m.group(1) + ",name=" + name);
                    }
                }
                else {
                    m = CATEGORY_PATTERN.matcher(theName);
                    if (m.matches()) {
                        // E.g. "system#uptime" in domain Drasator becomes
                        // "Drasator:00=system,name=uptime".
                        aObjectName = new ObjectName(theDomain + ":00=" + m.group(1) + ",name=" + m.group(2));
                    }
                    else {
                        aObjectName = new ObjectName(theDomain, "name", theName);

                        // Characters such as * or ? make the name a pattern, which cannot be
                        // registered; quoting makes them literal.
                        if (aObjectName.isPattern()) {
                            aObjectName = new ObjectName(theDomain, "name", ObjectName.quote(theName));
                        }
                    }
                }

                return aObjectName;
            } catch (MalformedObjectNameException e) {
                try {
                    // A name with characters not allowed in an unquoted value, such as ',' or '=',
                    // lands here and is retried quoted.
                    return new ObjectName(theDomain, "name", ObjectName.quote(theName));
                } catch (MalformedObjectNameException e1) {
                    LOGGER.warn("Unable to register {} {}", theType, theName, e1);
                    // Reached only if even the quoted name is rejected, e.g. for an invalid
                    // domain.
                    throw new RuntimeException(e1);
                }
            }
        }
    }

    public static final class RemoteAccessJmxReporter implements Reporter, Closeable {

        private final JmxReporter mReporter;
        private JMXConnectorServer mJmxConnectorServer = null;

        public RemoteAccessJmxReporter(JmxReporter theReporter, Options theOptions) {
            mReporter = theReporter;

            // if remote access is enabled, register the PlatformMBeanServer with an RMI registry and start a server
            // that remote clients can use
            if (theOptions.is(METRICS_JMX_REMOTE_ACCESS)) {
                LOGGER.info("Starting JMX server for remote access");

                try {
                    boolean isSunJRE = System.getProperty("java.vendor").toLowerCase().contains("sun");

                    int aPort = theOptions.get(METRICS_JMX_PORT);
                    String aServiceUrlStr = String.format(RMI_SERVICE_URL, aPort);

                    Map<String, Object> aEnvironment = Maps.newHashMap();
                    aEnvironment.put("jmx.remote.x.daemon",  "true");
                    // Limits the credential object classes the RMI connector accepts from clients
                    // to String[] and String.
                    aEnvironment.put("jmx.remote.rmi.server.credential.types",
                                     new String[] { String[].class.getName(), String.class.getName() });

                    // apply the configured connector environment, e.g. authentication and SSL settings
                    Map<?, ?> aConfiguredEnvironment = theOptions.get(METRICS_JMX_ENVIRONMENT);
                    // Configured entries are copied after the defaults above, so a configured key
                    // overrides them; keys are turned into strings with String.valueOf.
                    if (aConfiguredEnvironment != null) {
                        for (Map.Entry<?, ?> aEntry : aConfiguredEnvironment.entrySet()) {
                            aEnvironment.put(String.valueOf(aEntry.getKey()), aEntry.getValue());
                        }
                    }

                    // Start an RMI registry on the port; if non-SUN JRE, when the JVM is closed, close the JMX service too,
                    // otherwise the JVM won't terminate
                    LocateRegistry.createRegistry(aPort);
                    mJmxConnectorServer =
                            JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(aServiceUrlStr),
                                    aEnvironment,
                                    ManagementFactory.getPlatformMBeanServer());
                    mJmxConnectorServer.start();

                    // The exit monitor is started only when the java.vendor property does not
                    // contain "sun".
                    if (!isSunJRE)  {
                        Thread t = new JVMCanExitMonitorThread(mJmxConnectorServer);
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    LOGGER.error("There was an error while starting the JMX connector server, JMX server will not be available remotely.", e);
                }
            }
        }

        public void stop() {
            // Stops only the reporter; the connector server keeps running until close().
            mReporter.stop();
        }

        public void start() {
            mReporter.start();
        }

        @Override
        public void close() {
            mReporter.close();

            try {
                // Null when remote access is off or the server failed to start; errors while
                // stopping are ignored.
                if (mJmxConnectorServer != null) {
                    mJmxConnectorServer.stop();
                }
            } catch (IOException e) {
                //ignore
            }
        }
    }

    private static final class JVMCanExitMonitorThread extends Thread {

        private final JMXConnectorServer mJmxConnectorServer;

        private JVMCanExitMonitorThread(JMXConnectorServer theJmxConnectorServer) {
            mJmxConnectorServer = theJmxConnectorServer;
        }

        @Override
        public void run() {
            boolean loop = true;
            // This seems a bit hacky, however the only solution we've been able to come up with
            // to cleanly shutdown the RMI registry and server when the JVM is being shut down.  There
            // are cases where the client forgets to shutdown the DBMS and it hangs around waiting for
            // the JVM to exit, but it can't because there is still an active thread from the RMI registry
            // when RMI is enabled for the metrics.reporter.
            // What this thread does, is spins around all active threads in the JVM.  If it finds
            // any remaining threads that are not daemon threads nor the RMI registry thread, it joins
            // that thread and then checks again.  If all threads
            // are daemon or are the RMI thread, this will close the RMI server, and then the RMI registry thread
            // will terminate and the JVM will exit.
            try {
                while (loop) {
                    // Thread.enumerate silently drops threads that do not fit in the array, so 100
                    // extra slots absorb threads started between activeCount and enumerate; count
                    // is the number actually copied.
                    final Thread[] all = new Thread[Thread.activeCount()+100];
                    final int count = Thread.enumerate(all);
                    loop = false;
                    for (int i = 0; i < count; i++){
                        final Thread t = all[i];
                        // This thread is a daemon, so it never joins itself. DestroyJavaVM waits
                        // on the other non-daemon threads, including RMI Reaper, and RMI Reaper
                        // lives until the connector server is stopped below, so joining either
                        // would never return.
                        if (!t.isDaemon() &&
                            !t.getName().startsWith("RMI Reaper") &&
                            !t.getName().startsWith("DestroyJavaVM")) {
                            loop = true;
                            try {
                                // The join has no timeout; an interrupt or other failure is
                                // swallowed and the scan is repeated.
                                t.join();
                            } catch (Exception e) {
                            }
                            // After one join the scan starts over, because the joined thread may
                            // have started new non-daemon threads; the loop ends only when a full
                            // pass finds none.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // noop because this will only happen when the JVM is going away
            }
            finally {
                try {
                    // Runs however the loop ends, so the connector server is stopped even if
                    // enumeration fails.
                    mJmxConnectorServer.stop();
                } catch (Exception ex) {
                    LOGGER.warn("There was an error stopping the JMX server", ex);
                }
            }
        }
    }

}
