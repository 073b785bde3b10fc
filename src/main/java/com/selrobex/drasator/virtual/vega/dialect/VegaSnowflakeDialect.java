/*
 * Adapts Calcite's Snowflake dialect for the Vega layer. Tables are treated as upper-cased, the
 * default schema is PUBLIC, and missing row counts come from INFORMATION_SCHEMA.TABLES. OVER,
 * TRIM, SUBSTRING and LIMIT/OFFSET are written in custom forms, and timestamp literals are
 * stripped of trailing fractional zeros. Cancellation works in two steps. getCancellationHandle
 * gives each statement a fresh ResultSetCancellationHandle. cancelQuery then takes the result set
 * from that handle and, if there is one, cancels the query by its id through system$cancel_query.
 * Otherwise, or on failure, it falls back to Statement.cancel.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.calcite.TrimUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsRelExecutor;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Properties;

import net.snowflake.client.jdbc.SnowflakeResultSet;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SnowflakeSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

public class VegaSnowflakeDialect
    extends SnowflakeSqlDialect
    implements VegaSqlDialect
{

    protected static final Logger LOGGER =
        LoggerFactory.getLogger(VegaSnowflakeDialect.class);

    /**
     * One helper per dialect instance, used only when the standard metadata gives no row count.
     */
    private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();

    public VegaSnowflakeDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.SNOWFLAKE;
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties options) throws SQLException {
        String schema = conn.getSchema();
        // A connection without a current schema is treated as using PUBLIC.
        return schema == null ? "PUBLIC" : schema;
    }

    @Override
    public Object getCancellationHandle(Statement stmt) {

        // The statement is not used; cancelQuery casts its handle back to this type, so only
        // handles made here may be passed to it.
        return new RdbmsRelExecutor.ResultSetCancellationHandle();
    }

    @Override
    public boolean supportsRecursiveCte() {
        return true;
    }

    @Override
    public void cancelQuery(Statement stmt, Object cancellationHandle) {

        LOGGER.debug("Cancelling Snowflake query");
        // Returns the result set registered on the handle and marks the handle as cancelled; null
        // means execution has not yet returned a result set.
        ResultSet resultSet = ((RdbmsRelExecutor.ResultSetCancellationHandle)cancellationHandle).getResultAndSetCanceled();
        if (resultSet != null) {
            LOGGER.debug("Looking up id of Snowflake query to cancel");
            try {
                // Unwrapping to the Snowflake driver interface is what exposes the server-side
                // query id.
                SnowflakeResultSet snowflakeResultSet = resultSet.unwrap(SnowflakeResultSet.class);
                String queryID = snowflakeResultSet.getQueryID();
                if (queryID != null) {
                    LOGGER.debug("Canceling Snowflake query: " + queryID);
                    Connection connection = stmt.getConnection();
                    // The query id is bound as a parameter of the system cancel procedure.
                    PreparedStatement cancelStmt = connection.prepareStatement("call system$cancel_query(?)");
                    cancelStmt.setString(1, queryID);
                    cancelStmt.executeQuery(); // ignore result
                    // Returning here skips stmt.cancel, which runs only when there was no result
                    // set, the id was null, or the call failed.
                    return;
                }
            } catch (Exception e) {
                // fall through to the normal cancel flow
                LOGGER.debug("Exception while invoking call system$cancel_query: ", e);
            }
        } else {
            LOGGER.debug("Attempted to cancel Snowflake query before result set was returned");
        }
        // Errors are only logged, so cancelQuery does not propagate SQL or runtime exceptions from
        // either path.
        try {
            stmt.cancel();
        } catch (SQLException|RuntimeException e) {
            LOGGER.debug("Error while canceling Snowflake statement", e);
        }
    }

    @Override
    public Literal getDateTimeStamp(final RelResult theRs, final int colOffset) throws SQLException {
        // The first rewrite drops an all-zero fraction, so 11:13:22.000-05:00 becomes
        // 11:13:22-05:00. It must run first because the second rewrite keeps at least one digit
        // and would leave .0. A trailing Z is matched by neither rewrite.
        String datetimeStamp = VegaSqlDialect.super.getDateTimeStamp(theRs, colOffset)
                                  .label()
                                  .replaceAll("(\\.0*)([+-].*)$", "$2")
                                  //  e.g., rewrite 2019-04-04T11:13:22.3000-05:00 to 2019-04-04T11:13:22.3-05:00
                                  .replaceAll("(\\.\\d+?)(0*)([+-].*)$", "$1$3");
        return Values.literal(datetimeStamp, Datatype.DATETIMESTAMP);
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        // Uses the VegaSqlDialect helper for CAST target types in place of Calcite's own cast
        // spec.
        return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        // End-quotes are escaped and charsetName is ignored, so no charset prefix is written.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName, LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
        JdbcTableIndexInfo indexInfo = VegaSqlDialect.super.getTableIndexInfo(connection, catalogName, schemaName, tableName, columns);
        if (indexInfo.getRowCount() == null) {
            String metadataTable = "INFORMATION_SCHEMA.TABLES";
            // ROW_COUNT is matched on catalog, schema and table name, bound as parameters exactly
            // as given.
            indexInfo.setRowCount(mRowCountFromSystemTable.getRowCount(connection, metadataTable,
                                                                       "SELECT ROW_COUNT FROM " + metadataTable + " WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ?",
                                                                       catalogName,
                                                                       schemaName,
                                                                       tableName));
        }
        return indexInfo;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.OVER) {
            new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.TRIM) {
            // TRIM is written by the shared TrimUnparser rather than Calcite's Snowflake form.
            new TrimUnparser(true, true).unparseTrim(writer, call, leftPrec, rightPrec);
        } else if (call.getOperator() == SqlStdOperatorTable.SUBSTRING) {
            // SUBSTRING is written under the name SUBSTR through the shared VegaSqlDialect helper.
            VegaSqlDialect.unparseSubstr(writer, call, "SUBSTR");
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
        // LIMIT is always written, as NULL when only an offset is given
        Preconditions.checkArgument(fetch != null || offset != null);
        // With only an offset of 10, this writes LIMIT NULL and then OFFSET 10; with only a fetch,
        // unparseOffset writes nothing.
        unparseLimit(writer, fetch == null ? SqlLiteral.createNull(SqlParserPos.ZERO) : fetch);
        unparseOffset(writer, offset);
    }

}
