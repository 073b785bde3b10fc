/*
 * Holds the IRIs of the RDF list property functions and the fixed literals reported for malformed
 * lists. The length IRI is built in this class's namespace, while the member IRI is taken from
 * RdfListMemberServiceQuery, so the two need not share a namespace.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

/**
 * The property functions over RDF lists, and the values the length function gives for a malformed list.
 */
public final class ListFunctionVocabulary {

	public static final String NS = "tag:drasator:api:list:";

	/**
	 * {@code ?list LIST_LENGTH ?length}
	 */
	public static final IRI LIST_LENGTH = Values.iri(NS + "length");

	/**
	 * {@code ?list LIST_MEMBER ?member}
	 */
	public static final IRI LIST_MEMBER = Values.iri(RdfListMemberServiceQuery.MEMBER_IRI);

	public static final Literal MALFORMED_FIRST = Values.literal("Malformed list: a list node must have exactly one rdf:first");

	public static final Literal MALFORMED_REST = Values.literal("Malformed list: a list node must have exactly one rdf:rest");

	public static final Literal CONTAINS_CYCLE = Values.literal("Malformed list: the list contains a cycle");

	private ListFunctionVocabulary() {
		throw new AssertionError();
	}
}
