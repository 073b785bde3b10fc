/*
 * Adapts Calcite's Presto dialect to the Vega layer for Trino. It reports no primary or foreign
 * key support, lower-cases identifiers when parsing, and accepts VALUES lists. Timestamps are read
 * as text and reshaped by formatDateTimeStamp into drasator datetimestamps. VARBINARY is handled
 * on both sides: literals are written with a leading uuid keyword, and result strings lose a "0x"
 * prefix. getCancellationMessages lists the error text that marks a killed query.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.PrestoSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A Trino dialect, extending {@link PrestoSqlDialect}.
 *
 */
public class VegaTrinoDialect
    extends PrestoSqlDialect
    implements VegaSqlDialect {
    public VegaTrinoDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.TRINO;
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
    public Literal getDateTimeStamp(RelResult theRs, int colOffset)
            throws SQLException {
        // The timestamp is read as a string rather than a JDBC Timestamp, so the zone text Trino
        // prints is kept and reshaped.
        String theStr = theRs.getString(colOffset);
        return Values.literal(formatDateTimeStamp(theStr), Datatype.DATETIMESTAMP);
    }

    /**
     * Converts a Trino timestamp string into the form of a drasator datetimestamp.
     * @param theStr the raw string data
     * @return string representing a drasator datetimestamp
     */
    static String formatDateTimeStamp(String theStr){
        // For example, "D 10:20:30.120 UTC", with D the date part, becomes "DT10:20:30.12UTC": the
        // first space becomes T, the lazy fraction match keeps ".12" and drops the trailing zero
        // and its space. "D 10:20:30.000 UTC" becomes "DT10:20:30UTC". Without a zone suffix,
        // neither fraction regex finds its trailing space, so "D 10:20:30.500" only becomes
        // "DT10:20:30.500".
        return theStr.replaceFirst(" ","T")
                .replaceFirst("(\\.0+) ", "") // drop an all-zero fraction followed by a space
                .replaceFirst("(\\.\\d+?)(0+)? ","$1") // strip fractional secs trailing 0's
                .replaceAll(" ","");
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
    public SqlParser.ConfigBuilder getParserConfig() {
        // Quoted and unquoted identifiers are both lower-cased, double quotes delimit identifiers,
        // and name matching ignores case.
        return SqlParser.configBuilder()
            .setUnquotedCasing(Casing.TO_LOWER)
            .setQuotedCasing(Casing.TO_LOWER)
            .setQuoting(Quoting.DOUBLE_QUOTE)
            .setCaseSensitive(false);
    }

    @Override
    public void unparseLiteral(RexLiteral rexLiteral, SqlLiteral sqlLiteral, SqlWriter writer, int leftPrec,
                               int rightPrec) {
        // VARBINARY literals get a uuid keyword written before the inherited literal rendering;
        // both branches then render the literal the same way.
        if (rexLiteral.getType().getSqlTypeName() == SqlTypeName.VARBINARY) {
            writer.keyword("uuid");
            VegaSqlDialect.super.unparseLiteral(rexLiteral, sqlLiteral, writer, leftPrec, rightPrec);
        }
        else {
            VegaSqlDialect.super.unparseLiteral(rexLiteral, sqlLiteral, writer, leftPrec, rightPrec);
        }
    }


    @Override
    public String getResultString(ResultSet resultSet, int col) throws SQLException {
        // VARBINARY columns are read as text, and a leading "0x" is cut off, so "0xABCD" returns
        // "ABCD". A null value or text without the prefix is returned unchanged, and other column
        // types use the inherited reading.
        if (resultSet.getMetaData().getColumnType(col) == Types.VARBINARY) {
            String string = resultSet.getString(col);
            if (string != null && string.startsWith("0x")) {
                return string.substring(2);
            }
            return string;
        }
        else {
            return VegaSqlDialect.super.getResultString(resultSet, col);
        }
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public List<String> getCancellationMessages() {
        List<String> aMessages = new ArrayList<>();
        aMessages.add("Query killed");
        return aMessages;
    }


}
