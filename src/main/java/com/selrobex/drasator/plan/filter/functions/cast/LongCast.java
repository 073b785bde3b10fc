/*
 * Implements the xsd:long cast, turning one argument into a long literal wrapped in
 * ValueOrError.General, or into Error. Unlike the integer cast it builds every result through
 * Values.literal, and it checks the value with assertLiteral before casting it to Literal.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

public final class LongCast extends AbstractFunction implements CastFunction {
	
	public LongCast() {
		super(1, "xsd:long", XSD.LONG.toString());
	}
	
	private LongCast(LongCast theCast) {
		super(theCast);
	}
	
	@Override
	public String getDescription() {
		return "Casts the a given literal to an xsd:long literal.";
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aValue = theArgs[0];
		if (aValue == null) {
			return ValueOrError.Error;
		}
		ValueOrError aResultValue = ValueOrError.Error;
		if (assertLiteral(aValue)) {
			Literal aLiteral = (Literal) aValue;
			Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				// String literals are parsed from their label with Long.valueOf, so the label 42
				// yields the long literal 42.
				aResultValue = ValueOrError.General.of(Values.literal(Long.valueOf(aLiteral.label())));
			}
			else
				if (aDatatype == Datatype.LONG) {
					// An xsd:long literal is returned unchanged, ahead of the numeric branch that
					// would otherwise rebuild it.
					aResultValue = ValueOrError.General.of(aLiteral);
				}
				else
					if (aDatatype == Datatype.BOOLEAN) {
						// true maps to 1L and false to 0L.
						aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral) ? Values.literal(1L) : Values.literal(0L));
					}
					else
						if (EvalUtil.isNumericDatatype(aDatatype)) {
							// Any remaining numeric datatype is converted through
							// Literal.longValue; a datatype that is neither string, long, boolean
							// nor numeric leaves the result as Error.
							aResultValue = ValueOrError.General.of(Values.literal(Literal.longValue(aLiteral)));
						}
		}
		return aResultValue;
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public LongCast copy() {
		return new LongCast(this);
	}
}
