/*
 * Adapts Calcite's default SQL dialect to Elasticsearch. A single shared instance reports the
 * platform and turns off foreign keys, nullable fields, catalogs, query cancellation and window
 * functions. It also shapes the SQL it writes: casts carry no character set, string literals have
 * no charset prefix, and date-time literals are written as plain strings. The parser is set to
 * double-quoted identifiers with lower-cased unquoted names. When reading results, it turns
 * non-VARCHAR timestamp columns into UTC date-time literals, and it converts values to expressions
 * only when the typed conversion succeeds.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.RelBuilder;

/**
 * Elasticsearch Dialect
 */
@SuppressWarnings ("SqlDialectInspection")
public class VegaElasticsearchDialect extends CalciteSqlDialect implements VegaSqlDialect {

    public static final DatabasePlatform DB = DatabasePlatform.ELASTICSEARCH;
    // Shared instance built through the no-argument constructor, so it has the same settings as
    // any new instance.
    public static final VegaElasticsearchDialect INSTANCE = new VegaElasticsearchDialect();

    public VegaElasticsearchDialect() {

        // Starts from Calcite's empty context and sets only the identifier quote string, taken
        // from the Elasticsearch platform entry, so generated identifiers are quoted with that
        // character.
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
    public boolean supportsNullableFields(final Connection theConn) {

        return false;
    }

    @Override
    public boolean supportsCatalog() {

        return false;
    }

    @Override
    public boolean supportsQueryCancellation() {

        return false;
    }

    @Override
    public RexNode valueToTypedRexNodeOrNull(final RelBuilderContext theRelBldCtx, final Value theValue, final RelDataType theType) {

        // The typed conversion serves only as a check. When it yields null the value is rejected;
        // otherwise the result comes from the untyped conversion of the same value.
        if (VegaSqlDialect.super.valueToTypedRexNodeOrNull(theRelBldCtx, theValue, theType) == null) {
            // type or coercion not supported
            return null;
        }
        return VegaSqlDialect.super.valueToRexNodeOrNull(theRelBldCtx, theValue, theType);
    }

    @Override
    public SqlNode literalAskResult(final RelBuilder theRelBuilder) {
        // Returns the constant boolean TRUE at position ZERO, because this literal is not tied to
        // any parsed text.
        return SqlLiteral.createBoolean(true, SqlParserPos.ZERO);
    }

    @Override
    public Literal getDateTimeStamp(final RelResult theRs, final int theColOffset) {

        try {
            // Requires the result to be an ElasticsearchResult; any other RelResult fails with a
            // ClassCastException before any value is read.
            final String fieldType = ((ElasticsearchResult) theRs).getType(theColOffset);
            // Columns reported as VARCHAR hold text and go through the inherited conversion; every
            // other column type is read as a JDBC timestamp.
            if (fieldType.equals("VARCHAR")) {
                return VegaSqlDialect.super.getDateTimeStamp(theRs, theColOffset);
            }
            final Timestamp timestamp = theRs.getTimestamp(theColOffset);
            // Converts in UTC so the literal does not depend on the JVM's default time zone.
            final XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(timestamp, TimeZone.getTimeZone(ZoneOffset.UTC));
            final String aTimestampWithoutTrailingZeros = ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal);
            return Values.literal(aTimestampWithoutTrailingZeros, Datatype.DATETIMESTAMP);
        }
        catch (SQLException theE) {
            // A SQLException from reading the column is rethrown unchecked as DrasatorException,
            // with the original as its cause.
            throw new DrasatorException(theE);
        }
    }

    @Override
    public SqlNode getCastSpec(final RelDataType type) {
        // cast without a character set
        return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        // quote without a charset prefix, escaping embedded quotes
        buf.append(literalQuoteString);
        // charsetName is ignored. Each end-quote string inside the value is replaced by the
        // dialect's escaped quote, so the value cannot end the literal early.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Builds a new builder on each call. Identifiers are case-insensitive, double-quoted names
        // keep their case and unquoted names are lower-cased.
        return SqlParser.configBuilder()
                .setCaseSensitive(false)
                .setQuoting(Quoting.DOUBLE_QUOTE)
                .setQuotedCasing(Casing.UNCHANGED)
                .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
        // output the literal as a plain string
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    @Override
    public boolean supportsWindowFunctions() {
        return false;
    }
}
