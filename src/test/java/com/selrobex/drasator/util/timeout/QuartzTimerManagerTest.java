package com.selrobex.drasator.util.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzTimerManagerTest {

	private Scheduler mScheduler;

	@BeforeEach
	public void startScheduler() throws Exception {
		final Properties aProps = new Properties();
		aProps.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "QuartzTimerManagerTest");
		aProps.setProperty("org.quartz.threadPool.threadCount", "2");
		aProps.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
		aProps.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		mScheduler = new StdSchedulerFactory(aProps).getScheduler();
		mScheduler.start();
	}

	@AfterEach
	public void stopScheduler() throws Exception {
		mScheduler.shutdown(true);
	}

	@Test
	public void timersExpireUnlessPausedOrCancelled() throws Exception {
		final TimerManager aManager = new QuartzTimerManager(mScheduler);

		// a running timer runs its action once its timeout has passed, and only once
		final CountDownLatch aExpired = new CountDownLatch(1);
		final AtomicInteger aRuns = new AtomicInteger();
		final Timer aTimer = aManager.newTimer("expiring", 200, () -> {
			aRuns.incrementAndGet();
			aExpired.countDown();
		});
		assertTrue(aTimer.isStarted());
		assertTrue(aExpired.await(10, TimeUnit.SECONDS));
		Thread.sleep(400);
		assertEquals(1, aRuns.get());
		assertFalse(aTimer.isStarted());

		// a paused timer and a cancelled one never run
		final AtomicInteger aOthers = new AtomicInteger();
		final Timer aPaused = aManager.newTimer("paused", 200, aOthers::incrementAndGet);
		aPaused.pause();
		assertEquals(0, aPaused.getElapsedTime());
		final Timer aCancelled = aManager.newTimer("cancelled", 200, aOthers::incrementAndGet);
		aCancelled.cancel();
		Thread.sleep(800);
		assertEquals(0, aOthers.get());
		aPaused.cancel();
	}
}
