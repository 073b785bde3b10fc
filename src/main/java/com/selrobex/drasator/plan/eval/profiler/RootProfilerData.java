package com.selrobex.drasator.plan.eval.profiler;

import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * Profiling data for the entire query execution.
 *
 */
public class RootProfilerData {

    private final Stopwatch mPreExecution;
    private final Stopwatch mExecution;
    private final Stopwatch mResultsEncoding;
    private long mResultNum = 0;
    private Throwable mError = null;

    public RootProfilerData() {
        mPreExecution = Stopwatch.createUnstarted();
        mExecution = Stopwatch.createUnstarted();
        mResultsEncoding = Stopwatch.createUnstarted();
    }

    void startPreExecution() {
        // Stopwatch.start throws if already running; elapsed time accumulates across start/stop
        // cycles.
        mPreExecution.start();
    }

    void stopPreExecution() {
        // Guarded so stopping twice, or without a start, is harmless.
        if (mPreExecution.isRunning()) {
            mPreExecution.stop();
        }
    }

    void startExecution() {
        mExecution.start();
    }

    void stopExecution() {
        if (mExecution.isRunning()) {
            mExecution.stop();
        }
    }

    public void startResultsEncoding() {
        mResultsEncoding.start();
    }

    public void stopResultsEncoding() {
        // Unguarded, unlike the other stops, so it must follow a matching start. Repeated
        // start/stop pairs make this a cumulative time.
        mResultsEncoding.stop();
    }

    void incResults() {
        mResultNum++;
    }

    void setError(final Throwable e) {
        // The first error stays primary and later ones are attached as suppressed. Passing the
        // same throwable again throws, since self-suppression is not allowed.
        if (mError == null) {
            mError = e;
        }
        else {
            mError.addSuppressed(e);
        }
    }

    /**
     * Return the wall execution time for the query.
     *
     * @return The wall execution time for the query.
     */
    public long getExecutionTime(final TimeUnit unit) {
        return mExecution.elapsed(unit);
    }

    /**
     * Return the pre-execution wall time for the query.
     *
     * @param unit The time unit of the result
     * @return The pre-execution wall time for the query.
     */
    public long getPreExecutionTime(final TimeUnit unit) {
        return mPreExecution.elapsed(unit);
    }

    /**
     * Return the cumulative time spent translating results to their encoded form.
     *
     * @return The cumulative time spent translating results to their encoded form.
     */
    public long getResultDecodingTime(final TimeUnit unit) {
        return mResultsEncoding.elapsed(unit);
    }

    /**
     * Return the number of results returned for the query.
     *
     * @return The number of results returned for the query.
     */
    public long getResultCount() {
        return mResultNum;
    }

    /**
     * Return the error/throwable encountered during the query's evaluation.
     *
     * @return The error/throwable encountered during the query's evaluation.
     */
    public Throwable getError() {
        return mError;
    }
}
