/*
 * A clause carrying the source object of type T that produced it.
 */
package com.clarkparsia.blackout;

/**
 * A clause that remembers the object, typically an axiom, it was made from.
 */
public interface ObjectClause<T> extends Clause {

	T original();
}
