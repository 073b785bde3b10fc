/*
 * Normalizes whitespace in one string-literal argument: each run of whitespace becomes a single
 * space and both ends are trimmed. The result keeps the input's language tag, or its datatype when
 * untagged. Non-string input gives ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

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

public final class NormalizeSpace extends AbstractFunction implements StringFunction, ReturnsString {

	public NormalizeSpace() {
		// Registered under function names only, with no keyword, and takes exactly one argument.
		super(1, XPathFunctions.normalize_space.toString(), "http://www.w3.org/2003/11/swrlb#normalizeSpace", StringVocabulary.normalizeSpace.toString());
	}

	public NormalizeSpace(final Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	private NormalizeSpace(final NormalizeSpace theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Removes leading and trailing whitespace from a string and replaces sequences of whitespace characters with a single space.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];

		// Runs are collapsed before the trim: "  a \t\n b  " becomes " a b " and then "a b". The
		// regex \s matches only ASCII whitespace, so other Unicode spaces such as the no-break
		// space are left in place.
		final String aResult = aLiteral.label().replaceAll("\\s+", " ").trim();


		// A language tag takes precedence; otherwise the datatype is copied, so the result is the
		// same kind of literal as the input.
		if (Literal.isLanguageLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.datatype()));
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public NormalizeSpace copy() {
		return new NormalizeSpace(this);
	}
}
