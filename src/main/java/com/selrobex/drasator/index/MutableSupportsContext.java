/*
 * Setter counterpart of SupportsContext, mixed into the mutable element types.
 */
package com.selrobex.drasator.index;

/**
 * An index element whose context can be changed in place while it is reused.
 */
public interface MutableSupportsContext {

	void setContext(long theContext);
}
