/*
 * Accumulates time across start and stop pairs: start records the wall-clock start, stop adds the
 * interval to the total and counts it, and getTotal adds the running interval on top. check
 * compares the current interval with the timeout, then walks up the parent chain so a child also
 * fails on its parent's limit. Fields are read and written under the timer's own lock.
 */
package com.selrobex.common.timer;

import java.util.concurrent.CancellationException;

/**
 * Measures the time spent in a task over one or more start/stop intervals and checks it against an optional timeout.
 * A timer with a parent counts against the parent's timeout too.
 */
public class Timer {

    private final String mName;

    private final Timer mParent;

    /** the time the current interval started, or 0 if the timer is not running */
    private long mStartTime = 0;

    /** the total time of the finished intervals */
    private long mTotal = 0;

    /** the time of the last finished interval */
    private long mLast = 0;

    /**
     * Number of finished intervals; toString shows it only when it is above 1.
     */
    private int mCount = 0;

    /** the timeout in ms, 0 for none */
    private long mTimeout = 0;

    public Timer() {
        this("");
    }

    public Timer(final String theName) {
        this(theName, null);
    }

    public Timer(final String theName, final Timer theParent) {
        mName = theName;
        mParent = theParent;
    }

    public String getName() {
        return mName;
    }

    /**
     * Starts a new interval; starting a running timer does nothing.
     */
    public synchronized void start() {
        if (mStartTime == 0) {
            // Zero marks a stopped timer, which relies on the clock never reading 0.
            mStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops the current interval, adding it to the total.
     *
     * @return the length of the interval in ms, 0 if the timer was not running
     */
    public synchronized long stop() {
        if (mStartTime == 0) {
            return 0;
        }
        // E.g. started at 1000 and stopped at 1250 gives 250, added to the total.
        mLast = System.currentTimeMillis() - mStartTime;
        mTotal += mLast;
        mCount++;
        mStartTime = 0;
        return mLast;
    }

    /**
     * Clears the total and starts a new interval.
     */
    public synchronized void restart() {
        // Reset comes first, so a running interval is dropped rather than added, and start then
        // sees a zero start time and begins anew.
        reset();
        start();
    }

    /**
     * Stops the timer and clears its total.
     */
    public synchronized void reset() {
        mStartTime = 0;
        mTotal = 0;
        mLast = 0;
        mCount = 0;
    }

    public synchronized boolean isStarted() {
        return mStartTime != 0;
    }

    /**
     * Returns the time of the current interval, 0 if the timer is not running.
     */
    public synchronized long getElapsed() {
        return mStartTime == 0 ? 0 : System.currentTimeMillis() - mStartTime;
    }

    /**
     * Returns the total time of all intervals, the running one included.
     */
    public synchronized long getTotal() {
        return mTotal + getElapsed();
    }

    /**
     * Returns the time of the last finished interval.
     */
    public synchronized long getLast() {
        return mLast;
    }

    public synchronized int getCount() {
        return mCount;
    }

    public synchronized long getTimeout() {
        return mTimeout;
    }

    /**
     * Sets the timeout in ms; 0 means no timeout.
     */
    public synchronized void setTimeout(final long theTimeout) {
        mTimeout = theTimeout;
    }

    /**
     * Throws a {@link CancellationException} if the running time of this timer, or of its parent, is over its timeout.
     */
    public void check() {
        // Only the current interval counts against the timeout, not the total, and a stopped timer
        // passes its own check; e.g. with a 1000 ms timeout and 1500 ms elapsed it throws "Timeout
        // of load: 00:00:01.500 > 00:00:01.000".
        final long aTimeout = getTimeout();
        final long aElapsed = getElapsed();
        if (aTimeout > 0 && aElapsed > aTimeout) {
            throw new CancellationException("Timeout" + (mName.isEmpty() ? "" : " of " + mName) + ": "
                                            + DurationFormat.LONG.format(aElapsed) + " > "
                                            + DurationFormat.LONG.format(aTimeout));
        }
        // The parent's check runs even when this timer passes, and it only fires if the parent
        // itself is running.
        if (mParent != null) {
            mParent.check();
        }
    }

    /**
     * Returns the total time formatted with {@link DurationFormat#LONG}.
     */
    public String format() {
        return DurationFormat.LONG.format(getTotal());
    }

    @Override
    public String toString() {
        return (mName.isEmpty() ? "" : mName + ": ") + format() + (mCount > 1 ? " (" + mCount + " times)" : "");
    }
}
