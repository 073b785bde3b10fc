/*
 * Comparable so that counts can be sorted. copy returns another ContextCount.
 */
package com.selrobex.drasator.index;

/**
 * The number of entries in a context.
 */
public interface ContextCount extends IndexCount, Comparable<ContextCount> {

	ContextCount copy();
}
