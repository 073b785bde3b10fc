/*
 * A minus operator whose lazy-value kind is taken from its left argument alone.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.LazyValues;

public interface MinusOperator extends BinaryOperator {
	@Override
	default LazyValues mayGenerateLazyValues() {
		return getLeftArg().mayGenerateLazyValues();
	}
}
