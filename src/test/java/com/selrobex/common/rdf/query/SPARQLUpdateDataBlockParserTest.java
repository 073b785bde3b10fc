/*
 * Each case first runs the syntax tree builder and the base and prefix processors over a whole
 * update to get the text of its data block. It then feeds that text to the data block parser and
 * collects the statements into a set. Whether blank nodes are allowed is set on each parser before
 * parsing.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFHandlers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The data of INSERT DATA and DELETE DATA, as the update planner reads it: the block of the parsed
 * update, with the prefixes and the base of the update, parsed into statements.
 */
class SPARQLUpdateDataBlockParserTest {

	@Test
	void dataBlockStatements() throws Exception {
		String aBlock = block("BASE <http://example.org/base/>\nPREFIX ex: <urn:ex:>\n"
		                      + "INSERT DATA { ex:a ex:b \"c\" . GRAPH ex:g { ex:a ex:b <rel> } }");

		// The prefixed names are expanded, <rel> is resolved against the BASE, and the GRAPH block
		// gives the second statement the context urn:ex:g.
		Set<Statement> aStatements = parse(aBlock, true);
		assertEquals(Set.of(Values.statement(Values.iri("urn:ex:a"), Values.iri("urn:ex:b"), Values.literal("c")),
		                    Values.statement(Values.iri("urn:ex:a"), Values.iri("urn:ex:b"), Values.iri("http://example.org/base/rel"), Values.iri("urn:ex:g"))),
		             aStatements);

		// DELETE DATA refuses blank nodes
		String aBNodes = block("DELETE DATA { <urn:a> <urn:b> _:c }");
		// With blank nodes allowed, the same block yields its one statement.
		assertEquals(1, parse(aBNodes, true).size());
		assertThrows(InvalidRDF.class, () -> parse(aBNodes, false));
	}

	/**
	 * Takes the first update of the sequence. The null base and the empty prefix map leave the
	 * update's own text as the only source of declarations here.
	 */
	private static String block(final String theUpdate) throws Exception {
		ASTUpdateContainer aUpdate = SyntaxTreeBuilder.parseUpdateSequence(theUpdate).getUpdateContainers().get(0);
		BaseDeclProcessor.process(aUpdate, null);
		PrefixDeclProcessor.process(aUpdate, Map.of());
		// The block is read only after both processors have run over the update.
		return aUpdate.getUpdate().jjtGetChild(ASTUnparsedQuadDataBlock.class).getDataBlock();
	}

	/**
	 * Parses the UTF-8 bytes of the block and collects the statements into a set, so duplicate
	 * statements collapse.
	 */
	private static Set<Statement> parse(final String theBlock, final boolean theBNodes) throws Exception {
		SPARQLUpdateDataBlockParser aParser = new SPARQLUpdateDataBlockParser();
		aParser.setAllowBlankNodes(theBNodes);
		CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();
		aParser.parse(new ByteArrayInputStream(theBlock.getBytes(StandardCharsets.UTF_8)), aHandler, ParserOptions.defaults());
		return aHandler.result();
	}
}
