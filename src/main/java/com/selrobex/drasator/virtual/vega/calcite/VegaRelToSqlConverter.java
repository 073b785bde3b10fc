/*
 * Extends Calcite's conversion from relational plans to SQL for one source dialect. Scans of
 * source tables are written as their qualified name, the singleton scan as a one-row SELECT, and a
 * TableExpressionQuery as a WITH statement built from its two converted inputs. Any other scan
 * falls back to Calcite's own visit. The charset flag is only stored and exposed for other code to
 * read.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Writes the relational plan of a virtual graph query as SQL of a data source's dialect. Beyond
 * Calcite's conversion it knows the plan nodes of the translation: scans of the source's tables
 * (named as the source names them), the one-row singleton table under constant rows (a derived
 * one-row table, FROM DUAL on Oracle), and table expression queries (WITH [RECURSIVE] for
 * property paths).
 */
public class VegaRelToSqlConverter extends RelToSqlConverter {

    private static final SqlParserPos POS = SqlParserPos.ZERO;

    private final VegaSqlDialect mDialect;

    private final boolean mCharsetHandling;

    /**
     * @param theDialect the source's dialect
     * @param theCharsetHandling whether the source handles the character sets of the text
     */
    public VegaRelToSqlConverter(final VegaSqlDialect theDialect, final boolean theCharsetHandling) {
        super(theDialect.getCalciteDialect());
        mDialect = theDialect;
        mCharsetHandling = theCharsetHandling;
    }

    public boolean isCharsetHandling() {
        return mCharsetHandling;
    }

    @Override
    public Result visit(final TableScan theScan) {
        if (theScan instanceof JdbcTableScan) {
            // The name comes from the table's name parts, so it is written as the source lists it,
            // with catalog and schema where they are present.
            return result(((JdbcTableScan) theScan).getJdbcTable().tableName(), ImmutableList.of(Clause.FROM), theScan, null);
        }
        if (theScan instanceof ValuesTranslator.SingletonTableScan) {
            // a derived table of one row with one constant column
            final SqlNode aFrom = mDialect.getDb() == DatabasePlatform.ORACLE ? new SqlIdentifier("DUAL", POS) : null;
            final SqlNodeList aSelect = SqlNodeList.of(SqlStdOperatorTable.AS.createCall(POS, SqlLiteral.createExactNumeric("1", POS),
                                                                                       new SqlIdentifier("ONE", POS)));
            final SqlSelect aRow = new SqlSelect(POS, SqlNodeList.EMPTY, aSelect, aFrom, null, null, null, SqlNodeList.EMPTY, null, null,
                                                 null, null);
            return result(aRow, ImmutableList.of(Clause.FROM), theScan, null);
        }
        return super.visit(theScan);
    }

    /**
     * WITH name (fields) AS (table expression) body; RECURSIVE where the table expression reads
     * itself and the dialect writes it so.
     */
    public Result visit(final TableExpressionQuery theQuery) {
        // Input 0 is the table expression and input 1 the body; each is converted separately and
        // made into a full statement.
        final SqlNode aTableExpr = visitInput(theQuery, 0).asStatement();
        final SqlNode aBody = visitInput(theQuery, 1).asStatement();
        final List<SqlNode> aFields = theQuery.getTableExprFields().stream()
                                              .map(f -> new SqlIdentifier(f, POS))
                                              .collect(Collectors.toList());
        // The fields become the column list after the name, as in WITH p (s, o) AS (...). The
        // RECURSIVE flag is set whenever the dialect supports recursive table expressions.
        final SqlWithItem aItem = new SqlWithItem(POS, new SqlIdentifier(theQuery.getTableExprName(), POS), new SqlNodeList(aFields, POS),
                                                  aTableExpr, SqlLiteral.createBoolean(mDialect.supportsRecursiveCte(), POS));
        final SqlWith aWith = new SqlWith(POS, SqlNodeList.of(aItem), aBody);
        // The WITH is reported as holding a SELECT clause, which the base converter reads when an
        // operator above builds on this result.
        return result(aWith, ImmutableList.of(Clause.SELECT), theQuery, null);
    }
}
