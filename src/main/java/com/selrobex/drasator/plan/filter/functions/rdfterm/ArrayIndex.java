/*
 * Returns the element at a 0-based position in an array literal. Unlike the AbstractFunction
 * subclasses, it evaluates its own two argument expressions in evaluate. It checks that the first
 * result is an array literal and the second an integer literal. It then turns the stored array
 * entry back into a value through the solution's dictionary.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.extensions.array.ArrayVocabulary;
import com.drasator.stark.Literal;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Extracts given index from array literal
 */
public class ArrayIndex extends AbstractExpression implements RDFTermFunction
{
    public ArrayIndex() {
        super();
    }

    private ArrayIndex(ArrayIndex expr) {
        super(expr);
    }

    @Override
    public String getDescription() {
        return "Returns the element from an array literal by 0-based index";
    }

    @Override
    public List<String> getNames() {
        return Lists.newArrayList(getName(),
                                  ArrayVocabulary.index.toString());
    }

    @Override
    public String getName() {
        return "tag:drasator:api:index";
    }

    @Override
    public Function copy() {
        return new ArrayIndex(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution valueSolution) {
        List<Expression> args = getArgs();
        // A call with anything other than exactly two arguments gives the error value rather than
        // an exception.
        if (args.size() != 2) return ValueOrError.Error;

        ValueOrError arg0 = args.get(0).evaluate(valueSolution);
        // Both arguments are evaluated before either is checked, and an error in either one makes
        // the whole result an error.
        ValueOrError arg1 = args.get(1).evaluate(valueSolution);

        if (arg0.isError() || arg1.isError()) {
            return ValueOrError.Error;
        }

        if (!AbstractFunction.assertArrayLiteral(arg0.value()) || !AbstractFunction.assertIntegerLiteral(arg1.value())) {
            return ValueOrError.Error;
        }

        ArrayLiteral array = (ArrayLiteral) arg0.value();
        Literal val1 = (Literal) arg1.value();

        int index = Literal.intValue(val1);

        // An index outside the array gives the error value; for a three-element array, index 2
        // returns the last element, while -1 or 3 give an error.
        if (index >= 0 && array.getValues().length > index) {
            // Array entries are keys that the solution's dictionary maps back to the actual value.
            return ValueOrError.General.of(valueSolution.getDictionary().getValue(array.getValues()[index]));
        }
        else {
            return ValueOrError.Error;
        }
    }
}
