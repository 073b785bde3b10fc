/*
 * Builds the comparator for a constant literal from its datatype. Only numeric datatypes get one;
 * every other datatype yields null, so callers must handle null rather than expect the Error
 * comparator.
 */
package com.selrobex.drasator.plan.filter;

import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

/**
 * Creates the {@link ConstantToLiteralComparator} of a constant.
 */
public final class ConstantToLiteralComparatorFactory {

	private ConstantToLiteralComparatorFactory() {
		throw new AssertionError();
	}

	/**
	 * @param theConstant a constant literal
	 * @return the comparator of the constant, or null if there is none for its datatype
	 */
	public static ConstantToLiteralComparator create(final Literal theConstant) {
		if (XMLDatatypes.isNumericDatatype(theConstant.datatype())) {
			return new NumericConstantToLiteralComparator(theConstant);
		}

		return null;
	}
}
