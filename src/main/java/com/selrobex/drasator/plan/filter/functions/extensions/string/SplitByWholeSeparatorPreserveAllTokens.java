/*
 * Implements a filter-expression function that splits a string on a whole separator string and
 * returns every token as an array literal, including empty tokens between adjacent separators.
 * Arguments are checked and evaluated in order: the input, then the separator, then an optional
 * integer limit. Any failure returns the shared error value at once. Splitting is delegated to
 * Apache Commons StringUtils, and each resulting token is stored in the solution's dictionary. The
 * array holds the returned dictionary ids in token order.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * String function <code>splitByWholeSeparatorPreserveAllTokens</code>
 *
 * "Splits a string into an array of substrings based on a whole separator, preserving all tokens including empty strings."
 */
public final class SplitByWholeSeparatorPreserveAllTokens extends AbstractExpression implements StringFunction {

    protected SplitByWholeSeparatorPreserveAllTokens() {
    }

    /**
     * Copy constructor used by copy(); the base class copies the source expression's state.
     */
    private SplitByWholeSeparatorPreserveAllTokens(final SplitByWholeSeparatorPreserveAllTokens split) { super(split); }

    @Override
    public String getDescription() { return "Splits a string into an array of substrings based on a whole separator, preserving all tokens including empty strings."; }

    @Override
    public String getName() { return StringVocabulary.splitByWholeSeparatorPreserveAllTokens.toString(); }

    @Override
    public List<String> getNames() { return Lists.newArrayList(getName()); }

    @Override
    public SplitByWholeSeparatorPreserveAllTokens copy() {
        return new SplitByWholeSeparatorPreserveAllTokens(this);
    }

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution valueSolution) {
        // Two or three arguments are allowed: the input, the separator and an optional maximum
        // token count; any other count is an error.
        if (getArgs().size() <= 3 && getArgs().size() >= 2) {
            ValueOrError value = getArgs().get(0).evaluate(valueSolution);
            if (!value.isError() && AbstractFunction.assertStringLiteral(value.value())) {
                String input = ((Literal) value.value()).label();

                // The separator is evaluated only once the input is known to be a string literal.
                ValueOrError separator = getArgs().get(1).evaluate(valueSolution);
                if (!separator.isError() && AbstractFunction.assertStringLiteral(separator.value())) {
                    String separatorStr = ((Literal) separator.value()).label();
                    String[] result;
                    if (getArgs().size() == 3) {
                        ValueOrError max = getArgs().get(2).evaluate(valueSolution);
                        // The limit argument is evaluated only when present, and it must be an
                        // integer literal or the whole call fails.
                        if (max.isError() || !AbstractFunction.assertIntegerLiteral(max.value())) return ValueOrError.Error;
                        int maxValue = Literal.intValue((Literal) max.value());
                        // A limit of zero or less means no limit; "ab::cd::::ef" with "::" and 3
                        // yields ["ab", "cd", "::ef"], because the third token takes the rest
                        // after the second separator.
                        result = StringUtils.splitByWholeSeparatorPreserveAllTokens(input, separatorStr, maxValue);
                    } else {
                        // Unlike the plain whole-separator split, empty tokens survive:
                        // "ab::cd::::ef" on "::" gives ["ab", "cd", "", "ef"].
                        result = StringUtils.splitByWholeSeparatorPreserveAllTokens(input, separatorStr);
                    }

                    MappingDictionary dictionary = valueSolution.getDictionary();

                    // Tokens, empty ones included, become literals added to the dictionary, and
                    // the long ids returned by add form the array in order.
                    long[] values = Arrays.stream(result)
                            .map(Values::literal)
                            .mapToLong(lit -> dictionary.add(lit))
                            .toArray();

                    return ValueOrError.General.of(new ArrayLiteral(values));
                } else {
                    return ValueOrError.Error;
                }
            } else {
                return ValueOrError.Error;
            }
        } else {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() { return StringVocabulary.splitByWholeSeparatorPreserveAllTokens.toString(); }
}
