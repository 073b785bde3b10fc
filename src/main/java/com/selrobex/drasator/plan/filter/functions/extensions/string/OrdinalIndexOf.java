/*
 * Evaluates a three-argument expression function that returns, as a literal, the position of the
 * nth match of one string inside another. internalEvaluate checks the argument kinds, unpacks the
 * literals and hands them to StringUtils.ordinalIndexOf. copy, accept and toString let the planner
 * duplicate, visit and print the node.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.lang3.StringUtils;

public final class OrdinalIndexOf extends AbstractFunction implements StringFunction {
  protected OrdinalIndexOf() {
    super(3, StringVocabulary.ordinalIndexOf.toString());
  }

  private OrdinalIndexOf(OrdinalIndexOf toCopy) {
    super(toCopy);
  }

  @Override
  public String getDescription() {
    return "Finds the index of the nth occurrence of a substring within a string.";
  }

  @Override
  protected ValueOrError internalEvaluate(Value... values) {
    // Any argument of the wrong kind yields ValueOrError.Error instead of an exception. The &&
    // chain stops at the first failure, so later checks are skipped.
    if (!(assertStringLiteral(values[0]) && assertStringLiteral(values[1]) && assertNumericLiteral(values[2]))) {
      return ValueOrError.Error;
    } else {
      String str = ((Literal) values[0]).label();
      String searchStr = ((Literal) values[1]).label();
      int ordinal = Literal.intValue((Literal) values[2]);
      // The ordinal counts from 1, and a missing nth match gives -1: for "aabaabaa", "b", 2 the
      // result is 5, and for ordinal 3 it is -1.
      return ValueOrError.General.of(Values.literal(StringUtils.ordinalIndexOf(str, searchStr, ordinal)));
    }
  }

  @Override
  public OrdinalIndexOf copy() {
    // Returns a fresh node through the private copy constructor, so AbstractFunction copies
    // whatever state it holds.
    return new OrdinalIndexOf(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    // Double dispatch: this call picks the visitor's overload for OrdinalIndexOf at compile time.
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return StringVocabulary.ordinalIndexOf.toString();
  }
}
