/*
 * A comparison that first tries to decide from the dictionary ids of its two sides and compares
 * values only when the ids cannot decide. evaluate casts both arguments to ProvidesLong, but the
 * factory types only the second, so the caller must make sure the first implements it too.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * An equality (or inequality) of a variable with a term that is not a resource: when both have the same id they are
 * equal without looking at the values; otherwise the values are compared.
 */
public final class SemiFastCompare extends Compare {

	private SemiFastCompare(final Op theOp, final Expression theVariable, final Expression theOther) {
		super(theOp, theVariable, theOther);
	}

	private SemiFastCompare(final SemiFastCompare theCompare) {
		super(theCompare);
	}

	/**
	 * @param theOp       the comparison, equality or inequality
	 * @param theVariable the variable
	 * @param theOther    the other term
	 * @return the comparison
	 */
	public static SemiFastCompare of(final Op theOp, final Expression theVariable, final ProvidesLong theOther) {
		return new SemiFastCompare(theOp, theVariable, theOther);
	}

	@Override
	public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {
		final long aLeft = ((ProvidesLong) getFirstArg()).longValue(theSoln);
		final long aRight = ((ProvidesLong) getSecondArg()).longValue(theSoln);

		// An id of 0 on either side gives an error without any value comparison.
		if (aLeft == 0 || aRight == 0) {
			return ValueOrError.Boolean.Error;
		}

		// the same id is the same term; different ids may still be equal literals
		if (aLeft == aRight && aLeft != -1) {
			// With equal ids, EQ, GTE and LTE hold and NE, GT and LT fail; for example, ids 42 and
			// 42 under LT give False. Any other operator falls through to the value comparison.
			switch (mOp) {
				case EQ:
				case GTE:
				case LTE:
					return ValueOrError.Boolean.True;
				case NE:
				case GT:
				case LT:
					return ValueOrError.Boolean.False;
				default:
					break;
			}
		}

		return DefaultCompare.isTrue(theSoln, mOp, getFirstArg(), getSecondArg(), mLiteralComparator);
	}

	@Override
	public SemiFastCompare copy() {
		return new SemiFastCompare(this);
	}
}
