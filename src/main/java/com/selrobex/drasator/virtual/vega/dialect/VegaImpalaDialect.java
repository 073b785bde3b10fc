/*
 * Describes Impala by extending Calcite's Hive dialect. It reports the Impala platform, says its
 * tables declare no keys, and changes only how string literals are quoted.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.HiveSqlDialect;

/**
 * Apache Impala, whose SQL is Hive's. Its tables declare no primary or foreign keys.
 */
public class VegaImpalaDialect extends HiveSqlDialect implements VegaSqlDialect {

    public VegaImpalaDialect(final SqlDialect.Context theContext) {
        super(theContext);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.IMPALA;
    }

    /**
     * For example, the value a\b reaches the parent's quoting as a\\b, because backslashes are
     * doubled before the parent adds the quotes.
     */
    @Override
    public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
        // Impala, like Hive, reads a backslash in a literal as an escape, so it is doubled first.
        super.quoteStringLiteral(buf, charsetName, val.replace("\\", "\\\\"));
    }

    @Override
    public boolean supportsPrimaryKeys() {
        return false;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }
}
