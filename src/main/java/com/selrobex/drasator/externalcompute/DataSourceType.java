package com.selrobex.drasator.externalcompute;

/**
 * supported data sources
 */
public enum DataSourceType {
    /**
     * Each value names a source kind; JobConstants holds a loader main class for each of JDBC, CSV
     * and Spark.
     */
    JDBC, SPARK, CSV
}
