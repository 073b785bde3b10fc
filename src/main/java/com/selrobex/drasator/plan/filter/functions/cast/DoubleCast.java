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

public final class DoubleCast extends AbstractFunction implements CastFunction {

    public DoubleCast() {
        super(1, "xsd:double", XSD.DOUBLE.toString());
    }

    private DoubleCast(DoubleCast theCast) {
        super(theCast);
    }

    @Override
    public String getDescription() {
        return "Casts a give literal to an xsd:double literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return ValueOrError.Error;
        }

        // Default result for a non-literal argument or for a datatype that none of the branches
        // accepts.
        ValueOrError aResultValue = ValueOrError.Error;

        if (aValue instanceof Literal) {
            final Literal aLiteral = (Literal) aValue;
            final Datatype aDatatype = aLiteral.datatype();

            if (EvalUtil.isStringLiteral(aLiteral)) {
                aResultValue = EvalUtil.toDouble(aLiteral.label());

            }
            else if (aDatatype == Datatype.DOUBLE) {
                // Returning the same literal keeps its label as written instead of rendering the
                // double again.
                aResultValue = ValueOrError.General.of(aLiteral);

            }
            else if (aDatatype == Datatype.BOOLEAN) {
                aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral) ? Values.literal(1.0d) : Values.literal(0.0d));

            }
            else if (EvalUtil.isNumericDatatype(aDatatype)) {
                // No NaN or infinity check is needed here, unlike the decimal cast, because
                // xsd:double can hold those values. An xsd:integer 3 becomes 3.0.
                aResultValue = ValueOrError.General.of(Values.literal(Literal.doubleValue(aLiteral)));
            }
        }

        return aResultValue;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DoubleCast copy() {
        return new DoubleCast(this);
    }
}
