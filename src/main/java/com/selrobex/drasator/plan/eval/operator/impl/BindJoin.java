/*
 * Joins the left operator with a right side given as a plan node rather than as a running
 * operator. It reuses HashJoinOp, passing an empty unsorted placeholder operator over the right
 * node's variables and an empty table factory. It then replaces hash-table building with a
 * VariableReplacementSolutionTable made from the right node and the join's hash indexes. Copies
 * are made from a new left operator plus a right plan node, and copying from two operators is
 * refused.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.BindJoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Collections;

import shadow.com.google.common.google.common.base.Preconditions;

class BindJoin extends HashJoinOp implements BindJoinOperator {

    /**
     * The primary constructor; the left plan node may be null, which is what the shorter
     * constructor passes.
     */
    BindJoin(ExecutionContext theExecutionContext, Operator theLeft, PlanNode theLeftNode, PlanNode theRightNode, boolean theOuter, Expression theCondition, int[] theJoinKeys) {
        super(theExecutionContext,
              theLeft,
              new IteratorOp(theExecutionContext,
                             Collections.emptyList(),
                             theRightNode.getAllVars(),
                             SortType.UNSORTED, false),
              theLeftNode,
              theRightNode,
              theOuter,
              theCondition,
              theJoinKeys,
              SolutionTables.emptyTableBuilderFactory());
    }

    BindJoin(ExecutionContext theExecutionContext, Operator theLeft, PlanNode theRightNode, boolean theOuter, Expression theCondition, int[] theJoinKeys) {
        this(theExecutionContext, theLeft, null, theRightNode, theOuter, theCondition, theJoinKeys);
    }

    @Override
    public PlanNode getRightNode() {
        return mRightNode;
    }

    /**
     * No table is built from right rows; it is made from mRightNode and mHashIndexes, and the
     * canceler is not used here. mRight is the placeholder created in the constructor and must be
     * non-null.
     */
    @Override
    protected void buildHashTable(OperationTracker canceler) throws OperatorException {

        Preconditions.checkNotNull(mRight);
        mHashtable = new VariableReplacementSolutionTable(mRightNode,
                                                          mExecutionContext,
                                                          mHashIndexes);
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight, boolean theClose) {
        throw new IllegalStateException("Bind join nodes should be recreated using the logical representation of the right operand");
    }

    @Override
    public BindJoin copyForLeftArgument(Operator theLeft, Expression theCondition, boolean theKeepHashTable) {
        BindJoin bj = new BindJoin(mExecutionContext, theLeft, mLeftNode, mRightNode, mIsOuter, theCondition, getJoinKeys());
        if (theKeepHashTable) {
            bj.mHashtable = mHashtable;
            mHashtable = null;
        }
        closeNonRecursively();
        return bj;
    }

    @Override
    public BindJoin copyForArguments(Operator theLeft, PlanNode theRight, Expression theCondition) {
        BindJoin bj = new BindJoin(mExecutionContext, theLeft, mLeftNode, theRight, mIsOuter, theCondition, getJoinKeys());
        closeNonRecursively();
        return bj;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
