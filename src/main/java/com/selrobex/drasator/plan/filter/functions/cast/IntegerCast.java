/*
 * Implements the xsd:integer cast for filter expressions, turning its single argument into an
 * integer result or ValueOrError.Error. Evaluation branches on the literal's datatype and hands
 * conversion to EvalUtil or Literal helpers.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.XSD;

public final class IntegerCast extends AbstractFunction implements CastFunction {
	
	public IntegerCast() {
		super(1, "xsd:integer", XSD.INTEGER.toString());
	}
	
	/**
	 * Reached only through copy(), which passes this instance to the superclass copy constructor.
	 */
	private IntegerCast(IntegerCast theCast) {
		super(theCast);
	}
	
	@Override
	public String getDescription() {
		return "Casts the given literal to an xsd:integer literal.";
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aValue = theArgs[0];
		if (aValue == null) {
			return ValueOrError.Error;
		}
		// Starts as Error so a non-literal value, or a datatype no branch matches, falls through
		// to an error result.
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				aResultValue = EvalUtil.toInteger(aLiteral.label());
			}
			else if (aDatatype == Datatype.INTEGER) {
				// An exact xsd:integer is passed through unchanged; this test sits ahead of the
				// broader integer-datatype check so such a literal is not re-parsed from its
				// label.
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = Literal.booleanValue(aLiteral) ? ValueOrError.Int.One : ValueOrError.Int.Zero;
			}
			else if (EvalUtil.isIntegerDatatype(aDatatype)) {
				aResultValue = EvalUtil.toInteger(aLiteral.label());
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// Other numerics are truncated toward zero by the int cast, so 3.7 gives 3 and
				// -2.9 gives -2.
				aResultValue = ValueOrError.Int.of((int) Literal.doubleValue(aLiteral));
			}
		}
		return aResultValue;
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		// The overload of visit is picked at compile time from this class's type, so each cast
		// function reaches its own visitor method.
		theVisitor.visit(this);
	}
	
	@Override
	public IntegerCast copy() {
		return new IntegerCast(this);
	}
}
