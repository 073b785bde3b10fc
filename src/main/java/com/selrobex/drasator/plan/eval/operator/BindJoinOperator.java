/*
 * Declares a join whose right side is a plan node rather than an operator, with copies that swap
 * the left argument, the condition or the right node.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.filter.Expression;

public interface BindJoinOperator extends JoinOperator {

	BindJoinOperator copyForLeftArgument(Operator theLeftArg, Expression theCondition, boolean theCopyFlag);

	BindJoinOperator copyForArguments(Operator theLeftArg, PlanNode theRightNode, Expression theCondition);

	PlanNode getRightNode();
}
