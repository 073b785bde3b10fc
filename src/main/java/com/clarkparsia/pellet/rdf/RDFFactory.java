/*
 * Puts one RDF library's statement and node types behind type parameters, so readers and writers
 * build and take apart triples without depending on that library. Vocabulary terms become library
 * nodes through getResource and getPredicate, and statements are split back into subject,
 * predicate and object by the getters. The is-methods classify a node before getName, getLanguage
 * or getDatatypeURI are used on it.
 */
package com.clarkparsia.pellet.rdf;

/**
 * Creates and takes apart the nodes and statements of one RDF library, so that the axiom readers and writers work
 * with any of them.
 *
 * @param <S> statements
 * @param <N> nodes (resources and literals)
 * @param <R> resources (IRIs and blank nodes)
 * @param <P> predicates (IRIs)
 */
public interface RDFFactory<S, N, R extends N, P extends R> {

	/**
	 * A new blank node.
	 */
	R createResource();

	/**
	 * The IRI.
	 */
	R createResource(String theURI);

	P createPredicate(String theURI);

	N createPlainLiteral(String theLexicalValue, String theLanguage);

	N createTypedLiteral(String theLexicalValue, String theDatatypeURI);

	/**
	 * A query variable; only factories that build queries support them.
	 */
	R createVariable(String theName);

	S createStatement(R theSubject, P thePredicate, N theObject);

	/**
	 * Maps a vocabulary term to this library's resource node for the term's IRI.
	 */
	R getResource(RDFTerm theTerm);

	/**
	 * Maps a vocabulary term to a predicate node, for the middle position of a statement.
	 */
	P getPredicate(RDFTerm theTerm);

	R getSubject(S theStatement);

	P getPredicate(S theStatement);

	N getObject(S theStatement);

	boolean isURI(N theNode);

	boolean isBNode(N theNode);

	boolean isLiteral(N theNode);

	boolean isVariable(N theNode);

	/**
	 * The IRI of an IRI node, the identifier of a blank node, the name of a variable, or the lexical form of a literal.
	 */
	String getName(N theNode);

	/**
	 * The language tag of a literal, or null.
	 */
	String getLanguage(N theNode);

	/**
	 * The datatype IRI of a literal.
	 */
	String getDatatypeURI(N theNode);
}
