/*
 * A ternary index element of three ids plus a context, comparable for sorting and reporting a
 * fixed count of one.
 */
package com.selrobex.drasator.index;

/**
 * A triple or quad of dictionary ids: subject, predicate and object as X, Y and Z. A context of -1 means no context.
 * As an {@link IndexCount} a quad counts one entry, so streams of quads can be counted like streams of counts.
 */
public interface Quad extends IndexCount, Comparable<Quad> {

	long getX();

	long getY();

	long getZ();

	/**
	 * @return 1, a quad is one entry of an index
	 */
	@Override
	default long getCount() {
		return 1L;
	}

	/**
	 * @return an immutable copy of this quad, safe to keep when the source reuses its instances
	 */
	Quad copy();
}
