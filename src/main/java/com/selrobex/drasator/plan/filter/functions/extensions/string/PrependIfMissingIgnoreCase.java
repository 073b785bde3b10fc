/*
 * Evaluates a string function of two or more arguments that puts a prefix in front of a string
 * unless it already begins, in any letter case, with that prefix or one of the extra values.
 * internalEvaluate requires every argument to be a string literal. It passes the first as the
 * text, the second as the prefix and the rest as alternatives to
 * StringUtils.prependIfMissingIgnoreCase.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.collect.Range;

public final class PrependIfMissingIgnoreCase extends AbstractFunction implements StringFunction, ReturnsString {
  protected PrependIfMissingIgnoreCase() {
    // Range.atLeast(2) lets the argument count vary upward from two instead of fixing it, unlike
    // the other functions in this package.
    super(Range.atLeast(2), StringVocabulary.prependIfMissingIgnoreCase.toString());
  }

  private PrependIfMissingIgnoreCase(PrependIfMissingIgnoreCase toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Prepends a specified string to the current string if the current string does not start with the specified string, ignoring case.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    // Every value, including the optional trailing ones, must be a string literal. A single
    // failure returns Error before any cast is attempted.
    for (final Value value : values) {
      if (!assertStringLiteral(value)) {
        return ValueOrError.Error;
      }
    }
    final String s = ((Literal) values[0]).label();
    final String prepend = ((Literal) values[1]).label();
    // Values from the third on become the array. With exactly two arguments it is empty, and only
    // the prefix is tested.
    final String[] suffixes = Arrays.stream(values)
      .skip(2)
      .map(v -> (Literal) v)
      .map(Literal::label)
      .toArray(String[]::new);
    // With "xyz" and "mno", the text "abc" becomes "xyzabc", while "XYZabc" and "MNOabc" stay
    // unchanged.
    return ValueOrError.General.of(Values.literal(
      StringUtils.prependIfMissingIgnoreCase(s, prepend, suffixes)
    ));
  }

  @Override
  public PrependIfMissingIgnoreCase copy() {
    return new PrependIfMissingIgnoreCase(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.prependIfMissingIgnoreCase.toString();
  }
}
