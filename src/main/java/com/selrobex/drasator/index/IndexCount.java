/*
 * Gives context-carrying index elements the number of entries each one stands for.
 */
package com.selrobex.drasator.index;

/**
 * An element of a counting index: a key with the number of index entries it stands for.
 */
public interface IndexCount extends SupportsContext {

	long getCount();
}
