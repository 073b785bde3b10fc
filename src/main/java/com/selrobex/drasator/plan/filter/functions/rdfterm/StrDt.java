/*
 * Provides the two-argument STRDT function, which builds a typed literal from a simple literal's
 * label and an IRI datatype. Arguments reach internalEvaluate as values. A first argument that is
 * not a simple literal, or a second that is not an IRI, gives an error result.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

public final class StrDt extends AbstractFunction implements RDFTermFunction {

	public StrDt() {
		super(2, new String[] {"STRDT"});
	}

	public StrDt(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private StrDt(final StrDt theExpr) {
        super(theExpr);
    }

	@Override
	public String getDescription() {
		return "Creates a new literal with the given lexical value and datatype.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
        if(!assertSimpleLiteral(theArgs[0]) || !assertIRI(theArgs[1])) {
            return ValueOrError.Error;
        }

        Literal aBase = (Literal)theArgs[0];
        IRI aType = (IRI)theArgs[1];
        // Only the label of the base literal is used. Example: label "5" with the xsd:integer IRI
        // yields "5" typed xsd:integer.
        return ValueOrError.General.of(Values.literal(aBase.label(),aType));
    }

    @Override
    public void accept(final ExpressionVisitor theExprVisitor) {
        theExprVisitor.visit(this);
    }

	@Override
	public StrDt copy() {
        return new StrDt(this);
    }

}
