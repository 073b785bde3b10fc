/*
 * Compares a fixed numeric constant against literals for a filter operator, with the constant
 * always on the left, so GT means the constant is greater than the literal. The constant's own
 * comparator is cached, and literals of other numeric types go through numeric promotion. Literals
 * with no comparator only answer EQ and NE, by literal equality.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

class NumericConstantToLiteralComparator implements ConstantToLiteralComparator {
	private final Literal mConstant;
	private final Datatype mConstantType;
	private final FixedTypeComparator mTypeComparator;

	NumericConstantToLiteralComparator(Literal theConstant) {
		assert(XMLDatatypes.isNumericDatatype(theConstant.datatype()));
		mConstantType = theConstant.datatype();
		// Cached for literals whose datatype equals the constant's.
		mTypeComparator = LiteralComparator.getTypeComparator(mConstantType);
		mConstant = theConstant;
	}

	@Override
	public ValueOrError.Boolean compare(Compare.Op theOp, Literal theLiteral) {
		Datatype aDatatype = theLiteral.datatype();

		FixedTypeComparator aTypeComparator = getTypeComparator(aDatatype);
		if (aTypeComparator != null) {
			// A constant 5 of type INT and a literal 7 of type LONG promote to LONG_GROUP; the
			// result is negative, so LT gives true and GT false.
			ValueOrError.Int aResult = aTypeComparator.compare(mConstant, theLiteral);
			if (aResult.isError()) {
				// A comparison error still answers EQ and NE when the two literals are equal;
				// every other case becomes an error.
				boolean aEq = mConstant.equals(theLiteral);
				if (aEq) {
					return equalNotEqualComparison(theOp, ValueOrError.Boolean.True, ValueOrError.Boolean.False);
				}
				return ValueOrError.Boolean.Error;
			}
			return intToBoolean(theOp, aResult.intValue());
		}
		// No comparator exists for this pair, so only EQ and NE give a value, from literal
		// equality; ordering operators give an error.
		ValueOrError.Boolean aEq = ValueOrError.Boolean.of(mConstant.equals(theLiteral));
		return equalNotEqualComparison(theOp, aEq, aEq.neg());
	}

	/**
	 * Returns the given result for EQ or NE and an error for any ordering operator.
	 */
	private ValueOrError.Boolean equalNotEqualComparison(Compare.Op theOp, ValueOrError.Boolean theEqualResult, ValueOrError.Boolean theNotEqualResult) {
		switch (theOp) {
			case EQ:
				return theEqualResult;
			case NE:
				return theNotEqualResult;
			default:
				return ValueOrError.Boolean.Error;
		}
	}

	/**
	 * Applies theOp to a signed comparison result; an operator outside the six throws
	 * IllegalArgumentException.
	 */
	private ValueOrError.Boolean intToBoolean(Compare.Op theOp, int theResult) {
		switch (theOp) {
			case EQ:
				return ValueOrError.Boolean.of(theResult == 0);
			case NE:
				return ValueOrError.Boolean.of(theResult != 0);
			case GTE:
				return ValueOrError.Boolean.of(theResult >= 0);
			case GT:
				return ValueOrError.Boolean.of(theResult > 0);
			case LT:
				return ValueOrError.Boolean.of(theResult < 0);
			case LTE:
				return ValueOrError.Boolean.of(theResult <= 0);
			default:
				throw new IllegalArgumentException("Invalid or unknown operator");
		}
	}

	/**
	 * The same datatype reuses the cached comparator, another numeric datatype is promoted through
	 * LiteralComparator, and a non-numeric literal gets null.
	 */
	private FixedTypeComparator getTypeComparator(Datatype theLiteralType) {
		if (mConstantType == theLiteralType) {
			return mTypeComparator;
		}
		else if (XMLDatatypes.isNumericDatatype(theLiteralType)){
			return LiteralComparator.getNumericalTypeComparator(mConstantType, theLiteralType);
		}
		else {
			return null;
		}
	}

	@Override
	public Literal getConstant() {
		return mConstant;
	}
}
