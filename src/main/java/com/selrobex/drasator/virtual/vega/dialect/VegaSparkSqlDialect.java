/*
 * Adapts Calcite's Spark SQL dialect to this layer's generated SQL, metadata lookups and
 * capability checks. String literals escape backslashes and quotes with backslashes, and the
 * parser folds all identifiers to lower case. Table row counts come from one 'show table extended'
 * statement, whose text is parsed with INFO_STATISTICS_PATTERN, and no index information is
 * reported. Call unparsing sends concatenation to the shared pipe helper and TRIM to the operator
 * itself, and leaves every other call to the Spark base dialect.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SparkSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A simple SparkSQL dialect.</p>
 */
public class VegaSparkSqlDialect extends  SparkSqlDialect implements VegaSqlDialect {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaSparkSqlDialect.class);



    /**
     * Matches the whole information text, since (?s) lets .* cross line breaks, and captures the
     * row count. For text containing 'Statistics: 2048 bytes, 17 rows' followed by a newline,
     * group 1 is 17. A non-word character must follow 'rows', so text that ends exactly at 'rows'
     * does not match.
     */
    public static final Pattern INFO_STATISTICS_PATTERN = Pattern.compile("(?s).*Statistics:\\s+\\d+\\s+bytes,\\s+(\\d+)\\s+rows\\W.*");


    public static final DatabasePlatform DB = DatabasePlatform.SPARKSQL;

    public static final int BINARY_TYPE_PRECISION = 65535;
    /**
     * Create a VegaSparkSqlDialect.
     *  @param theContext     context
     */
    public VegaSparkSqlDialect(SqlDialect.Context theContext) {
        // Sets the platform's identifier quote and a backslash-quote on the context before Calcite
        // builds the dialect, so quoteStringLiteral below finds it as literalEscapedQuote.
        super(theContext.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter)
                .withLiteralEscapedQuoteString("\\'")
        );
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }


    @Override
    public void quoteStringLiteral(StringBuilder theBuf, String theCharsetName, String theVal) {
        // escape quotes using the configured backslash escape
        theBuf.append(literalQuoteString);
        // Backslashes are doubled before quotes are escaped, because in the other order the
        // backslash added for each quote would itself be doubled. For example, it's becomes
        // 'it\'s' and a\b becomes 'a\\b'.
        theBuf.append(theVal.replace("\\", "\\\\").replace(literalEndQuoteString, literalEscapedQuote));
        theBuf.append(literalEndQuoteString);
    }

    @Override
    public boolean supportsPrimaryKeys() {
        return false;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public boolean supportsNullableFields(Connection theConnection) {
        try {
            // Nullable fields are reported only when the JDBC URL contains databricks in any
            // letter case. A SQLException while reading the metadata falls through to false.
            return theConnection.getMetaData().getURL().toLowerCase().contains("databricks");
        }
        catch (SQLException e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean supportsOffset() {
        return false;
    }

    @Override
    public boolean supportsGroupingJoins() {
        return false;
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(Connection theConnection, String theCatalogName, String theSchemaName, String theTableName, LinkedHashMap<String, ColumnMetadata> theColumns) {
        // NaN marks an unknown row count and is what gets returned when the statement fails,
        // yields no row, or the text does not match.
        double anRowCount = Double.NaN;

        String aSql = showTableQuery(theCatalogName, theSchemaName, theTableName);

        try (Statement s = theConnection.createStatement()) {

            s.execute(aSql);

            try (ResultSet rs = s.getResultSet()) {

                if (rs.next()) {
                    String anInfoString = rs.getString("information");

                    Matcher m = INFO_STATISTICS_PATTERN.matcher(anInfoString);
                    if (m.matches()) {
                        anRowCount = Double.parseDouble(m.group(1));
                    }
                }

                // A second row throws, but the catch below only logs it at debug level, so a count
                // already parsed from the first row is still returned.
                if (rs.next()) {
                    throw new IllegalStateException("Multiple rows returned for " + aSql);
                }
            }
        }
        catch (Exception ex) {
            LOGGER.debug(String.format("Failed to retrieve row count for table %s.%s.%s",
                    theCatalogName, theSchemaName, theTableName),
                    ex);
        }

        // preserve the row count returned by the statistics
        // always report no indices
        return new JdbcTableIndexInfo(anRowCount, Collections.emptySet());
    }


    /**
     * Builds, for example, show table extended in cat.sch like 'orders'. With a null schema the
     * in-clause is empty and the catalog is dropped. The table name is placed inside the quotes
     * exactly as given.
     */
    private static String showTableQuery(String theCatalogName, String theSchemaName, String theTableName) {
        String aFullSchema = fullSchema(theCatalogName, theSchemaName);
        return String.format("show table extended %s like '%s'",
                aFullSchema == null? "" : "in " + aFullSchema,
                theTableName
        );
    }

    /**
     * Returns null whenever the schema is null, even if a catalog is given; otherwise it returns
     * schema or catalog.schema.
     */
    private static String fullSchema(String theCatalogName, String theSchemaName) {
        return theSchemaName == null?
                null
                :(theCatalogName == null?
                  theSchemaName
                  :theCatalogName + "." + theSchemaName);
    }

    /**
     * Runs 'analyze table ... compute statistics' for the given table.
     */
    private static void computeStatistics(Connection theConnection, String theCatalogName, String theSchemaName, String theTableName) {
        String aFullSchema = fullSchema(theCatalogName, theSchemaName);
        String anAnalysisTable = aFullSchema == null? theTableName : aFullSchema + "." + theTableName;
        String aStatsQuery = "analyze table " + anAnalysisTable + " compute statistics";

        try (PreparedStatement ps = theConnection.prepareStatement(aStatsQuery);
             ResultSet rs = ps.executeQuery()) {
            rs.next();
        }
        catch (Exception ex) {
            LOGGER.warn(String.format("Failed to compute statistics for table %s.%s", aFullSchema, theTableName), ex);
        }

    }

    @Override
    public void unparseLiteral(RexLiteral theRexLiteral, SqlLiteral theSqlLiteral, SqlWriter theWriter, int theLeftPrec, int theRightPrec) {
        // Ignores the RexLiteral and lets the SqlLiteral write itself.
        theSqlLiteral.unparse(theWriter, theLeftPrec, theRightPrec);
    }

    @Override
    public String getColumnLabel(ResultSetMetaData theMetadata, int theColumn)
            throws SQLException {
        String aLabel = VegaSqlDialect.super.getColumnLabel(theMetadata, theColumn);
        // The greedy .* removes everything up to the last dot, so t.amount becomes amount and
        // a.b.c becomes c. A label without a dot is returned unchanged.
        return aLabel.replaceAll(".*\\.", "");
    }

    @Override
    public SqlNode getCastSpec(RelDataType theType) {
        return noCharSetCast(theType);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Quoted and unquoted identifiers are both folded to lower case and matching is
        // case-insensitive, so `Orders` and orders resolve to the same name.
        return SqlParser.configBuilder()
                // backtick quoting
                .setQuoting(Quoting.BACK_TICK)
                .setUnquotedCasing(Casing.TO_LOWER)
                .setQuotedCasing(Casing.TO_LOWER)
                .setCaseSensitive(false);
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.EMBEDDED;
    }

    @Override
    public boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        // Every strategy value reports support, and EMBEDDED is the one returned by
        // getDefaultUnionStrategy.
        switch (theUnionStrategy) {
            case COALESCED:
                return true;
            case EMBEDDED:
            default:
                return true;
        }
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Operators are compared by identity with the standard table instances. CONCAT is written
        // by the shared VegaSqlDialect pipe helper.
        if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
            VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.TRIM) {
            // let the operator unparse itself directly
            call.getOperator().unparse(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    @Override
    public List<String> getCancellationMessages() {
        // Each call builds a new mutable list holding the two message texts that count as
        // cancellation.
        List<String> aMessages = new ArrayList<>();
        aMessages.add("The operation was canceled");
        aMessages.add("Operation is canceled");

        return aMessages;
    }

}
