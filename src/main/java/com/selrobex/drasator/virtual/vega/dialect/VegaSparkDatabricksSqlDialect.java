/*
 * Specialises the Spark SQL dialect for Databricks: it reports the SPARKSQL_DATABRICKS platform
 * and declares OFFSET supported, inheriting all other behaviour from VegaSparkSqlDialect.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;

public class VegaSparkDatabricksSqlDialect extends VegaSparkSqlDialect {

    public static final DatabasePlatform DB = DatabasePlatform.SPARKSQL_DATABRICKS;

    public VegaSparkDatabricksSqlDialect(final SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }
    
    @Override
    public boolean supportsOffset() {
        return true;
    }
}
