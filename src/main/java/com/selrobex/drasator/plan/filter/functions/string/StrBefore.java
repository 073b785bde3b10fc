/*
 * Implements STRBEFORE, which returns the part of the first string literal's label that comes
 * before the first occurrence of the second label. internalEvaluate returns an error value for
 * non-string arguments or an incompatible pair, then locates the match with indexOf. A miss yields
 * the shared untagged empty literal. A hit builds a literal carrying the input's language tag or
 * datatype.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * STRBEFORE(ltrl, substring)
 *
 * Return the substring of the input up to (but not including) the first occurrence of
 * the given substring.
 * <p>
 * See http://www.w3.org/2003/11/swrlb#substringBefore
 * <p>
 *
 */
public final class StrBefore extends AbstractFunction implements StringFunction, ReturnsString {

    /**
     * Built once and shared by every evaluation that finds no match. It is a plain literal without
     * a language tag.
     */
    private static final ValueOrError NO_MATCH = ValueOrError.General.of(Values.literal(""));

    /**
	 * Constructor
	 */
	public StrBefore() {
		super(2, "STRBEFORE", XPathFunctions.substring_before.toString(),
                                    "http://www.w3.org/2003/11/swrlb#substringBefore",
									StringVocabulary.substringBefore.toString());
	}

	/**
	 * Copy Constructor
	 */
	private StrBefore(StrBefore theExpr) {
		super(theExpr);
	}

	/**
	 * Constructor
	 */
	public StrBefore(Expression theLeft, Expression theRight) {
		this();
		setArgs(Lists.newArrayList(theLeft, theRight));
	}

    @Override
    public String getDescription() {
        return "Returns the substring before a specified delimiter in a string.";
    }

    @Override
	protected ValueOrError internalEvaluate(Value... theArgs) {

		// this function only works on string literals
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];
		Literal aOtherLiteral = (Literal) theArgs[1];

		// verify argument compatibility
		if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
			return ValueOrError.Error;
		}

		// no match returns the empty string
		int aIndex = aLiteral.label().indexOf(aOtherLiteral.label());

		// A miss returns the untagged empty literal. An empty result from a match at position 0
		// still keeps the input's tag or datatype, so the two cases give different values.
		if (aIndex == -1) {
			return NO_MATCH;
		}

		// Example: for "abcbd" before "b", aIndex is 1, so the result is substring(0, 1), which is
		// "a". An empty second label matches at 0 and yields an empty literal that carries the
		// input's tag.
		String aResult = aLiteral.label().substring(0, aIndex);
		if (Literal.isLanguageLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.datatype()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StrBefore copy() {
		return new StrBefore(this);
	}
}
