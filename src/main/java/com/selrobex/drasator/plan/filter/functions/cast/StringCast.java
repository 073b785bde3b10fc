/*
 * Implements the xsd:string cast for literals and IRIs. Literals keep their lexical label and IRIs
 * their toString text, each as a literal built by Values.literal. Any other value, or null, gives
 * ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

public final class StringCast extends AbstractFunction implements CastFunction {
	
	public StringCast() {
		super(1, "xsd:string", XSD.STRING.toString());
	}
	
	private StringCast(StringCast theCast) {
		super(theCast);
	}
	
	@Override
	public String getDescription() {
		return "Casts the given value into an xsd:string literal.";
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aValue = theArgs[0];
		if (aValue == null) {
			return ValueOrError.Error;
		}
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			Datatype aDatatype = aLiteral.datatype();
			if (aDatatype == Datatype.STRING || aDatatype == Datatype.LANG_STRING) {
				// Strings and language-tagged strings are returned as is, so their language tag is
				// kept rather than lost by rebuilding the literal.
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else {
				// Every other literal keeps only its label, so an xsd:integer with label 42
				// becomes the string 42.
				aResultValue = ValueOrError.General.of(Values.literal(aLiteral.label()));
			}
		}
		else
			if (aValue instanceof IRI) {
				// An IRI is converted through its toString text.
				aResultValue = ValueOrError.General.of(Values.literal(aValue.toString()));
			}
		return aResultValue;
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public StringCast copy() {
		return new StringCast(this);
	}
}
