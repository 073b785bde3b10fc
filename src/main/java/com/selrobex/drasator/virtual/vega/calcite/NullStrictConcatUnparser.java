package com.selrobex.drasator.virtual.vega.calcite;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Rewrites CONCAT so the result is NULL whenever a non-literal operand is NULL, whatever the
 * target database does with NULL in concatenation.
 */
public class NullStrictConcatUnparser {

    /**
     * Unparses a CONCAT call as a CASE expression that yields NULL as soon as any non-literal operand is NULL,
     * regardless of how the target database treats NULL values in concatenation.
     */
    public static void unparseConcatWithNullChecks(SqlWriter writer, SqlCall concatCall, int leftPrec, int rightPrec) {

        final List<SqlNode> operands = flattenConcatOperandList(concatCall);
        final SqlParserPos pos = concatCall.getParserPosition();

        // write the case statement predicate
        final List<SqlNode> andList = new ArrayList<>();
        for (final SqlNode operand : operands) {
            // Only non-literal operands get an IS NOT NULL test; literal operands are left out of
            // the predicate.
            if (operand.getKind() != SqlKind.LITERAL) {
                // A CONCAT operand is rewritten to ALREADY_VISITED_CONCAT, so unparsing the check
                // does not come back into this unparser.
                andList.add(SqlStdOperatorTable.IS_NOT_NULL.createCall(pos, replaceConcatWithNullSafeConcat(pos, operand)));
            }
        }

        // When all values are literals there is nothing to check, so the predicate is simply 1 = 1
        final SqlNode andCall = andList.stream().reduce((a, b) -> SqlStdOperatorTable.AND.createCall(SqlParserPos.ZERO, a, b)).orElseGet(() -> new SqlCall(SqlParserPos.ZERO) {
            @Nonnull
            @Override
            public SqlOperator getOperator() {
                return SqlStdOperatorTable.EQUALS;
            }

            @Nonnull
            @Override
            public List<SqlNode> getOperandList() {
                return Lists.newArrayList(SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO), SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO));
            }
        });

        final SqlNodeList whenList = new SqlNodeList(pos);
        final SqlNodeList thenList = new SqlNodeList(pos);
        whenList.add(andCall);

        // Rebuilds the flattened operands as a left-deep chain, e.g. [a, 'x', b] becomes (a ||
        // 'x') || b. This needs at least one operand, because operands.get(0) is the seed.
        final SqlNode nullSafeConcat = operands.subList(1, operands.size()).stream().reduce(operands.get(0),
                (l, r) -> ALREADY_VISITED_CONCAT.createCall(pos, l, r)
        );

        thenList.add(nullSafeConcat);
        // For a || 'x' || b this gives CASE WHEN a IS NOT NULL AND b IS NOT NULL THEN a || 'x' ||
        // b ELSE NULL END.
        final SqlCase switched = SqlCase.createSwitched(pos, null, whenList, thenList, SqlLiteral.createNull(pos));

        switched.unparse(writer, leftPrec, rightPrec);
    }

    // We can't just call SqlStdOperatorTable.CONCAT here because it will go into an infinite loop (output recursive)
    // so lets create a new one minus a few details
    private static final SqlOperator ALREADY_VISITED_CONCAT = new SqlBinaryOperator(SqlStdOperatorTable.CONCAT.getName(),
            SqlStdOperatorTable.CONCAT.getKind(), SqlStdOperatorTable.CONCAT.getLeftPrec(), true,
            SqlStdOperatorTable.CONCAT.getReturnTypeInference(),
            SqlStdOperatorTable.CONCAT.getOperandTypeInference(), SqlStdOperatorTable.CONCAT.getOperandTypeChecker()
    );

    /**
     * Recursively flattens nested || calls into a single operand list, not worrying about associativity.
     */
    private static List<SqlNode> flattenConcatOperandList(SqlCall concatCall) {
        final List<SqlNode> operands = new ArrayList<>();
        for (SqlNode operand : concatCall.getOperandList()) {
            // recursive call is our friend
            if (operand instanceof SqlCall && ((SqlCall) operand).getOperator() == SqlStdOperatorTable.CONCAT) {
                operands.addAll(flattenConcatOperandList((SqlCall) operand));
            } else {
                operands.add(operand);
            }
        }
        return operands;
    }

    private static SqlNode replaceConcatWithNullSafeConcat(SqlParserPos pos, SqlNode operand) {
        if (operand instanceof SqlCall) {
            SqlCall sqlCall = ((SqlCall) operand);
            if (sqlCall.getOperator() == SqlStdOperatorTable.CONCAT) {
                operand = ALREADY_VISITED_CONCAT.createCall(pos, sqlCall.getOperandList());
            }
        }
        return operand;
    }
}
