package com.selrobex.drasator.query.hints;

/**
 * A query hint: a named value given in a query (with {@code #pragma}) to steer its planning or evaluation.
 *
 * @param <T> the type of the value
 */
public interface Hint<T> {

	/**
	 * @return the name of the hint
	 */
	String name();

	/**
	 * @return the value of the hint, or null if it has none
	 */
	T value();
}
