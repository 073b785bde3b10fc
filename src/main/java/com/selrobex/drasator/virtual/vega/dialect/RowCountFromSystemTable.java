/*
 * Reads a table's row count by running a caller-supplied query over JDBC against a metadata table,
 * returning NaN when the query fails or returns no row. The identifiers fill the query's
 * placeholders in order and also name the table in the warning, which each instance logs at most
 * once, on its first failure.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;

class RowCountFromSystemTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RowCountFromSystemTable.class);
    /**
     * Set after the first failure, so later errors from this instance are dropped silently.
     */
    private boolean haveWarnedAboutDbaTablesError = false;


    double getRowCount(Connection connection, String metadataTable, String sql, String ... identifiers) {
        try {
            try(PreparedStatement statement = connection.prepareStatement(sql)) {
                // JDBC parameters are 1-based, so identifiers[0] binds the first placeholder.
                for (int i = 0; i < identifiers.length; i++) {
                    statement.setString(i + 1, identifiers[i]);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    // Only the first column of the first row is read; an empty result falls
                    // through to NaN.
                    if (rs.next()) {
                        long rowCount = rs.getLong(1);
                        return rowCount;
                    }
                }
            }
        } catch (SQLException e) {
            // Ignore the error and warn only once per instance
            if (!haveWarnedAboutDbaTablesError) {
                // skipNulls drops null parts, so the identifiers (null, "T") are logged as T.
                String qualifiedName = Joiner.on(".").skipNulls().join(identifiers);
                LOGGER.warn("Error querying " + metadataTable + " statistics table for table " + qualifiedName, e);
                haveWarnedAboutDbaTablesError = true;
            }
        }
        return Double.NaN;
    }
}
