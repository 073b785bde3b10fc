/*
 * Evaluates a three-argument string function that prepends a pad character until the string
 * reaches a minimum length. It mirrors PadEnd but calls Guava's Strings.padStart. Arguments are
 * validated, the single-character pad is taken as a char, and the result is wrapped as a literal.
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

import shadow.com.google.common.google.common.base.Strings;

public final class PadStart extends AbstractFunction implements StringFunction, ReturnsString {
  protected PadStart() {
    super(3, StringVocabulary.padStart.toString());
  }

  private PadStart(PadStart toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Pads the current string with a given string (repeated, if needed) so that the resulting string reaches a given length, but the padding is added to the start of the current string.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    if (!(assertStringLiteral(values[0])
        && assertIntegerLiteral(values[1])
        && assertStringLiteral(values[2])
        && (((Literal) values[2]).label()).length() == 1)) {
      return ValueOrError.Error;
    } else {
      final String s = ((Literal) values[0]).label();
      final int minLength = Literal.intValue((Literal) values[1]);
      final char padChar = ((Literal) values[2]).label().charAt(0);
      // Padding fills on the left: "7", 3, "0" gives "007". A string of length 3 or more comes
      // back as it was.
      return ValueOrError.General.of(Values.literal(Strings.padStart(s, minLength, padChar)));
    }
  }

  @Override
  public PadStart copy() {
    return new PadStart(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.padStart.toString();
  }
}
