/*
 * Rewrites the frame of an inline OVER window so the SQL fits the dialect's RANGE rules, then
 * hands the call to its operator's own unparse. The window node is changed in place, so the
 * changed bounds stay on the call after this returns.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

public class WindowFunctionUnparser {
    private final VegaSqlDialect dialect;

    public WindowFunctionUnparser(VegaSqlDialect dialect) {
        this.dialect = dialect;
    }

    public void unparseOver(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        SqlNode operand = call.operand(1);

        if (operand.getKind() == SqlKind.WINDOW) {
            SqlWindow sqlWindow = (SqlWindow) operand;

            // With no ORDER BY, a frame unbounded on both sides is dropped, since leaving out the
            // frame gives the same whole-partition window and avoids a RANGE without ORDER BY.
            if (dialect.requiresOrderByForRange() && !sqlWindow.isRows()
                    && sqlWindow.getOrderList().size() == 0
                    && this.isUnbounded(sqlWindow)) {
                sqlWindow.setLowerBound(null);
                sqlWindow.setUpperBound(null);
            } else if (!dialect.supportsRange() && !sqlWindow.isRows()) {
                if (this.isUnbounded(sqlWindow)) {
                    if (sqlWindow.getOrderList().size() == 0) {
                        sqlWindow.setLowerBound(null);
                        sqlWindow.setUpperBound(null);
                    } else {
                        // With ORDER BY, an unbounded RANGE frame and an unbounded ROWS frame
                        // cover the same rows, so ROWS is used instead.
                        sqlWindow.setRows(SqlLiteral.createBoolean(true, SqlParserPos.ZERO));
                    }
                } else if (sqlWindow.getOrderList().size() != 0 && !dialect.requiresWindowFrameForOrderBy() && isCurrentRow(sqlWindow)) {
                    sqlWindow.setLowerBound(null);
                    sqlWindow.setUpperBound(null);
                }
            }
            call.getOperator().unparse(writer, call, leftPrec, rightPrec);
        } else {
            // Only inline window specifications are rewritten; any other operand, such as a named window, is unparsed as is.
            call.getOperator().unparse(writer, call, leftPrec, rightPrec);
        }
    }

    private boolean isUnbounded(SqlWindow sqlWindow) {
        return SqlWindow.isUnboundedPreceding(sqlWindow.getLowerBound()) && SqlWindow.isUnboundedFollowing(sqlWindow.getUpperBound());
    }

    /**
     * True only for UNBOUNDED PRECEDING to CURRENT ROW, not for every frame ending at the current
     * row.
     */
    private boolean isCurrentRow(SqlWindow sqlWindow) {
        return SqlWindow.isUnboundedPreceding(sqlWindow.getLowerBound()) && SqlWindow.isCurrentRow(sqlWindow.getUpperBound());
    }
}
