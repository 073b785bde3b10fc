/*
 * Implements the xsd:decimal cast for one argument. Strings are parsed by EvalUtil.toDecimal and
 * decimals pass through unchanged. Booleans map to fixed labels, and other numeric literals go
 * through a double into a plain decimal label. Non-literal arguments, other datatypes and
 * non-finite numbers yield ValueOrError.Error.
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

import java.math.BigDecimal;

public final class DecimalCast extends AbstractFunction implements CastFunction {

    public DecimalCast() {
        super(1, "xsd:decimal", XSD.DECIMAL.toString());
    }

    private DecimalCast(DecimalCast theCast) {
        super(theCast);
    }

    @Override
    public String getDescription() {
        return "Casts a literal to an xsd:decimal literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return ValueOrError.Error;
        }

        // Error is the default, so a non-literal argument or any datatype that no branch assigns
        // returns it.
        ValueOrError aResultValue = ValueOrError.Error;

        if (aValue instanceof Literal) {
            final Literal aLiteral = (Literal) aValue;
            final Datatype aDatatype = aLiteral.datatype();

            if (EvalUtil.isStringLiteral(aLiteral)) {
                aResultValue = EvalUtil.toDecimal(aLiteral.label());

            }
            else if (aDatatype == Datatype.DECIMAL) {
                // The same literal is returned as it is, so its label as written, such as "1.50",
                // is kept.
                aResultValue = ValueOrError.General.of(aLiteral);

            }
            else if (aDatatype == Datatype.BOOLEAN) {
                aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral) ? Values.literal("1.0", Datatype.DECIMAL) : Values.literal("0.0", Datatype.DECIMAL));
            }
            else if (EvalUtil.isNumericDatatype(aDatatype)) {
                // The label is the double's plain decimal form, so xsd:integer 5 becomes decimal "5.0".
                final double aDouble = Literal.doubleValue(aLiteral);
                // NaN and the infinities have no BigDecimal form, and BigDecimal.valueOf would
                // throw NumberFormatException for them, so they stay Error.
                if (!Double.isNaN(aDouble) && !Double.isInfinite(aDouble)) {
                    // toPlainString avoids exponent notation: the double 1.0E20 becomes the label
                    // "100000000000000000000".
                    aResultValue = ValueOrError.General.of(Values.literal(BigDecimal.valueOf(aDouble).toPlainString(), Datatype.DECIMAL));
                }
            }
        }

        return aResultValue;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DecimalCast copy() {
        return new DecimalCast(this);
    }
}
