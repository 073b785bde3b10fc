/*
 * Batch operator with an array of children that can be rebuilt over new children.
 */
package com.selrobex.drasator.plan.eval.vector;

public interface NaryBatchOp extends BatchOperator {
    public BatchOperator[] getChildren();
    public BatchOperator copyForArguments(BatchOperator[] o);
    public void closeNonRecursively();
}
