package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Operator;

/**
 * Records marker constants mapped to new values, then rewrites an operator tree. map and reset
 * return the same instance so calls can be chained.
 */
public interface OperatorConstantReplacer {

    /**
     * A dummy that does literally nothing, used in cases when an {@link OperatorConstantReplacer} is required
     */
    public static final OperatorConstantReplacer DUMMY = new OperatorConstantReplacer() {
        @Override
        public OperatorConstantReplacer map(MarkerConstant theOld, long theNewValue) {
            return this;
        }

        @Override
        public OperatorConstantReplacer reset() {
            return this;
        }

        // Records nothing, so it always reports that no replacement was made by returning null.
        @Override
        public Operator replace(Operator theRoot) {
            return null;
        }
    };

    /**
     * @return this for chaining
     */
    OperatorConstantReplacer map(MarkerConstant theOld, long theNewValue);

    /**
     * @return this for chaining
     */
    OperatorConstantReplacer reset();

    /**
     * @return a new root operator with all replacements applied, or null if none were made
     */
    Operator replace(Operator theRoot);
}
