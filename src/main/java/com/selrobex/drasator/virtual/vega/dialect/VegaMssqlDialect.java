/*
 * Adapts Calcite's SQL Server dialect so that generated SQL runs on SQL Server. During unparsing,
 * unparseCall rewrites some calls: YEAR becomes DATEPART, LENGTH becomes LEN, CONCAT becomes +,
 * and a two-argument SUBSTRING gets a computed length. SELECT nodes lose a zero OFFSET and pass
 * through ConstantGroupByTransformer. The database major version comes from the Context at
 * construction, and it decides requiresManualLimit. toRdf writes that version out and
 * Loader.contextFromRdf reads it back, so a serialized dialect is rebuilt with the same version.
 * rewriteSingleValueExpr and newCaseCall build a CASE over a count that fails at run time on
 * duplicates, and getDateTimeStamp reads timestamps that carry their offset through the SQL Server
 * driver.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.calcite.TrimUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQueryResult;
import com.selrobex.drasator.virtual.vega.rdbms.WindowFunctionUnparser;
import com.microsoft.sqlserver.jdbc.SQLServerResultSet;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import microsoft.sql.DateTimeOffset;

import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlRowOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.BitString;
import org.apache.calcite.util.ConversionUtil;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Special dialect class for Microsoft SQL Server.
 *
 */
public class VegaMssqlDialect
        extends MssqlSqlDialect
        implements VegaSqlDialect {

    /**
     * Version threshold for requiresManualLimit: a major version of 10 gives true, and 11 or above
     * gives false.
     */
    public static final int SQL_SERVER_2012_MAJOR_VERSION = 11;

    /**
     * Special operator for rewriting CONCAT used by MSSQL databases for versions 2008 and above
     */
    private static final SqlOperator MSSQL2008_PLUS_AS_CONCAT = new SqlBinaryOperator( "+", SqlStdOperatorTable.CONCAT.getKind(), SqlStdOperatorTable.CONCAT.getLeftPrec(), true, SqlStdOperatorTable.CONCAT.getReturnTypeInference(), SqlStdOperatorTable.CONCAT.getOperandTypeInference(), SqlStdOperatorTable.CONCAT.getOperandTypeChecker());

    /**
     * Function that defaultSubstrLenArg uses to measure the source string; it takes a character
     * operand and returns a nullable integer.
     */
    static final SqlOperator LEN = new SqlFunction("LEN", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE, null,
                                                   OperandTypes.CHARACTER, SqlFunctionCategory.NUMERIC);

    /**
     * The platform whose identifier quote character the constructor forces into the context.
     */
    public static final DatabasePlatform DB = DatabasePlatform.MSSQL;

    /**
     * Read once from the context; it drives requiresManualLimit and is written out by toRdf.
     */
    private final int mMajorVersion;

    public VegaMssqlDialect(Context context) {
        // The platform quote character replaces whatever identifier quote the context carried,
        // before Calcite's constructor uses it.
        super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
        mMajorVersion = context.databaseMajorVersion();
    }

    /**
     * Create an new SQL call for substring that defaults the length paramater to the end of the source string.
     */
    static SqlCall defaultSubstrLenArg(final SqlCall call) {
        // Builds SUBSTRING(s, start, LEN(s) - start + 1); for example, s = 'abcdef' and start = 3
        // give 6 - 3 + 1 = 4, so the result is 'cdef', the same as the two-argument form. The
        // source node operand(0) appears in both LEN and SUBSTRING.
        SqlCall len = new SqlBasicCall(
                LEN,
                new SqlNode[] { call.operand((0)) },
                SqlParserPos.ZERO);

        SqlCall minus = new SqlBasicCall(
                SqlStdOperatorTable.MINUS,
                new SqlNode[]{len, call.operand(1) },
                SqlParserPos.ZERO);

        // The +1 is needed because start is 1-based and inclusive; without it the last character
        // would be cut off.
        SqlLiteral one = SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO);
        SqlCall plus = new SqlBasicCall(SqlStdOperatorTable.PLUS, new SqlNode[]{minus, one}, SqlParserPos.ZERO);

        return new SqlBasicCall(
                SqlStdOperatorTable.SUBSTRING,
                new SqlNode[] { call.operand(0), call.operand(1), plus },
                SqlParserPos.ZERO );
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public SqlNode getCastSpec(final RelDataType type) {
        // Casts are emitted with no character set clause.
        return noCharSetCast( type );
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {

        // Only UTF-16 literals get the N prefix, which makes SQL Server treat them as Unicode; all
        // other charsets are written as plain quoted strings.
        if (ConversionUtil.NATIVE_UTF16_CHARSET_NAME.equals(charsetName)) {
            buf.append("N");
        }

        buf.append(literalQuoteString);
        // Each embedded end quote is replaced by the dialect's escaped quote, so the value cannot
        // close the literal early.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Parsing follows SQL Server lexical rules for quoting and case.
        return SqlParser.configBuilder().setLex(Lex.SQL_SERVER);
    }

    @Override
    public Set<Statement> toRdf(final IRI name) {
        // Adds one statement with the major version to the base statements; Loader.contextFromRdf
        // reads the same predicate back.
        return Sets.union(
                VegaSqlDialect.super.toRdf(name),
                Collections.singleton(Values.statement(name, VegaSqlDialect.Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion)))
        );
    }

    @Override
    public void unparseLiteral(final RexLiteral rexLiteral, final SqlLiteral sqlLiteral,
            final SqlWriter theWriter, final int leftPrec, final int rightPrec) {
        // The type test uses the RexLiteral, but the value is taken from the SqlLiteral, which is
        // expected to hold a BitString.
        if (rexLiteral.getType().getSqlTypeName() == SqlTypeName.BINARY) {
            // Mssql binary literals are written as hex with a 0x prefix
            Object sqlVal = sqlLiteral.getValue();
            assert sqlVal instanceof BitString;
            // The bits are printed as hexadecimal digits after a 0x prefix and are not quoted.
            theWriter.literal("0x" + ((BitString)sqlVal).toHexString());
        }
        else {
            VegaSqlDialect.super.unparseLiteral(rexLiteral, sqlLiteral, theWriter, leftPrec, rightPrec);
        }
    }

    @Override
    public boolean requiresOffsetWithFetch() {
        return true;
    }

    @Override
    public boolean requiresManualLimit() {
        // Only major versions below the threshold need the limit done by hand.
        return mMajorVersion < SQL_SERVER_2012_MAJOR_VERSION;
    }

    @Override
    public boolean requiresOrderByForOffset() {
        return true;
    }

    @Override
    public boolean supportsValuesList() {
        return true;
    }

    @Override
    public boolean supportsBooleanExpressionInSelect() {
        return false;
    }

    @Override
    public boolean requiresOrderByForRange() {
        return true;
    }

    @Override
    public boolean supportsRecursiveCte() {
        return true;
    }

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }

    @Override
    public void unparseCall(final SqlWriter theWriter,
                            final SqlCall theCall,
                            final int idx,
                            final int rightPrec) {

        // Dispatch compares operators by identity, and the first matching branch wins; SUBSTRING
        // with three operands falls through to the base dialect.
        if (theCall.getOperator() == SqlStdOperatorTable.YEAR) {
            unparseYear(theWriter, theCall, idx, rightPrec);
        }
        else if (theCall.getOperator() == (VegaSqlOperatorTable.LENGTH)) {
            unparseLength(theWriter, theCall, idx, rightPrec);
        }
        else if (theCall.getOperator() == SqlStdOperatorTable.CONCAT) {
            // SQL Server concatenates strings with the + operator
            new SqlBasicCall(MSSQL2008_PLUS_AS_CONCAT, theCall.getOperandList().toArray(new SqlNode[0]), SqlParserPos.ZERO)
                    .unparse(theWriter, idx, rightPrec);
        }
        else if (theCall.getOperator() == SqlStdOperatorTable.OVER) {
            // Window calls go to WindowFunctionUnparser, which is given this dialect.
            new WindowFunctionUnparser(this).unparseOver(theWriter, theCall, idx, rightPrec);
        }
        else if (theCall.getOperator() == SqlStdOperatorTable.TRIM) {
            // TRIM is written by TrimUnparser, with both constructor flags set to false.
            new TrimUnparser(false, false).unparseTrim(theWriter, theCall, idx, rightPrec);
        }
        else if (theCall.getKind() == SqlKind.SELECT) {
            final SqlSelect sqlSelect = (SqlSelect) theCall;

            if (sqlSelect.getOffset() != null) {
                // skip a '0' OFFSET completely
                if (((SqlLiteral) sqlSelect.getOffset()).intValue(true) == 0) {
                    // The offset is cleared on the node itself, so the caller's SqlSelect also
                    // loses its zero OFFSET; the cast requires the offset to be a literal.
                    sqlSelect.setOffset(null);
                }
            }

            // The transformed select, not the original, is what the base dialect unparses.
            super.unparseCall(theWriter, ConstantGroupByTransformer._default().transform(sqlSelect), idx, rightPrec);
        }
        else if (theCall.getOperator() == SqlStdOperatorTable.SUBSTRING && theCall.operandCount() == 2) {
            // Only the two-operand form is rewritten: SUBSTRING(s, 3) is unparsed as SUBSTRING(s,
            // 3, LEN(s) - 3 + 1).
            super.unparseCall(theWriter, defaultSubstrLenArg(theCall), idx, rightPrec);
        }
        else {
            super.unparseCall(theWriter, theCall, idx, rightPrec);
        }
    }

    public void unparseYear(final SqlWriter writer,
            final SqlCall call,
            final int leftPrec,
            final int rightPrec) {
        // YEAR(x) is written as DATEPART(YY, x); the operand is unparsed with zero precedence
        // because the parentheses already enclose it.
        writer.print("DATEPART");

        SqlWriter.Frame frame = writer.startList("(", ")");
        writer.print("YY, ");

        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    public void unparseLength(final SqlWriter writer,
            final SqlCall call,
            final int leftPrec,
            final int rightPrec) {
        // LENGTH(x) is written as LEN(x).
        writer.print("LEN");
        SqlWriter.Frame frame = writer.startList("(", ")");
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);
    }

    /**
     * Implementation of SQL standard SINGLE_VALUE for Mssql.
     * <p>
     * SELECT expressions with SINGLE_VALUE are rewritten into:
     *
     * <pre>
     *   CASE count(expr)
     *    WHEN 0 THEN NULL
     *    WHEN 1 THEN min(expr)
     *    ELSE (SELECT NULL FROM (VALUES (0), (0)) AS t1(f1))
     *   END
     * </pre>
     *
     * The ELSE branch is a scalar subquery returning two rows, so the database raises an error
     * when more than one value is present.
     *
     * @param theOperand the single operand that needs to return only one result
     * @return the new SQL expression.
     */
    @Override
    public SqlNode rewriteSingleValueExpr(final SqlNode theOperand, final RelDataType theType) {
        // The operand must be a SqlBasicCall; its first operand is the value that is counted and
        // aggregated.
        SqlNode aggExpr = ((SqlBasicCall)theOperand).operand(0);
        SqlNode countStar = SqlStdOperatorTable.COUNT.createCall(SqlParserPos.ZERO, aggExpr);
        SqlNode agg = SqlStdOperatorTable.MIN.createCall(SqlParserPos.ZERO, aggExpr);
        SqlNode litNull = SqlLiteral.createNull(SqlParserPos.ZERO);

        // A one-column row (0); VALUES then uses it twice, which yields two rows, so the scalar
        // subquery returns more than one row whenever the ELSE branch runs.
        SqlCall vals = new SqlRowOperator(" ").createCall(null, SqlParserPos.ZERO, SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
        vals = SqlStdOperatorTable.VALUES.createCall(SqlParserPos.ZERO, vals, vals);

        // Names the derived table t1 with the single column f1.
        SqlNode t1 = SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, vals,
                new SqlIdentifier("t1", SqlParserPos.ZERO), new SqlIdentifier("f1", SqlParserPos.ZERO));

        // Builds SELECT NULL FROM t1; the empty lists leave it with no ORDER BY and no extra
        // clauses.
        SqlNode t1Select = new SqlSelect(SqlParserPos.ZERO, null, SqlNodeList.of(litNull), t1, null, null, null, SqlNodeList.EMPTY, null, null, null, SqlNodeList.EMPTY);

        return newCaseCall(countStar, litNull, agg, t1Select);
    }

    private static SqlNode newCaseCall(SqlNode countStar,
            SqlNode litNull,
            SqlNode agg,
            SqlNode t1Select) {
        // Wrapping the select as a scalar query lets it stand where an expression is expected.
        SqlNode elseExpr = SqlStdOperatorTable.SCALAR_QUERY.createCall(SqlParserPos.ZERO, ImmutableList.of(t1Select) );

        // The WHEN values pair with the THEN list by position: 0 gives NULL and 1 gives MIN(expr).
        SqlNodeList eqs = new SqlNodeList(SqlParserPos.ZERO);
        eqs.add(SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
        eqs.add(SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO));

        SqlNodeList thens = new SqlNodeList(SqlParserPos.ZERO);
        thens.add(litNull);
        thens.add(agg);

        // A simple CASE on COUNT(expr): for example, a count of 2 matches neither WHEN, so the
        // two-row subquery runs and fails.
        SqlNode caseCall = new SqlCase(SqlParserPos.ZERO, countStar, eqs, thens, elseExpr);

        VegaSqlDialect.LOGGER.debug("SINGLE_VALUE rewritten into [{}]", caseCall);

        return caseCall;
    }

    /**
     * @see VegaSqlDialect#getDateTimeStamp(RelResult, int)
     */
    @Override
    public Literal getDateTimeStamp(final RelResult theRs, final int theI) {
        // read the value as a DateTimeOffset to keep the time zone offset
        try {
            // Requires a JdbcQueryResult whose result set comes from the SQL Server driver; any
            // other result type fails the cast.
            SQLServerResultSet rs = (SQLServerResultSet) ((JdbcQueryResult)theRs).getResultSet();
            final DateTimeOffset val = rs.getDateTimeOffset( theI );
            final Timestamp aTs = val.getTimestamp();
            final XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(aTs);
            // The offset is set in minutes, so a value stored at +02:00 gets a time zone of 120.
            aXmlCal.setTimezone(val.getMinutesOffset());
            // The calendar is formatted without trailing zeroes and typed as a datetime stamp.
            return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal), Datatype.DATETIMESTAMP);
        }
        catch (SQLException theE) {
            // Driver errors are wrapped unchecked, so callers do not declare SQLException.
            throw new DrasatorException(theE);
        }
    }

    static class Loader extends VegaSqlDialect.Loader {

        @Override
        public Context contextFromRdf(final IRI name, final StatementsIndex statements) {
            // Reads back the major version that toRdf wrote and adds it to the context that the
            // base loader rebuilt; a missing statement cannot produce a version.
            final int majorVersion = Literal.intValue(statements.lookupLiteral(name, VegaSqlDialect.Vocab.DATABASE_MAJOR_VERSION));
            return super.contextFromRdf(name, statements).withDatabaseMajorVersion(majorVersion);
        }
    };


}
