package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;

import java.util.Set;

/**
 * An operator is itself the solution iterator. Callers pull solutions with hasNext, next and peek,
 * and reset replays them from the start.
 */
public interface Operator extends PeekingSolutionIterator, ResettableIterator<Solution>, PeekingSkippingIterator<Solution>, CloseableIterator<Solution> {

    Set<Integer> getVars();

    ExecutionContext getExecutionContext();

    void accept(OperatorVisitor theVisitor);

    /**
     * {@inheritDoc}
     */
    @Override
    void close() throws OperatorException;

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() throws OperatorException;

    /**
     * {@inheritDoc}
     */
    @Override
    boolean hasNext() throws OperatorException;

    /**
     * {@inheritDoc}
     */
    @Override
    Solution next() throws OperatorException;

    @Override
    Solution peek() throws OperatorException;

    /**
     * Returns <code>true</code> if the operator has been closed.
     *
     * @return <code>true</code> if the operator has been closed
     */
    boolean isClosed();

    /**
     * Closes the operator without recursively closing its sub-operators.
     */
    void closeNonRecursively();

	OperatorMemoryMetrics getMemoryMetrics();

	/**
	 * Determines if this iterator may produce Lazy Values, and if so what kind.
	 * @return the kind of lazy values this operator may produce
	 */
	default LazyValues mayGenerateLazyValues() {
		// Conservative default. Operators that may emit lazy values override it, as PathOperator
		// and MinusOperator do.
		return LazyValues.No;
	}

}
