/*
 * Decides whether a language tag, given as the first literal argument's label, falls within the
 * language range given by the second, and returns a boolean ValueOrError. internalEvaluate checks
 * the inputs and passes the strings to the static langMatches. That method tries a
 * case-insensitive exact match first and otherwise uses java.util.Locale's tag filtering. Unlike
 * the other string functions here, bad input gives false rather than Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Locale;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

public final class LangMatches extends AbstractFunction implements StringFunction {

	public LangMatches() {
		super(2, "langMatches");
	}

	public LangMatches(Expression theLeft, Expression theRight) {
		this();

		setArgs(Lists.newArrayList(theLeft, theRight));
	}

	public LangMatches(Expression theExpr) {
		this();

		setArgs(Lists.newArrayList(theExpr));
	}

	private LangMatches(final LangMatches theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Checks if a language tag of the given string matches the given language.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
			// Any argument that is not a literal makes the result false, not Error.
			return ValueOrError.Boolean.False;
		}

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		final String aLangStr = aLeft.label();
		// An empty tag never matches any range.
		if (aLangStr.length() == 0) {
			return ValueOrError.Boolean.False;
		}

		final String aLangRangeStr = aRight.label().toLowerCase();

		return langMatches(aLangStr, aLangRangeStr);
	}

	public static ValueOrError.Boolean langMatches(final String theLanguageTag, final String theLanguageRange) {
		// A case-insensitive exact match returns true without building a LanguageRange.
		if (theLanguageTag.equalsIgnoreCase(theLanguageRange)) {
			return ValueOrError.Boolean.True;
		}

		// An ill-formed range makes this constructor throw IllegalArgumentException, which is not
		// caught here.
		final Locale.LanguageRange aLangRange = new Locale.LanguageRange(theLanguageRange);

		// filterTags keeps the tag only if the range matches it. Tag "en-US" with range "en" gives
		// a non-empty list, so true; range "fr" gives an empty list, so false.
		return ValueOrError.Boolean.of(!Locale.filterTags(ImmutableList.of(aLangRange),
		                                                  ImmutableList.of(theLanguageTag))
		                                      .isEmpty());
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public LangMatches copy() {
		return new LangMatches(this);
	}
}
