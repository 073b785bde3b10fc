/*
 * Standard deviation aggregate that gives the base class its name and the getter that reads the
 * result from the collected SummaryStatistics.
 */
package com.selrobex.drasator.plan.aggregates;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Computes the standard deviation of the values (numeric literals) of a group.
 */
public class StdDev extends SummaryStatisticsAggregate {

    public StdDev() {
        super("stddev", SummaryStatistics::getStandardDeviation);
    }

    /**
     * Used by copy so the copy is built from this instance's state through the base class.
     */
    private StdDev(final StdDev other) {
        super(other);
    }

    @Override
    public String getDescription() {
        return "Computes the standard deviation";
    }

    public StdDev copy() {
        return new StdDev(this);
    }
}
