/*
 * SPARQLUtil.getType classifies text by its leading keyword after it skips comments, BASE and
 * PREFIX. CONSTRUCT, DESCRIBE and VALIDATE all map to GRAPH. The path forms map to PATH with or
 * without ALL or SHORTEST, in any case and with any whitespace. getNamespaces reads prefix
 * declarations from queries and updates alike.
 */
package com.selrobex.common.rdf.query;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The type of a query is told from its text, past its prolog.
 */
class SPARQLUtilTest {

	@Test
	void queryTypes() {
		String aProlog = "# a comment\nBASE <urn:base>\nPREFIX ex: <urn:ex:>\n";
		// The lower-case select is still recognised, so keyword case is ignored.
		assertEquals(SPARQLUtil.QueryType.SELECT, SPARQLUtil.getType(aProlog + "select * { ?s ?p ?o }"));
		assertEquals(SPARQLUtil.QueryType.GRAPH, SPARQLUtil.getType(aProlog + "CONSTRUCT WHERE { ?s ?p ?o }"));
		assertEquals(SPARQLUtil.QueryType.GRAPH, SPARQLUtil.getType("DESCRIBE <urn:x>"));
		assertEquals(SPARQLUtil.QueryType.ASK, SPARQLUtil.getType(aProlog + "ASK { ?s ?p ?o }"));
		assertEquals(SPARQLUtil.QueryType.PATH, SPARQLUtil.getType("PATHS START ?x END ?y VIA ?p"));
		assertEquals(SPARQLUtil.QueryType.PATH, SPARQLUtil.getType("ALL PATHS START ?x END ?y VIA ?p"));
		// A newline and a tab between SHORTEST and PATHS still count as the separator.
		assertEquals(SPARQLUtil.QueryType.PATH, SPARQLUtil.getType("SHORTEST\n\tPATHS START ?x END ?y VIA ?p"));
		assertEquals(SPARQLUtil.QueryType.PATH, SPARQLUtil.getType("all  paths START ?x END ?y VIA ?p"));
		assertEquals(SPARQLUtil.QueryType.GRAPH, SPARQLUtil.getType("VALIDATE ALL"));
		// anything else is taken for an update
		assertEquals(SPARQLUtil.QueryType.UPDATE, SPARQLUtil.getType(aProlog + "INSERT DATA { ex:a ex:b ex:c }"));
	}

	@Test
	void namespacesOfQueriesAndUpdates() {
		// Takes the first namespace found and compares its IRI.
		assertEquals("urn:ex:", SPARQLUtil.getNamespaces("PREFIX ex: <urn:ex:> SELECT * { ?s ?p ?o }").iterator().next().iri());
		assertEquals("urn:up:", SPARQLUtil.getNamespaces("PREFIX up: <urn:up:> CLEAR ALL").iterator().next().iri());
	}
}
