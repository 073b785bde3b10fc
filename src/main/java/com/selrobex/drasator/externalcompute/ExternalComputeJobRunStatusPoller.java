/*
 * Polls the external compute job manager on a background thread until a run reaches a terminal
 * state, is cancelled, fails too often, or the caller's wait expires. getJobStatusBlocking
 * schedules a JobStatusTask on a single-thread scheduler and blocks on the latch inside a fresh
 * JobStatus. The task writes results or errors into that JobStatus and counts the latch down when
 * the run ends. After the wait, the schedule and executor are shut down, and the stored status is
 * returned, or the stored error or a time-out is thrown.
 */
package com.selrobex.drasator.externalcompute;

import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatusType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class polls to the external compute cluster to
 * fetch the status of the job
 */
public class ExternalComputeJobRunStatusPoller {

    /**
     * Shared between the polling thread and the waiting caller: the task writes status and error,
     * and the caller reads them after the latch opens, which makes those earlier writes visible to
     * it.
     */
    private static class JobStatus {

        private ExternalComputeStatus externalComputeStatus;
        private Throwable error;
        /**
         * Counts every error over the whole poll, since a successful poll clears the error but
         * never resets this count.
         */
        private final AtomicInteger retryCount = new AtomicInteger();
        /**
         * This default is overwritten by the poller's own limit before polling starts.
         */
        private int allowedRetriesForErrors = 4;
        /**
         * Opened once, either by a finished run or by too many errors; later countDown calls have
         * no effect.
         */
        private final CountDownLatch mCountDownLatch = new CountDownLatch(1);

        public void updateStatus(final ExternalComputeStatus externalComputeStatus) {
            this.externalComputeStatus = externalComputeStatus;
        }

        public void setAllowedRetriesForErrors(final int theAllowedRetriesForErrors) {
            this.allowedRetriesForErrors = theAllowedRetriesForErrors;
        }

        public void markStatusDone(final ExternalComputeStatus externalComputeStatus) {
            this.externalComputeStatus = externalComputeStatus;
            mCountDownLatch.countDown();
        }

        public ExternalComputeStatus getExternalComputeStatus() {
            return externalComputeStatus;
        }

        public Throwable getError() {
            return error;
        }

        public void setError(final Throwable theError) {
            this.error = theError;
            // With the limit of 4, the fifth failed poll makes the count 5, which exceeds 4 and
            // releases the waiter; with a limit of 0 the first failure does.
            if (retryCount.incrementAndGet() > allowedRetriesForErrors) {
                mCountDownLatch.countDown();
            }
        }

        /**
         * Called after each successful poll, so a run that recovers after failed polls reports its
         * status rather than an old error.
         */
        public void resetError() {
            this.error = null;
        }

        public CountDownLatch getCountDownLatch() {
            return mCountDownLatch;
        }
    }

    /**
     * Internal task which fetches the job status, or cancels the job
     * when the run was cancelled
     */
    private static class JobStatusTask implements Runnable {

        private final ExternalComputeRunInfo externalComputeRunInfo;
        private final ExternalComputeJobManager mExternalComputeJobManager;
        private final JobStatus jobStatus;
        private final boolean isBlocking;

        JobStatusTask(final ExternalComputeRunInfo externalComputeRunInfo,
                      final ExternalComputeJobManager theExternalComputeJobManager,
                      final JobStatus jobStatus,
                      final boolean isBlocking) {
            this.mExternalComputeJobManager = theExternalComputeJobManager;
            this.externalComputeRunInfo = externalComputeRunInfo;
            this.jobStatus  = jobStatus;
            this.isBlocking = isBlocking;
        }

        @Override
        public void run() {

            try {

                // Each run makes one call: when the run's cancel check reports cancellation it
                // cancels the job and ends the wait with the cancel result; otherwise it fetches
                // the current status.
                if (!externalComputeRunInfo.getCancelCheck().isCancelled()) {
                    ExternalComputeStatus externalComputeStatus = mExternalComputeJobManager.getExternalComputeJobRunStatus(externalComputeRunInfo);

                    // reset error
                    jobStatus.resetError();

                    // Blocking mode keeps only the three terminal statuses; any other status is
                    // dropped and the next poll tries again.
                    if (isBlocking) {
                        if (externalComputeStatus.getExternalComputeStatusType() == ExternalComputeStatusType.CANCELLED
                                || externalComputeStatus.getExternalComputeStatusType() == ExternalComputeStatusType.ERROR
                                || externalComputeStatus.getExternalComputeStatusType() == ExternalComputeStatusType.COMPLETED) {

                            jobStatus.markStatusDone(externalComputeStatus);
                        }
                    } else {
                        // Non-blocking mode records every status without releasing the latch; this
                        // class only creates blocking tasks.
                        jobStatus.updateStatus(externalComputeStatus);
                    }
                } else {
                    ExternalComputeStatus aExternalComputeStatus = mExternalComputeJobManager.cancelExternalComputeJobRun(externalComputeRunInfo);
                    jobStatus.markStatusDone(aExternalComputeStatus);
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the task scheduled, since an exception escaping run
                // would suppress all later executions of a fixed-delay task; the failure counts
                // toward the retry limit instead.
                jobStatus.setError(e);
            }
        }
    }

    /**
     * One thread, so polls never overlap; it is shut down at the end of getJobStatusBlocking, so
     * each poller supports one blocking call.
     */
    private final ScheduledExecutorService scheduleExecutorService = Executors.newScheduledThreadPool(1);
    private final int pollingIntervalInSeconds;
    private final ExternalComputeRunInfo externalComputeRunInfo;
    private final ExternalComputeJobManager mExternalComputeJobManager;
    /**
     * Copied into each JobStatus, so it must be set before getJobStatusBlocking to take effect.
     */
    private int allowedRetriesForErrors = 4;

    public ExternalComputeJobRunStatusPoller(final int pollingIntervalInSeconds,
                                             final ExternalComputeJobManager theExternalComputeJobManager,
                                             final ExternalComputeRunInfo externalComputeRunInfo) {
        this.pollingIntervalInSeconds =  pollingIntervalInSeconds;
        this.mExternalComputeJobManager = theExternalComputeJobManager;
        this.externalComputeRunInfo = externalComputeRunInfo;
    }

    public void setAllowedRetriesForErrors(final int theAllowedRetriesForErrors) {
        this.allowedRetriesForErrors = theAllowedRetriesForErrors;
    }

    /**
     * Polls the job status until the job finishes or the time out expires;
     * a time out of -1 waits without limit
     * @param timeOut
     * @param unit
     * @return {@link ExternalComputeStatus}
     * @throws ExternalComputeException
     */
    public ExternalComputeStatus getJobStatusBlocking(final long timeOut, final TimeUnit unit)
            throws ExternalComputeException{

        // A fresh JobStatus per call holds this call's latch, retry count and results.
        JobStatus jobStatus = new JobStatus();
        jobStatus.setAllowedRetriesForErrors(allowedRetriesForErrors);

        boolean isTimeOut = false;

        JobStatusTask jobStatusTask = new JobStatusTask(externalComputeRunInfo,
                mExternalComputeJobManager, jobStatus, true);

        // The first poll runs one interval after scheduling and each later one an interval after
        // the previous ends; with 10 seconds and a 3-second status call, polls start at 10, 23 and
        // 36 seconds.
        ScheduledFuture<?> scheduledFuture =
                scheduleExecutorService.scheduleWithFixedDelay(jobStatusTask,
                        pollingIntervalInSeconds,
                        pollingIntervalInSeconds, TimeUnit.SECONDS);


        try {
            // Only exactly -1 means wait forever; any other value goes to the timed await, where
            // zero or a negative value returns at once unless the latch is already open.
            if (timeOut == -1) {
                //wait without time out
                jobStatus.getCountDownLatch().await();
            } else {
                // On time out the job is cancelled on the cluster before the flag is set; the
                // cancel result is discarded and the method ends with a time-out exception.
                if (!jobStatus.getCountDownLatch().await(timeOut, unit)){
                    //time out cancel the job
                    mExternalComputeJobManager.cancelExternalComputeJobRun(externalComputeRunInfo);
                    isTimeOut = true;
                }
            }
        } catch (Throwable e) {
            // Covers interruption of the wait and failures from the time-out cancel call; polling
            // stops before the failure is wrapped.
            scheduledFuture.cancel(true);
            scheduleExecutorService.shutdownNow();
            throw new ExternalComputeException(e);
        }

        // cancel(true) interrupts a poll in progress, and shutdownNow then stops the single
        // worker.
        scheduledFuture.cancel(true);
        scheduleExecutorService.shutdownNow();

        // When the latch opened because the error limit was passed, the last error is thrown;
        // otherwise the terminal or cancel status is returned.
        if (!isTimeOut) {
            if (jobStatus.getError() != null) {
                throw new ExternalComputeException(jobStatus.getError());
            }

            return jobStatus.getExternalComputeStatus();
        } else {
            throw new ExternalComputeException("Job timed out");
        }
    }

}
