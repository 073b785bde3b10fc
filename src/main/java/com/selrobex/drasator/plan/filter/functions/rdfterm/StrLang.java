/*
 * Provides the two-argument STRLANG function, which builds a language-tagged literal from a simple
 * literal's label and a language given as a literal. Both values reach internalEvaluate as values,
 * and a failing check on either one returns an error result.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

public final class StrLang extends AbstractFunction implements RDFTermFunction {

	public StrLang() {
		super(2, new String[] {"STRLANG"});
	}

	private StrLang(final StrLang theExpr) {
        super(theExpr);
    }

	public StrLang(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
    }

	@Override
	public String getDescription() {
		return "Creates a new literal with the given lexical value and language.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
        // The language argument only has to be a literal; its label is passed on as the tag
        // unchanged.
        if(!assertSimpleLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        Literal aBase = (Literal)theArgs[0];
        Literal aLang = (Literal)theArgs[1];
		// Example: "chat" and "fr" give "chat"@fr.
		return ValueOrError.General.of(Values.literal(aBase.label(), aLang.label()));
    }

    @Override
    public void accept(final ExpressionVisitor theExprVisitor) {
        theExprVisitor.visit(this);
    }

	@Override
	public StrLang copy() {
        return new StrLang(this);
    }

}
