/*
 * Adapts Calcite's PostgreSQL dialect for the Vega layer. The parser is configured to lower-case
 * unquoted identifiers. Index, sequence and type entries are skipped during table discovery. When
 * the standard metadata gives no row count, the count comes from pg_stat_user_tables. For SQL
 * generation, YEAR becomes DATE_PART and SELECT nodes pass through ConstantGroupByTransformer
 * first. Statements are created with autocommit off, forward-only and read-only. Timestamps are
 * rebuilt from the server's text form, and one cancellation message is reported for recognising
 * cancelled queries.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaPostgresqlDialect extends PostgresqlSqlDialect implements VegaSqlDialect {

    public static final DatabasePlatform DB = DatabasePlatform.POSTGRESQL;
    /**
     * One helper per dialect instance, used only when the standard metadata gives no row count.
     */
    private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();

    public VegaPostgresqlDialect(SqlDialect.Context context) {
        super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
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

    /*
     Unquoted identifiers are lower-cased and quoted ones are left unchanged, so parsing table_name
     matches Table_Name and TABLE_NAME.
     */
    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        return SqlParser.configBuilder()
                        .setCaseSensitive(false)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public boolean supportsNullCollation() {
        return true;
    }

    @Override
    public boolean supportsRecursiveCte() {
        return true;
    }

    @Override
    public boolean ignoreTable(final String tableTypeName, final String tableName) {
        // tableTypeName must not be null, since switching on a null String throws
        // NullPointerException.
        switch (tableTypeName) {
            case "INDEX":
            case "SEQUENCE":
            case "TYPE":
                return true;
            default:
                // All other table types use the shared rule, which also receives the table name.
                return VegaSqlDialect.super.ignoreTable(tableTypeName, tableName);
        }
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName, LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
        // The system table is only queried when the generic lookup left the row count null, so a
        // count from the standard metadata is never replaced.
        JdbcTableIndexInfo indexInfo = VegaSqlDialect.super.getTableIndexInfo(connection, catalogName, schemaName, tableName, columns);
        if (indexInfo.getRowCount() == null) {
            String metadataTable = "pg_stat_user_tables";
            // n_live_tup is PostgreSQL's estimate of live rows, so the count is approximate;
            // schema and table are bound as parameters exactly as given.
            indexInfo.setRowCount(mRowCountFromSystemTable.getRowCount(connection, metadataTable,
                                                                       "SELECT n_live_tup FROM " + metadataTable + " WHERE \"schemaname\" = ? AND \"relname\" = ?",
                                                                       schemaName,
                                                                       tableName));
        }
        return indexInfo;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            unparseYear(writer, call, leftPrec, rightPrec);
        }
        else if (call.getKind() == SqlKind.SELECT) {
            // The transformed SELECT, not the original call, is what Calcite writes; Redshift uses
            // the noEmptyGroupingSetSupport variant of the same transformer instead.
            super.unparseCall(writer, ConstantGroupByTransformer._default().transform((SqlSelect)call), leftPrec, rightPrec);  
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public Statement createJdbcStatement(final Connection conn) throws SQLException {
        // The PostgreSQL driver only fetches rows in batches through a cursor when autocommit is
        // off and the result set is forward-only; otherwise the whole result is loaded at once.
        conn.setAutoCommit(false);
        return conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                    ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Writes DATE_PART('year', <operand>); the precedences are unused. Redshift reuses this
     * method.
     */
    public static void unparseYear(SqlWriter writer, final SqlCall call, final int leftPrec, final int rightPrec) {
        writer.print("DATE_PART");
        final SqlWriter.Frame frame = writer.startList("(", ")");
        writer.print("'year', ");
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    @Override
    public Literal getDateTimeStamp(RelResult theRs, int colOffset) throws SQLException {
        // Turns the server's text form into xsd:dateTimeStamp. The first space becomes T, and a
        // trailing sign with two digits is read as an hour offset, so "2019-04-04 11:13:22+05" becomes
        // "2019-04-04T11:13:22+05:00".
        String theStr = theRs.getString(colOffset);
        // Only an offset of exactly two digits at the end is extended, so an offset such as +05:30
        // is left as it is.
        return Values.literal(theStr.replaceFirst(" ", "T").replaceAll("([+-]\\d{2})$", "$1:00"),
                              Datatype.DATETIMESTAMP);
    }

    @Override
    public List<String> getCancellationMessages() {
        // A new list is built on each call, so callers may modify it.
        List<String> aMessages = new ArrayList<String>();
        aMessages.add("canceling statement due to user request");
        return aMessages;
    }

}
