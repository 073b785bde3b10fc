/*
 * Represents a template(...) call that is never evaluated and instead holds its arguments: a
 * string literal template and an optional IRI type. Callers read them through getTemplateString
 * and getType. Each getter validates the argument list first and throws IllegalArgumentException
 * when its shape is wrong.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A function that defines a mapping between a dependent table and a graph term</p>
 * <p><a><code>template(templateStringLiteral [, rdfTypeIRI])</code></a> </p>
 */

public final class TemplateFunction extends AbstractFunction implements StringFunction {

	public TemplateFunction() {
		super(1, "tag:drasator:api:template");
	}

	private TemplateFunction(final TemplateFunction theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Any evaluation attempt throws; the arguments are only read through the getters below.
		throw new UnsupportedOperationException("TEMPLATE() function only allowed in virtual graph mappings");
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public TemplateFunction copy() {
		return new TemplateFunction(this);
	}

	public String getTemplateString() {
		validateArgs();
		// These casts rely on validateArgs having confirmed a Constant that wraps a Literal; the
		// label is the template text.
		Constant expr = (Constant) getFirstArg();
		final Literal aTemplateStringLiteral = (Literal) expr.getValue().value();
		return aTemplateStringLiteral.label();
	}

	public IRI getType() {
		validateArgs();
		// Returns null when only the template is given; with two arguments the second is unwrapped
		// to its IRI.
		return getArgsCount() == 2 ? (IRI) ((Constant) getSecondArg()).getValue().value() : null;
	}

	// arguments are checked lazily by the getters rather than at construction
	private void validateArgs() {
		// Together these two checks allow one or two arguments; zero, or three or more, fail.
		Preconditions.checkArgument(getArgsCount() != 0, "template() missing arguments");
		Preconditions.checkArgument(getArgsCount() < 3, "template() contains too many arguments");

		Expression expr = getFirstArg();
		Preconditions.checkArgument(expr instanceof Constant, "template() 1st argument must be a string literal");
		Preconditions.checkArgument(((Constant) expr).getValue().value() instanceof Literal, "template() 1st argument must be a string literal");

		if (getArgsCount() == 1) {
			return;
		}

		Expression type = getSecondArg();
		// The second argument must also be a Constant whose value is an IRI, so that the cast in
		// getType succeeds.
		Preconditions.checkArgument(type instanceof Constant, "template() optional 2nd argument must be an IRI");
		Preconditions.checkArgument(((Constant) type).getValue().value() instanceof  IRI, "template() optional 2nd argument must be an IRI");
	}
}
