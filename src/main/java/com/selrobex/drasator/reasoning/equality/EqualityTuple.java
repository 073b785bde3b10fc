/*
 * A pair of dictionary ids; the shown implementations compare and print it through EqualityTuples.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * An entry of the equality index: the id of a resource and the id of the canonical resource of its
 * equivalence (owl:sameAs) set.
 */
public interface EqualityTuple {

	long getID();

	long getCanonical();

	/**
	 * The tuple with the values of its ids in the dictionary
	 */
	default String toString(final MappingDictionary theDict) {
		// Unlike toString(), which prints the raw ids, this prints the dictionary values of both
		// ids.
		return "(" + theDict.getValue(getID()) + " -> " + theDict.getValue(getCanonical()) + ")";
	}
}
