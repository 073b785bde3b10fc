/*
 * Tailors a Calcite HANA dialect for the Vega layer. Unparsing sends concatenation-with-postfix,
 * OVER and SUBSTRING calls to shared helpers, and parsing upper-cases unquoted names. Metadata
 * comes from HANA system views: unique-key columns from SYS.CONSTRAINTS plus a row count fetched
 * through the shared RowCountFromSystemTable helper. The default schema is read from the live
 * session instead of being a constant.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.RelToSqlUtil;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaHanaDialect extends HanaSqlDialect implements VegaSqlDialect {

    /**
     * Created once per dialect instance and reused for every index lookup made through it.
     */
    private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();

    public VegaHanaDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.HANA;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public void unparseCall(final SqlWriter writer, final SqlCall call, final int leftPrec, final int rightPrec) {
        // The first matching branch wins, so a call that passes the parenthesis test never reaches
        // the OVER or SUBSTRING handling.
        if (RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorTest(call)) {
            RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorUnparse(writer, call);
        } else if (call.getOperator() == SqlStdOperatorTable.OVER) {
            // A fresh window unparser bound to this dialect is created for each OVER call.
            new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
        } else if (call.getOperator() == SqlStdOperatorTable.SUBSTRING) {
            VegaSqlDialect.unparseSubstr(writer, call, "SUBSTRING");
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
    }

    @Override
    public boolean supportsCatalog() {
        return false;
    }

    @Override
    public boolean supportsRange() {
        return false;
    }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }



    @Override
    public String getDefaultSchema(Connection conn, Properties options) throws SQLException {
        // Asks the server for the session's current schema through its one-row DUMMY table, so the
        // result follows the connection's settings; with no row, getString on the unpositioned
        // cursor throws SQLException.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select current_schema from dummy")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Unquoted identifiers fold to upper case while double-quoted ones keep their case,
        // matching isTableUpperCased; my_tab parses as MY_TAB but "my_tab" stays my_tab.
        return SqlParser.configBuilder().setUnquotedCasing(Casing.TO_UPPER).setQuotedCasing(Casing.UNCHANGED).setQuoting(Quoting.DOUBLE_QUOTE)
                        .setCaseSensitive(false);
    }

    @Override
    public int defaultLimitToUseWithOffset() {
        // The largest int serves as the limit when only an offset is given, so an OFFSET-only
        // query is effectively unbounded.
        return Integer.MAX_VALUE;
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(final Connection connection,
                                                final String catalogName,
                                                final String schemaName,
                                                final String tableName,
                                                final LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {

        // Columns of each unique key constraint, grouped by constraint name
        final Map<String, Set<String>> indexCols = new HashMap<String, Set<String>>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT CONSTRAINT_NAME,COLUMN_NAME,IS_UNIQUE_KEY FROM SYS.CONSTRAINTS where SCHEMA_NAME = ? AND TABLE_NAME = ?")) {

            statement.setString(1, schemaName);
            statement.setString(2, tableName);

            try (ResultSet constraintRows = statement.executeQuery()) {
                while (constraintRows.next()) {
                    // Rows for non-unique constraints are skipped, so only unique keys reach the
                    // result.
                    if (constraintRows.getBoolean("IS_UNIQUE_KEY")) {
                        String name = constraintRows.getString("CONSTRAINT_NAME");
                        // Rows of one constraint may arrive in any order. The HashSet drops
                        // repeats and keeps no column order, so rows (PK1,A), (PK1,B), (UQ1,C)
                        // give {A,B} and {C}.
                        Set<String> cols = indexCols.computeIfAbsent(name, k -> new HashSet<String>());
                        cols.add(constraintRows.getString("COLUMN_NAME"));
                    }
                }
            }
        }

        final String metadataTable = "SYS.M_TABLES";

        // RECORD_COUNT is read for the same schema and table; the system table name is passed to
        // the helper alongside the query that uses it.
        Double rowCount = mRowCountFromSystemTable.getRowCount(
                connection,
                metadataTable,
                "SELECT RECORD_COUNT FROM " + metadataTable + " WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?",
                schemaName,
                tableName);
        // The info is built from scratch here rather than from the interface default, so the
        // unique-key sets above are the only key information returned.
        return new JdbcTableIndexInfo(rowCount, indexCols.values());
    }

    @Override
    public List<String> getCancellationMessages() {
        List<String> aMessages = new ArrayList<>();

        aMessages.add("current operation cancelled by request");

        return aMessages;
    }
}
