/*
 * Tracks query executions as processes of the kernel's process manager: each query gets a
 * KernelQueryMonitor that is both the ExecutionMonitor the caller drives and the QueryInfo
 * returned by lookups. The caller creates a monitor, then calls preExecution, executionStarted and
 * executionEnded in that order. Kill and timeout requests can come in at any stage and take the
 * same monitor lock as those calls. Along the way the monitor arms a timeout timer, updates
 * optional Codahale metrics, logs errors with the query text and plan, and sends Query and
 * QueryEnd events to an optional notifier.
 */
package com.selrobex.drasator;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.util.timeout.QuartzTimerManager;
import com.selrobex.drasator.util.timeout.Timer;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.drasator.stark.query.MalformedQuery;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Suppliers;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Built only through Builder; the metrics registry and event notifier may be left unset, and every
 * use of them below checks for null.
 */
class KernelQueryManagerImpl implements KernelQueryManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryManager.class);

	/**
	 * Placeholder text, ending in a newline, used wherever a plan is absent or cannot be rendered.
	 */
	private static final Supplier<String> NA = () -> "N/A\n";

	/**
	 * <p>Creates a new {@link KernelQueryManagerImpl.Builder}</p>
	 *
	 * @param pm the process manager
	 * @return a query manager builder
	 */
	public static Builder builder(final KernelProcessManagerImpl pm) {
		return new Builder(pm);
	}

	/**
	 * eventNotifier is package-private, so only code in this package can attach a notifier; the
	 * other setters are public.
	 */
	public static class Builder {
		private final KernelProcessManagerImpl mProcessManager;
		private KernelEventNotifier	mEventNotifier;
		private Scheduler mScheduler;
		private MetricRegistry mMetrics;

		private Builder(final KernelProcessManagerImpl pm) {
			mProcessManager = pm;
		}

		Builder eventNotifier(KernelEventNotifier theEventNotifier) {
			this.mEventNotifier = theEventNotifier;
			return this;
		}

		public Builder scheduler(Scheduler theScheduler) {
			this.mScheduler = theScheduler;
			return this;
		}

		public Builder metrics(MetricRegistry theMetrics) {
			mMetrics = theMetrics;
			return this;
		}

		public KernelQueryManagerImpl build() {
			return new KernelQueryManagerImpl(this);
		}
	}

	private final KernelProcessManagerImpl	mProcessManager;

	private final KernelEventNotifier		mEventNotifier;

	/**
	 * Wraps the Quartz scheduler; per-query timeout timers are created from it.
	 */
	private final TimerManager mScheduler;
	private final MetricRegistry	mMetrics;

	/**
	 * A list of all the errors which should not have a stack trace logged, but a single simple INFO message.
	 */
	private final Set<Class<? extends Exception>> NO_TRACE_ERRORS = ImmutableSet.<Class<? extends Exception>>of(CancellationException.class,
	                                                                                                             MalformedQuery.class,
	                                                                                                             QueryParseException.class,
	                                                                                                             ParseException.class);

	private KernelQueryManagerImpl(Builder theBuilder) {
		mProcessManager = theBuilder.mProcessManager;
		this.mEventNotifier = theBuilder.mEventNotifier;
		this.mScheduler = new QuartzTimerManager(theBuilder.mScheduler);
		mMetrics = theBuilder.mMetrics;
	}

	@Override
	public CancellationManager getCancellationManager() {
		return mProcessManager.getCancellationManager();
	}

	@Override
	public List<QueryInfo> getAllQueries() {
		ImmutableList.Builder<QueryInfo> queries = ImmutableList.builder();

		// Keeps only Query processes whose kernel ID equals this manager's kernel ID, and casts
		// each match to QueryInfo; the built list is immutable.
		mProcessManager.filterProcesses(pi -> pi.getType() == ProcessType.Query && Objects.equals(pi.getKernelID(), mProcessManager.getKernelId()),
		                                pi -> queries.add((QueryInfo) pi)
		);

		return queries.build();
	}

	@Override
	public ExecutionMonitor createExecutionMonitor(final CancelCheck theQueryCancellation,
	                                               final String theQueryType,
	                                               final String theExternalId,
	                                               final Supplier<String> theQueryStr,
	                                               final LongSupplier theQueryTimeoutSupplier,
	                                               final String theDb,
	                                               final String theUser,
	                                               final String theReasoningSchema,
	                                               final Consumer<Throwable> theOnError) throws DrasatorException{
		// The monitor is not registered with the process manager here; preExecution does that.
		return new KernelQueryMonitor(mProcessManager, theQueryCancellation, theExternalId,
		                              theQueryType, theQueryStr, theQueryTimeoutSupplier, theDb, theUser,
		                              theReasoningSchema, theOnError
		);
	}

	@Override
	public QueryInfo getQuery(final String theId) throws DrasatorException {
		// Unknown IDs and IDs of non-query processes both end in QueryNotFoundException from
		// getMonitor.
		return getMonitor(theId);
	}

	@Override
	public void killQuery(final String theId) throws DrasatorException {
		KernelQueryMonitor aMonitor = getMonitor(theId);
		aMonitor.kill();
	}

	@Override
	public void close() {

	}

	/**
	 * The final cast treats every Query-type process held by the process manager as a
	 * KernelQueryMonitor.
	 */
	private KernelQueryMonitor getMonitor(String theId) throws DrasatorException {
		ProcessMonitor aTmp = mProcessManager.getMonitor(theId);
		if(aTmp == null) {
			throw new QueryNotFoundException("Query not found: " + theId);
		}
		else if(aTmp.info().getType() != ProcessType.Query) {
			throw new QueryNotFoundException("Process " + theId + " is not a query");
		}

		return (KernelQueryMonitor) aTmp;
	}

	/**
	 * Non-static so it can read the outer manager's metrics, scheduler and event notifier.
	 */
	private class KernelQueryMonitor extends KernelProcessManagerImpl.KernelProcessMonitor implements ExecutionMonitor, QueryInfo {

		private final String mQueryType;

		private final String mReasoningSchema;

		/**
		 * Stays -1 until finish records the end time.
		 */
		protected long mEndTime;
		/**
		 * Milliseconds from start until execution began or the query was forced to finish.
		 */
		protected long mPreExecutionTime;

		private final String mIP;

		private Timer		mTimer;
		private final Supplier<String> mQueryStrSupplier;
		/**
		 * Started at construction and stopped in executionEnded, so it measures the whole lifetime
		 * including pre-execution.
		 */
		private final com.codahale.metrics.Timer.Context mQueryTimer;
		/**
		 * Non-null only after this query incremented the running-queries counter, which marks that
		 * executionEnded must decrement it.
		 */
		private Counter mQueryCounter = null;

		private LongSupplier mQueryTimeoutSupplier;

		private Plan	mPlan;

		/**
		 * Volatile; tells a timeout apart from a user kill in getStatus, the end-event flags and
		 * the cancel message.
		 */
		private volatile boolean mTimedOut = false;

		/**
		 * Null before preExecution and again after finish.
		 */
		private Stage mStage = null;

		private ProfilingResults mProfilingResults;

		private final Consumer<Throwable> mOnError;

		KernelQueryMonitor(KernelProcessManagerImpl theProcessManager,
		                   CancelCheck theQueryCancellation,
		                   final String theExternalId, final String theQueryType,
		                   final Supplier<String> theQueryStrSupplier,
		                   final LongSupplier theQueryTimeoutSupplier,
		                   final String theDatabaseName,
		                   final String theUser,
		                   final String theReasoningSchema,
		                   final Consumer<Throwable> theOnError) {

			// A null CancelCheck gives the base class a null cancellation point; otherwise the
			// check is wrapped as a named point.
			super(theProcessManager,
			      theQueryCancellation == null
			          ? null
			          : CancellationPoint.forCancelCheck("SPARQL query", theQueryCancellation),
			      ProcessType.Query, theExternalId, theDatabaseName, theUser);
			mQueryType = theQueryType;
			mReasoningSchema = theReasoningSchema;
			mEndTime = -1;
			mQueryStrSupplier = theQueryStrSupplier;
			mQueryTimeoutSupplier = theQueryTimeoutSupplier;
			mQueryTimer = mMetrics == null ? null : mMetrics.timer(MetricsNaming.Database.queries(getDBName())).time();
			// Taken from the authenticated subject of the thread that creates the monitor.
			mIP = ShiroUtils.getAuthenticatedUserIP();
			mOnError = theOnError;
			LOGGER.debug("Query {} initialized", getID());
			// The creation event carries a null plan, since none exists yet.
			notifyEvent(KernelEventType.Query, EnumSet.noneOf(KernelEvent.Flags.class), null);
		}

		@Override
		public void setTimeout(final long theTimeout) {
			// Once preExecution sets RUNNING, this throws IllegalStateException; before that it
			// replaces the supplier with a constant.
			Preconditions.checkState(mStatus == ProcessInfo.Status.NOT_STARTED,
			                         "Query timeout cannot be changed after the query started evaluation");
			mQueryTimeoutSupplier = () -> theTimeout;
		}

		@Override
		public long getTimeout() {
			return mQueryTimeoutSupplier.getAsLong();
		}

		@Override
		public boolean isReasoningEnabled() {
			return !Objects.equals(Schemas.NULL, mReasoningSchema);
		}

		@Override
		public String getReasoningSchema() {
			return mReasoningSchema;
		}

		@Override
		public long getPreExecutionTime() {
			return mPreExecutionTime;
		}

		@Override
		public String getQueryType() {
			return mQueryType;
		}

		@Override
		public synchronized void preExecution() {
			// Calling it during execution fails; a second call during pre-execution returns at
			// once, so registration, counter and timer happen once.
			Preconditions.checkState(mStage != Stage.EXECUTION);
			if (mStage == Stage.PRE_EXECUTION)
				return;

			mProcessManager.registerProcess(this);

			mStatus = ProcessInfo.Status.RUNNING;
			mProgress.stage((mStage = Stage.PRE_EXECUTION).toString());

			LOGGER.debug("Query {} pre-execution", getID());
			// The timeout is read now, so a setTimeout made earlier is what arms the timer.
			initCounter();
			ensureTimerIsRunning();
		}

		@Override
		public void executionProfile(final ProfilingResults theResults) {
			mProfilingResults = theResults;
		}

		@Override
		protected CancellationPoint registerCP(final CancellationManager manager) {
			try {
				// A failure to register is turned into an OperatorException, passed through
				// exceptionTriggered for logging and the error callback, then rethrown.
				return manager.registerCancellationPoint("Execution of query " + getID() + ", type: " + getQueryType(), getDBName(), AbstractOperator.CANCELLATION_THROWER);
			} catch (Exception e) {
				OperatorException err = OperatorException.forLoggedError("Query execution cancelled before it started, the database is unavailable or the system is shutting down", e);
				exceptionTriggered(err);
				throw err;
			}
		}

		private void initCounter() {
			// The null check on the counter keeps repeated calls from incrementing it twice.
			if (mMetrics != null && mQueryCounter == null) {
				mQueryCounter = mMetrics.counter(MetricsNaming.Database.runningQueries(getDBName()));
				mQueryCounter.inc();
			}
		}

		private void ensureTimerIsRunning() {
			long timeoutMs = mQueryTimeoutSupplier.getAsLong();
			// A timeout of zero or less arms no timer; e.g. 0 disables it, while 30000 fires
			// timeout after 30 seconds. A timer already set is kept.
			if (mTimer == null && timeoutMs > 0) {
				mTimer = mScheduler.newTimer("Query-" + getQueryId(),
				                             timeoutMs,
				                             this::timeout);
			}
		}

		private void setPreExecutionTime() {
			// Measured from mStartTime, which the base class sets.
			mPreExecutionTime = System.currentTimeMillis() - mStartTime;
		}

		@Override
		public synchronized void executionStarted(final Plan thePlan) {
			mPlan = thePlan;

			// KILLED here means a kill or timeout came while the query was not running and only
			// marked it; the cancellation is carried out now.
			if (mStatus == ProcessInfo.Status.KILLED) {
				LOGGER.debug("Query {} timed out or killed before execution", getID());
				mStatus = ProcessInfo.Status.RUNNING;
				forceFinish();
			} else if (mStage == Stage.PRE_EXECUTION) {
				mStatus = ProcessInfo.Status.RUNNING;
				mProgress.stage((mStage = Stage.EXECUTION).toString());
				setPreExecutionTime();
				ensureTimerIsRunning();
				LOGGER.debug("Query {} execution started", getID());
			} else {
				// Only fires when assertions are enabled; otherwise the call just stores the plan.
				assert false : "Unexpected status for query " + getID() + ": " + mStatus;
			}

		}

		@Override
		public synchronized void executionEnded() {
			LOGGER.debug("Query {} ends", getID());

			// Returns without stopping timers or counters when the status is already FINISHED.
			if (mStatus == ProcessInfo.Status.FINISHED) {
				return;
			}

			if (mQueryTimer != null) {
				mQueryTimer.stop();
			}

			if (mQueryCounter != null) {
				mQueryCounter.dec();
			}

			// Example: a query that timed out has status KILLED and mTimedOut true, giving flags
			// {Timeout}; one ended normally gets no flags.
			EnumSet<KernelEvent.Flags> flags = mStatus == ProcessInfo.Status.KILLED
				? EnumSet.of(mTimedOut ? KernelEvent.Flags.Timeout : KernelEvent.Flags.Killed)
				: EnumSet.noneOf(KernelEvent.Flags.class);

			super.executionEnded();

			finish(flags, mPlan);
			// Cleared after the QueryEnd event is built, so later getRenderedPlan calls return
			// empty.
			mPlan = null;
		}

		@Override
		public void exceptionTriggered(final Throwable theThrowable) {
			final Throwable root = Throwables.getRootCause(theThrowable);
			// Matches the exact class of the root cause: a CancellationException wrapped in
			// another exception still skips the trace, but a subclass of ParseException does not.
			final boolean skipTraceLogging = NO_TRACE_ERRORS.contains(root.getClass());

			if (isReasoningEnabled()) {
				// With debug logging on, even these errors are logged at ERROR with their stack
				// trace.
				if (skipTraceLogging && !LOGGER.isDebugEnabled()) {
					// force the important message out at INFO, but only the message for logs without debugging enabled
					LOGGER.info("Error during execution of the query{}{}{}with query plan{}{}against database {} with reasoning schema {}: {}",
					            System.lineSeparator(), getQuery(), System.lineSeparator(), System.lineSeparator(), renderedPlan(), getDBName(), getReasoningSchema(), theThrowable.getMessage()
					);
				} else {
					// just log the error
					LOGGER.error("Error during execution of the query{}{}{}with query plan{}{}against database {} with reasoning schema {}",
					             System.lineSeparator(), getQuery(), System.lineSeparator(), System.lineSeparator(), renderedPlan(), getDBName(), getReasoningSchema(), theThrowable
					);
				}
			}
			else {
				if (skipTraceLogging && !LOGGER.isDebugEnabled()) {
					LOGGER.info("Error during execution of the query{}{}{}with query plan{}{}against database {}: {}",
					            System.lineSeparator(), getQuery(), System.lineSeparator(), System.lineSeparator(), renderedPlan(), getDBName(), theThrowable.getMessage()
					);
				} else {
					LOGGER.error("Error during execution of the query{}{}{}with query plan{}{}against database {}",
					             System.lineSeparator(), getQuery(), System.lineSeparator(), System.lineSeparator(), renderedPlan(), getDBName(), theThrowable
					);
				}
			}

			// We want to both log this message *and* notify the calling thread
			try {
				mOnError.accept(theThrowable);
			} catch (Exception e) {
				// add as suppressed to the original error so that we're not losing it
				theThrowable.addSuppressed(e);
			}
		}

		@Override
		public void logQueryMessage(final String message, Level level) {

			String formatted;
			// Same message with or without the reasoning schema, depending on whether reasoning is
			// enabled.
			if (isReasoningEnabled()) {
				formatted = String.format(
						"Logging event for the query%n%s%nwith query plan%n%s against database %s with reasoning schema %s:%n%s",
						getQuery(), renderedPlan(), getDBName(), getReasoningSchema(), message
				);
			}
			else {
				formatted = String.format(
						"Logging event for the query%n%s%nwith query plan%n%s against database %s:%n%s",
						getQuery(), renderedPlan(), getDBName(), message
				);
			}

			// Each slf4j Level value maps to the logger method of the same level.
			switch (level) {
				case ERROR:
					LOGGER.error(formatted);
					break;
				case WARN:
					LOGGER.warn(formatted);
					break;
				case INFO:
					LOGGER.info(formatted);
					break;
				case DEBUG:
					LOGGER.debug(formatted);
					break;
				case TRACE:
					LOGGER.trace(formatted);
					break;
			}
		}

		/**
		 * Used for log messages; never throws, turning any renderer failure into text.
		 */
		private String renderedPlan() {
			if (mPlan == null) {
				return NA.get();
			}

			try {
				return new ExplainRenderer(false).render(mPlan);
			} catch (Throwable t) {
				return String.format("Unable to render plan: '%s'", t);
			}
		}

		@Override
		public Optional<String> getRenderedPlan() {
			return getRenderedPlan(false);
		}

		@Override
		public Optional<String> getRenderedPlan(final boolean verbose) {
			// Empty before the query starts and after executionEnded drops the plan.
			if (mStatus == ProcessInfo.Status.NOT_STARTED || mPlan == null) {
				return Optional.empty();
			}

			// Profiling results, when supplied, are rendered instead and the verbose flag is then
			// not used.
			if (mProfilingResults != null) {
				return Optional.of(new ProfilingResultsRenderer().render(mProfilingResults, mPlan));
			}
			return Optional.of(new ExplainRenderer(verbose).render(mPlan));
		}

		@Override
		public String getQueryId() {
			return getID();
		}

		@Override
		public void updateMetrics(final QueryMetrics theQueryMetrics) {
			// Null metrics are rejected even when no registry is configured; the counters are per
			// database and grow across queries.
			Preconditions.checkNotNull(theQueryMetrics);
			if (mMetrics != null) {
				mMetrics.counter(MetricsNaming.Database.spilledBytes(getDBName())).inc(theQueryMetrics.getSpilledBytes());
				mMetrics.counter(MetricsNaming.Database.acquiredBytes(getDBName())).inc(theQueryMetrics.getAcquiredBytes());
			}
		}

		private synchronized void kill() {
			LOGGER.debug("User request to kill the query {}", getID());
			// Before start the query is only marked KILLED; after start it is cancelled at once.
			if (mStatus == ProcessInfo.Status.NOT_STARTED) {
				mStatus = ProcessInfo.Status.KILLED;
			} else {
				forceFinish();
			}
		}

		/**
		 * Called by the timeout timer; mTimedOut is set first so the cancel cause and status
		 * report a timeout.
		 */
		public synchronized void timeout() {
			LOGGER.debug("Query {} should time out", getID());
			mTimedOut = true;

			if (mStatus != ProcessInfo.Status.RUNNING) {
				mStatus = ProcessInfo.Status.KILLED;
			} else {
				forceFinish();
			}
		}

		private void forceFinish() {
			// Cancels with a cause naming timeout or kill, records the time spent so far, and
			// drops the timer so it cannot fire again.
			super.cancel(getCancelCause());
			setPreExecutionTime();
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}

		private void finish(EnumSet<KernelEvent.Flags> theEventFlags, Plan thePlan) {
			// Clearing the stage makes getStatus report PRE_EXEC for any RUNNING status
			// afterwards.
			mStage = null;
			mEndTime = System.currentTimeMillis();

			if (mTimer != null) {
				mTimer.cancel();
			}

			notifyEvent(KernelEventType.QueryEnd, theEventFlags, thePlan);
		}

		private String explain(Plan thePlan) {
			try {
				// Used only through the memoized supplier in serializable, so a plan is rendered
				// at most once per event.
				return thePlan != null
				       ? new ExplainRenderer().render(thePlan)
				       : NA.get();
			} catch (Exception e) {
				LOGGER.info("Error rendering query plan", e);
				return NA.get();
			}
		}

		private String getCancelCause() {
			// Example: with a timeout of 30000 the cause reads "Execution time exceeded query
			// timeout 30000".
			return mTimedOut
			       ? "Execution time exceeded query timeout " + getTimeout()
			       : "Killed by user";
		}

		private void notifyEvent(final KernelEventType theEventType,
		                         final EnumSet<KernelEvent.Flags> theEventFlags,
		                         final Plan thePlan) {
			LOGGER.debug("Execution {} {}", theEventType, this);
			// Events are built only when a notifier is set.
			if (mEventNotifier != null) {
				KernelEvent<QueryInfo> aEvent = KernelEvent.<QueryInfo>builder(theEventType)
						.user(getUser())
						.ip(mIP)
						.db(getDBName())
						.value(serializable(thePlan))
						.flags(theEventFlags)
						.create();
				mEventNotifier.notifyListeners(aEvent);
			}
		}

		@Override
		public String getQuery() {
			return mQueryStrSupplier.get();
		}

		@Override
		public long getEndTime() {
			return mEndTime;
		}

		@Override
		public QueryInfo.Status getStatus() {
			switch (mStatus) {
				case NOT_STARTED:
					return QueryInfo.Status.NOT_STARTED;
				case RUNNING:
					// RUNNING splits by stage: EXECUTION gives RUNNING, any other stage gives
					// PRE_EXEC.
					return mStage == Stage.EXECUTION ? QueryInfo.Status.RUNNING : QueryInfo.Status.PRE_EXEC;
				case KILLED:
					return mTimedOut ? QueryInfo.Status.TIMEDOUT : QueryInfo.Status.KILLED;
				case FINISHED:
					return QueryInfo.Status.FINISHED;
				default:
					throw new IllegalStateException("Unexpected status: " + mStatus);
			}
		}

		private QueryInfo serializable(final Plan thePlan) {
			// Snapshot of the query at event time; plan text is rendered lazily from the given
			// plan.
			return new QueryInfoWithPlan(
				getKernelID(),
				getID(),
				getQueryType(),
				getQuery(),
				getDBName(),
				getUser(),
				getReasoningSchema(),
				getStartTime(),
				getEndTime(),
				getPreExecutionTime(),
				getTimeout(),
				getStatus(),
				thePlan,
				Suppliers.memoize(() -> explain(thePlan))
			);
		}
	}

	/**
	 * toString supplies the stage label written to the process progress.
	 */
	enum Stage {
		PRE_EXECUTION {
			@Override
			public String toString() {
				return "Pre-execution";
			}
		},
		EXECUTION {
			@Override
			public String toString() {
				return "Execution";
			}
		}
	}

}
