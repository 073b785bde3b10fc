/*
 * Evaluates a two-argument string function that deletes every match of a regular expression from
 * the first string, through RegExUtils.removePattern. It uses DOTALL, so "." also matches line
 * terminators. Non-string arguments give ValueOrError.Error.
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

public final class RemovePattern extends AbstractFunction implements StringFunction, ReturnsString {
  protected RemovePattern() {
    // The two slots match the values[0] and values[1] reads in internalEvaluate.
    super(2, StringVocabulary.removePattern.toString());
  }

  private RemovePattern(RemovePattern toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Removes each substring of the source string that matches the given regular expression using the DOTALL option.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    if (!(assertStringLiteral(values[0]) && assertStringLiteral(values[1]))) {
      return ValueOrError.Error;
    } else {
      String text = ((Literal) values[0]).label();
      String regex = ((Literal) values[1]).label();
      // Because of DOTALL, "A<__>\n<__>B" with "<.*>" gives "AB", while RemoveAll would keep the
      // line break and give "A\nB". Greedy quantifiers can therefore span many lines.
      return ValueOrError.General.of(Values.literal(RegExUtils.removePattern(text, regex)));
    }
  }

  @Override
  public RemovePattern copy() {
    return new RemovePattern(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.removePattern.toString();
  }
}
