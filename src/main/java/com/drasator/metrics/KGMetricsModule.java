/*
 * Computes the kga.* metrics in two ways. A cron-scheduled job calls update(), which opens a
 * connection to each database and runs every PeriodicDatabaseMeasurer, then runs the injected
 * instance measurers and stamps kga.lastUpdated. Query-end events go through a chain of filter,
 * query-event conversion and reach measurement into per-database histograms and gauges. The kernel
 * module holds the state that both paths share: the kernel, the measurer set and the shutdown
 * flag. install must run before any event, because every handler reads mKernel.
 */
package com.drasator.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Option;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.KernelModule;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.security.ShiroUtils;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * A module which provides metrics about the contents of the "knowledge graph" of the system.
 *
 * The metrics are computed at regular intervals and in an asynchronous fashion: we don't want to block on the computations because they could be expensive and affect the performance of the database.
 */
public final class KGMetricsModule  extends AbstractModule implements DrasatorModule {

    /**
     * Controls whether or not the KGA module is enabled.
     */
    public static final Option<Boolean> KGA_ENABLED = Option.create("kga.enabled", true);

    /**
     * Shared by the kernel module, the update job and logQueryFailure.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.selrobex.drasator.metrics.KGMetricsModule");

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        // KGA_ENABLED defaults to true. handleEvent checks it again on every event, so turning it
        // off in the configuration also stops event handling.
        return theConfiguration.get(KGA_ENABLED);
    }

    @Override
    protected void configure() {
        // Adds the kernel module to the injector's KernelModule set binding. The injector then
        // builds it with the Scheduler and the bound set of PeriodicInstanceMeasurer.
        Multibinder.newSetBinder(binder(), KernelModule.class).addBinding().to(KGMetricsKernelModule.class);
    }

    /**
     * Receives kernel events through its own registration. Startup schedules the update job,
     * Shutdown removes it, database create, drop and rename events maintain per-database metrics,
     * and every other event type is forwarded to the event-listening measurers.
     */
    private static final class KGMetricsKernelModule implements KernelModule, KernelEventListener {

        private final Scheduler mScheduler;

        /**
         * Run once per full update(), after all databases have been measured.
         */
        Set<PeriodicInstanceMeasurer> mInstanceMeasurers;

        /**
         * scheduleUpdates uses this key to schedule the job, and the Shutdown branch uses it to
         * delete the job.
         */
        private static final JobKey KEY = new JobKey("kg:update", "metrics");

        private Kernel mKernel;

        /**
         * Holds both periodic and event measurers. update selects the PeriodicDatabaseMeasurer
         * ones and handleEvent selects the KernelEventListener ones, in HashSet iteration order.
         */
        private final Set<Measurer> mMeasurers = new HashSet<>();

        /**
         * Set only after the job is deleted successfully. Once true, update(String) returns at
         * once.
         */
        private boolean mShutdown = false;

        @Inject
        private KGMetricsKernelModule(final Scheduler theScheduler, final Set<PeriodicInstanceMeasurer> theInstanceMeasurers) {
            mScheduler = theScheduler;
            mInstanceMeasurers = theInstanceMeasurers;
        }

        @Override
        public void install(final Kernel theKernel) throws DrasatorException {

            mKernel = theKernel;

            // A FilteredEventMeasurer admits only QueryEnd events. QueryEventMeasurer turns their
            // QueryInfo into a QueryEvent, and ReachMeasurer records that event's reach.
            mMeasurers.add(new FilteredEventMeasurer(theKernelEvent -> theKernelEvent.getType() == KernelEventType.QueryEnd,
                                                     new QueryEventMeasurer(theKernel,
                                                                            new ReachMeasurer(theKernel))));
            mMeasurers.add(new ConnectedNodes(mKernel.getConfiguration()));
            mMeasurers.add(new ConnectedEntities(mKernel.getConfiguration()));
            mMeasurers.add(new TakeMeasurer());

            // Only this module is registered. The measurers receive events through the default
            // branch of handleEvent.
            theKernel.registerListener(this);
        }

        /**
         * Quartz creates UpdateMetricsJob itself, so the module and the kernel travel to it
         * through the job data map.
         */
        private void scheduleUpdates() {
            final DrasatorConfiguration aConfig = mKernel.getConfiguration();

            JobDetail aJob = JobBuilder.newJob(UpdateMetricsJob.class)
                                       .withIdentity(KEY)
                                       .build();

            // These keys must match the lookups in UpdateMetricsJob.execute.
            aJob.getJobDataMap().put("this", this);
            aJob.getJobDataMap().put("kernel", mKernel);

            // The cron expression comes from UPDATE_SCHEDULE. The default "0 0 2 ? * * *" fires
            // daily at 02:00:00. startNow sets the start time, but the first run is the next cron
            // match, not an immediate one.
            final Trigger aJobTrigger = TriggerBuilder.newTrigger()
                                                      .withPriority(0)
                                                      .withSchedule(CronScheduleBuilder.cronSchedule(aConfig.get(KGMetricsOptions.UPDATE_SCHEDULE)))
                                                      .startNow()
                                                      .forJob(aJob)
                                                      .build();

            try {
                // If scheduling fails, the exception is swallowed and no periodic updates occur.
                // Only the optional on-create updates remain.
                mScheduler.scheduleJob(aJob, aJobTrigger);
            }
            catch (SchedulerException e) {
                // ignore
            }
        }

        /**
         * Opens a non-transactional connection whose reasoning setting comes from USE_REASONING,
         * and try-with-resources closes it. Any exception is logged here and never propagates, so
         * one failing database does not stop update() from moving on to the next.
         */
        public void update(final String theDb) {

            if (mShutdown) {
                return;
            }

            LOGGER.info("Updating KG metrics for {}", theDb);
            try (DatabaseConnection aConn = mKernel.getConnection(theDb, Kernel.NO_TX, mKernel.getConfiguration().get(KGMetricsOptions.USE_REASONING), true)) {
                // ConnectedNodes and ConnectedEntities catch their own failures. An exception from
                // TakeMeasurer ends the stream, so any measurers not yet run for this database are
                // skipped.
                mMeasurers.stream()
                          .filter(PeriodicDatabaseMeasurer.class::isInstance)
                          .map(PeriodicDatabaseMeasurer.class::cast)
                          .forEach(m -> m.measure(mKernel.metrics(), aConn));

                // The lastUpdated gauge is instance-wide, not per database. It is overwritten
                // after each database and again at the end of update().
                Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.lastUpdated(), System.currentTimeMillis());
            }
            catch (Exception e) {

                // A database that is offline or was deleted gets a short warning without the stack trace.
                boolean isOfflineOrDeleted = e.getMessage() != null
                        && (e.getMessage().contains("is not online") || e.getMessage().contains("does not exist"));

                if (isOfflineOrDeleted) {
                    LOGGER.warn("Not computing the KG metrics for {}: {}", theDb, e.getMessage());
                } else {
                    LOGGER.warn("There was an error while trying to update the KG metrics for {}", theDb, e);
                }
            }
        }

        /**
         * Called by the update job as the super user. Per-database failures are contained in
         * update(String), but nothing here catches an exception from an instance measurer.
         */
        public void update() {
            mKernel.list().forEach(this::update);
            mInstanceMeasurers.forEach(m -> m.measure(mKernel.metrics()));

            Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.lastUpdated(), System.currentTimeMillis());
        }

        private void handleCreateDatabase(String theDB) {
            // UPDATE_ON_CREATE defaults to false. When it is on, the update runs as the super user
            // on the thread that delivers the event.
            if (mKernel.getConfiguration().get(KGMetricsOptions.UPDATE_ON_CREATE)) {
                ShiroUtils.executeAsSuperUser(mKernel.getSecurityManager(), () -> {
                    this.update(theDB);
                });
            }
        }

        private void handleDeleteDatabase(String theDB) {
            // remove all metrics of the database
            String dbMetricPrefix = KGMetrics.Naming.base(theDB) + ".";
            mKernel.metrics()
                   .removeMatching((name, metric) -> name.startsWith(dbMetricPrefix));
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {
            // Events flagged as failures are ignored, so failed creates or drops leave the metrics
            // untouched.
            if (!mKernel.getConfiguration().get(KGA_ENABLED) || theEvent.is(KernelEvent.Flags.Failure)) {
                return;
            }

            switch (theEvent.getType()) {
                case Startup:
                    scheduleUpdates();
                    break;
                case Shutdown:
                    try {
                        // mShutdown is set only if the deletion succeeds. If deleteJob throws, the
                        // flag stays false and update(String) keeps running.
                        mScheduler.deleteJob(KEY);
                        mShutdown = true;
                    }
                    catch (SchedulerException e) {
                        // ignore
                    }
                    break;
                case CreateDatabase:
                    handleCreateDatabase(theEvent.getDB());
                    break;
                case DropDatabase:
                    handleDeleteDatabase(theEvent.getDB());
                    break;
                case RenameDatabase:
                    // The event value is cast unchecked to a list whose first element is the old
                    // name and whose second is the new name. The old metrics are removed, and new
                    // ones are computed only under UPDATE_ON_CREATE.
                    List<String> params = (List<String>) theEvent.getValue();
                    handleDeleteDatabase(params.get(0));
                    handleCreateDatabase(params.get(1));
                    break;
                default:
                    // Runs as the super user, because QueryEventMeasurer may open a database
                    // connection to explain a query.
                    ShiroUtils.executeAsSuperUser(mKernel.getSecurityManager(), () ->
                            mMeasurers.stream()
                            .filter(KernelEventListener.class::isInstance)
                            .forEach(m -> ((KernelEventListener)m).handleEvent(theEvent)));
            }
        }
    }

    /**
     * A job which will update the KG metrics when it is executed.
     */
    public static final class UpdateMetricsJob implements Job {

        @Override
        public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {
            // Reads the kernel that scheduleUpdates stored under "kernel".
            final Kernel k = (Kernel) theJobExecutionContext.getMergedJobDataMap().get("kernel");
            // A skipped run is not retried. The next attempt is the next cron firing.
            if (!k.isHealthy()) {
                LOGGER.warn("Kernel is not healthy; skipping this run of the KG metrics update job");
                return;
            }
            // The replicated kernel is checked only when the kernel is a DrasatorKernel and has
            // one.
            if (k instanceof DrasatorKernel) {
                DrasatorKernel aDrasator = (DrasatorKernel) k;
                final Kernel replicatedKernel = aDrasator.getReplicatedKernel();
                if (replicatedKernel != null && !replicatedKernel.isHealthy()) {
                    LOGGER.warn("ReplicatedKernel is not healthy; skipping this run of the KG metrics update job");
                    return;
                }
            }
            KGMetricsKernelModule m = (KGMetricsKernelModule) theJobExecutionContext.getMergedJobDataMap().get("this");
            // Calls the parameterless update(), which covers every listed database and then the
            // instance measurers.
            ShiroUtils.executeAsSuperUser(k.getSecurityManager(), m::update);
        }
    }

    private static class TakeMeasurer implements PeriodicDatabaseMeasurer {

        @Override
        public void measure(final MetricRegistry theRegistry, final DatabaseConnection theConn) {
            // The result is written as the gauge kga.<db>.take.
            final long aDbSize = theConn.size();
            final long aVGSize = 0;

            final long aTake = aDbSize + aVGSize;
            Metrics.setGauge(theRegistry, KGMetrics.Naming.take(theConn.getName()), aTake);
        }
    }

    /**
     * Measures the amount of data read by queries, based on the cardinalities of the scans in their plans.
     */
    private static class ReachMeasurer implements EventMeasurer {

        private final Kernel mKernel;

        public ReachMeasurer(final Kernel theKernel) {
            mKernel = theKernel;
        }

        /**
         * Sums the cardinality values of all ScanNodes in the plan and keeps the least accurate
         * accuracy among them. A null plan, or any scan whose value is NaN or whose accuracy is
         * PROBABLY_OFF, yields UNKNOWN. A plan with no scans yields 0 at ACCURATE.
         */
        private Cardinality reach(final QueryEvent theEvent) {
            if (theEvent.plan() == null) {
                return Cardinality.UNKNOWN;
            }

            long aCount = 0;
            Accuracy a = Accuracy.ACCURATE;
            boolean missingCard = false;

            for (PlanNode aNode : PlanNodes.findAll(theEvent.plan().getNode(), PlanNodes.is(ScanNode.class), PlanNodes.DEFAULT_TRAVERSE)) {
                if (aNode.getCardinality().accuracy() == Accuracy.PROBABLY_OFF || Double.isNaN(aNode.getCardinality().value())) {
                    missingCard = true;
                    break;
                }
                // The compound assignment truncates the double sum back to long at each step. For
                // example, 0 + 2.9 gives 2, then 2 + 2.9 gives 4.
                aCount += aNode.getCardinality().value();
                a = Accuracy.takeLessAccurate(a, aNode.getCardinality().accuracy());
            }
            // handleEvent compares the result to UNKNOWN by identity, so failures must return that
            // constant.
            return !missingCard ? Cardinality.of(aCount, a) : Cardinality.UNKNOWN;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {
            // The value is always a QueryEvent here, because QueryEventMeasurer rebuilds the event
            // around one before forwarding it.
            final QueryEvent aInfo = (QueryEvent) theEvent.getValue();

            final Cardinality aReach = reach(aInfo);
            if (aReach == Cardinality.UNKNOWN) {
                // skip completely
                return;
            }

            // Gets or creates this database's histogram. Its sliding one-hour reservoir keeps only
            // the values recorded in the last hour.
            Histogram aHistogram = mKernel.metrics().histogram(KGMetrics.Naming.reachMeter(theEvent.getDB()), () -> new Histogram(new SlidingTimeWindowReservoir(1, TimeUnit.HOURS)));
            aHistogram.update((long) aReach.value());

            // Total reach over the last hour, divided by 3600 seconds for the rate. Two queries
            // each reaching 1800 give a total of 3600 and a rate of 1.0.
            long aReachTotal = LongStream.of(aHistogram.getSnapshot().getValues()).sum();
            double rps = (double) aReachTotal / TimeUnit.HOURS.toSeconds(1);

            Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.reachCardinality(theEvent.getDB()), aReachTotal);
            Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.reachRate(theEvent.getDB()), rps);
        }
    }

    /**
     * Passes only the events accepted by the filter on to the wrapped measurer.
     */
    private static class FilteredEventMeasurer implements EventMeasurer {

        private final EventMeasurer mMeasurer;

        private final Predicate<KernelEvent> mFilter;

        public FilteredEventMeasurer(final Predicate<KernelEvent> theFilter, final EventMeasurer theMeasurer) {
            mMeasurer = theMeasurer;
            mFilter = theFilter;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {
            if (mFilter.test(theEvent)) {
                mMeasurer.handleEvent(theEvent);
            }
        }
    }

    /**
     * Replaces a query-end event's QueryInfo value with a QueryEvent that carries a plan and a
     * query type, then passes the rebuilt event to the wrapped measurer.
     */
    private static class QueryEventMeasurer implements EventMeasurer {

        private final Kernel mKernel;
        private final EventMeasurer mMeasurer;

        public QueryEventMeasurer(final Kernel theKernel, final EventMeasurer theMeasurer) {
            mMeasurer = theMeasurer;
            mKernel = theKernel;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {
            // Checks the type itself, so it behaves the same without a surrounding filter.
            if (theEvent.getType() != KernelEventType.QueryEnd) {
                return;
            }

            QueryInfo aInfo = (QueryInfo) theEvent.getValue();
            Optional<QueryEvent> ev;

            if (aInfo instanceof QueryEvent) {
                ev = Optional.of((QueryEvent) aInfo);
            }
            else {
                ev = QueryEventImpl.toQueryEvent(aInfo);
                // The kga.create.query.events option, default true, is created inline on each
                // call. When it is on, the event is built by re-explaining the query on a
                // connection that uses the query's own reasoning setting.
                if (!ev.isPresent() && mKernel.getConfiguration().get(Option.create("kga.create.query.events", true))) {
                    try(DatabaseConnection aConn = mKernel.getConnection(theEvent.getDB(), Kernel.NO_TX, aInfo.isReasoningEnabled(), true)) {
                        ev = QueryEventImpl.createQueryEvent(aInfo, ImmutableNamespaces.of(aConn.getNamespaces(), Namespaces.EXTENDED), (theQuery, theQueryType) -> {
                            // DESCRIBE queries are explained as graph queries and all others as
                            // select queries. Both use the base IRI "urn:base".
                            if (theQueryType == SPARQLUtil.QueryType.DESCRIBE) {
                                return aConn.graph(theQuery, "urn:base").explain();
                            }
                            else {
                                return aConn.select(theQuery, "urn:base").explain();
                            }
                        });
                    }
                }
            }
            // The event is copied with only its value replaced. If no QueryEvent could be
            // obtained, the wrapped measurer is not called.
            ev.ifPresent(theQueryEvent -> mMeasurer.handleEvent(((KernelEvent.KernelEventBuilder) theEvent.toBuilder()).value(theQueryEvent).create()));
        }
    }

    /**
     * Passes each event on to all of the wrapped measurers.
     */
    private static class AggregateEventMeasurer implements EventMeasurer {

        private final Set<EventMeasurer> mMeasurers;

        public AggregateEventMeasurer(final Set<EventMeasurer> theMeasurers) {
            mMeasurers = theMeasurers;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {
            // Measurers run in set iteration order. An exception from one stops the rest from
            // seeing the event.
            mMeasurers.forEach(m -> m.handleEvent(theEvent));
        }
    }

    /**
     * Measures the number of nodes in the knowledge graph.
     */
    private static final class ConnectedNodes implements PeriodicDatabaseMeasurer {

        private final DrasatorConfiguration mConfig;

        public ConnectedNodes(final DrasatorConfiguration theConfig) {
            mConfig = theConfig;
        }

        @Override
        public void measure(final MetricRegistry theRegistry, final DatabaseConnection theConn) {

            // The gauge is named kga.<db>.cn.
            final String aName =  KGMetrics.Naming.cn(theConn.getName());
            try {
                // Without an IndexConnection view, the thrown DrasatorException is caught below
                // and logged under the gauge name, and no gauge is written.
                IndexConnection aIndexConn = theConn.as(IndexConnection.class).orElseThrow(() -> new DrasatorException("Index not accessible"));
                IndexSizeStatistics aSizeStats = aIndexConn.getIndex().getStatistics().getIndexSizeStatistics();
                // The value is the size of the S-ordered index, read inside a read transaction.
                long aConnected = IndexUtils.readInTx(aIndexConn,  r -> aSizeStats.getIndexSize(r, IndexOrder.S));

                Metrics.setGauge(theRegistry, aName, aConnected);
            }
            catch (Exception e) {
                logQueryFailure(aName, e);
            }
        }
    }

    /**
     * Measures the number of class instances in the knowledge graph.
     */
    private static final class ConnectedEntities implements PeriodicDatabaseMeasurer {

        private final DrasatorConfiguration mConfig;

        public ConnectedEntities(final DrasatorConfiguration theConfig) {
            mConfig = theConfig;
        }

        @Override
        public void measure(final MetricRegistry theRegistry, final DatabaseConnection theConn) {


            // Sorting by descending frequency makes CLASS_LIMIT keep the most frequent classes.
            final String aQueryStr = "select ?cls ?num where {\n  ?cls <tag:drasator:frequency:class> ?num\n}\nORDER BY DESC(?num)" ;
            final ReadQuery<SelectQueryResult> aQuery = theConn.select(aQueryStr,  "tag:drasator:kg:analytics");

            // METRICS_TIMEOUT defaults to "10m".
            aQuery.timeout(Durations.parse(mConfig.get(KGMetricsOptions.METRICS_TIMEOUT)));

            long aSum = 0;
            int aCount = 0;
            final int aLimit = mConfig.get(KGMetricsOptions.CLASS_LIMIT);

            try (SelectQueryResult aResult = aQuery.execute()) {

                while (aResult.hasNext()) {
                    BindingSet bs = aResult.next();

                    // A row with no IRI for cls gets no per-class gauge, but its count still adds
                    // to the sum.
                    final String aClassName = bs.iri("cls").map(Value::lex).orElse(null);
                    // A missing num becomes -1. That value is still gauged per class but is
                    // excluded from the sum.
                    final long aSize= bs.literal("num").map(Literal::longValue).orElse(-1L);

                    // Short-circuit evaluation increments aCount only for named classes. With a
                    // limit of 1000, classes 1 to 1000 are gauged and the 1001st is not.
                    if (aClassName != null && aCount++ < aLimit) {
                        Metrics.setGauge(theRegistry, KGMetrics.Naming.ce(theConn.getName(), aClassName), aSize);
                    }

                    if (aSize != -1) {
                        aSum += aSize;
                    }
                }
            }
            catch (Exception e) {
                // Failures are logged under kga.<db>.ce.*. The sum gauge below is still written,
                // holding whatever total was accumulated before the failure.
                logQueryFailure(KGMetrics.Naming.ce(theConn.getName(), "*"), e);
            }

            Metrics.setGauge(theRegistry, KGMetrics.Naming.ce(theConn.getName(), "sum"), aSum);
        }
    }

    /**
     * Logs the root cause. The message falls back to toString() when the cause's message is null,
     * and a CancellationException is logged without its stack trace.
     */
    private static final void logQueryFailure(final String title, Exception e) {
        final Throwable root = Throwables.getRootCause(e);
        final String msg = String.format("Computing %s failed: %s", title, MoreObjects.firstNonNull(root.getMessage(), root.toString()));
        if (root instanceof CancellationException) {
            LOGGER.warn(msg);
        } else {
            LOGGER.warn(msg, root);
        }
    }
}
