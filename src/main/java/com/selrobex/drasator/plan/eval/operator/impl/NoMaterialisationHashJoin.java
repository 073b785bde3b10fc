/*
 * Specialises HashJoinOp so that its hash table comes from OpBasedSolutionTable's builder factory
 * over the right operator, passing an empty key array and no second plan node to the parent.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.filter.Expression;

final class NoMaterialisationHashJoin extends HashJoinOp {

    NoMaterialisationHashJoin(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight, PlanNode theLeftNode, boolean theOuter, Expression theCondition) {
        super(theExecutionContext, theLeft, theRight, theLeftNode, null, theOuter, theCondition, new int[0], OpBasedSolutionTable.getBuilderFactory(theRight));
    }

    @Override
    protected void buildHashTable(OperationTracker theTracker) throws OperatorException {
        // The given tracker is ignored; the table is always built with OperationTracker.DEFAULT
        // from the right input.
        mHashtable = OpBasedSolutionTable.getBuilderFactory(mRight).get(OperationTracker.DEFAULT).build();
    }

    @Override
    public JoinOp copyForArguments(Operator theLeft, Operator theRight, Expression theCondition, boolean theClose) {
        // When asked to close, the table is swapped for an empty one before closeNonRecursively;
        // the copy is built from the new arguments and keeps the outer flag.
        if (theClose) {
            mHashtable = SolutionTables.empty();
            closeNonRecursively();
        }

        return new NoMaterialisationHashJoin(mExecutionContext, theLeft, theRight, null, mIsOuter, theCondition);
    }
}
