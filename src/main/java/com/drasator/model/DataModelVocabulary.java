/*
 * Holds the vocabulary namespace string and three IRIs, each made with Values.iri from that
 * namespace and a local name.
 */
package com.drasator.model;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The terms of the data model vocabulary, which describe where the types and properties of a model come from.
 */
public final class DataModelVocabulary {

	public static final String NAMESPACE = "tag:drasator:api:model:";

	/**
	 * The class of the virtual graphs of a model
	 */
	public static final IRI VIRTUAL_GRAPH = Values.iri(NAMESPACE, "VirtualGraph");

	/**
	 * The name of a virtual graph
	 */
	public static final IRI NAME = Values.iri(NAMESPACE, "name");

	/**
	 * The source of a term: the data source of a virtual graph, the virtual graph of a class or property
	 */
	public static final IRI SOURCE = Values.iri(NAMESPACE, "source");

	private DataModelVocabulary() {
		// Throwing keeps even reflective calls from creating an instance.
		throw new AssertionError();
	}
}
