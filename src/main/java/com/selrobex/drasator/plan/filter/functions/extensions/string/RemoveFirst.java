/*
 * Evaluates a two-argument string function that reads the second string as a regular expression
 * and deletes only its first match in the first string, using RegExUtils.removeFirst. It returns
 * Error when either value is not a string literal.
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

import org.apache.commons.lang3.RegExUtils;

public final class RemoveFirst extends AbstractFunction implements StringFunction, ReturnsString {
  protected RemoveFirst() {
    // Two argument slots, matching the reads of values[0] and values[1].
    super(2, StringVocabulary.removeFirst.toString());
  }

  private RemoveFirst(RemoveFirst toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Removes the first occurrence of a specified substring from the input string.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    if (!(assertStringLiteral(values[0]) && assertStringLiteral(values[1]))) {
      return ValueOrError.Error;
    } else {
      String text = ((Literal) values[0]).label();
      String regex = ((Literal) values[1]).label();
      // Only the leftmost match goes: "ABCabc123" with "[a-z]" gives "ABCbc123". The pattern is
      // regex syntax, so characters such as "." or "*" act as operators rather than literal text.
      return ValueOrError.General.of(Values.literal(RegExUtils.removeFirst(text, regex)));
    }
  }

  @Override
  public RemoveFirst copy() {
    return new RemoveFirst(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.removeFirst.toString();
  }
}
