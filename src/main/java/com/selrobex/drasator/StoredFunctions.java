/*
 * Stores, lists, looks up and removes user-defined functions. Every addition goes through load,
 * which parses definition text and may store several functions at once.
 */
package com.selrobex.drasator;

/**
 * The stored functions of the server.
 */
public interface StoredFunctions extends Iterable<StoredFunction> {

	/**
	 * Store a function.
	 *
	 * @param theFunction the function
	 * @throws DrasatorException if the function cannot be stored, e.g. a function with that name exists
	 */
	default void add(final StoredFunction theFunction) throws DrasatorException {
		// Adding reuses only the definition text. The stored name and parameters come from parsing
		// that text, not from getName or getParameters.
		load(theFunction.getDefinition());
	}

	/**
	 * Parse function definitions and store every function they define.
	 *
	 * @param theDefinitions one or more function definitions
	 * @throws DrasatorException if the definitions cannot be parsed or stored
	 */
	void load(String theDefinitions) throws DrasatorException;

	/**
	 * Remove every stored function.
	 */
	void clear() throws DrasatorException;

	/**
	 * @param theName the name of the function
	 * @return the function
	 * @throws DrasatorException if there is no function with that name
	 */
	StoredFunction get(String theName) throws DrasatorException;

	/**
	 * @param theName the name of the function to remove
	 * @throws DrasatorException if there is no function with that name
	 */
	void remove(String theName) throws DrasatorException;
}
