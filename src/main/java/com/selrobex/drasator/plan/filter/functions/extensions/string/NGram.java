/*
 * Filter expression that splits a string into overlapping character n-grams and returns them as an
 * array literal of dictionary ids. It evaluates its own arguments against a ValueSolution: n, then
 * the text, and in the four-argument form a left and a right pad string. Each n-gram is added to
 * the solution's dictionary. The resulting ids can therefore be turned back into literals by code
 * such as joinWith, which looks up array elements in that same dictionary.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.collect.Lists;

public class NGram extends AbstractExpression implements UserDefinedFunction {

    public NGram() {
        super();
    }

    public NGram(NGram theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Generates n-grams from a given input string.";
    }

    @Override
    public String getName() {
        return StringVocabulary.ngram.toString();
    }

    @Override
    public List<String> getNames() {
        return Lists.newArrayList(getName());
    }

    @Override
    public Function copy() {
        return new NGram(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theValueSolution) {
        String leftPad = "";
        String rightPad = "";

        // The pads are evaluated before the argument count is validated, so in the four-argument
        // form an error in a pad is reported before n and the text are examined.
        if (getArgs().size() == 4) {
            ValueOrError thirdArgValueOrError = getThirdArg().evaluate(theValueSolution);
            if (thirdArgValueOrError.isError() || !AbstractFunction.assertStringLiteral(thirdArgValueOrError.value())) {
                return ValueOrError.Error;
            }

            leftPad = ((Literal) thirdArgValueOrError.value()).label();

            ValueOrError fourthArgValueOrError = getArgs().get(3).evaluate(theValueSolution);
            if (fourthArgValueOrError.isError() || !AbstractFunction.assertStringLiteral(fourthArgValueOrError.value())) {
                return ValueOrError.Error;
            }

            rightPad = ((Literal) fourthArgValueOrError.value()).label();
        }

        // Only two or four arguments are valid; three, with a left pad and no right pad, is an
        // error.
        if (getArgs().size() != 2 && getArgs().size() != 4) {
            return ValueOrError.Error;
        }

        ValueOrError firstArgValueOrError = getFirstArg().evaluate(theValueSolution);
        if (firstArgValueOrError.isError() || !AbstractFunction.assertIntegerLiteral(firstArgValueOrError.value())) {
            return ValueOrError.Error;
        }

        final int n = Literal.intValue((Literal) firstArgValueOrError.value());

        ValueOrError secondArgValueOrError = getSecondArg().evaluate(theValueSolution);
        if (secondArgValueOrError.isError() || !AbstractFunction.assertStringLiteral(secondArgValueOrError.value())) {
            return ValueOrError.Error;
        }

        // Each pad is repeated n - 1 times at its end of the text, so every text character appears
        // in n n-grams. For example, n = 2, text "abc" and pads "#" and "$" give "#abc$", whose
        // n-grams are #a, ab, bc and c$.
        char[] tokens =
                (StringUtils.repeat(leftPad, n - 1) + ((Literal) secondArgValueOrError.value()).label()
                        + StringUtils.repeat(rightPad, n - 1)).toCharArray();
        MappingDictionary mappingDictionary = theValueSolution.getDictionary();

        // add each n-gram to the dictionary and collect the resulting ids
        long[] ngrams = IntStream
                .rangeClosed(0, tokens.length - n)
                .mapToLong(i -> mappingDictionary.add(Values.literal(String.valueOf(Arrays.copyOfRange(tokens, i, i + n)))))
                .toArray();

        // If the padded text is shorter than n the range is empty and an empty array is returned.
        // Otherwise the array holds one id per position, so a repeated n-gram appears more than
        // once.
        return ValueOrError.General.of(new ArrayLiteral(ngrams));
    }
}
