/*
 * Measurers run against one open database connection on every scheduled metrics update.
 */
package com.drasator.metrics;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.drasator.db.DatabaseConnection;

public interface PeriodicDatabaseMeasurer extends Measurer {

    public abstract void measure(MetricRegistry theRegistry, DatabaseConnection theConn);
}
