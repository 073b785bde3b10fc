/*
 * Schedules stored SELECT queries marked as triggers as repeating Quartz jobs and notifies
 * receivers when their results change. A Startup event deletes any jobs already scheduled, then
 * has the TriggerStore replay stored triggers into scheduleQuery. Stored-query added, updated and
 * removed events reschedule or unschedule single triggers, and mScheduledTriggers maps each
 * trigger name to its current Quartz job key. Each TriggerJob run executes as the query's creator,
 * hashes the query result and sends a notification only when the store says the hash changed.
 * Failures are recorded on the query's trigger status, and some root causes also unschedule the
 * job.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.db.ConnectableStates;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.Initializable;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.ShutdownException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.apache.shiro.subject.Subject;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;

/**
 * Kernel add on to enable triggers to be used. This class is responsible for scheduling the trigger jobs as well as
 * handling changes to the set of triggers in the DBMS.
 */
@Singleton
public class TriggerScheduler implements Initializable, KernelEventListener, AutoCloseable {

	protected static final Logger LOGGER = LoggerFactory.getLogger(TriggerScheduler.class);

	/**
	 * Timeout in seconds used when a trigger's own timeout is zero; negative timeouts are rejected
	 * before this applies.
	 */
	private static final int DEFAULT_QUERY_TIMEOUT = 15;

	private static final int DEFAULT_TRIGGER_SCHEDULE = 1800;

	/**
	 * Inclusive upper bound for a trigger's result limit, so valid limits run from 1 to 100000.
	 */
	private static final int MAX_TRIGGER_LIMIT = 100000;

	private final Kernel mKernel;

	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	private final CancellationManager mCPManager;

	protected final TriggerStore mTriggerStore;

	private final TriggerExecutor mExecutor;

	private final ReceiverLoader mReceiverLoader;

	/**
	 * Entries are added only by scheduleQuery once every validation passes. They are removed on
	 * reschedule, on removal and when all jobs are stopped.
	 */
	protected final ConcurrentMap<String, JobKey> mScheduledTriggers = new ConcurrentHashMap<>();

	private final Subject mAdminSubject;

	protected final Scheduler mScheduler;

	/**
	 * Creates a new {@link TriggerScheduler}
	 */
	@Inject
	public TriggerScheduler(Kernel theKernel, Scheduler theScheduler, org.apache.shiro.mgt.SecurityManager theSecurityManager,
							CancellationManager theCancellationManager, TriggerExecutor theExecutor,
							TriggerStore theTriggerStore, ReceiverLoader theReceiverLoader) {
		mKernel = theKernel;
		mSecurityManager = theSecurityManager;
		mCPManager = theCancellationManager;
		mScheduler = theScheduler;
		mExecutor = theExecutor;
		mTriggerStore = theTriggerStore;
		mReceiverLoader = theReceiverLoader;
		// Created once and used for store initialization, the database-existence check and the
		// user-enabled check, so these checks do not depend on the calling user's permissions.
		mAdminSubject = ShiroUtils.createSuperUser(mSecurityManager);
	}

	/**
	 * Jobs are stopped before the store replays triggers, so re-initializing does not leave a
	 * second job running for the same trigger name.
	 */
	@Override
	public void initialize(Liveness alive) {

		// Unschedule existing triggers if any
		stopScheduledTriggers();

		// Initialize stored triggers
		initializeTriggers(alive);
	}

	protected void initializeTriggers(Liveness alive) {
		// Store initialization runs as the admin subject, and each stored query it hands back is
		// validated and scheduled through scheduleQuery.
		ShiroUtils.executeAs(mAdminSubject, () -> mTriggerStore.initialize(alive, sq -> {
			assert sq.isTrigger();
			scheduleQuery(sq);
		}));
	}

	private boolean checkDBExists(String dbname) {
		return ShiroUtils.executeAs(mAdminSubject, () -> {
			try {
				// A missing database counts as absent whether getDatabase throws
				// UnknownDatabaseException or returns null.
				return mKernel.getDatabase(dbname) != null;
			}
			catch (UnknownDatabaseException e) {
				return false;
			}
		});
	}

	private boolean isUserEnabled(String theUser) {
		return ShiroUtils.executeAs(mAdminSubject, () -> mKernel.getUserManager().isUserEnabled(theUser));
	}

	/**
	 * Unschedule any currently scheduled trigger jobs
	 */
	protected void stopScheduledTriggers() {
		try {
			if (!mScheduler.isShutdown()) {
				// Skipped when the scheduler is already shut down. The finally block clears the
				// map even if deletion fails, so later scheduling starts from an empty map.
				mScheduler.deleteJobs(List.copyOf(mScheduledTriggers.values()));
			}
		}
		catch (SchedulerException e) {
			LOGGER.error("Error un-scheduling trigger jobs", e);
		}
		finally {
			mScheduledTriggers.clear();
		}
	}

	@Override
	public void close() {
		// Unscheduling comes before closing the store, so no job fires against a closed store
		// during shutdown.
		AutoCloser.close(new AutoCloseable[] { this::stopScheduledTriggers, mTriggerStore });
	}

	/**
	 * Update the scheduler, or add a new stored query and schedule
	 */
	public void addedStoredQuery(StoredQuery theQuery) {
		// A query updated so it is no longer a trigger goes through the removal path, which
		// unschedules it and deletes its store entry.
		if (theQuery.isTrigger()) {
			mTriggerStore.addTrigger(theQuery);
			scheduleQuery(theQuery);
		}
		else {
			removedStoredQuery(theQuery);
		}
	}

	/**
	 * Remove the query from the schedule and delete it from the store and the in-memory trigger state
	 */
	public void removedStoredQuery(StoredQuery theQuery) {
		try {
			// The map entry is removed before the Quartz delete. The finally block deletes the
			// store entry even when that delete throws, and the error is then rethrown unchecked.
			JobKey jobKey = mScheduledTriggers.remove(theQuery.getName());
			if (jobKey != null) {
				mScheduler.deleteJob(jobKey);
			}
		}
		catch (SchedulerException e) {
			LOGGER.error("Error un-scheduling trigger jobs", e);
			throw new RuntimeException(e);
		}
		finally {
			mTriggerStore.removeTrigger(theQuery.getName());
		}
	}

	@Override
	public void handleEvent(KernelEvent<?> theEvent) {
		switch (theEvent.getType()) {
			case Startup:
				// Initialization runs off the event thread, under a Startup process monitor on the
				// system database that serves as the Liveness. A failure is only logged, so
				// triggers stay unscheduled until restart.
				DrasatorExecutor.execute(() -> {
					try (ProcessMonitor m = mKernel.getProcessManager().create(ProcessType.Startup)
						.db("system")
						.build()) {
						initialize(m);
					}
					catch (Exception theE) {
						LOGGER.error("Failed to initialize the Query Trigger Scheduler. Retry requires server restart.", theE);
					}
				});
				break;
			case Shutdown:
				close();
				break;
			case StoredQueryAdded:
			case StoredQueryUpdated:
				// Added and updated queries share one path, because scheduleQuery replaces any
				// earlier job for the same name.
				addedStoredQuery((StoredQuery) theEvent.getValue());
				break;
			case StoredQueryRemoved:
				removedStoredQuery((StoredQuery) theEvent.getValue());
				break;
			default:
				break;
		}
	}

	/**
	 * Records the failure as the query's trigger status, using the current time, 0 for the next
	 * run and the last run time from the store. The formatted message is also logged as a warning.
	 */
	private void reportError(StoredQuery sq, String msg, Object... args) {
		var formatted = String.format(msg, args);
		var lastRun = mTriggerStore.lastExecutionTime(sq.getName());
		var status = new StoredQuery.TriggerStatus(System.currentTimeMillis(), 0L, lastRun, formatted);
		sq.setTriggerStatus(status);

		// report unavailable query status
		LOGGER.warn(formatted);
	}

	private void scheduleQuery(final StoredQuery theQuery) {

		// remove previously scheduled query if present
		var job = mScheduledTriggers.remove(theQuery.getName());
		if (job != null) {
			try {
				mScheduler.deleteJob(job);
			}
			catch (SchedulerException theE) {
				LOGGER.error("Error un-scheduling trigger jobs", theE);
				throw new RuntimeException(theE);
			}
		}

		// check schedule status and report
		var schedule = theQuery.getTriggerSchedule();
		// Checks run in order: schedule, database existence, limit, timeout, query type, then
		// creator enabled. The first failing check records a status and returns, leaving the
		// trigger unscheduled.
		if (schedule <= 0) {
			reportError(theQuery, "Trigger schedule for trigger query %s must be positive", theQuery.getName());
			return;
		}

		// check trigger limit and report
		var limit = theQuery.getTriggerLimit();
		if (!checkDBExists(theQuery.getDatabase())) {
			reportError(theQuery, "Database does not exist: %s - cannot schedule trigger query %s", theQuery.getDatabase(), theQuery.getName());
			return;
		}

		if (limit <= 0 || limit > MAX_TRIGGER_LIMIT) {
			reportError(theQuery, "Trigger limit for trigger query %s must be between 1 and %s", theQuery.getName(), MAX_TRIGGER_LIMIT);
			return;
		}

		// check trigger timeout and report
		if (theQuery.getTriggerTimeout() < 0) {
			reportError(theQuery, "Trigger timeout for trigger query %s must be non-negative", theQuery.getName());
			return;
		}

		// check query is SELECT and report
		var type = SPARQLUtil.getType(theQuery.getQuery());
		if (type != SPARQLUtil.QueryType.SELECT) {
			reportError(theQuery, "Unsupported type %s for trigger query %s", type, theQuery.getName());
			return;
		}

		// query is not enabled to run as a trigger query - the user is disabled
		if (!isUserEnabled(theQuery.getCreator())) {
			reportError(theQuery, "The creating user %s  is not enabled for trigger query %s", theQuery.getCreator(), theQuery.getName());
			return;
		}

		// compute timeout and schedule
		var timeout = theQuery.getTriggerTimeout();
		// For example, timeout 0 with schedule 10 becomes 15 and then min(10, 15) = 10. Timeout 60
		// with schedule 1800 stays 60. This keeps the timeout within the interval, as scheduleTask
		// requires.
		if (timeout <= 0) {
			timeout = DEFAULT_QUERY_TIMEOUT;
		}
		timeout = Math.min(schedule, timeout);

		// Decided once at scheduling time and carried in the job data, so it is not recomputed on
		// each run.
		boolean localOnly = mExecutor.isLocalOnlyQuery(theQuery);

		mScheduledTriggers.put(theQuery.getName(), scheduleTask(theQuery, schedule, timeout, localOnly));
	}

	private JobKey scheduleTask(StoredQuery theQuery, int scheduleSecs, int timeoutSecs, boolean isLocalOnly) {

		// scheduleQuery already guarantees both conditions; a violation throws
		// IllegalStateException.
		Preconditions.checkState(scheduleSecs > 0, "Schedule interval must be positive");
		Preconditions.checkState(timeoutSecs <= scheduleSecs, "Timeout must be less than or equal to schedule interval");

		// A fresh UUID in the job and trigger identities gives a rescheduled trigger with the same
		// name new keys in the "trigger" group.
		final var aUUID = UUID.randomUUID();

		final JobDetail aJob = JobBuilder.newJob(TriggerJob.class)
								   .withIdentity("job:triggers:" + aUUID + ":" + theQuery.getName(), "trigger")
								   .requestRecovery(false)
								   .build();

		// TriggerJob reads these entries back by the same four keys, so keys and value types must
		// match its casts.
		aJob.getJobDataMap().put("query", theQuery);
		aJob.getJobDataMap().put("timeout", timeoutSecs);
		aJob.getJobDataMap().put("isLocalOnly", isLocalOnly);
		aJob.getJobDataMap().put("scheduler", this);

		// The first run fires one second after scheduling, and later runs repeat every
		// scheduleSecs seconds with no end.
		final Trigger aJobTrigger = TriggerBuilder.newTrigger()
											  .withIdentity("trigger:query:" + aUUID + ":" + theQuery.getName(), "trigger")
											  .startAt(new Date(System.currentTimeMillis() + 1000))
											  .withSchedule(SimpleScheduleBuilder.simpleSchedule()
																				 .withIntervalInSeconds(scheduleSecs)
																				 .repeatForever())
											  .build();

		try {
			mScheduler.scheduleJob(aJob, aJobTrigger);
		}
		catch (SchedulerException e) {
			LOGGER.error("Scheduling of trigger {} failed", theQuery.getName(), e);
		}

		// The key is returned even when scheduleJob failed above, so the caller records it and a
		// later delete targets it.
		return aJob.getKey();
	}

	/**
	 * Quartz will not run two executions of the same job detail at once, so a slow run delays the
	 * next one instead of overlapping it.
	 */
	@DisallowConcurrentExecution
	public static final class TriggerJob implements Job {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {

			final StoredQuery sq = (StoredQuery) context.getJobDetail().getJobDataMap().get("query");
			final int timeout = (Integer) context.getJobDetail().getJobDataMap().get("timeout");
			boolean isLocalOnly = (Boolean) context.getJobDetail().getJobDataMap().get("isLocalOnly");
			final TriggerScheduler scheduler = (TriggerScheduler) (context.getJobDetail().getJobDataMap().get("scheduler"));

			LOGGER.debug("Running scheduled task for query {}", sq.getName());

			// This exception is thrown outside the try block, so it skips reportError and
			// throwIfNecessary.
			if (!sq.isAvailable()) {
				throw new CancellationException("Trigger query is not available");
			}

			try {
				// Read before the query runs, so the recorded status shows when the following run
				// is due.
				long nextRunTime = context.getTrigger().getNextFireTime().getTime();
				// Runs as the creator, so the creator's permissions govern the query and any
				// authorization failure.
				final Subject subject = ShiroUtils.createUser(scheduler.mSecurityManager, sq.getCreator());
				ShiroUtils.executeAs(subject, () -> scheduler.executeTrigger(sq, timeout, isLocalOnly, nextRunTime));
			}
			catch (Exception e) {
				// Every failure is first recorded as status. If throwIfNecessary returns normally
				// the job stays scheduled; otherwise Quartz is told to unschedule all of this
				// job's triggers.
				scheduler.reportError(sq, "Error executing trigger query %s, error: %s", sq.getName(), e.getMessage());
				try {
					scheduler.throwIfNecessary(sq.getName(), e);
				}
				catch (Throwable t) {
					JobExecutionException jex = new JobExecutionException(t);
					jex.setUnscheduleAllTriggers(true);
					throw jex;
				}
			}
		}
	}

	private void executeTrigger(StoredQuery theQuery, int timeoutSecs, boolean isLocalOnly, long nextRunTime) {
		final var db = theQuery.getDatabase();
		final Database dbObject = mKernel.getDatabase(db);
		// This exception matches no rethrow case in throwIfNecessary unless the kernel is shutting
		// down, so an offline database just fails each run until it comes back online.
		if (dbObject.getState() != ConnectableStates.Online) {
			throw new IllegalStateException("Database is not online");
		}
		final UUID uuid = dbObject.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
		final var now = System.currentTimeMillis();
		// When the store reports no re-execution is needed, a local-only query keeps its previous
		// status apart from the run and next-run times. The store is not updated on this path.
		if (isLocalOnly && !mTriggerStore.shouldReExecute(theQuery.getName(), uuid)) {
			LOGGER.debug("Skipping trigger query {} - database LAST_COMMITTED_TX did not change since last execution", theQuery.getName());
			var prevStatus = theQuery.getTriggerStatus();
			theQuery.setTriggerStatus(new StoredQuery.TriggerStatus(now, nextRunTime, prevStatus));
		}
		else {
			// The hash reflects the result under the trigger's limit and timeout, so a change
			// beyond the limit does not alter it.
			final var nextHash = mExecutor.computeQueryHash(db, theQuery.getQuery(), theQuery.getSchema(), theQuery.getTriggerLimit(), timeoutSecs, TimeUnit.SECONDS);
			String statusMsg = null;
			// The store is updated with the new hash and transaction id whether or not a
			// notification was sent, so the next run compares against this execution.
			if (mTriggerStore.shouldSendNotification(theQuery.getName(), nextHash)) {
				final var msg = new TriggerNotification(theQuery.getName(), db, now);
				var numReceivers = sendTriggerNotification(theQuery, timeoutSecs, msg);
				// The count includes inactive receivers, so zero means only that none were loaded
				// for the database.
				if (numReceivers == 0) {
					LOGGER.error("No receivers are configured for query trigger {}", theQuery.getName());
					statusMsg = "No receivers are configured";
				}
			}
			else {
				LOGGER.debug("Skipping trigger query {} - no result changes since last execution", theQuery.getName());
			}

			mTriggerStore.update(theQuery.getName(), nextHash, uuid, now);
			// A null message marks a successful run; it is set only when no receivers are
			// configured.
			theQuery.setTriggerStatus(new StoredQuery.TriggerStatus(now, nextRunTime, now, statusMsg));
		}
	}

	/**
	 * Runs as the query's creator, with the query's reasoning schema when one is set. The timeout
	 * is converted to milliseconds, and every row up to the limit is collected before the
	 * connection and result are closed.
	 */
	Collection<BindingSet> computeQueryFull(StoredQuery sq, int limit, int timeoutSecs) {
		final var subject = ShiroUtils.createUser(mSecurityManager, sq.getCreator());
		return ShiroUtils.executeAs(subject, () -> {
			var opts = Options.empty();
			if (sq.getSchema() != null) {
				opts = Options.of(ConnectionContext.REASONING_SCHEMA, sq.getSchema());
			}
			try (final DatabaseConnection conn = mKernel.getConnection(sq.getDatabase(), opts);
				 final SelectQueryResult query = conn.select(sq.getQuery(), "tag:drasator:api:").limit(limit).timeout(TimeUnit.SECONDS.toMillis(timeoutSecs)).execute()) {
				final var list = new ArrayList<BindingSet>();
				while (query.hasNext()) {
					list.add(query.next());
				}
				return list;
			}
		});
	}

	protected int sendTriggerNotification(StoredQuery sq, int timeoutSec, final TriggerNotification theTriggerNotification) {
		// The cancellation point stays registered while results are computed and receivers are
		// called, and is closed on return or exception.
		try (CancellationPoint cp = mCPManager.registerCancellationPoint("Sending trigger messages", "system")) {

			var receivers = mReceiverLoader.load(theTriggerNotification.getDatabase());

			var includeResults = sq.getTriggerPayloadType() == StoredQuery.TriggerPayloadType.Full;
			if (includeResults) {
				// For a Full payload the query runs a second time, after the hash computation, to
				// attach the actual rows.
				theTriggerNotification.setQueryData(computeQueryFull(sq, sq.getTriggerLimit(), timeoutSec));
			}

			receivers.stream()
					 .filter(TriggerReceiver::isActive)
					 .forEach(r -> {
						 // Cancellation is checked before each receiver. Thread.interrupted also
						 // clears the interrupt flag, and the CancellationException ends delivery
						 // to the remaining receivers.
						 cp.check();
						 if (Thread.interrupted()) {
							 throw new CancellationException("Interrupted while sending trigger messages");
						 }
						 r.receive(theTriggerNotification);
					 });

			return receivers.size();
		}
	}

	protected void throwIfNecessary(String name, Exception theException) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Exception thrown while executing trigger {}", name, theException);
		}
		else {
			LOGGER.warn("Exception thrown while executing trigger {} - {}: {}", name, theException.getClass(), theException.getMessage());
		}

		// Matching is done on the root cause, except for authorization errors, which are matched
		// on the exception as thrown.
		final Throwable t = Throwables.getRootCause(theException);

		// Auth errors will result in the trigger being un-scheduled if the user does not
		// have permissions, this just won't work
		Throwables.throwIfInstanceOf(t, UnknownDatabaseException.class);
		Throwables.throwIfInstanceOf(t, QueryParseException.class);
		Throwables.throwIfInstanceOf(t, ShutdownException.class);
		Throwables.throwIfInstanceOf(theException, DrasatorAuthorizationException.class);
		Throwables.throwIfInstanceOf(t, CancellationException.class);

		// A closed resource surfaces as an IllegalStateException whose message contains " has been
		// closed", and it is rethrown so the job is unscheduled.
		if (t instanceof IllegalStateException && t.getMessage() != null) {
			final String msg = t.getMessage();
			if (msg.contains(" has been closed")) {
				throw (IllegalStateException) t;
			}
		}

		// In some cases, we'll get a connection exception rather than an explicit shutdown exception, so double
		// check to see if we should report the shutdown exception explicitly.
		if (mKernel.isShutdown()) {
			ShutdownException e = new ShutdownException("System is shutting down");
			e.addSuppressed(t);
			throw e;
		}
	}
}
