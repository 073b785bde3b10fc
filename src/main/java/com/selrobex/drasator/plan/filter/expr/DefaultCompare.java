/*
 * Evaluates a binary comparison by evaluating both child expressions and passing the results
 * through a chain of isTrue overloads. Each overload unwraps the ValueOrError on one side and
 * returns Error as soon as either side is an error. The Value-and-Value form then applies the null
 * rules, the literal comparator and the equals fallback. The mixed overloads let callers that
 * already hold an unwrapped value on one side reuse the same rules without wrapping it again.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * DefaultCompare
 * <p>A compare implementation that will use `LiteralComparator#compare(Literal, Literal, Compare.Op)` for when both are literals,
 * else it uses `equals` for = and != and is false for any other operation.
 */
public final class DefaultCompare extends Compare {
    public DefaultCompare(Op theOp, Expression theLeftArg, Expression theRightArg) {
        super(theOp, theLeftArg, theRightArg);
    }

    private DefaultCompare(Compare theCompare) {
        super(theCompare);
    }

    @Override
    public Compare copy() {
        return new DefaultCompare(this);
    }

    @Override
    public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
        // mLiteralComparator is inherited from Compare, so a comparator set through
        // setLiteralComparator applies here.
        return isTrue(theSoln, mOp, getFirstArg(), getSecondArg(), mLiteralComparator);
    }

    /**
     * Compare the results of the two arguments `theLeft` and `theRight` within the solution `theSoln` with the provided
     * `theOp`.
     */
    public static ValueOrError.Boolean isTrue(ValueSolution theSoln, Op theOp, Expression theLeft, Expression theRight, LiteralComparator theLiteralComparator) {
        // The left operand is evaluated before the right, and both are always evaluated, even when
        // the left one is an error.
        return isTrue(theOp, theLeft.evaluate(theSoln), theRight.evaluate(theSoln), theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(Op theOp, ValueOrError theLeft, ValueOrError theRight, LiteralComparator theLiteralComparator) {
        if (theLeft.isError() || theRight.isError()) {
            return ValueOrError.Boolean.Error;
        }

        return isTrue(theOp, theLeft.value(), theRight.value(), theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(Op theOp, Value theLeft, ValueOrError theRight, LiteralComparator theLiteralComparator) {
        if (theRight.isError()) {
            return ValueOrError.Boolean.Error;
        }

        return isTrue(theOp, theLeft, theRight.value(), theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(Op theOp, ValueOrError theLeft, Value theRight, LiteralComparator theLiteralComparator) {
        if (theLeft.isError()) {
            return ValueOrError.Boolean.Error;
        }

        return isTrue(theOp, theLeft.value(), theRight, theLiteralComparator);
    }

    static ValueOrError.Boolean isTrue(Op theOp, Value theLeft, Value theRight, LiteralComparator theLiteralComparator) {
        // Nulls count as ordinary values. If exactly one side is null, only != is true: null < 5
        // is False and null != 5 is True. If both are null, only = is true, so null <= null is
        // False.
        if (theLeft == null && theRight != null) {
            return ValueOrError.Boolean.of(theOp == Op.NE);
        }
        else if (theLeft != null && theRight == null) {
            return ValueOrError.Boolean.of(theOp == Op.NE);
        }
        else if (theLeft == null) {
            // Both are null
            return ValueOrError.Boolean.of(theOp == Op.EQ);
        }
        else if (theLeft instanceof Literal && theRight instanceof Literal) {
            // The configured comparator decides only when both sides are literals; a literal
            // compared with a non-literal falls through to the equals branch below.
            return theLiteralComparator.compare((Literal) theLeft, (Literal) theRight, theOp);
        }
        else {
            switch (theOp) {
                case EQ:
                    return ValueOrError.Boolean.of(theLeft.equals(theRight));
                case NE:
                    return ValueOrError.Boolean.of(!theLeft.equals(theRight));
                default:
                    // Non-literal comparisons aren't allowed besides = and !=
                    return ValueOrError.Boolean.False;
            }
        }
    }
}
