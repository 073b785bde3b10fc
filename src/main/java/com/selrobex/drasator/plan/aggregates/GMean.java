/*
 * Geometric mean aggregate. The summary-statistics base collects the numbers, and
 * SummaryStatistics.getGeometricMean supplies the result.
 */
package com.selrobex.drasator.plan.aggregates;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Computes the geometric mean of the values (numeric literals) of a group.
 */
public class GMean extends SummaryStatisticsAggregate {

    public GMean() {
        super("gmean", SummaryStatistics::getGeometricMean);
    }

    private GMean(final GMean other) {
        super(other);
    }

    @Override
    public String getDescription() {
        return "Computes the geometric mean";
    }

    public GMean copy() {
        return new GMean(this);
    }
}
