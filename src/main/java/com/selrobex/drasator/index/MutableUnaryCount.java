/*
 * A unary count whose value, count and context can be overwritten in place.
 */
package com.selrobex.drasator.index;

public interface MutableUnaryCount extends UnaryCount, MutableSupportsContext {

	void setX(long theX);

	void setCount(long theCount);
}
