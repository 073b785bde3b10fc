/*
 * Comparable so that counts can be sorted. getX and getY give the pair as longs.
 */
package com.selrobex.drasator.index;

/**
 * The number of entries with given first two values (X, Y), per context.
 */
public interface BinaryCount extends IndexCount, Comparable<BinaryCount> {

	long getX();

	long getY();

	BinaryCount copy();
}
