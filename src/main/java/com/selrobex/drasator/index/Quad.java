package com.selrobex.drasator.index;

/**
 * A triple or quad of dictionary ids, in the order of the index it was read from. A context of -1 means no context.
 */
public interface Quad extends SupportsContext, Comparable<Quad> {

	long getX();

	long getY();

	long getZ();

	/**
	 * @return an immutable copy of this quad, safe to keep when the source reuses its instances
	 */
	Quad copy();
}
