package com.selrobex.drasator.plan.eval.operator;

/**
 * A operator with n>0 child operators.
 */
public interface NaryOperator extends Operator {

    Operator[] getOperands();

    /**
     * Visitors walk the operands in array order; see BaseOperatorVisitor.naryVisit.
     */
    NaryOperator copyForArguments(Operator... theArgument);

    @Override
    void closeNonRecursively();
}
