/*
 * A context count whose count and context can be overwritten in place.
 */
package com.selrobex.drasator.index;

public interface MutableContextCount extends ContextCount, MutableSupportsContext {

	void setCount(long theCount);
}
