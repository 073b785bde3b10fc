package com.selrobex.drasator.plan.eval.operator;

/**
 * A binary operator, e.g., a join or minus.
 */
public interface BinaryOperator extends Operator {

    /**
     * Visitors descend left before right; see BaseOperatorVisitor.binaryVisit.
     */
    Operator getLeftArg();

    Operator getRightArg();

    BinaryOperator copyForArguments(Operator theLeftArg, Operator theRightArg, boolean theCopySubtreeFlag);

    @Override
    void closeNonRecursively();
}
