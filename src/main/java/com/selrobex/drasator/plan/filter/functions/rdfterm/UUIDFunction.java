/*
 * Provides the zero-argument UUID function, which returns a new IRI made of the urn:uuid: prefix
 * followed by a random UUID on every evaluation.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsIRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.UUID;

public final class UUIDFunction extends AbstractFunction implements RDFTermFunction, ReturnsIRI {

	public UUIDFunction() {
		super(0, new String[] {"UUID"});
	}

	private UUIDFunction(final UUIDFunction theExpr) {
        super(theExpr);
    }

	@Override
	public String getDescription() {
		return "Generates a IRI using a universally unique identifier (UUID).";
	}

	/**
	 * Reports false because the result comes from UUID.randomUUID and differs between calls.
	 */
	@Override
	public boolean isDeterministic() {
		return false;
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// The urn:uuid: prefix turns the plain UUID string into an absolute IRI.
		return ValueOrError.General.of(Values.iri("urn:uuid:" + UUID.randomUUID().toString()));
	}

	@Override
	public void accept(final ExpressionVisitor theExprVisitor) {
		theExprVisitor.visit(this);
    }

	@Override
	public UUIDFunction copy() {
        return new UUIDFunction(this);
    }

}
