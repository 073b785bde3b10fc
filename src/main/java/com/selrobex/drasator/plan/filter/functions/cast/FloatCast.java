/*
 * Implements the xsd:float cast for one argument in the same shape as the double cast. Strings go
 * to EvalUtil.toFloat, floats pass through, booleans become 1.0f or 0.0f, and other numerics are
 * narrowed through Literal.floatValue. Anything else yields ValueOrError.Error.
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

public final class FloatCast extends AbstractFunction implements CastFunction {

    /**
     * Package-private, unlike the public no-arg constructors of the other casts shown. Outside
     * this package an instance therefore comes from the Guice binding in CastFunctions or from
     * copy().
     */
    FloatCast() {
        super(1, "xsd:float", XSD.FLOAT.toString());
    }

    private FloatCast(FloatCast theCast) {
        super(theCast);
    }

    @Override
    public String getDescription() {
        return "Casts a literal to an xsd:float literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return ValueOrError.Error;
        }

        ValueOrError aResultValue = ValueOrError.Error;

        if (aValue instanceof Literal) {
            final Literal aLiteral = (Literal) aValue;
            final Datatype aDatatype = aLiteral.datatype();

            if (EvalUtil.isStringLiteral(aLiteral)) {
                aResultValue = EvalUtil.toFloat(aLiteral.label());
            }
            else if (aDatatype == Datatype.FLOAT) {
                aResultValue = ValueOrError.General.of(aLiteral);

            }
            else if (aDatatype == Datatype.BOOLEAN) {
                aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral) ? Values.literal(1.0f) : Values.literal(0.0f));

            }
            else if (EvalUtil.isNumericDatatype(aDatatype)) {
                // Narrowing to float can round. An integer such as 16777217 has no exact float and
                // becomes 16777216, and a double 0.1 keeps only float precision.
                aResultValue = ValueOrError.General.of(Values.literal(Literal.floatValue(aLiteral)));
            }
        }

        return aResultValue;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public FloatCast copy() {
        return new FloatCast(this);
    }
}
