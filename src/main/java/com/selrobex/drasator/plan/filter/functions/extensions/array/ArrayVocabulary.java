/*
 * Defines the IRIs index and size by appending each name to NS, whose trailing colon separates
 * them; the throwing constructor keeps the class uninstantiable.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.array;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The array functions.
 */
public final class ArrayVocabulary {

	public static final String NS = "tag:drasator:api:array:";

	public static final IRI index = Values.iri(NS + "index");
	public static final IRI size = Values.iri(NS + "size");

	private ArrayVocabulary() {
		throw new AssertionError();
	}
}
