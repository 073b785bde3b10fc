package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Set;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * An extension of Calcite's Hive dialect.
 */
public class VegaHiveDialect extends HiveSqlDialect implements VegaSqlDialect {

    /**
     * Shared by getDb and the constructor, which takes the identifier quote from this platform
     * entry.
     */
    public static final DatabasePlatform DB = DatabasePlatform.HIVE;

    private final int mMajorVersion;
    private final int mMinorVersion;

    VegaHiveDialect(final SqlDialect.Context context) {
        // Quotes inside literals are escaped with a backslash rather than doubled, which
        // quoteStringLiteral relies on.
        super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter).withLiteralEscapedQuoteString("\\'"));
        // Versions are captured from the context at construction and are used here only when
        // describing the dialect as RDF.
        this.mMajorVersion = context.databaseMajorVersion();
        this.mMinorVersion = context.databaseMinorVersion();
    }

    @Override
    public boolean providesCardinalityEstimates() {
        return false;
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public void quoteStringLiteral(final StringBuilder buf, final String charsetName, final String val) {
        buf.append(literalQuoteString);
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash added by the quote escape. With a single quote as end quote, a\b becomes
        // 'a\\b' and it's becomes 'it\'s'.
        buf.append(val.replace("\\", "\\\\").replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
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
    public boolean supportsGroupingJoins() {
        return false;
    }

    @Override
    public boolean supportsQueryCancellation() {
        return true;
    }

    @Override
    public String getColumnLabel(final ResultSetMetaData theMetadata, final int theColumn) throws SQLException {
        // Strip any qualifier prefix up to the last dot from the label
        return VegaSqlDialect.super.getColumnLabel(theMetadata, theColumn)
                                   .replaceAll(".*\\.", "") ;
    }

    @Override
    public SqlNode getCastSpec(final RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Back-ticks quote identifiers and both quoted and unquoted names fold to lower case, so
        // `MyCol` and MyCol both parse as mycol.
        return SqlParser.configBuilder().setQuoting(Quoting.BACK_TICK).setUnquotedCasing(Casing.TO_LOWER).setQuotedCasing(Casing.TO_LOWER)
                        .setCaseSensitive(false);
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        // Union plans default to the embedded strategy, though supportsUnionStrategy accepts any
        // strategy it is asked about.
        return RelUnions.UnionStrategy.EMBEDDED;
    }

    @Override
    public boolean supportsUnionStrategy(final RelUnions.UnionStrategy theUnionStrategy) {
        switch (theUnionStrategy) {
            case COALESCED:
                return true;
            default:
                return true;
        }
    }

    @Override
    public Set<Statement> toRdf(final IRI subject) {
        // Adds the two version statements to the interface default's set; Loader.contextFromRdf
        // reads the same two properties back.
        return Sets.union(VegaSqlDialect.super.toRdf(subject), Sets.newHashSet(
                Values.statement(subject, Vocab.DATABASE_MAJOR_VERSION, Values.literal(mMajorVersion)),
                Values.statement(subject, Vocab.DATABASE_MINOR_VERSION, Values.literal(mMinorVersion))));
    }

    /**
     * Overrides unparseCall with a check for arguments to the OR and AND functions. Where any are a literal
     * WITH a value of null, inject a cast to BOOLEAN before unparsing.
     */
    @Override
    public void unparseCall(final SqlWriter writer, final SqlCall call, final int leftPrec, final int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
            VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
        } else if ((call.getOperator() == SqlStdOperatorTable.OR || call.getOperator() == SqlStdOperatorTable.AND)
                   && call.getOperandList().stream().anyMatch(op -> op instanceof SqlLiteral && ((SqlLiteral) op).getValue() == null)) {
            final SqlParserPos pos = call.getParserPosition();

            final SqlNodeList castedOperands = new SqlNodeList(pos);

            for (final SqlNode op : call.getOperandList()) {
                if ((op instanceof SqlLiteral && ((SqlLiteral) op).getValue() == null)) {
                    // Each NULL literal becomes CAST(NULL AS BOOLEAN) using BOOLEAN's minimum
                    // precision and default scale, while other operands keep their place, so a OR
                    // NULL is written as a OR CAST(NULL AS BOOLEAN).
                    final SqlBasicTypeNameSpec typeNameSpec = new SqlBasicTypeNameSpec(SqlTypeName.BOOLEAN,
                                                                                       SqlTypeName.BOOLEAN.getMinPrecision(),
                                                                                       SqlTypeName.BOOLEAN.getDefaultScale(),
                                                                                       null,
                                                                                       SqlParserPos.ZERO);
                    final SqlDataTypeSpec sqlDataTypeSpec = new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO);
                    castedOperands.add(SqlStdOperatorTable.CAST.createCall(pos, op, sqlDataTypeSpec));
                } else {
                    castedOperands.add(op);
                }

            }

            // The rebuilt call keeps the original operator and operand order and is handed to the
            // superclass, so normal Hive rendering applies to it.
            final SqlCall newCall = call.getOperator().createCall(castedOperands);
            super.unparseCall(writer, newCall, leftPrec, rightPrec);
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }

    /**
     * Rebuilds a Hive context from RDF, restoring the version numbers that toRdf wrote out.
     */
    static class Loader extends VegaSqlDialect.Loader {

        @Override
        public Context contextFromRdf(final IRI name, final StatementsIndex statements) {
            final int majorVersion = Literal.intValue(statements.lookupLiteral(name, Vocab.DATABASE_MAJOR_VERSION));
            final int minorVersion = Literal.intValue(statements.lookupLiteral(name, Vocab.DATABASE_MINOR_VERSION));
            // The base context is loaded first and the versions are layered on top, leaving the
            // rest of the base loading untouched.
            return super.contextFromRdf(name, statements)
                        .withDatabaseMajorVersion(majorVersion)
                        .withDatabaseMinorVersion(minorVersion);
        }
    }
}
