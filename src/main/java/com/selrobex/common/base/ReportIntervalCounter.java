/*
 * Counts events, possibly from several threads, and tells the caller on each increment whether a
 * multiple of the interval was crossed, so it can report once per interval. It also measures the
 * milliseconds since it was created.
 */
package com.selrobex.common.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts events and tells, on each increment, whether another interval of the given number of events was passed (so
 * that progress is reported once per interval); it also measures the time since it was created.
 */
public class ReportIntervalCounter {

    private final long mInterval;

    private final AtomicLong mCount = new AtomicLong();

    private final long mStartTime = System.currentTimeMillis();

    public ReportIntervalCounter(final long theInterval) {
        mInterval = Math.max(1, theInterval);
    }

    public boolean increment() {
        return increment(1);
    }

    /**
     * Adds to the count.
     *
     * @return whether the count passed a multiple of the interval
     */
    public boolean increment(final int theDelta) {
        final long aNew = mCount.addAndGet(theDelta);
        // Compares the interval buckets before and after the add. With an interval of 100, going
        // from 95 to 105 gives 0 against 1, so the result is true; going from 100 to 104 stays in
        // bucket 1, so it is false.
        return (aNew - theDelta) / mInterval != aNew / mInterval;
    }

    public long getCount() {
        return mCount.get();
    }

    /**
     * Returns the time since the creation of this counter, in ms.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }
}
