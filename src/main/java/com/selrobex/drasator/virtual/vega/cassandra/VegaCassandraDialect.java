/*
 * Calcite SQL dialect for Cassandra. It quotes identifiers with the platform's quote character and
 * reports no support for foreign keys, catalogs, query cancellation or window functions. Casts are
 * rendered without a character set and date-time literals as plain strings. Its shared INSTANCE is
 * what RexToCqlExprConverter uses to quote string literals.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * SQL dialect for Cassandra.
 * @see VegaSqlDialect
 */
public class VegaCassandraDialect extends CalciteSqlDialect implements VegaSqlDialect {

    public static final DatabasePlatform DB = DatabasePlatform.CASSANDRA;
    /**
     * Shared instance used when CQL string literals are rendered.
     */
    public static final VegaCassandraDialect INSTANCE = new VegaCassandraDialect();

    public VegaCassandraDialect() {
        super(EMPTY_CONTEXT.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public boolean supportsCatalog() {
        return false;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public boolean supportsQueryCancellation() {
        return false;
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        // No charset prefix is written, and each end-quote string inside the value is replaced
        // with the escaped form, so the value cannot close the literal early.
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Unquoted identifiers fold to lower case while double-quoted ones keep theirs, e.g. MyCol
        // reads as mycol but "MyCol" stays MyCol.
        return SqlParser.configBuilder()
                        .setCaseSensitive(false)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal,
                                       int leftPrec, int rightPrec) {
        // Date and time literals are unparsed as plain strings by the shared VegaSqlDialect
        // helper.
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    @Override
    public boolean supportsWindowFunctions() {
        return false;
    }
}
