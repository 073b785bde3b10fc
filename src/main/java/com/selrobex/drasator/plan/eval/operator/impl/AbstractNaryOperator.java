package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.NaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * An abstract implementation of the {@link NaryOperator} interface.
 */
public abstract class AbstractNaryOperator extends AbstractOperator implements NaryOperator {

    /**
     * The child operators of this operator
     */
    protected final Operator[] mOperators;

    private final Set<Integer> mVars;

    /**
     * Create a new <code>AbstractNaryOperator</code>
     *
     * @param cxt               the execution context in which this operator will run
     * @param args              the operands (as operators) of this operator
     * @param sortType          the sorting of this operator
     */
    protected AbstractNaryOperator(final ExecutionContext cxt, final Operator[] args, final SortType sortType) {
        super(cxt, sortType);
        mOperators = args;
        // Union of all children's variables; a variable shared by several children appears once,
        // and the set is immutable.
        mVars = Stream.of(args)
                      .flatMap(op -> op.getVars().stream())
                      .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operator[] getOperands() {
        return mOperators;
    }

    @Override
    public void close() throws OperatorException {
        try {
            // The finally block makes sure this operator's own close runs even if closing a child
            // throws.
            AutoCloser.close(mOperators);
        }
        finally {
            super.close();
        }
    }

    @Override
    public void closeNonRecursively() {
        // Closes only this operator's state; the child operators stay open.
        super.close();
    }

    @Override
    protected void performReset() throws OperatorException {
        // Every child is reset in array order. An exception from one child leaves the later
        // children un-reset.
        for (Operator arg : mOperators) {
            arg.reset();
        }
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        // Reports the highest LazyValues ordinal among the children, e.g. children at ordinals 0
        // and 2 yield values()[2]. With no children the result is ordinal 0.
        return LazyValues.values()[
                Arrays.stream(mOperators)
                      .mapToInt(op -> op.mayGenerateLazyValues().ordinal())
                      .max()
                      .orElse(0)
                ];
    }
}
