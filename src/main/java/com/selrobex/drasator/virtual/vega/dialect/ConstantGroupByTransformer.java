/*
 * Rewrites a Calcite SELECT so that literal constants no longer appear as GROUP BY entries.
 * transform filters the top-level group list, and only if something was removed does it build a
 * new SqlSelect that copies every other clause and rebuilds the keyword list through
 * getSelectKeywordList. When the removal leaves the list empty and the instance was built without
 * empty grouping set support, joinWithDummyTable adds a one-row derived table to FROM, and that
 * table's column becomes the only grouping key.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSelectKeyword;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.commons.lang3.mutable.MutableBoolean;

import static java.util.Arrays.asList;
import static org.apache.calcite.sql.parser.SqlParserPos.ZERO;

/**
 * Holds no state besides the final flag, and transform builds new nodes rather than editing the
 * input select, so one instance can be reused across selects.
 */
public class ConstantGroupByTransformer {

    /**
     * Chosen once at construction; when false, an emptied group list is replaced by the
     * dummy-table column instead of being left empty.
     */
    private final boolean supportsEmptyGroupingSet;

    public ConstantGroupByTransformer(boolean supportsEmptyGroupingSet) {
        this.supportsEmptyGroupingSet = supportsEmptyGroupingSet;
    }

    public static ConstantGroupByTransformer _default() {
        // constants are simply dropped from the group by
        return new ConstantGroupByTransformer(true);
    }

    public static ConstantGroupByTransformer noEmptyGroupingSetSupport() {
        return new ConstantGroupByTransformer(false);
    }

    /**
     * Removes literal constants from the group by clause.
     *
     * <p>If that leaves the group by empty and empty grouping sets are not supported by the underlying DB, a
     * single-row dummy table is joined to the from clause and its column is used as the group by instead.
     * The select is returned unchanged if its group by holds no literals.
     */
    public SqlSelect transform(SqlSelect sqlSelect) {
        // A mutable holder is needed because the filter lambda can only capture effectively final
        // locals; it records whether at least one literal was dropped.
        MutableBoolean modified = new MutableBoolean(false);
        // With no GROUP BY the stream never runs, so groupBy stays null, the flag stays false and
        // the select comes back as is.
        SqlNodeList groupBy = sqlSelect.getGroup() == null ? null : sqlSelect.getGroup().getList().stream()
                .filter(n -> {
                    // Only top-level entries are checked, so a literal nested in an expression
                    // such as a + 1 stays, because that entry's kind is a call, not LITERAL.
                    if (n.getKind() == SqlKind.LITERAL) {
                        modified.setTrue();
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.collectingAndThen(Collectors.toList(), l -> new SqlNodeList(l, ZERO)));

        // When nothing was dropped, the original instance is returned rather than a copy.
        if (modified.isTrue()) {
            SqlNode from = sqlSelect.getFrom();
            // Example: GROUP BY 1, 'a' loses both entries and leaves an empty list; with the flag
            // false it becomes GROUP BY dummytable.x, and with the flag true the empty list is
            // kept.
            if (groupBy != null && groupBy.size() == 0 && !supportsEmptyGroupingSet) {
                // "group by ()" is not supported, so group by a dummy column instead
                SqlIdentifier dummyValueName = new SqlIdentifier(asList("dummytable", "x"), ZERO);

                // The value 1 is arbitrary; one row with one column is all the grouping needs.
                from = joinWithDummyTable(from, SqlLiteral.createExactNumeric("1", ZERO), dummyValueName);

                groupBy = SqlNodeList.of(dummyValueName);
            }
            // The select is rebuilt through the full constructor, so every clause not changed here
            // must be passed through, and the keyword list is regenerated rather than reused.
            sqlSelect = new SqlSelect(
                    sqlSelect.getParserPosition(),
                    getSelectKeywordList(sqlSelect),
                    sqlSelect.getSelectList(),
                    from,
                    sqlSelect.getWhere(),
                    groupBy,
                    sqlSelect.getHaving(),
                    sqlSelect.getWindowList(),
                    sqlSelect.getOrderList(),
                    sqlSelect.getOffset(),
                    sqlSelect.getFetch(),
                    sqlSelect.getHints());
        }
        return sqlSelect;
    }

    /**
     * Builds (SELECT value AS name[1]) AS name[0] and comma-joins it to the given FROM;
     * dummyValueName needs at least two name parts. Because the derived table has exactly one row,
     * the cross join keeps the original row count, and grouping by its constant column yields a
     * single group.
     */
    private SqlNode joinWithDummyTable(SqlNode sqlNode, SqlNumericLiteral value, SqlIdentifier dummyValueName) {
        SqlIdentifier tableName = new SqlIdentifier(dummyValueName.names.get(0), ZERO);
        SqlIdentifier valueName = new SqlIdentifier(dummyValueName.names.get(1), ZERO);
        // The nulls after the select list fill from, where, group by, having, window, order by,
        // offset, fetch and hints, giving a FROM-less select of the single aliased value.
        SqlNode dummyRoot = new SqlSelect(ZERO,
                null,
                SqlNodeList.of(new SqlBasicCall(SqlStdOperatorTable.AS, new SqlNode[]{value, valueName}, ZERO)),
                null, null, null, null, null, null, null, null, null);
        SqlNode right = new SqlBasicCall(SqlStdOperatorTable.AS, new SqlNode[]{dummyRoot, tableName}, ZERO);
        // The false literal marks the join as not natural, and COMMA with condition type NONE
        // renders as a plain comma join with no ON or USING clause.
        return new SqlJoin(ZERO,
                sqlNode,
                SqlLiteral.createBoolean(false, ZERO),
                SqlLiteral.createSymbol(JoinType.COMMA, ZERO),
                right,
                SqlLiteral.createSymbol(JoinConditionType.NONE, ZERO),
                null);
    }

    /**
     * Builds a new keyword list from the ALL, DISTINCT and STREAM keywords present in the select.
     */
    private static SqlNodeList getSelectKeywordList(SqlSelect sqlSelect) {
        // The checks run in fixed order, so the list always comes out as ALL, DISTINCT, STREAM
        // whatever the source order, and it is empty for a plain SELECT.
        List<SqlNode> keywords = new ArrayList<>();
        if (sqlSelect.isKeywordPresent(SqlSelectKeyword.ALL)) {
            keywords.add(SqlLiteral.createSymbol(SqlSelectKeyword.ALL, ZERO));
        }

        if (sqlSelect.isKeywordPresent(SqlSelectKeyword.DISTINCT)) {
            keywords.add(SqlLiteral.createSymbol(SqlSelectKeyword.DISTINCT, ZERO));
        }

        if (sqlSelect.isKeywordPresent(SqlSelectKeyword.STREAM)) {
            keywords.add(SqlLiteral.createSymbol(SqlSelectKeyword.STREAM, ZERO));
        }
        return new SqlNodeList(keywords, ZERO);
    }
}
