/*
 * Computes the variance of the aggregated values by passing SummaryStatistics::getVariance to the
 * shared Commons Math statistics aggregate.
 */
package com.selrobex.drasator.plan.aggregates;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Variance function based on commons math
 *
 */
public class Variance extends SummaryStatisticsAggregate {

    public Variance() {
        super("variance",SummaryStatistics::getVariance);
    }

    private Variance(final Variance other) {
        super(other);
    }

    @Override
    public String getDescription() {
        return "Computes the variance";
    }

    /**
     * The copy keeps the functor but starts with empty statistics.
     */
    public Variance copy() {
        return new Variance(this);
    }

}
