/*
 * Runs named timeouts on a Quartz Scheduler. Each timer gets a job and a trigger, keyed by its
 * name in one shared group, that fires TimeoutJob repeatedly. The job hands the fire to the timer,
 * which expires once its elapsed time exceeds its timeout: it marks itself not started, deletes
 * its job, then runs its timeout action. pause, start and reset only move the start time while the
 * trigger keeps firing, so a paused timer just reports zero elapsed time.
 */
package com.selrobex.drasator.util.timeout;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class QuartzTimerManager implements TimerManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuartzTimerManager.class);

	private static final String SCHED_GROUP = QuartzTimerManager.class.getName();

	private final Scheduler mScheduler;

	private final long mDefaultTimeout;

	private static final long NOT_STARTED = -1;

	public QuartzTimerManager(Scheduler theScheduler) {
		// Default timeout is one hour in milliseconds.
		this(theScheduler, TimeUnit.HOURS.toMillis(1));
	}

	public QuartzTimerManager(Scheduler theScheduler, long theDefaultTimeout) {
		super();
		mScheduler = theScheduler;
		mDefaultTimeout = theDefaultTimeout;
	}

	@Override
	public long getDefaultTimeout() {
		return mDefaultTimeout;
	}

	@Override
	public Timer newTimer(String theName, Runnable theTimeoutTask) {
		return newTimer(theName, getDefaultTimeout(), theTimeoutTask);
	}

	@Override
	public Timer newTimer(String theName, long theTimeout, Runnable theTimeoutTask) {
		QuartzTimer aTimer = new QuartzTimer(theName, theTimeoutTask, theTimeout);
		schedule(aTimer);
		return aTimer;
	}

	private void schedule(QuartzTimer aTimer) {
		final JobDetail job = JobBuilder.newJob(TimeoutJob.class)
		                                .withIdentity(aTimer.jobKey())
		                                .usingJobData(new JobDataMap(ImmutableMap.of("timer", aTimer)))
		                                .build();

		Trigger aTrigger = TriggerBuilder.newTrigger()
		                                 .withIdentity(aTimer.triggerKey())
		                                 .startAt(new Date(aTimer.getTimeout() - aTimer.getElapsedTime()))
		                                 .withSchedule(SimpleScheduleBuilder.simpleSchedule()
		                                                       // repeat every half of the timeout interval
		                                                       .withIntervalInMilliseconds(Math.max(1, aTimer.getTimeout() / 2))
		                                                       .repeatForever())
		                                 .build();
		try {
			mScheduler.scheduleJob(job, aTrigger);
		} catch (SchedulerException e) {
			// A failed schedule is only logged. The timer is still returned, but its action never
			// runs.
			LOGGER.warn("Cannot schedule the timeout job for " + aTimer.getName(), e);
		}
	}

	/**
	 * cancel the job associated with the given {@code theTimer}
	 */
	private void unschedule(QuartzTimer theTimer) {
		try {
			mScheduler.deleteJob(theTimer.jobKey());
		} catch (SchedulerException e) {
			LOGGER.warn("Cannot cancel the timer for " + theTimer.getName(), e);
		}
	}

	public static class TimeoutJob implements Job {
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			JobDataMap data = context.getMergedJobDataMap();
			// The cast depends on schedule() storing a QuartzTimer under this exact key.
			QuartzTimer timer = ((QuartzTimer) data.get("timer"));
			timer.checkAndExpire();
		}
	}

	private class QuartzTimer implements Timer {

		private final String mName;

		private final long mTimeout;

		private final Runnable mTimeoutAction;

		/**
		 * Holds epoch milliseconds, or NOT_STARTED while paused. A timer counts from its
		 * construction. The field is volatile because scheduler threads read it while callers
		 * change it.
		 */
		private volatile long mStartTime = System.currentTimeMillis();

		public QuartzTimer(String theName, Runnable theTimeoutAction, long theTimeout) {
			mName = theName;
			mTimeout = theTimeout;
			mTimeoutAction = theTimeoutAction;
		}

		private JobKey jobKey() {
			// Keys come from the name only, so two live timers with the same name map to the same
			// job and trigger.
			return JobKey.jobKey("job:" + mName, SCHED_GROUP);
		}

		private TriggerKey triggerKey() {
			return TriggerKey.triggerKey("trigger:" + mName, SCHED_GROUP);
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getTimeout() {
			return mTimeout;
		}

		@Override
		public void pause() {
			mStartTime = NOT_STARTED;
		}

		@Override
		public boolean isStarted() {
			return mStartTime != NOT_STARTED;
		}

		@Override
		public void start() {
			mStartTime = System.currentTimeMillis();
		}

		@Override
		public void reset() {
			// Only a running timer is restarted. A paused one stays paused.
			long aStartTime = mStartTime;
			if (aStartTime != NOT_STARTED) {
				mStartTime = System.currentTimeMillis();
			}
		}

		@Override
		public long getElapsedTime() {
			final long aStartTime = mStartTime;
			// The <= 0 test also covers NOT_STARTED (-1), so a paused timer reports 0 and can
			// never expire.
			return aStartTime <= 0 ? 0 : (System.currentTimeMillis() - aStartTime);
		}

		@Override
		public synchronized void cancel() {
			// Deletes the job but leaves the start time as it is. Synchronized with
			// checkAndExpire, so a cancel cannot interleave with an expiry.
			unschedule(this);
		}

		public synchronized void checkAndExpire() {

			// Strictly greater: a check at exactly the timeout does not expire. The start time is
			// cleared before the job is deleted and the action runs, so the timer reads as not
			// started afterwards.
			if (getElapsedTime() > mTimeout) {
				mStartTime = NOT_STARTED;
				unschedule(this);
				mTimeoutAction.run();
			}
		}
	}
}
