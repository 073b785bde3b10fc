package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Equals and not equals comparison of two ProvidesLong arguments, optimized by comparing their ids
 */
public final class FastCompare extends Compare {
	
	private FastCompare(final Op theOp, final Expression theLeftArg, final Expression theRightArg) {
		super(theOp, theLeftArg, theRightArg);
		// Only equality and inequality can be decided from ids alone, so any other operator is
		// rejected when the object is built.
		Preconditions.checkArgument(theOp == Op.EQ || theOp == Op.NE);
	}
	
	/**
	 * The arguments are typed ProvidesLong so that the casts in isTrue hold for every instance
	 * built here.
	 */
	public static FastCompare of(Op theOp, final ProvidesLong theLeftArg, final ProvidesLong theRightArg) {
		return new FastCompare(theOp, theLeftArg, theRightArg);
	}
	
	@Override
	public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {
		return FastCompare.isTrue(theSoln, mOp, getFirstArg(), getSecondArg(), mLiteralComparator) ;
	}
	
	@Override
	public FastCompare copy() {
		return new FastCompare(mOp, getFirstArg().copy(), getSecondArg().copy());
	}
	/**
	 * Compares the ids of both arguments; an id of 0 on either side is an error, an id of -1 on either side
	 * falls back to the default value comparison.
	 */
	static ValueOrError.Boolean isTrue(final ValueSolution theSoln, final Op theOp, final Expression theLeft,
	                                   final Expression theRight, final LiteralComparator theLiteralComparator) {
		// Both ids are read before either is checked, so each argument's longValue runs even when
		// the other id already forces an error.
		long l = ((ProvidesLong) theLeft).longValue(theSoln);
		long r = ((ProvidesLong) theRight).longValue(theSoln);
		
		if (l == 0 || r == 0) {
			return ValueOrError.Boolean.Error;
		}
		
		if (l == -1 || r == -1) {
        	return DefaultCompare.isTrue(theSoln, theOp, theLeft, theRight, theLiteralComparator);
        }
		
	    // Any other id on both sides is compared directly, and the values are never evaluated.
	    if (theOp == Op.EQ) {
			return ValueOrError.Boolean.of(l == r);
		}
	    else {
			return ValueOrError.Boolean.of(l != r);
	    }
	}
	
	@Override
	public String toString() {
		return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
	}
}
