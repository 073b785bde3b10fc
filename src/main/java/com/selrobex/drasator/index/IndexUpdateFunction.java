/*
 * Single-method rule, usable as a lambda, that an updater calls for each value to decide which
 * entry is stored.
 */
package com.selrobex.drasator.index;

/**
 * Decides what an index holds for a value: given the entry already in the index ({@code null} if there is none) and
 * the new value, returns the entry to keep, or {@code null} to have no entry.
 */
@FunctionalInterface
public interface IndexUpdateFunction<T> {

	T apply(T theOld, T theNew);
}
