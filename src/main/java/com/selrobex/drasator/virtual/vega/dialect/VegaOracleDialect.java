/*
 * Adapts Calcite's Oracle dialect for the Vega layer. It takes the identifier quote from the
 * platform entry and keeps the server's major version. That version is written out by toRdf and
 * decides whether LIMIT must be emulated. SQL generation goes through unparseCall, which rewrites
 * YEAR, CONCAT and OVER calls itself and passes every other call to Calcite. The nested Loader
 * reads the same version statement back when a dialect context is rebuilt from RDF. A missing
 * statement yields 0, which makes requiresManualLimit true.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.calcite.NullStrictConcatUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQueryResult;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import oracle.sql.TIMESTAMPTZ;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

import shadow.com.google.common.google.common.collect.Sets;

public class VegaOracleDialect extends OracleSqlDialect implements VegaSqlDialect {

    public static final DatabasePlatform DB = DatabasePlatform.ORACLE;

    /**
     * Server major version from the context; drives requiresManualLimit and is published by toRdf.
     */
    private final int mMajorVersion;

    public VegaOracleDialect(SqlDialect.Context context) {
        super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
        mMajorVersion = context.databaseMajorVersion();
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public boolean isTableUpperCased() {
        return true;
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
        // Each end-quote inside the value is replaced by the escaped form, and charsetName is
        // ignored, so no charset prefix is written; with a doubled-quote escape, O'Neil becomes
        // 'O''Neil'.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public Set<Statement> toRdf(IRI subject) {
        // Adds one statement carrying mMajorVersion to the shared description;
        // Loader.contextFromRdf reads it back through the same vocabulary term.
        return Sets.union(VegaSqlDialect.super.toRdf(subject),
                          Collections.singleton(Values.statement(subject,
                                                                 Vocab.DATABASE_MAJOR_VERSION,
                                                                 Values.literal(mMajorVersion))));
    }

    @Override
    public boolean supportsNullCollation() {
        return true;
    }

    @Override
    public boolean supportsBooleanExpressionInSelect() {
        return false;
    }

    @Override
    public boolean supportsCatalog() {
        return false;
    }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }

    @Override
    public boolean supportsEmptyStrings() {
        // Oracle stores an empty string as NULL, so the dialect reports empty strings as
        // unsupported.
        return false;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Operators are matched by identity against the standard table; anything not matched falls
        // through to Calcite's Oracle unparsing.
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            unparseYearUsingExtract(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
            NullStrictConcatUnparser.unparseConcatWithNullChecks(writer, call, leftPrec, rightPrec);
        }
        else if (call.getOperator() == SqlStdOperatorTable.OVER) {
            new WindowFunctionUnparser(this).unparseOver(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    /**
     * Writes EXTRACT(YEAR FROM <operand>); the precedences are unused and the operand is unparsed
     * with 0, 0 because the parentheses already enclose it.
     */
    public static void unparseYearUsingExtract(SqlWriter writer, final SqlCall call, final int leftPrec, final int rightPrec) {
        writer.print("EXTRACT");
        final SqlWriter.Frame frame = writer.startList("(", ")");
        writer.print("YEAR FROM ");
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    @Override
    public boolean requiresManualLimit() {
        // Oracle only gained FETCH FIRST in release 12, so version 11, or 0 from a Loader that
        // found no version, needs the manual limit.
        return mMajorVersion < 12;
    }

    @Override
    public boolean supportsRecursiveCte() {
        return true;
    }

    @Override
    public Literal getDateTimeStamp(RelResult theRs, int colOffset) {
        try {
            // The column is read a second time as an Oracle TIMESTAMPTZ only to obtain its time
            // zone; theRs must be a JdbcQueryResult or the cast fails.
            TimeZone tz = ((JdbcQueryResult) theRs).getResultSet().getObject(colOffset, TIMESTAMPTZ.class).getTimeZone();

            Timestamp aTs = theRs.getTimestamp(colOffset);
            // The plain timestamp and the zone are combined so the literal keeps the column's own
            // offset.
            XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(aTs, tz);
            return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal), Datatype.DATETIMESTAMP);
        } catch (SQLException theE) {
            // This override declares no SQLException, so driver errors are wrapped in the
            // unchecked DrasatorException.
            throw new DrasatorException(theE);
        }
    }
    static class Loader extends VegaSqlDialect.Loader {
        @Override
        public SqlDialect.Context contextFromRdf(final IRI name, final StatementsIndex statements) {
            // Uses the first version literal found and falls back to 0 when there is none.
            int majorVersion = statements.lookupLiterals(name, Vocab.DATABASE_MAJOR_VERSION)
                                         .map(Literal::intValue)
                                         .findFirst()
                                         .orElse(0);
            return super.contextFromRdf(name, statements).withDatabaseMajorVersion(majorVersion);
        }
    }
}
