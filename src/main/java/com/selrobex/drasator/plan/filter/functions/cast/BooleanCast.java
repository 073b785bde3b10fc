/*
 * Implements the xsd:boolean cast for one argument. internalEvaluate picks a branch by the
 * argument's kind and datatype (string, boolean or numeric) and returns ValueOrError.Boolean.Error
 * for anything it cannot map. A numeric input becomes true only when it equals one in its own
 * number family, and false otherwise. copy goes through a private copy constructor.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.vocabs.XSD;

import java.math.BigDecimal;
import java.util.Optional;

import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * Casts a value to a <code>xsd:boolean</code> literal.
 * <p>
 * Casting of string value <code>"true"</code> and <code>"false"</code>, as well as numerical values
 * <code>1</code> and <code>0</code> results in a <code>TypedLiteral</code> with value
 * true and false, respectively.
 * </p>
 * <p>
 * All other numerical values result in false.
 * </p>
 * <p>
 * In all other cases error will be raised.
 * </p>
 */
public final class BooleanCast extends AbstractFunction implements CastFunction {

    public BooleanCast() {
        super(1, "xsd:boolean", XSD.BOOLEAN.toString());
    }

    private BooleanCast(BooleanCast theBooleanCast) {
        super(theBooleanCast);
    }

    @Override
    public String getDescription() {
        return "Converts a value to an xsd:boolean literal.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return ValueOrError.Boolean.Error;
        }

        // Error is the starting value, so a non-literal argument, a string that does not read as a
        // boolean, and a numeric datatype outside the three checked families all fall through to
        // Error.
        ValueOrError.Boolean aResultValue = ValueOrError.Boolean.Error;

        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            final Datatype aDatatype = aLiteral.datatype();

            if (EvalUtil.isStringLiteral(aLiteral)) {
                Optional<Boolean> aResult = EvalUtil.booleanValue(aLiteral.label());

                if (aResult.isPresent()) {
                    aResultValue = ValueOrError.Boolean.of(aResult.get());
                }
            }
            else if (aDatatype == Datatype.BOOLEAN) {
                aResultValue = ValueOrError.Boolean.of(Literal.booleanValue(aLiteral));
            }
            else if (EvalUtil.isNumericDatatype(aDatatype)) {
                Boolean aBool = null;

                try {
                    if (XMLDatatypes.isIntegerDatatype(aDatatype)) {
                        // Integers are compared exactly with 1, so xsd:integer 2 and -1 both give
                        // false rather than an error.
                        aBool = Literal.longValue(aLiteral) == 1L;
                    }
                    if (XMLDatatypes.isFloatingPointDatatype(aDatatype)) {
                        // Doubles.compare treats NaN as unequal to 1.0, so a NaN floating-point
                        // value casts to false, while 1.0E0 casts to true.
                        aBool = Doubles.compare(1.0d, Literal.doubleValue(aLiteral)) == 0;
                    }
                    else if (aDatatype == Datatype.DECIMAL) {
                        // compareTo ignores scale, so decimal 1.00 equals BigDecimal.ONE and
                        // yields true, which equals() would not.
                        aBool = Literal.decimalValue(aLiteral).compareTo(BigDecimal.ONE) == 0;
                    }
                } catch (NumberFormatException e) {
                    // If reading the number throws NumberFormatException, the result is an error
                    // rather than false.
                    return ValueOrError.Boolean.Error;
                }

                // aBool stays null when the numeric datatype is not integer, floating point or
                // decimal, which leaves the result at Error.
                if (aBool != null) {
                    aResultValue = ValueOrError.Boolean.of(aBool.booleanValue());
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
    public BooleanCast copy() {
        return new BooleanCast(this);
    }
}
