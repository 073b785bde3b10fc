/*
 * Implements string concatenation as a filter function. internalEvaluate joins the labels of all
 * string-literal arguments in order. It keeps a language tag only when every argument has the same
 * tag as the first. Any argument that is not a string literal turns the whole call into
 * ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Optional;

import shadow.com.google.common.google.common.collect.Range;

public final class Concat extends AbstractFunction implements StringFunction, ReturnsString {

	/**
	 * Returned for a null or empty argument array; one instance is reused for every such call.
	 */
	private static final ValueOrError EMPTY_STRING = ValueOrError.General.of(Values.literal(""));

	public Concat() {
		// The arity range is at least zero, so a call with no arguments reaches internalEvaluate
		// and gets EMPTY_STRING.
		super(Range.atLeast(0), "CONCAT", XPathFunctions.concat.toString(), "http://www.w3.org/2003/11/swrlb#stringConcat");
	}

	public Concat(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}

	private Concat(final Concat theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Concatenates two or more strings into a single string.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (theArgs == null || theArgs.length == 0) {
			return EMPTY_STRING;
		}

		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aFirstLiteral = (Literal) theArgs[0];

		Optional<String> aLang = aFirstLiteral.lang();

		// Starts true only if the first literal has a tag, and becomes false for good once a later
		// argument's tag differs or is missing. Example: "a"@en with "b"@en gives "ab"@en, but
		// "a"@en with "b" gives a plain "ab".
		boolean aNeedsLang = aLang.isPresent();

		StringBuilder aResult = new StringBuilder(aFirstLiteral.label());

		for (int i = 1; i < theArgs.length; i++) {
			// Each later argument is still type-checked even after the language has stopped
			// matching.
			if (!assertStringLiteral(theArgs[i])) {
				return ValueOrError.Error;
			}

			Literal aValue = (Literal) theArgs[i];

			aNeedsLang = aNeedsLang && aLang.equals(aValue.lang());

			aResult.append(aValue.label());
		}

		if (aNeedsLang) {
			return ValueOrError.General.of(Values.literal(aResult.toString(), aLang.get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult.toString()));
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Concat copy() {
		return new Concat(this);
	}
}
