/*
 * Adapts Calcite's MySQL dialect to the engine's needs. String literals get backslash escaping,
 * LENGTH is written as CHAR_LENGTH, and CONCAT and window calls go to shared helpers. Tables are
 * addressed by a single name part, and row counts come from INFORMATION_SCHEMA when it can be
 * read. JDBC statements are set up so that result sets stream. The major version from the Context
 * decides whether window functions and recursive CTEs are enabled; toRdf writes it out and
 * Loader.contextFromRdf reads it back.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.calcite.config.Lex;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Dialect for MySQL
 * </p>
 *
 */
public class VegaMysqlDialect
        extends MysqlSqlDialect
        implements VegaSqlDialect {

    /**
     * Major version 8 or above enables recursive CTEs; version 7 does not.
     */
    private static final int EARLIEST_MAJOR_VERSION_SUPPORTING_RECURSIVE_CTE = 8;

    public static final DatabasePlatform DB = DatabasePlatform.MYSQL;

    private final int mMajorVersion;

    public VegaMysqlDialect(final Context context) {
        // The platform quote character replaces the context's identifier quote before Calcite's
        // constructor sees it.
        super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
        mMajorVersion = context.databaseMajorVersion();
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public final SqlNode getCastSpec(final RelDataType theType) {
        // Marked final so that subclasses cannot change cast rendering; it only delegates to
        // Calcite's MySQL cast.
        return super.getCastSpec(theType);
    }

    @Override
    public void quoteStringLiteral(StringBuilder theBuf, String theCharsetName, String theVal) {
        theBuf.append(literalQuoteString);
        // Backslashes are doubled before quotes are escaped, so any backslash that the quote
        // escape adds is not doubled again; for example, a\b becomes 'a\\b'.
        theBuf.append(theVal.replace("\\", "\\\\").replace(literalEndQuoteString, literalEscapedQuote));
        theBuf.append(literalEndQuoteString);
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(final Connection theConnection, final String theCatalog, final String theSchema, final String theTableName, final LinkedHashMap<String, ColumnMetadata> theColumnInfo) throws SQLException {
        // The generic JDBC metadata comes first, and only its row count may then be replaced.
        final JdbcTableIndexInfo info = VegaSqlDialect.super.getTableIndexInfo(theConnection, theCatalog, theSchema, theTableName, theColumnInfo);
        try (final PreparedStatement ps = theConnection.prepareStatement("SELECT table_rows FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = ? AND table_name = ?")) {
            // MySQL databases may arrive as catalog or as schema, so the catalog is used when the
            // schema is null.
            ps.setString(1, theSchema == null ? theCatalog : theSchema);
            ps.setString(2, theTableName);

            try (ResultSet rs = ps.executeQuery()) {
                // If INFORMATION_SCHEMA has no row for the table, the row count from the JDBC
                // metadata stays.
                if (rs.next()) {
                    info.setRowCount((double) rs.getLong(1));
                }
            }
        } catch (final Exception e) {
            // Any failure in the lookup is logged at info level and never propagated, and the
            // JDBC-based info is returned as is.
            VegaSqlDialect.LOGGER.info("could not retrieve table_rows from information schema, falling back to JDBC metadata estimations", e);
        }

        return info;
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        return SqlParser.configBuilder()
                .setLex(Lex.MYSQL);
    }

    @Override
    public Set<Statement> toRdf(final IRI name) {
        return Sets.union(
                VegaSqlDialect.super.toRdf(name),
                Collections.singleton(Values.statement(name, VegaSqlDialect.Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion)))
        );
    }

    @Override
    public java.sql.Statement createJdbcStatement(final Connection theConn) throws SQLException {
        // streaming of result sets in MySQL needs a forward-only, read-only statement
        // with a fetch size of Integer.MIN_VALUE
        final java.sql.Statement stmt = theConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                                       ResultSet.CONCUR_READ_ONLY);
        // The MySQL driver streams rows only when the fetch size is Integer.MIN_VALUE and the
        // statement is forward-only and read-only; otherwise it buffers the whole result.
        stmt.setFetchSize( Integer.MIN_VALUE );
        return stmt;
    }

    @Override
    public void unparseCall(final SqlWriter theWriter,
                            final SqlCall theCall,
                            final int theI,
                            final int theRightPrec) {
        // Dispatch compares operators by identity; anything not matched here goes to Calcite's
        // MySQL dialect.
        if (theCall.getOperator() == (VegaSqlOperatorTable.LENGTH)) {
            unparseLength(theWriter, theCall, theI, theRightPrec);
        }
        else if (theCall.getOperator() == SqlStdOperatorTable.CONCAT) {
            // CONCAT is written with the shared pipes helper of VegaSqlDialect.
            VegaSqlDialect.unparsePipesAsConcat(theWriter, theCall, theI, theRightPrec);
        }
        else if (theCall.getOperator() == SqlStdOperatorTable.OVER) {
            // Window calls go to WindowFunctionUnparser with this dialect.
            new WindowFunctionUnparser(this).unparseOver(theWriter, theCall, theI, theRightPrec);
        }
        else {
            super.unparseCall(theWriter, theCall, theI, theRightPrec);
        }
    }

    /**
     * For example, major version 5 gives false and 8 gives true.
     */
    @Override
    public boolean supportsWindowFunctions() {
        // Window Functions are only supported in versions 8+
        return mMajorVersion >= 8;
    }

    public void unparseLength(final SqlWriter writer,
            final SqlCall call,
            final int leftPrec,
            final int rightPrec) {
        // CHAR_LENGTH counts characters, not bytes, so multi-byte text gets the same length as on
        // other platforms.
        writer.print("CHAR_LENGTH");
        SqlWriter.Frame frame = writer.startList("(", ")");
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    @Override
    public List<String> getIdentifierForTable(final RelOptTable theTable) {
        // Keeps only the second part of the qualified name, for example [shop, orders] becomes
        // [orders]; the name must have at least two parts.
        return Lists.newArrayList(theTable.getQualifiedName().get(1));
    }

    @Override
    public int defaultLimitToUseWithOffset() {
        // MySQL needs a LIMIT with OFFSET, so use the largest possible value
        return Integer.MAX_VALUE;
    }

    // ******************************
    // feature definition
    // ******************************

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }

    @Override
    public boolean supportsSchema() {
        //This means MySQL DB calls are issued in the format "<TABLE_NAME>" instead of "<SCHEMA>"."<TABLE_NAME>"
        return false; }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }

    @Override
    public boolean supportsRecursiveCte() {
        // The version check matches EARLIEST_MAJOR_VERSION_SUPPORTING_RECURSIVE_CTE.
        return mMajorVersion >= EARLIEST_MAJOR_VERSION_SUPPORTING_RECURSIVE_CTE;
    }

    @Override
    public boolean supportMultiColumnIndexCardinality() {
        // MySQL "cardinality", or column-cardinality as we have in the db.DBTable metadata, really
        //  means "index tree branch factor" which is a better name and also how they label the field in the "show index" output.
        // There can be only ONE cardinality value specified per index, so multi column indexes
        // use the LAST column's cardinality
        return true;
    }

    static class Loader extends VegaSqlDialect.Loader {

        @Override
        public Context contextFromRdf(final IRI name, final StatementsIndex graph) {
            // Reads the major version that toRdf wrote and adds it to the context rebuilt by the
            // base loader.
            final int majorVersion = Literal.intValue(graph.lookupLiteral(name, VegaSqlDialect.Vocab.DATABASE_MAJOR_VERSION));
            return super.contextFromRdf(name, graph).withDatabaseMajorVersion(majorVersion);
        }
    }
}
