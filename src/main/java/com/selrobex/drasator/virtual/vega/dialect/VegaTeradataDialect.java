/*
 * Adapts Calcite's Teradata SQL dialect to the Vega query layer. It supplies Teradata-specific
 * casts, string quoting, parser settings, NULL literals, timestamp reading and a one-row source
 * relation. castToVarchar and getCastSpec work as a pair through the private
 * TeradataAnsiFormatDate type: a DATE headed for VARCHAR is first cast to that type, which
 * unparses as DATE FORMAT 'YYYY-MM-DD'. A singleton relation is a scan of SYS_CALENDAR.CALENDAR
 * filtered to one date, built with the nested TeradataSysCalendarScan. The default schema is read
 * by running "select database" on the live connection.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQueryResult;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.TeradataSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The {@link SqlDialect} for Teradata.
 *
 */
public class VegaTeradataDialect
    extends TeradataSqlDialect
    implements VegaSqlDialect {

    public VegaTeradataDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.TERADATA;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        // The formatted date type made in castToVarchar supplies its own spec, so the cast prints
        // the FORMAT clause; every other type goes through noCharSetCast.
        if (type instanceof TeradataAnsiFormatDate)
            return ((TeradataAnsiFormatDate) type).getSpec();
        else
            return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        // The charset name is ignored, so no character-set prefix is written; embedded closing
        // quotes are swapped for the dialect's escaped form before the value is wrapped in quotes.
        buf.append(literalQuoteString);
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }

    @Override
    public boolean supportsRecursiveCte() {
        return true;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // YEAR calls are written with EXTRACT through the Oracle dialect's shared helper; all
        // other calls use Calcite's Teradata unparsing.
        if (call.getOperator() == SqlStdOperatorTable.YEAR) {
            VegaOracleDialect.unparseYearUsingExtract(writer, call, leftPrec, rightPrec);
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    /**
     * Type to handle the non-SQL-compliant date format FORMAT 'YYYY-MM-DD'
     */
    private static class TeradataAnsiFormatDate extends BasicSqlType {
        TeradataAnsiFormatDate(RelDataTypeSystem typeSystem) {
            super(typeSystem, SqlTypeName.DATE);
        }

        /**
         * The anonymous spec ignores precedence and writes the whole type text as one keyword, so
         * the cast comes out as CAST(x AS DATE FORMAT 'YYYY-MM-DD').
         */
        SqlDataTypeSpec getSpec() {
            return new SqlDataTypeSpec(new SqlBasicTypeNameSpec(SqlTypeName.DATE, SqlParserPos.ZERO), SqlParserPos.ZERO) {
                @Override
                public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
                    writer.keyword("DATE FORMAT 'YYYY-MM-DD'");
                }
            };
        }

        @Override
        protected void generateTypeString(StringBuilder sb, boolean withDetail) {
            // The type's string form carries the FORMAT clause too, so it differs from a plain
            // DATE and matches what getSpec prints.
            sb.append("DATE FORMAT 'YYYY-MM-DD'");
        }

    }

    @Override
    public RexNode castToVarchar(RelBuilderContext relBldContext, RexNode exprToCast) {
        // must intercept to handle Teradata-specific case
        if (exprToCast.getType().getSqlTypeName() == SqlTypeName.DATE) {
            // DATE expressions are first cast to the formatted date type, and the inherited
            // VARCHAR cast then wraps that cast; expressions of any other type pass straight to
            // the inherited cast.
            TeradataAnsiFormatDate type = new TeradataAnsiFormatDate(relBldContext.mRelBuilder.getTypeFactory().getTypeSystem());
            exprToCast = relBldContext.mRelBuilder.getRexBuilder().makeCast(type, exprToCast);
        }
        return VegaSqlDialect.super.castToVarchar(relBldContext, exprToCast);
    }

    @Override
    public String getDefaultSchema(Connection conn, Properties options) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select database")) {
            // Kind of ugly, but will throw the right thing if it wasn't there.
            rs.next();
            // Teradata's SELECT DATABASE returns the session's current default database in a
            // single column, and that name is used as the schema.
            return rs.getString(1);
        }
    }

    @Override
    public boolean requiresManualLimit() {
        return true;
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.COALESCED;
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Identifiers keep their case whether quoted or not, double quotes delimit identifiers,
        // and name matching ignores case.
        return SqlParser.configBuilder()
            .setUnquotedCasing(Casing.UNCHANGED)
            .setQuotedCasing(Casing.UNCHANGED)
            .setQuoting(Quoting.DOUBLE_QUOTE)
            .setCaseSensitive(false);
    }

    @Override
    public RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {

        // A NULL literal must have a nullable type, so this nullable copy of the type is what both
        // branches below return.
        RelDataType newType = theRelBuilder.getTypeFactory().createTypeWithNullability(type, true);

        // UTF character sets get an explicit CAST(NULL AS VARCHAR(n) CHARACTER SET UNICODE)
        // instead of NULL_CAST
        if (type.getSqlTypeName() == SqlTypeName.VARCHAR &&  type.getCharset().displayName().contains("UTF")) {
            // The function name never reaches SQL because unparse is overridden and writes the
            // cast text directly with the original precision. For example, a VARCHAR(50) in a UTF
            // charset prints as CAST(NULL AS VARCHAR(50) CHARACTER SET UNICODE).
            SqlFunction sqlFunction = new SqlFunction("UNICODE_NULL", SqlKind.OTHER,
                    ReturnTypes.explicit(newType), null, OperandTypes.NILADIC, SqlFunctionCategory.STRING) {
                @Override
                public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
                    writer.print("CAST(NULL AS VARCHAR(");
                    writer.print(type.getPrecision());
                    writer.print(") CHARACTER SET UNICODE)");
                }
            };
            return theRelBuilder.getRexBuilder().makeCall(sqlFunction);
        }

        // For all other types, a NULL_CAST call for the type is built with no operands. It is then
        // cloned with the nullable type and a single NULL literal as its only operand.
        return ((RexCall) theRelBuilder.getRexBuilder().makeCall(
                    VegaSqlOperatorTable.NULL_CAST.apply(type),
                    Lists.newArrayList()))
                .clone(newType, Lists.newArrayList(theRelBuilder.literal(null)));
    }

    @Override
    public Literal getDateTimeStamp(RelResult theRs, int colOffset)
            throws SQLException {
        // Passing a calendar makes the driver read the value in that calendar's zone, the JVM
        // default here. The same zone is handed to timestampToXmlCal, and trailing zeroes are
        // dropped before the text becomes a DATETIMESTAMP literal. The cast requires the result to
        // be a JdbcQueryResult.
        GregorianCalendar timezoneCal = new GregorianCalendar();
        Timestamp ts = ((JdbcQueryResult) theRs).getResultSet().getTimestamp(colOffset,timezoneCal);
        TimeZone tz = timezoneCal.getTimeZone();
        XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(ts, tz);

        return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal),
                Datatype.DATETIMESTAMP);
    }

    @Override
    public RelNode buildSingletonRelNode(RelBuilderContext relBldCtx) {
        // Field 0 is CALENDAR_DATE, the scan's only column, and it is compared with a string
        // literal.
        TeradataSysCalendarScan scan = TeradataSysCalendarScan.create(relBldCtx.getCluster());
        RelBuilder rb = relBldCtx.mRelBuilder;
        // query the table, but use guaranteed existing row
        return rb.push(scan)
            .filter(rb.equals(rb.field(0), rb.literal("1900-01-01")))
            .build();
    }

    /**
     * Quick and dirty RelNode; just need something that will unparse to
     *   select * from SYS_CALENDAR.CALENDAR
     * so uses stub RelOptTable just to emit unparsed SQL
     */
    static class TeradataSysCalendarScan extends TableScan {
        TeradataSysCalendarScan(RelOptCluster cluster, RelDataType rowType) {
            // The stub table has no schema and the short name CALENDAR; overriding the qualified
            // name makes unparsed SQL refer to SYS_CALENDAR.CALENDAR. The scan starts with an
            // empty trait set.
            super(cluster, RelTraitSet.createEmpty(), new RelOptAbstractTable(null, "CALENDAR", rowType) {
                @Override
                public List<String> getQualifiedName() {
                    return Lists.newArrayList("SYS_CALENDAR", "CALENDAR");
                }
            });
        }

        static TeradataSysCalendarScan create(RelOptCluster cluster) {
            // The row type is built with a fresh JavaTypeFactoryImpl rather than the cluster's
            // factory and holds one DATE column, CALENDAR_DATE.
            JavaTypeFactoryImpl factory = new JavaTypeFactoryImpl();
             RelDataType rowType = factory.builder()
                 .add("CALENDAR_DATE", factory.createSqlType(SqlTypeName.DATE))
                 .build();
            return new TeradataSysCalendarScan(cluster, rowType);
        }
    }
}
