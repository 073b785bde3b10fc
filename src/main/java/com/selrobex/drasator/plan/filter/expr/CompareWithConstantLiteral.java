/*
 * Compares a constant left operand with a right expression by passing literal right-hand values to
 * a ConstantToLiteralComparator built around the constant. Values that are not literals fall back
 * to equals for = and !=. replaceArg rebuilds the comparator whenever the constant child is
 * replaced.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ConstantToLiteralComparator;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparatorFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * A Compare implementation that uses `ConstantToLiteralComparator`.
 */
public final class CompareWithConstantLiteral extends Compare {

    private ConstantToLiteralComparator mComparator;

    public CompareWithConstantLiteral(Op theOp, Constant theLeftArg, Expression theRightArg, ConstantToLiteralComparator theComparator) {
        super(theOp, theLeftArg, theRightArg);

        mComparator = theComparator;
    }

    private CompareWithConstantLiteral(CompareWithConstantLiteral theCompare) {
        super(theCompare);

        mComparator = theCompare.mComparator;
    }

    @Override
    public ValueOrError evaluate(ValueSolution theSolution) {
        final Value aConstant = mComparator.getConstant();
        final ValueOrError aRight = getSecondArg().evaluate(theSolution);

        // Unlike DefaultCompare, an erroring right side yields a plain boolean: True for != and
        // False for every other operator.
        if (aRight.isError()) {
            return ValueOrError.Boolean.of(mOp == Op.NE);
        }

        final Value aRightVal = aRight.value();

        if (aRightVal instanceof Literal) {
            return mComparator.compare(mOp, (Literal) aRightVal);
        }

        // Values that are not literals support only = and !=; ordering operators give False.
        switch (mOp) {
            case EQ:   return ValueOrError.Boolean.of(aConstant.equals(aRightVal));
            case NE:   return ValueOrError.Boolean.of(!aConstant.equals(aRightVal));
            default:   return ValueOrError.Boolean.False;
        }
    }

    @Override
    public CompareWithConstantLiteral copy() {
        return new CompareWithConstantLiteral(this);
    }

    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        super.replaceArg(theOldChild, theNewChild);

        // Only a replacement of the constant side changes the comparator; replacing the right side
        // keeps it.
        if (theNewChild == getFirstArg()) {
            mComparator = null;

            // The new constant is evaluated with a null solution, so it must produce its value
            // without reading bindings; anything that is not a non-error literal gets the Error
            // comparator.
            final ValueOrError aConstant = theNewChild.evaluate(null);

            if (!aConstant.isError() && aConstant.value() instanceof Literal) {
                mComparator = ConstantToLiteralComparatorFactory.create((Literal) aConstant.value());
            }
            else {
                mComparator = ConstantToLiteralComparator.Error;
            }
        }
    }
}
