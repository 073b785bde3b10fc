/*
 * Parses SPARQL, renders the tree with ASTSPARQLRenderer, parses the rendered text again and
 * compares the dump output of both trees, for queries and for an update. Other tests check the
 * rendered text itself for USING NAMED, lowercase distinct inside group_concat, and a caret on an
 * inverse path inside a negated property set.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A parsed query rendered back to SPARQL parses to the same tree.
 */
class ASTSPARQLRendererTest {

	@Test
	void renderedQueryParsesToTheSameTree() throws Exception {
		// One query covers prefixed names, a DISTINCT aggregate, FROM NAMED, sequence and
		// one-or-more paths, a language-tagged literal and a decimal in FILTER, BIND, GROUP BY,
		// ORDER BY with DESC, LIMIT and OFFSET.
		ASTQueryContainer aQuery = SyntaxTreeBuilder.parseQuery(
			"PREFIX ex: <urn:ex:>\n"
			+ "SELECT DISTINCT ?s (count(DISTINCT ?o) AS ?n) (str(?s) AS ?label)\n"
			+ "FROM NAMED <urn:g>\n"
			+ "WHERE { ?s ex:p/ex:q+ ?o ; a ex:C . FILTER(?o != \"x\"@en || ?o > 2.5) BIND(?o * 2 AS ?twice) }\n"
			+ "GROUP BY ?s ORDER BY DESC(?n) ?s LIMIT 10 OFFSET 20");

		String aRendered = new ASTSPARQLRenderer().render(aQuery);
		ASTQueryContainer aReparsed = SyntaxTreeBuilder.parseQuery(aRendered);

		assertEquals(aQuery.dump(""), aReparsed.dump(""));
		// Rendering the reparsed tree must give the same text, so a second round trip changes
		// nothing.
		assertEquals(aRendered, new ASTSPARQLRenderer().render(aReparsed));
	}

	@Test
	void renderedModifyParsesToTheSameTree() throws Exception {
		ASTUpdateSequence aUpdate = SyntaxTreeBuilder.parseUpdateSequence(
			"DELETE { ?s <urn:p> ?o } INSERT { ?s <urn:q> ?o } USING <urn:g> USING NAMED <urn:h> WHERE { ?s <urn:p> ?o }");

		String aRendered = new ASTSPARQLRenderer().render(aUpdate);

		assertEquals(aUpdate.dump(""), SyntaxTreeBuilder.parseUpdateSequence(aRendered).dump(""));
		assertTrue(aRendered.contains("USING NAMED <urn:h>"), aRendered);
	}

	@Test
	void rdfTypeOutsidePredicatePositionRendersAsIri() throws Exception {
		// rdf:type appears as a in predicate position and as the full IRI both as an object and
		// inside a FILTER, and the reparsed tree must match in every case.
		ASTQueryContainer aQuery = SyntaxTreeBuilder.parseQuery("SELECT * { ?s a ?o . ?o ?p <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>"
		                                                        + " FILTER(?p != <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>) }");

		assertEquals(aQuery.dump(""), SyntaxTreeBuilder.parseQuery(new ASTSPARQLRenderer().render(aQuery)).dump(""));
	}

	@Test
	void distinctAggregateOfFunctionCallRendersApart() throws Exception {
		// DISTINCT inside max, applied to the call str(?x), must come back as the same tree.
		ASTQueryContainer aQuery = SyntaxTreeBuilder.parseQuery("SELECT (max(DISTINCT str(?x)) AS ?m) { ?x ?p ?o }");

		assertEquals(aQuery.dump(""), SyntaxTreeBuilder.parseQuery(new ASTSPARQLRenderer().render(aQuery)).dump(""));
	}

	@Test
	void distinctGroupConcatKeepsDistinct() throws Exception {
		String aRendered = new ASTSPARQLRenderer().render(SyntaxTreeBuilder.parseQuery("SELECT (group_concat(DISTINCT ?o) AS ?g) { ?s ?p ?o }"));

		assertTrue(aRendered.contains("(group_concat(distinct ?o) AS ?g)"), aRendered);
	}

	@Test
	void inverseInNegatedPropertySetKeepsCaret() throws Exception {
		String aRendered = new ASTSPARQLRenderer().render(SyntaxTreeBuilder.parseQuery("SELECT * { ?s !(<urn:q>|^<urn:r>) ?o }"));

		assertTrue(aRendered.contains("!(<urn:q>|^<urn:r>)"), aRendered);
	}
}
