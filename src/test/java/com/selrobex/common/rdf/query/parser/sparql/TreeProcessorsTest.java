/*
 * processedQuery runs escape decoding, base resolution, prefix expansion and blank-node rewriting
 * over one query. It then walks the tree with a visitor that puts IRIs and string values into one
 * list, and leftover prefixed names and anonymous variables into another. processedDataBlock
 * checks that the raw block of INSERT DATA gets the update's declarations written in front of it,
 * and that its blank node labels are reported.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The processors that run over a parsed tree before it is planned, in the order the query parser runs them.
 */
class TreeProcessorsTest {

	@Test
	void processedQuery() throws Exception {
		ASTQueryContainer aQuery = SyntaxTreeBuilder.parseQuery("BASE <http://example.org/dir/>\n"
		                                                        + "PREFIX ex: <http://example.org/ns#>\n"
		                                                        + "SELECT ?x { ?x ex:p <rel> ; rdf:type \"a\\tb\\u00e9\" ; ex:q [ ex:r _:b1 ] . "
		                                                        + "FILTER(?x != IRI(\"y\")) }");
		// Escapes are decoded first, before the IRIs and prefixes are touched.
		StringEscapesProcessor.process(aQuery);
		// The BASE declared in the query is used in place of the base given here.
		BaseDeclProcessor.process(aQuery, "http://ignored.org/");
		// rdf comes only from the given map, while ex is both given and declared in the query.
		Map<String, String> aPrefixes = PrefixDeclProcessor.process(aQuery, Map.of("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
		                                                                           "ex", "urn:overridden:"));
		// Returns the labels of the blank nodes that were written in the pattern.
		Set<String> aLabels = BlankNodeVarProcessor.process(aQuery);

		// the declarations override the given prefixes, which are kept otherwise
		assertEquals("http://example.org/ns#", aPrefixes.get("ex"));
		assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#", aPrefixes.get("rdf"));

		List<String> aIRIs = new ArrayList<>();
		List<Node> aOthers = new ArrayList<>();
		// String values go into the IRI list too, so one list covers both the expanded IRIs and
		// the decoded literal.
		aQuery.jjtAccept(new AbstractASTVisitor() {
			@Override
			public Object visit(final ASTIRI node, final Object data) throws VisitorException {
				aIRIs.add(node.getValue());
				return null;
			}

			@Override
			public Object visit(final ASTQName node, final Object data) throws VisitorException {
				// Any prefixed name found here would be one the prefix processor left unexpanded.
				aOthers.add(node);
				return null;
			}

			@Override
			public Object visit(final ASTString node, final Object data) throws VisitorException {
				aIRIs.add(node.getValue());
				return null;
			}

			@Override
			public Object visit(final ASTVar node, final Object data) throws VisitorException {
				// Named variables such as ?x are skipped, so only rewritten blank nodes are
				// counted.
				if (node.isAnonymous()) {
					aOthers.add(node);
				}
				return null;
			}

			@Override
			public Object visit(final ASTIRIFunc node, final Object data) throws VisitorException {
				assertEquals("http://example.org/dir/", node.getBaseURI());
				// Calling super keeps the walk going into the call's argument, so the string "y"
				// is collected as well.
				return super.visit(node, data);
			}
		}, null);

		// no prefixed name is left, relative IRIs are resolved against the BASE of the query
		assertTrue(aIRIs.contains("http://example.org/ns#p"), aIRIs.toString());
		assertTrue(aIRIs.contains("http://example.org/dir/rel"), aIRIs.toString());
		assertTrue(aIRIs.contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"), aIRIs.toString());
		// escapes in strings are decoded
		assertTrue(aIRIs.contains("a\tb\u00e9"), aIRIs.toString());
		// the labelled blank node of the pattern became an anonymous variable
		assertEquals(1, aOthers.size());
		assertEquals(Set.of("b1"), aLabels);

		// a base without authority, such as a URN, resolves as RFC 3986 says
		ASTQueryContainer aURN = SyntaxTreeBuilder.parseQuery("SELECT * { <rel> ?p ?o }");
		BaseDeclProcessor.process(aURN, "urn:ex:dir/doc");
		// The chain of first children leads to the subject <rel> of the only pattern. The last
		// segment doc of urn:ex:dir/doc is dropped, and rel is appended in its place.
		assertEquals("urn:ex:dir/rel", ((ASTIRI) aURN.getQuery().getWhereClause().getGraphPatternGroup().jjtGetChild(0).jjtGetChild(0).jjtGetChild(0)).getValue());

		// an unknown prefix, a prefix declared twice
		assertThrows(MalformedQuery.class, () -> PrefixDeclProcessor.process(SyntaxTreeBuilder.parseQuery("SELECT * { ?s un:known ?o }"), Map.of()));
		// A prefix declared twice is rejected; the later declaration does not silently win.
		assertThrows(MalformedQuery.class, () -> PrefixDeclProcessor.process(SyntaxTreeBuilder.parseQuery(
			"PREFIX a: <urn:a:> PREFIX a: <urn:b:> SELECT * { ?s a:p ?o }"), Map.of()));
	}

	@Test
	void processedDataBlock() throws Exception {
		// The "_:not" is a string literal that only looks like a blank node label.
		ASTUpdateContainer aUpdate = SyntaxTreeBuilder.parseUpdateSequence("PREFIX ex: <urn:ex:>\nINSERT DATA { ex:a ex:b _:c , \"_:not\" }")
		                                              .getUpdateContainers().get(0);
		// No BASE is written in this update, so the base given here is the one the block gets.
		BaseDeclProcessor.process(aUpdate, "urn:base");
		PrefixDeclProcessor.process(aUpdate, Map.of());

		// the block, parsed apart from the query, gets the prefixes and the base of the query
		assertEquals("PREFIX ex: <urn:ex:>\nBASE <urn:base>\n ex:a ex:b _:c , \"_:not\" ",
		             aUpdate.getUpdate().jjtGetChild(ASTUnparsedQuadDataBlock.class).getDataBlock());
		// the labels of its blank nodes are reported, those inside strings are not labels
		assertEquals(Set.of("c"), BlankNodeVarProcessor.process(aUpdate));
	}
}
