/*
 * Drives QuartzTimerManager on a real in-memory Quartz scheduler made fresh for each test. A job
 * listener records the fire time of every finished job run. The test then checks three timers: a
 * running one expires once and leaves no job behind, a cancelled one has its job removed, and a
 * paused one keeps its job but never runs its action.
 */
package com.selrobex.drasator.util.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.JobListenerSupport;

public class QuartzTimerManagerTest {

	private Scheduler mScheduler;

	@BeforeEach
	public void startScheduler() throws Exception {
		final Properties aProps = new Properties();
		aProps.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "QuartzTimerManagerTest");
		aProps.setProperty("org.quartz.threadPool.threadCount", "2");
		// RAMJobStore keeps jobs only in memory, so nothing carries over between tests; two worker
		// threads are enough for these timers.
		aProps.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
		aProps.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		mScheduler = new StdSchedulerFactory(aProps).getScheduler();
		mScheduler.start();
	}

	@AfterEach
	public void stopScheduler() throws Exception {
		// true waits for running jobs to finish before the scheduler shuts down.
		mScheduler.shutdown(true);
	}

	@Test
	public void timersExpireUnlessPausedOrCancelled() throws Exception {
		final TimerManager aManager = new QuartzTimerManager(mScheduler);
		// when the scheduler fired each run of the timers' jobs, once the run has ended
		final List<Long> aFired = new CopyOnWriteArrayList<>();
		mScheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "fired";
			}

			@Override
			public void jobWasExecuted(final JobExecutionContext theContext, final JobExecutionException theError) {
				// Called only after a run ends, so a recorded fire time means that run has
				// finished.
				aFired.add(theContext.getFireTime().getTime());
			}
		});

		// a running timer runs its action once its timeout has passed, and only once: no job of it is left to run
		final CountDownLatch aExpired = new CountDownLatch(1);
		final AtomicInteger aRuns = new AtomicInteger();
		final Timer aTimer = aManager.newTimer("expiring", 200, () -> {
			aRuns.incrementAndGet();
			aExpired.countDown();
		});
		assertTrue(aTimer.isStarted());
		assertTrue(aExpired.await(10, TimeUnit.SECONDS));
		// Polls every 50 ms for up to 200 rounds, about 10 seconds, until the scheduler has no job
		// keys and nothing executing, so the run count checked below is final.
		for (int i = 0; i < 200 && !(mScheduler.getJobKeys(GroupMatcher.anyJobGroup()).isEmpty() && mScheduler.getCurrentlyExecutingJobs().isEmpty()); i++) {
			Thread.sleep(50);
		}
		assertTrue(mScheduler.getJobKeys(GroupMatcher.anyJobGroup()).isEmpty());
		assertTrue(mScheduler.getCurrentlyExecutingJobs().isEmpty());
		assertEquals(1, aRuns.get());
		assertFalse(aTimer.isStarted());

		// a paused timer and a cancelled one never run: the cancelled one's job is gone, the paused one's runs after
		// its timeout has passed
		final AtomicInteger aOthers = new AtomicInteger();
		final Timer aPaused = aManager.newTimer("paused", 200, aOthers::incrementAndGet);
		aPaused.pause();
		// Taken right after pause: a job fired later than this moment ran after the paused timer's
		// 200 ms timeout had passed.
		final long aDue = System.currentTimeMillis() + 200;
		assertEquals(0, aPaused.getElapsedTime());
		final Timer aCancelled = aManager.newTimer("cancelled", 200, aOthers::incrementAndGet);
		aCancelled.cancel();
		// Only the paused timer's job is left: the expiring timer's job was already gone, and
		// cancelling removed the other.
		assertEquals(1, mScheduler.getJobKeys(GroupMatcher.anyJobGroup()).size());
		// Same 10-second bound, waiting for any recorded fire time later than aDue.
		for (int i = 0; i < 200 && aFired.stream().noneMatch(theFired -> theFired > aDue); i++) {
			Thread.sleep(50);
		}
		assertTrue(aFired.stream().anyMatch(theFired -> theFired > aDue), aFired::toString);
		assertEquals(0, aOthers.get());
		aPaused.cancel();
	}
}
