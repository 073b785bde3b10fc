/*
 * Uses Calcite's base dialect with the given context unchanged. It tags the dialect as the Simba
 * Salesforce platform and turns off only foreign-key support.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;

/**
 * Salesforce through the Simba driver, which takes plain SQL-92 over the Salesforce objects. The
 * objects declare no foreign keys to the driver.
 */
public class VegaSalesforceDialect extends SqlDialect implements VegaSqlDialect {

    public VegaSalesforceDialect(final SqlDialect.Context theContext) {
        super(theContext);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.SALESFORCE_SIMBA;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }
}
