/*
 * Describes the SQL of SAP HANA to Calcite's unparser. The fixed default context quotes
 * identifiers with double quotes, folds unquoted names to upper case and sorts nulls high. The two
 * overrides drop character sets from types and page results with LIMIT and OFFSET.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.config.NullCollation;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;

/**
 * The SQL of SAP HANA (and of Exasol, which writes it alike): double-quoted identifiers stored in
 * upper case, no character sets in types, and LIMIT / OFFSET to page results.
 */
public class HanaSqlDialect extends SqlDialect {

    public static final SqlDialect.Context DEFAULT_CONTEXT = SqlDialect.EMPTY_CONTEXT
            .withDatabaseProduct(DatabaseProduct.UNKNOWN)
            .withIdentifierQuoteString("\"")
            .withUnquotedCasing(Casing.TO_UPPER)
            .withNullCollation(NullCollation.HIGH);

    public static final SqlDialect DEFAULT = new HanaSqlDialect(DEFAULT_CONTEXT);

    public HanaSqlDialect(final Context theContext) {
        super(theContext);
    }

    @Override
    public boolean supportsCharSet() {
        return false;
    }

    @Override
    public void unparseOffsetFetch(final SqlWriter theWriter, final SqlNode theOffset, final SqlNode theFetch) {
        // Calcite's helper writes LIMIT and OFFSET in place of the standard OFFSET ... FETCH
        // clauses.
        unparseFetchUsingLimit(theWriter, theOffset, theFetch);
    }
}
