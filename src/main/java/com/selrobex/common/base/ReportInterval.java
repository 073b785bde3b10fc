/*
 * Reports true for counts that are positive multiples of the interval; intervals below 1 are
 * clamped to 1.
 */
package com.selrobex.common.base;

/**
 * Tells whether a count is at a multiple of a reporting interval.
 */
public class ReportInterval {

    private final long mInterval;

    public ReportInterval(final long theInterval) {
        mInterval = Math.max(1, theInterval);
    }

    public boolean isReport(final long theCount) {
        return theCount > 0 && theCount % mInterval == 0;
    }
}
