package com.selrobex.drasator;

import java.util.List;

/**
 * A user-defined SPARQL function stored in the server.
 */
public interface StoredFunction {

	/**
	 * @return the name of the function
	 */
	String getName();

	/**
	 * @return the names of the parameters, in order
	 */
	List<String> getParameters();

	/**
	 * @return the text of the function definition
	 */
	String getDefinition();
}
