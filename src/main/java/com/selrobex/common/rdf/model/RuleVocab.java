/*
 * Holds the IRIs of the rule vocabulary, each built by appending a local name to NAMESPACE, and
 * builds the statement that links a rule resource to its text as a literal.
 */
package com.selrobex.common.rdf.model;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

/**
 * The vocabulary of the rules stored in a database: a rule is a resource of type {@link #SPARQLRule} whose
 * {@link #content} is the text of the rule.
 */
public final class RuleVocab {

	public static final String NAMESPACE = "tag:drasator:api:rule:";

	public static final IRI SPARQLRule = Values.iri(NAMESPACE + "SPARQLRule");

	public static final IRI content = Values.iri(NAMESPACE + "content");

	private RuleVocab() {
		// Thrown even when called through reflection, so the class is never instantiated.
		throw new AssertionError();
	}

	/**
	 * Returns the statement giving the text of the rule.
	 */
	public static Statement rule(final Resource theRule, final String theContent) {
		return Values.statement(theRule, content, Values.literal(theContent));
	}
}
