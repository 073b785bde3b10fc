/*
 * Marks the RDF-term function family and lets each function report whether it may fail on
 * error-free arguments.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * A function over RDF terms (STR, LANG, DATATYPE, IRI, BNODE, isIRI...).
 */
public interface RDFTermFunction extends Function {

	/**
	 * @return whether the function can give an error when its arguments give none
	 */
	default boolean couldRaiseError() {
		// By default every function is assumed able to fail.
		return true;
	}
}
