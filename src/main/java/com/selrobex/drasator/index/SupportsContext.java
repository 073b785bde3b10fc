/*
 * Root of the index element types, giving each element a context id.
 */
package com.selrobex.drasator.index;

/**
 * An index element that may carry a context (named graph); -1 is the no-context value.
 */
public interface SupportsContext {

	long getContext();

	boolean hasContext();
}
