/*
 * Removes left solutions that match a right side given as a plan node. It reuses MinusOp with an
 * empty placeholder operator over the right node's variables, no key columns and an empty table
 * factory. The table it checks against is a VariableReplacementSolutionTable built from the right
 * node and keyed on the variables the left shares with it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

import java.util.Collections;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

final class BindMinusOp extends MinusOp {

    private final PlanNode mRightNode;

    BindMinusOp(ExecutionContext execCxt, Operator left, PlanNode rightNode) {
        super(execCxt,
              left,
              new IteratorOp(execCxt, Collections.emptyList(), rightNode.getAllVars(), SortType.UNSORTED, false),
              new int[0],
              SolutionTables.emptyTableBuilderFactory());
        // The left must share at least one variable with the right node's assured variables, or an
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument(!Sets.intersection(left.getVars(), rightNode.getAssuredVars()).isEmpty());
        mRightNode = rightNode;
    }

    @Override
    SolutionTable buildSolutionTable() {
        return new VariableReplacementSolutionTable(mRightNode,
                                                    mExecutionContext,
                                                    Ints.toArray(Sets.intersection(mLeft.getVars(), mRightNode.getAllVars())));
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight, boolean theClose) {
        throw new IllegalStateException("Bind MINUS operators should be recreated using the logical representation of the right operand");
    }
}
