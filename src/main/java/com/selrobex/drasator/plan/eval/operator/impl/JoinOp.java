/*
 * Serves as the shared base for binary join operators. The constructor builds a SolutionJoiner
 * from the left variables and the supplied right variables, and it records their union as this
 * operator's variables. join merges two solutions and, for outer joins only, filters the result
 * through the optional condition via canAdd. Closing goes through closeInternal, so the
 * condition's closeables are closed together with the operator tree.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public abstract class JoinOp extends AbstractBinaryOperator implements JoinOperator {
    private static final Logger LOGGER = LoggerFactory.getLogger(JoinOp.class);

    /**
     * When this is true, join also rejects merged solutions that fail the condition.
     */
    protected final boolean mIsOuter;
    /**
     * This may be null, meaning that no condition is applied.
     */
    protected final Expression mCondition;
    /**
     * This is created once from the left variables and the supplied right variables.
     */
    protected final SolutionJoiner mJoiner;

    // variables of the result of this operator
    private final Set<Integer> mJoinVars;

    /**
     * This is allocated only when a condition exists and is reused on every canAdd call; canAdd
     * returns before touching it when there is no condition.
     */
    private final ValueSolution mValueSolution;

    /**
     * @param theLeft    operator to be joined with right operator
     * @param theRight   operator to be joined with left operator
     * @param theRightVars set of right variables in case theRight is complex
     * @param theOuter   flag for outer join
     */
    protected JoinOp(ExecutionContext theExecutionContext, Operator theLeft, 
    		         Operator theRight, Set<Integer> theRightVars, 
    		         boolean theOuter, Expression theCondition, SortType theSortType) {
        super(theExecutionContext, theLeft, theRight, theSortType);

        // The solution factory, and with it the joiner implementation, depends on whether this
        // operator may generate lazy values.
        SolutionFactory<?> factory = getExecutionContext().getSolutionFactory(mayGenerateLazyValues());
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("{} uses {}", this, factory.getClass().getSimpleName());
        }

        this.mIsOuter = theOuter;
        this.mCondition = theCondition;
        // The right variables come from the caller instead of theRight.getVars(), so a complex
        // right operand can declare its variables.
        this.mJoiner = factory.createSolutionJoiner(theLeft.getVars(), theRightVars);
        // Left variables come first and duplicates shared by both sides appear once.
        this.mJoinVars = Stream.concat(theLeft.getVars().stream(), theRightVars.stream()).collect(ImmutableSet.toImmutableSet());
        this.mValueSolution = theCondition != null ? new ValueSolution(null, theExecutionContext.getMappings()) : null;
    }

    protected JoinOp(ExecutionContext theExecutionContext, Operator theLeft, Operator theRight, Set<Integer> theRightVars, boolean theOuter, Expression theCondition) {
    	// This overload inherits the sort type of the left operand.
    	this(theExecutionContext, theLeft, theRight, theRightVars, theOuter, theCondition, theLeft.getSortType());
    }
    
    @Override
    public Set<Integer> getVars() {
        return this.mJoinVars;
    }

    /**
     * Join the values of two operators.
     * Returns the joined solution, or {@code null} if they do not join or, for an outer join, the condition does not hold.
     *
     * @param theLeft  left candidate
     * @param theRight right candidate
     */
    protected Solution join(Solution theLeft, Solution theRight) {
        Solution aJoined = this.mJoiner.join(theLeft, theRight);
        // A null from the joiner means the solutions are incompatible. An inner join returns any
        // merged result here without evaluating the condition.
        return aJoined != null && (!this.mIsOuter || canAdd(aJoined)) ? aJoined : null;
    }

    @Override
    public final Expression getCondition() {
        return this.mCondition;
    }

    @Override
    public final boolean isOuter() {
        return this.mIsOuter;
    }

    protected final boolean canAdd(Solution theSoln) {
        if (mCondition == null) {
            return true;
        }

        try {
            this.mValueSolution.set(theSoln, mExecutionContext.getMappings());
            // The shared ValueSolution is overwritten with the candidate, and the condition's
            // effective boolean value decides the result.
            return EvalUtil.ebv(this.mCondition.evaluate(this.mValueSolution)).isTrue();
        } catch (IllegalArgumentException e) {
            // If there is a problem w/ the expression, we should just toss out this solution
            LOGGER.warn("Uncaught exception in an OPTIONAL expression {}", mCondition, e);
            // The candidate is dropped instead of letting the error stop the join.
            return false;
        }
    }

    @Override
    public void close() throws OperatorException {
        closeInternal(() -> super.close());
    }

    @Override
    public void closeNonRecursively() {
        closeInternal(() -> super.closeNonRecursively());
    }

    private void closeInternal(AutoCloseable closeable) {
        try {
            if (mCondition == null) {
                // Without a condition, only the superclass close runs.
                closeable.close();
            }
            else {
                // The AutoCloser closes both the operator tree and the condition's resources, even
                // when one of them fails.
                AutoCloser autoCloser = AutoCloser.create();
                autoCloser.register(closeable);
                Expressions.registerCloseables(mCondition, autoCloser);                
                autoCloser.close();
            }
        }
        catch (Throwable e) {
            // An OperatorException propagates unchanged; any other Throwable is wrapped in a new
            // OperatorException.
            Throwables.throwIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight, boolean theClose) {
        // The copy keeps this join's condition.
        return copyForArguments(theLeft, theRight, mCondition, theClose);

    }
}
