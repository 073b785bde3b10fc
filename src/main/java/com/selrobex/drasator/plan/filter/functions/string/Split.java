/*
 * Splits a string literal into an array literal, using a regex delimiter. Because it extends
 * AbstractExpression and not AbstractFunction, evaluate does its own arity check and evaluates
 * each argument expression against the solution before checking its type. Each piece becomes a
 * plain literal that is added to the solution's dictionary, and the ArrayLiteral holds the
 * returned ids. An optional third integer argument is passed to String.split as the limit.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Split a literal value via the argument's regex delimiter. An array value is returned.
 * <p>e.g. <code>split("John Doe", " ")</code> results in value_literal(["John", "Doe"])
 */
public class Split extends AbstractExpression implements StringFunction {

    public Split() {
        super();
    }

    public Split(Expression theLeft, Expression theRight) {

        this();
        mArgs = new Expression[] { theLeft, theRight };
    }

    private Split(Split theExpr) {

        super(theExpr);
    }

    @Override
    public String getDescription() {

        return "Split a string by a regex delimiter. An array literal is returned. Example: `split(\"John Doe\", \" \")`. An optional third integer argument limits the number of times the pattern will be matched when splitting the string.";
    }
    @Override
    public String getName() {
        return "tag:drasator:api:split";
    }

    @Override
    public List<String> getNames() {
        return Lists.newArrayList(getName(), StringVocabulary.split.toString());
    }

    @Override
    public Function copy() {

        return new Split(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {

        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theValueSolution) {

        List<Expression> args = getArgs();
        // Arity is checked at evaluation time, so fewer than two or more than three arguments
        // yields an error value rather than an exception.
        if(args.size() < 2 || args.size() > 3) {
            return ValueOrError.Error;
        }

        // Both required arguments are evaluated before either is type-checked, and an error from
        // either makes the whole call an error.
        ValueOrError arg0 = args.get(0).evaluate(theValueSolution);
        ValueOrError arg1 = args.get(1).evaluate(theValueSolution);
        if (arg0.isError() || arg1.isError()) {
            return ValueOrError.Error;
        }

        if(!AbstractFunction.assertStringLiteral(arg0.value()) || !AbstractFunction.assertStringLiteral(arg1.value())) {
            return ValueOrError.Error;
        }

        String toSplit = ((Literal) arg0.value()).label();
        String splitBy = ((Literal) arg1.value()).label();

        // default limit
        int limit = 0;

        // optional limit argument
        if (args.size() == 3) {
            ValueOrError arg2 = args.get(2).evaluate(theValueSolution);
            // must be integer
            if (arg2.isError() || !AbstractFunction.assertIntegerLiteral(arg2.value())) {
                return ValueOrError.Error;
            }

            // The limit follows String.split. A limit of 0 drops trailing empty strings, a
            // positive n yields at most n pieces, and a negative value keeps every piece. Example:
            // split("a,b,,", ",") gives [a, b], a limit of 2 gives [a, "b,,"], and a limit of -1
            // gives [a, b, "", ""].
            limit = Integer.valueOf(((Literal) arg2.value()).label());
        }

        try {
            // The delimiter is treated as a regular expression, so '.' or '|' must be escaped to
            // split on them literally. A malformed pattern throws PatternSyntaxException, which is
            // caught below and turned into an error value.
            String[] components = toSplit.split(splitBy, limit);
            // Each component is wrapped as a plain literal and registered through the dictionary's
            // add, and the id it returns is stored. The resulting array literal therefore carries
            // dictionary ids, not the strings themselves.
            long[] ids = Arrays.stream(components).map(Values::literal).mapToLong(theValueSolution.getDictionary()::add).toArray();

            return ValueOrError.General.of(new ArrayLiteral(ids));
        } catch(PatternSyntaxException e) {
            return ValueOrError.Error;
        }

    }
}
