/*
 * A unary index element holding one id and a count, comparable and copyable.
 */
package com.selrobex.drasator.index;

/**
 * The number of entries with a given first value (X), per context.
 */
public interface UnaryCount extends IndexCount, Comparable<UnaryCount> {

	long getX();

	UnaryCount copy();
}
