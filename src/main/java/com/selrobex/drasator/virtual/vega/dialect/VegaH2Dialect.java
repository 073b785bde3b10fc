/*
 * Adapts Calcite's H2 dialect for the Vega layer. It sets identifier quoting from the platform
 * entry, turns off window functions and reports a fixed upper-cased default schema. It also adds
 * H2's own row count estimate to the shared table index info.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.H2SqlDialect;

/**
 * An extension of Calcite's {@link org.apache.calcite.sql.dialect.H2SqlDialect}.
 */
public class VegaH2Dialect extends H2SqlDialect implements VegaSqlDialect {

    public static final DatabasePlatform DB = DatabasePlatform.H2;

    public VegaH2Dialect(final SqlDialect.Context context) {
        // The context is rebuilt with the platform's identifier quote before reaching the
        // superclass, so identifiers the parent unparses use that quote.
        super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
    }

    @Override
    public boolean supportsWindowFunctions() {
        return false;
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public String getDefaultSchema(final Connection conn, final Properties options) {
        // The schema name is fixed; neither the connection nor the options are consulted.
        return "PUBLIC";
    }

    @Override
    public SqlNode getCastSpec(final RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
        buf.append(literalQuoteString);
        // Only occurrences of the end quote are escaped and all other characters pass through
        // unchanged; with a doubled quote as the escape, it's becomes 'it''s'.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(final Connection conn,
                                                final String catalog,
                                                final String schema,
                                                final String table,
                                                final LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
        // Starts from the interface's generic index info, so only the row count may be replaced
        // here and everything else stays as the default lookup produced it.
        final JdbcTableIndexInfo indexInfo = VegaSqlDialect.super.getTableIndexInfo(conn, catalog, schema, table, columns);

        try (PreparedStatement stmt = conn.prepareStatement("SELECT row_count_estimate FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = ? AND table_name = ?")) {
            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet tableRows = stmt.executeQuery()) {
                // If no row matches the exact schema and table names, the default row count is
                // kept; a NULL estimate reads as 0 through getLong.
                if (tableRows.next()) {
                    indexInfo.setRowCount((double) tableRows.getLong(1));
                }
            }
        }

        return indexInfo;
    }

    @Override
    public boolean supportsRecursiveCte() {
        return true;
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public List<String> getCancellationMessages() {
        // A new list is built on each call, so callers may modify it freely.
        List<String> aMessages = new ArrayList<String>();

        aMessages.add("Statement was canceled or the session timed out");

        return aMessages;
    }
}
