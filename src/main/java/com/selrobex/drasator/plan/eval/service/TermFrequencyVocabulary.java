/*
 * Defines the IRIs of the property functions that give term counts, each built by appending a
 * local name to one shared namespace string, so the predicate, class and graph functions differ
 * only in that suffix.
 */
package com.selrobex.drasator.plan.eval.service;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The property functions giving the number of occurrences of predicates, classes and graphs: {@code ?p
 * PREDICATE_FREQUENCY ?count}, in the namespace the KG metrics query them in.
 */
public final class TermFrequencyVocabulary {

	public static final String NS = "tag:drasator:frequency:";

	public static final IRI PREDICATE_FREQUENCY = Values.iri(NS + "predicate");

	public static final IRI CLASS_FREQUENCY = Values.iri(NS + "class");

	public static final IRI GRAPH_FREQUENCY = Values.iri(NS + "graph");

	private TermFrequencyVocabulary() {
		throw new AssertionError();
	}
}
