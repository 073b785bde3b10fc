/*
 * Filter expression that joins a separator and one or more values into a single string literal,
 * flattening array arguments into their elements. Unlike the fixed-arity functions in this
 * package, it extends AbstractExpression and evaluates its own arguments against a ValueSolution.
 * It needs that solution because array elements are dictionary ids that must be resolved through
 * the solution's dictionary. Argument 0 is the separator, the rest are evaluated left to right,
 * and any failure makes the whole call an error.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

public final class JoinWith extends AbstractExpression implements StringFunction, ReturnsString {

    public JoinWith() {
        super();
    }

    /**
     * Places the separator ahead of the value expressions so that evaluate can read it as argument
     * 0.
     */
    public JoinWith(Expression separatorArg, List<Expression> expressions) {
        super(Iterables.concat(Collections.singletonList(separatorArg), expressions));
    }

    private JoinWith(JoinWith theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Concatenates the given values into a single string using the delimiter specified as the first parameter.";
    }

    @Override
    public String getName() {
        return StringVocabulary.joinWith.toString();
    }

    @Override
    public List<String> getNames() {
        return Lists.newArrayList(getName());
    }

    @Override
    public JoinWith copy() {
        return new JoinWith(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theValueSolution) {
        // At least a separator and one value are required; a bare separator is an error, not an
        // empty string.
        if (getArgs().size() < 2) {
            return ValueOrError.Error;
        }

        List<String> pieces = new ArrayList<>();

        final ValueOrError valueOrErrorSeparator = getArgs().get(0).evaluate(theValueSolution);
        if (valueOrErrorSeparator.isError() || !AbstractFunction.assertStringLiteral(valueOrErrorSeparator.value())) {
            return ValueOrError.Error;
        }

        String separator = ((Literal) valueOrErrorSeparator.value()).label();

        // Each value adds pieces in argument order. An evaluation error, or a value that is
        // neither an array nor a string, aborts the whole join instead of being skipped.
        for(Expression arg : getArgs().subList(1, getArgs().size())) {
            final ValueOrError valueOrError = arg.evaluate(theValueSolution);
            if (valueOrError.isError()) {
                return ValueOrError.Error;
            }

            if (AbstractFunction.assertArrayLiteral(valueOrError.value())) {
                ArrayLiteral array = (ArrayLiteral) valueOrError.value();
                // Array elements are ids, so each one is looked up in the solution's dictionary
                // and its label is taken; an empty array adds no pieces.
                List<String> values = Arrays.stream(array.getValues())
                        .<Value>mapToObj(d -> theValueSolution.getDictionary().getValue(d))
                        .map(v -> ((Literal) v).label()).collect(Collectors.toList());

                pieces.addAll(values);
            }
            else if (AbstractFunction.assertStringLiteral(valueOrError.value())) {
                pieces.add(((Literal) valueOrError.value()).label());
            }
            else {
                return ValueOrError.Error;
            }
        }

        // For separator "-" with arguments "a" and an array holding "b" and "c", the pieces are a,
        // b, c and the result is "a-b-c".
        final String result = StringUtils.joinWith(separator, pieces.toArray());
        return ValueOrError.General.of(Values.literal(result));
    }

    @Override
    public String toString() {
        return getName();
    }
}
