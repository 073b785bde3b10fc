package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.impl.JoinOp;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * A join of two operators, optionally outer and with a join condition.
 */
public interface JoinOperator extends BinaryOperator {

    /**
     * Returns whether this join is an outer join.
     *
     * @return whether this join is an outer join
     */
    boolean isOuter();

    /**
     * Returns the filter associated with this join operator, may be {@code null}.
     *
     * @return the filter associated with this join operator, may be {@code null}
     */
    Expression getCondition();

	/**
	 * Returns the concrete JoinOp and lets callers replace the condition and the outer flag while
	 * swapping both arguments.
	 */
	JoinOp copyForArguments(Operator theLeftArg, Operator theRightArg, Expression theCondition, boolean theOuter);

}
