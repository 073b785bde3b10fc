/*
 * Immutable base for Calcite rule configs that holds the builder factory, description and operand
 * transform. Each with-method returns this when the value is unchanged and otherwise asks the
 * subclass's with to build a new config, so a subclass supplies only that one copy method.
 */
package com.selrobex.drasator.virtual.vega;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.calcite.plan.RelRule;
import org.apache.calcite.tools.RelBuilderFactory;

public abstract class AbstractRuleConfig implements RelRule.Config {
  protected final RelBuilderFactory mRelBuilderFactory;
  protected final String mDescription;
  protected final RelRule.OperandTransform mOperandTransform;

  public AbstractRuleConfig() {
    // Takes the interface's default factory instead of leaving the field null.
    mRelBuilderFactory = RelRule.Config.super.relBuilderFactory();
    mDescription = null;
    mOperandTransform = null;
  }

  public AbstractRuleConfig(RelBuilderFactory factory, String description,
      RelRule.OperandTransform transform) {
    mRelBuilderFactory = factory;
    mDescription = description;
    mOperandTransform = transform;
  }

  /**
   * Must return a new config of the subclass type that holds the three given values.
   */
  public abstract RelRule.Config with(RelBuilderFactory factory, String description,
      RelRule.OperandTransform transform);

  @Override
  public @Nullable String description() {
    return mDescription;
  }

  @Override
  public RelRule.Config withDescription(@Nullable String description) {
    if (Objects.equals(description, mDescription)) {
      return this;
    }
    return with(mRelBuilderFactory, description, mOperandTransform);
  }

  @Override
  public RelBuilderFactory relBuilderFactory() {
    return mRelBuilderFactory;
  }

  @Override
  public RelRule.Config withRelBuilderFactory(RelBuilderFactory factory) {
    // The factory is compared by identity, while the description and transform are compared with
    // Objects.equals.
    if (mRelBuilderFactory == factory) {
      return this;
    }
    return with(factory, mDescription, mOperandTransform);
  }

  @Override
  public RelRule.OperandTransform operandSupplier() {
    return mOperandTransform;
  }

  @Override
  public RelRule.Config withOperandSupplier(RelRule.OperandTransform transform) {
    if (Objects.equals(transform, mOperandTransform)) {
      return this;
    }
    return with(mRelBuilderFactory, mDescription, transform);
  }
}
