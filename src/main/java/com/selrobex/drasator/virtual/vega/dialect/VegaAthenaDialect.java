/*
 * Describes Athena to Calcite by reusing the Presto dialect unchanged. It adds the platform tag
 * and the key-support flags that VegaSqlDialect asks for.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.PrestoSqlDialect;

/**
 * Amazon Athena, whose SQL is Presto's. Its tables declare no primary or foreign keys.
 */
public class VegaAthenaDialect extends PrestoSqlDialect implements VegaSqlDialect {

    public VegaAthenaDialect(final SqlDialect.Context theContext) {
        super(theContext);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.ATHENA;
    }

    /**
     * Both key flags are false, so no primary or foreign keys are reported for Athena tables.
     */
    @Override
    public boolean supportsPrimaryKeys() {
        return false;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }
}
