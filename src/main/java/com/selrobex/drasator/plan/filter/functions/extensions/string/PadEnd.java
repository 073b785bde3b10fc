/*
 * Evaluates a three-argument string function that appends a pad character until the string reaches
 * a minimum length, using Guava's Strings.padEnd. internalEvaluate checks the arguments and turns
 * the one-character third literal into a char. It then wraps the padded text as a literal.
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

public final class PadEnd extends AbstractFunction implements StringFunction, ReturnsString {
  protected PadEnd() {
    super(3, StringVocabulary.padEnd.toString());
  }

  private PadEnd(PadEnd toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Pads the current string with a given string (repeated, if needed) so that the resulting string reaches a given length.";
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
      // A string already at or beyond minLength comes back unchanged. Otherwise characters are
      // added on the right: "4.", 5, "0" gives "4.000".
      return ValueOrError.General.of(Values.literal(Strings.padEnd(s, minLength, padChar)));
    }
  }

  @Override
  public PadEnd copy() {
    return new PadEnd(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.padEnd.toString();
  }
}
