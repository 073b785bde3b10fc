/*
 * Wraps a Guava hash function as a one-argument filter function that hashes a string literal's
 * label as UTF-8 and returns the digest as a lowercase hex string literal. Concrete subclasses
 * only choose the hasher and the names they register under; evaluation and error handling are
 * final here.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Charsets;

abstract class AbstractHashFunction extends AbstractFunction implements HashFunction, StringFunction, ReturnsString {

	/**
	 * Shared by copies, since the copy constructor reuses this same instance.
	 */
	private final shadow.com.google.common.google.common.hash.HashFunction mHashFunction;

	protected AbstractHashFunction(shadow.com.google.common.google.common.hash.HashFunction theHasher, String... theURIs) {
		super(1, theURIs);
		mHashFunction = theHasher;
	}

	protected AbstractHashFunction(AbstractHashFunction theFunction) {
		super(theFunction);
		mHashFunction = theFunction.mHashFunction;
	}

	@VisibleForTesting
	shadow.com.google.common.google.common.hash.HashFunction getHashFunction() {
		return mHashFunction;
	}

	@Override
	protected final ValueOrError internalEvaluate(final Value... theArgs) {
		// Non-literal arguments, and literals that are not strings, both yield Error rather than a
		// hash.
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];

		if (EvalUtil.isStringLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(mHashFunction.hashString(aLiteral.label(), Charsets.UTF_8).toString()));
		}

		return ValueOrError.Error;
	}
}
