package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * A numeric (math) function.
 */
public interface MathFunction extends Function {

	/**
	 * @return the operator or name of this function as rendered in an expression, e.g. {@code +} or {@code acos}
	 */
	String getOpString();
}
