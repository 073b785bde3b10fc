/*
 * Evaluates a logical AND over two child expressions with three-valued logic on their effective
 * boolean values, where a false on one side can override an error on the other. Visitors reach it
 * through accept, and copy builds a new And from this one's arguments.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

public final class And extends AbstractExpression implements AllowsUnboundVariables {

    public And(Expression theLeftArg, Expression theRightArg) {
        super(theLeftArg, theRightArg);
    }

    public And(And theAnd) {
        super(theAnd);
    }

    public String toString() {
        return "And(" + getFirstArg() + ", " + getSecondArg() + ")";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theSolution) {
        // Both sides go through EvalUtil.ebv, so the switch only has to tell a True or False
        // outcome apart from anything else.
        switch (EvalUtil.ebv(getFirstArg().evaluate(theSolution))) {
            case True:
                // Check right hand arg
                return EvalUtil.ebv(getSecondArg().evaluate(theSolution));
            case False:
                // Short circuit evaluation
                return ValueOrError.Boolean.False;
            // Example: error AND false gives False, while error AND true and error AND error both
            // give Error.
            default:
                // EBV of left is an error. Evaluate second arg, but if it is false,
                // return false. Otherwise return error.
                return EvalUtil.ebv(getSecondArg().evaluate(theSolution)).isFalse()
                       ? ValueOrError.Boolean.False
                       : ValueOrError.Boolean.Error;
        }
    }

    @Override
    public And copy() {
        return new And(this);
    }
}
