/*
 * Evaluates a two-argument string function that deletes every case-insensitive occurrence of the
 * second string from the first via StringUtils.removeIgnoreCase. The two argument checks run one
 * after the other, each returning Error on failure. The result literal is built with an explicit
 * STRING datatype.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.lang3.StringUtils;

public final class RemoveIgnoreCase extends AbstractFunction implements StringFunction, ReturnsString {
  protected RemoveIgnoreCase() {
    super(2, StringVocabulary.removeIgnoreCase.toString());
  }

  private RemoveIgnoreCase(RemoveIgnoreCase toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Removes all occurrences of a specified substring from the input string, ignoring case.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    // values[0] is checked before values[1], and evaluation stops at the first failure, the same
    // order the sibling functions get from their && chains.
    if (!assertStringLiteral(values[0])) {
      return ValueOrError.Error;
    } else if (!assertStringLiteral(values[1])) {
      return ValueOrError.Error;
    } else {
      String str = ((Literal) values[0]).label();
      String remove = ((Literal) values[1]).label();
      // Unlike the other functions here, the literal is tagged with Datatype.STRING explicitly.
      // "quEUed" with "UE" gives "qd", since case is ignored on both sides.
      return ValueOrError.General.of(Values.literal(StringUtils.removeIgnoreCase(str, remove), Datatype.STRING));
    }
  }

  @Override
  public RemoveIgnoreCase copy() {
    return new RemoveIgnoreCase(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.removeIgnoreCase.toString();
  }
}
