/*
 * Implements the BOUND filter function, which reports whether its single argument has a value in
 * the current solution. Construction picks one of two IsBound strategies for the argument. An
 * expression that provides longs is checked by reading its id and value into a cursor. Any other
 * expression is evaluated, and a null or error result counts as unbound. evaluate delegates to the
 * chosen strategy, and the copy constructor and replaceArg rebuild it so it follows the current
 * argument.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Collections;
import java.util.List;

public final class Bound extends AbstractExpression implements Function, AllowsUnboundVariables {

    /**
     * Strategy chosen from the argument; it stays null when the no-argument constructor is used.
     */
    private IsBound mIsBoundEval;

    public Bound() {
        super(Collections.<Expression>emptyList());
    }

    public Bound(Expression theArg) {
        super(theArg);

        mIsBoundEval = getIsBound(theArg);
    }

    public Bound(Bound theBound) {
        super(theBound);

        // A fresh strategy is built from the copied argument instead of sharing the source's, so
        // each copy gets its own cursor.
        mIsBoundEval = mArgs.length == 0 ? null : getIsBound(getArg());
    }

    public String getDescription() {
        return "Checks if a variable is bound to a value.";
    }

    private static IsBound getIsBound(Expression theExpr) {
        return theExpr instanceof ProvidesLong
                                   ? new IsSingleVarBound((ProvidesLong) theExpr)
                                   : new IsExpressionBound(theExpr);
    }

    @Override
    public String toString() {
        return "Bound(" + getArg() + ")";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theSoln) {
        return mIsBoundEval.get(theSoln);
    }

    private interface IsBound {

        ValueOrError.Boolean get(ValueSolution theSolution);
    }

    private static class IsSingleVarBound implements IsBound {

        private final ProvidesLong mLongExpr;
        /**
         * Reused on every call; clear() runs first so an id or value left from an earlier solution
         * is not read as bound.
         */
        private final Solution.VariableCursor mCursor;

        IsSingleVarBound(ProvidesLong theLongExpr) {
            mLongExpr = theLongExpr;
            mCursor = new Solution.VariableCursor();
        }

        public ValueOrError.Boolean get(ValueSolution theValueSolution) {
            mCursor.clear();

            mLongExpr.readValue(mCursor, theValueSolution.getBindings());
            // Bound if either a nonzero id or a non-null value was written; an id of zero with no
            // value counts as unbound.
            return ValueOrError.Boolean.of(mCursor.valueID != 0 || mCursor.value != null);
        }
    }

    private static class IsExpressionBound implements IsBound {

        private final Expression mExpr;

        IsExpressionBound(Expression theExpr) {
            mExpr = theExpr;
        }

        public ValueOrError.Boolean get(ValueSolution theValueSolution) {
            final ValueOrError aValue = mExpr.evaluate(theValueSolution);

            // Need to handle both cases separately because only errors can be contained here,
            // any other types of values should be treated as bound (IE, if we have an empty
            // string, it is bound).
            if (aValue == null) {
                return ValueOrError.Boolean.False;
            }
            else if (aValue.isError()) {
                return ValueOrError.Boolean.False;
            }
            else {
                return ValueOrError.Boolean.True;
            }
        }
    }

    @Override
    public String getName() {
        return "BOUND";
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList(getName());
    }

    @Override
    public Bound copy() {
        return new Bound(this);
    }

    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        super.replaceArg(theOldChild, theNewChild);

        // The strategy wraps the old child directly, so it must be rebuilt after the swap or
        // evaluate would keep testing the replaced expression.
        mIsBoundEval = getIsBound(getArg());
    }
}
