/*
 * Measurers for instance-wide metrics, run once per update after all databases.
 */
package com.drasator.metrics;

import com.codahale.metrics.MetricRegistry;

public interface PeriodicInstanceMeasurer extends Measurer {

    public abstract void measure(MetricRegistry theRegistry);
}
