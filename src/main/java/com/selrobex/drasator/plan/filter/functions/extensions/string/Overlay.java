/*
 * Evaluates a four-argument string function that splices a second string into the first between
 * two integer positions. internalEvaluate requires the first two values to be string literals and
 * the last two to be integer literals. It then returns the StringUtils.overlay result as a new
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

public final class Overlay extends AbstractFunction implements StringFunction, ReturnsString {
  protected Overlay() {
    // The count 4 matches the four slots values[0] through values[3] that internalEvaluate reads
    // by index.
    super(4, StringVocabulary.overlay.toString());
  }

  private Overlay(Overlay toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Replaces a portion of a string with another string, starting at a specified position and for a specified length.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    if (!(assertStringLiteral(values[0])
        && assertStringLiteral(values[1])
        && assertIntegerLiteral(values[2])
        && assertIntegerLiteral(values[3]))) {
      return ValueOrError.Error;
    } else {
      String str = ((Literal) values[0]).label();
      String overlay = ((Literal) values[1]).label();
      int start = Literal.intValue((Literal) values[2]);
      int end = Literal.intValue((Literal) values[3]);
      // The last argument is passed as an end index, not a length: "abcdef", "zz", 2, 4 gives
      // "abzzef". Negative positions count as 0, and positions past the end count as the length. A
      // start above the end is swapped, so 4, 2 gives the same result.
      return ValueOrError.General.of(Values.literal(StringUtils.overlay(str, overlay, start, end)));
    }
  }

  @Override
  public Overlay copy() {
    return new Overlay(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.overlay.toString();
  }
}
