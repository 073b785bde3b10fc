/*
 * Adapts Calcite's Redshift dialect for the Vega layer. The parser lower-cases both quoted and
 * unquoted identifiers. When the standard metadata gives no row count, the count comes from
 * SVV_TABLE_INFO. The default schema is fixed to "public", and the default catalog falls back to
 * the driver's first catalog. For SQL generation, YEAR reuses the PostgreSQL DATE_PART form and
 * OVER goes through the shared window unparser. Concat operands of postfix operators are
 * parenthesised, and SELECTs are transformed with a variant that avoids empty grouping sets. The
 * dialect declares RANGE windows unsupported and requires a frame with ORDER BY.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.RelToSqlUtil;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.RedshiftSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaRedshiftDialect extends RedshiftSqlDialect implements VegaSqlDialect {

    /**
     * One helper per dialect instance, used only when the standard metadata gives no row count.
     */
    private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();


    public VegaRedshiftDialect(final SqlDialect.Context context) {
        // Unlike the Oracle and PostgreSQL dialects, the context is passed on without overriding
        // the identifier quote.
        super(context);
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
    public boolean supportsQueryCancellation() {
        return true;
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Quoted casing is TO_LOWER, unlike PostgreSQL's UNCHANGED, so "Table_Name" and table_name
        // resolve to the same name.
        return SqlParser.configBuilder()
                        .setCaseSensitive(false)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setQuotedCasing(Casing.TO_LOWER)
                        .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName, LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
        JdbcTableIndexInfo indexInfo = VegaSqlDialect.super.getTableIndexInfo(connection, catalogName, schemaName, tableName, columns);
        if (indexInfo.getRowCount() == null) {
            String metadataTable = "SVV_TABLE_INFO";
            // tbl_rows is filtered by database, schema and table, so catalogName takes part in the
            // match; the column names are quoted in the query.
            indexInfo.setRowCount(mRowCountFromSystemTable.getRowCount(connection, metadataTable,
                                                                       "SELECT tbl_rows FROM " + metadataTable + " WHERE \"database\" = ? AND \"schema\" = ? AND \"table\" = ?",
                                                                       catalogName,
                                                                       schemaName,
                                                                       tableName));
        }
        return indexInfo;
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties options) {
        // The connection and options are ignored; the schema is always "public".
        return "public";
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.REDSHIFT;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // The order of checks decides precedence: YEAR and OVER are handled before the concat
        // test, and SELECT only after it.
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            VegaPostgresqlDialect.unparseYear(writer, call, leftPrec, rightPrec);
        } else if (call.getOperator() == SqlStdOperatorTable.OVER) {
            new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
        } else if (RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorTest(call)) {
            // Matched calls are written by RelToSqlUtil, which adds parentheses around a concat
            // operand of a postfix operator.
            RelToSqlUtil.addParenthesisToConcatOperandOfPostfixOperatorUnparse(writer, call);
        } else if (call.getKind() == SqlKind.SELECT) {
            // SELECTs are rewritten with the transformer variant for engines without empty
            // grouping set support before Calcite writes them.
            super.unparseCall(writer, ConstantGroupByTransformer.noEmptyGroupingSetSupport().transform((SqlSelect)call), leftPrec, rightPrec);
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public boolean supportsRange() {
        // Reported unsupported so that Calcite avoids RANGE window frames for this platform.
        return false;
    }

    @Override
    public boolean requiresWindowFrameForOrderBy() {
        return true;
    }

    @Override
    public String getDefaultCatalog(Connection conn, Properties options) throws SQLException {
        String catalog = VegaSqlDialect.super.getDefaultCatalog(conn, options);
        if ("".equals(catalog)) {
            // No catalog set on the connection: fall back to the first catalog the driver reports
            try (ResultSet catalogs = conn.getMetaData().getCatalogs()) {
                // Only the first reported catalog is used; with none, the empty string is returned
                // unchanged.
                if (catalogs.next()) {
                    catalog = catalogs.getString("TABLE_CAT");
                }
            }
        }
        return catalog;
    }
}
