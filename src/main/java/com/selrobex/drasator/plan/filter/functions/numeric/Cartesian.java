/*
 * Computes the straight-line distance between two points. It takes four coordinates (x1, y1, x2,
 * y2) or six (x1, y1, z1, x2, y2, z2) and returns a double literal. internalEvaluate checks that
 * each coordinate is a numeric literal and assigns the coordinates by position. It treats a
 * missing z as a zero difference and takes the square root of the summed squared differences.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Range;

public final class Cartesian extends AbstractFunction implements MathFunction {

    public Cartesian() {
        // Range.closed(4, 6) lets the base class accept 4, 5 or 6 arguments. The switch below
        // handles only 4 and 6, so five arguments reach the default branch and give Error.
        super(Range.closed(4, 6), MathVocabulary.cartesian.toString(), LeviathanFunctions.cartesian.toString());
    }

    private Cartesian(Cartesian theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Calculates the distance between two pairs of points assuming a cartesian coordinate system.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            Literal aX1;
            Literal aY1;
            Literal aZ1;

            Literal aX2;
            Literal aY2;
            Literal aZ2;

            // The argument count chooses the layout: the second point starts at index 2 in the 2D
            // case and at index 3 in the 3D case.
            switch (theArgs.length) {
                case 4:
                    if (!assertNumericLiteral(theArgs[0])
                            || !assertNumericLiteral(theArgs[1])
                            || !assertNumericLiteral(theArgs[2])
                            || !assertNumericLiteral(theArgs[3])) {
                        return ValueOrError.Error;
                    }
                    aX1 = (Literal) theArgs[0];
                    aY1 = (Literal) theArgs[1];
                    // A null z marks the 2D case for the check further down.
                    aZ1 = null;
                    aX2 = (Literal) theArgs[2];
                    aY2 = (Literal) theArgs[3];
                    aZ2 = null;
                    break;
                case 6:
                    if (!assertNumericLiteral(theArgs[0])
                            || !assertNumericLiteral(theArgs[1])
                            || !assertNumericLiteral(theArgs[2])
                            || !assertNumericLiteral(theArgs[3])
                            || !assertNumericLiteral(theArgs[4])
                            || !assertNumericLiteral(theArgs[5])) {
                        return ValueOrError.Error;
                    }
                    aX1 = (Literal) theArgs[0];
                    aY1 = (Literal) theArgs[1];
                    aZ1 = (Literal) theArgs[2];
                    aX2 = (Literal) theArgs[3];
                    aY2 = (Literal) theArgs[4];
                    aZ2 = (Literal) theArgs[5];
                    break;
                default:
                    return ValueOrError.Error;
            }

            // Each difference is taken in double, whatever the literal's datatype.
            Double aXd = (Double) Literal.doubleValue(aX2) - Literal.doubleValue(aX1);
            Double aYd = (Double) Literal.doubleValue(aY2) - Literal.doubleValue(aY1);
            Double aZd = (Double) 0.0;
            if(aZ1 != null) {
                // z is subtracted in the opposite order from x and y, which has no effect because
                // the difference is squared. Example: (0,0,0) to (1,2,2) gives sqrt(1 + 4 + 4) =
                // 3.0.
                aZd = (Double) Literal.doubleValue(aZ1) - Literal.doubleValue(aZ2);
            }
            // 2D example: (0,0) and (3,4) give sqrt(9 + 16) = 5.0.
            return ValueOrError.General.of(Values.literal(Math.sqrt(((Double) (aXd * aXd
                    + aYd * aYd
                    + aZd * aZd)))));
    }

    catch(ArithmeticException| NumberFormatException e){
        return ValueOrError.Error;
    }
}

    @Override
    public String toString() {
        return "cartesian";
    }

    @Override
    public String getOpString() {
        return toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Cartesian copy() {
        return new Cartesian(this);
    }
}
