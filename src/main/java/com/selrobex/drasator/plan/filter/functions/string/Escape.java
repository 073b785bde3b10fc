/*
 * Puts a backslash before selected characters in a string literal's label. It uses the built-in
 * reserved set unless a second string argument supplies its own set. internalEvaluate checks the
 * one or two arguments, calls the static escape helper, and rebuilds a literal with the source's
 * language tag or datatype. The static escape methods can also be called directly, without
 * building an expression.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import shadow.com.google.common.google.common.collect.Range;

public final class Escape extends AbstractFunction implements StringFunction {

	/**
	 * Characters escaped when no explicit set is given.
	 */
	private static final String RESERVED_CHARACTERS = "(){}[]^\"~*?:\\/";

	public Escape() {
		// The arity range allows one or two arguments.
		super(Range.closed(1, 2), "tag:drasator:api:escape");
	}

	public Escape(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}

	private Escape(final Escape theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Escapes special characters in a string using Lucene rules to make it safe for use in free-text search.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		String charsToEscape = RESERVED_CHARACTERS;

		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}
		else if (theArgs.length == 2) {
			if (!assertStringLiteral(theArgs[1])) {
				return ValueOrError.Error;
			}

			// A second argument replaces the default set entirely rather than adding to it; an
			// empty label here leaves the source unchanged.
			charsToEscape = ((Literal) theArgs[1]).label();
		}
		else if (theArgs.length > 2) {
			return ValueOrError.Error;
		}

		final Literal aSource = (Literal) theArgs[0];

		try {
			final String aResult = escape(aSource.label(), charsToEscape);

			// Keeps the source's language tag when it has one and otherwise its datatype, so the
			// result is the same kind of literal as the input.
			if (Literal.isLanguageLiteral(aSource)) {
				return ValueOrError.General.of(Values.literal(aResult, aSource.lang().get()));
			}
			else {
				return ValueOrError.General.of(Values.literal(aResult, aSource.datatype()));
			}
		}
		catch (Exception aE) {
			return ValueOrError.Error;
		}
	}

	public static String escape(String source) {
		return escape(source, RESERVED_CHARACTERS);
	}

	public static String escape(String source, String charsToEscape) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < source.length(); i++) {
			char sourceChar = source.charAt(i);

			// With the default set, "a:b" becomes "a\:b" and "C:\x" becomes "C\:\\x", because the
			// backslash is in the set too.
			if (charsToEscape.indexOf(sourceChar) != -1) {
				sb.append('\\');
			}

			sb.append(sourceChar);
		}

		return sb.toString();
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Escape copy() {
		return new Escape(this);
	}
}
