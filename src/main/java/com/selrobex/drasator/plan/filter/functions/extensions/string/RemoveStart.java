/*
 * Evaluates a two-argument string function that strips the second string once from the front of
 * the first, via StringUtils.removeStart. It returns Error when either argument is not a string
 * literal.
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

import org.apache.commons.lang3.StringUtils;

public final class RemoveStart extends AbstractFunction implements StringFunction, ReturnsString {
  protected RemoveStart() {
    // Arity 2 matches the two slots internalEvaluate reads.
    super(2, StringVocabulary.removeStart.toString());
  }

  private RemoveStart(RemoveStart toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Removes the specified substring from the start of the input string.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    if (!(assertStringLiteral(values[0]) && assertStringLiteral(values[1]))) {
      return ValueOrError.Error;
    } else {
      String str = ((Literal) values[0]).label();
      String remove = ((Literal) values[1]).label();
      return ValueOrError.General.of(Values.literal(StringUtils.removeStart(str, remove)));
    }
  }

  @Override
  public RemoveStart copy() {
    return new RemoveStart(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.removeStart.toString();
  }
}
