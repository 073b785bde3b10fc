package com.selrobex.drasator.plan.eval.operator;

/**
 * Operator redeclares peek so that it can throw OperatorException.
 */
public interface PeekingSolutionIterator extends SolutionIterator<Solution> {

    /**
     * Returns the current item that would be returned by {@link #next()}
     * without changing the logical state of the object.
     *
     * @return the next solution
     */
    Solution peek();
}
