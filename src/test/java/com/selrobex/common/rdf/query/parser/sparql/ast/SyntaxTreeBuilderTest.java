/*
 * Parses text through the static SyntaxTreeBuilder entry points, or through the Mappings
 * production of a builder instance. It walks the resulting tree with jjtGetChild and
 * jjtGetChildren, by class or by index, and checks the node types and the values the parser stores
 * on them. Index paths depend on the exact shape of the tree, so a grammar change that adds or
 * removes a wrapper node breaks them. The error cases check the line and column reported by
 * ParseException and TokenMgrError.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The parser turns every query, update, rule, function and mapping form into the tree the planner walks.
 */
class SyntaxTreeBuilderTest {

	@Test
	void queryForms() throws Exception {
		ASTQueryContainer aSelect = SyntaxTreeBuilder.parseQuery("PREFIX ex: <urn:ex:>\n"
		                                                         + "SELECT DISTINCT ?s (count(?o) AS ?n) FROM <urn:g> WHERE { ?s ex:p/ex:q* ?o "
		                                                         + "OPTIONAL { ?o a ex:C } FILTER(?o != ex:x) } GROUP BY ?s HAVING (?n > 1) ORDER BY DESC(?n) LIMIT 10 OFFSET 5");
		// A parsed query reports that its container holds a query.
		assertTrue(aSelect.containsQuery());
		assertEquals("ex", aSelect.getPrefixDeclList().get(0).getPrefix());
		ASTSelectQuery aQuery = (ASTSelectQuery) aSelect.getQuery();
		assertTrue(aQuery.getSelect().isDistinct());
		assertEquals("n", aQuery.getSelect().getProjectionElemList().get(1).getAlias());
		// A plain variable in the projection has no alias, so its alias is null rather than the
		// variable name.
		assertNull(aQuery.getSelect().getProjectionElemList().get(0).getAlias());
		// The single FROM clause gives one dataset clause.
		assertEquals(1, aQuery.getDatasetClauseList().size());
		assertNotNull(aQuery.getGroupClause());
		assertNotNull(aQuery.getHavingClause());
		// DESC(?n) makes the order condition not ascending.
		assertFalse(aQuery.getOrderClause().jjtGetChild(ASTOrderCondition.class).isAscending());
		assertEquals(10, aQuery.getLimit().getValue());
		assertEquals(5, aQuery.getOffset().getValue());

		// the triples and the filter form a scope whose terminator, OPTIONAL, takes them as input
		ASTScope aScope = aQuery.getWhereClause().getGraphPatternGroup().jjtGetChild(ASTScope.class);
		// OPTIONAL is held in the scope's terminator field as well as among its children.
		assertInstanceOf(ASTOptionalGraphPattern.class, aScope.terminator);
		// The scope's own children are only the triple block and the OPTIONAL.
		assertEquals(List.of(ASTTriplesSameSubjectPath.class, ASTOptionalGraphPattern.class), classes(aScope));
		// The index path leads from the triple block down to the second step of ex:p/ex:q*.
		ASTPathElt aStep = (ASTPathElt) aScope.jjtGetChild(0).jjtGetChild(1).jjtGetChild(0).jjtGetChild(0).jjtGetChild(1);
		assertEquals(0, aStep.getPathMod().getLowerBound());
		// The * modifier gives a lower bound of 0 and an upper bound of -1, which stands for no
		// upper limit.
		assertEquals(-1, aStep.getPathMod().getUpperBound());

		assertInstanceOf(ASTConstructQuery.class, SyntaxTreeBuilder.parseQuery("CONSTRUCT { ?s <urn:p> ?o } WHERE { ?s <urn:q> ?o }").getQuery());
		// The short form CONSTRUCT WHERE, which has no template, is marked as a wildcard.
		assertTrue(((ASTConstructQuery) SyntaxTreeBuilder.parseQuery("CONSTRUCT WHERE { ?s ?p ?o }").getQuery()).getConstruct().isWildcard());
		assertTrue(((ASTDescribeQuery) SyntaxTreeBuilder.parseQuery("DESCRIBE *").getQuery()).getDescribe().isWildcard());
		assertInstanceOf(ASTAskQuery.class, SyntaxTreeBuilder.parseQuery("ASK { ?s ?p ?o }").getQuery());

		// ALL is not SHORTEST, CYCLIC is recorded, START binds ?x to <urn:a>, and MAX LENGTH is 3.
		ASTPathQuery aPaths = (ASTPathQuery) SyntaxTreeBuilder.parseQuery("PATHS ALL CYCLIC START ?x = <urn:a> END ?y VIA { ?x <urn:knows> ?y } MAX LENGTH 3").getQuery();
		assertFalse(aPaths.jjtGetChild(ASTPathSpec.class).isShortest());
		assertTrue(aPaths.jjtGetChild(ASTPathSpec.class).isCyclic());
		// START and END give two terminals.
		assertEquals(2, aPaths.jjtGetChildren(ASTPathTerminal.class).size());
		assertNotNull(aPaths.getViaClause());
		assertEquals(3, aPaths.jjtGetChild(ASTMaxLength.class).getValue());
		// VIA with a path instead of a pattern
		ASTPathQuery aShortest = (ASTPathQuery) SyntaxTreeBuilder.parseQuery("SHORTEST PATHS START ?x END ?y VIA <urn:p>/<urn:q>").getQuery();
		assertTrue(aShortest.jjtGetChild(ASTPathSpec.class).isShortest());
		// When VIA names a path instead of a pattern, there is no VIA clause, and the path hangs
		// under the ASTVia node.
		assertNull(aShortest.getViaClause());
		// Even the plain sequence <urn:p>/<urn:q> sits under an alternative node at the top of the
		// path.
		assertInstanceOf(ASTPathAlternative.class, aShortest.jjtGetChild(ASTVia.class).jjtGetChild(0));

		ASTValidateQuery aValidate = (ASTValidateQuery) SyntaxTreeBuilder.parseQuery("VALIDATE <urn:a> GRAPH <urn:g> USING SHAPES { <urn:s> a <urn:Shape> } "
		                                                                             + "LIMIT 10 LIMIT PER SHAPE 2").getQuery();
		assertEquals(1, aValidate.jjtGetChild(ASTValidateTargetClause.class).jjtGetChild(ASTIRIRefs.class).jjtGetNumChildren());
		// The shapes block is kept as raw text, with its surrounding spaces.
		assertEquals(" <urn:s> a <urn:Shape> ", aValidate.jjtGetChild(ASTValidateShapesClause.class).jjtGetChild(ASTUnparsedQuadDataBlock.class).getDataBlock());
		// LIMIT PER SHAPE 2 is stored apart from the plain LIMIT 10.
		assertEquals(2, aValidate.jjtGetChild(ASTLimitPerShape.class).getValue());
	}

	@Test
	void rulesFunctionsAndMappings() throws Exception {
		// A rule has an aggregation, a GROUP BY with a BIND, between its IF and its THEN.
		ASTIfThenQuery aRule = SyntaxTreeBuilder.parseIfThenQuery("IF { ?x <urn:p> ?y } GROUP BY ?x BIND(count(?y) AS ?c) THEN { ?x <urn:count> ?c }")
		                                        .jjtGetChild(ASTIfThenQuery.class);
		assertInstanceOf(ASTGraphPatternGroup.class, aRule.getIfClause().jjtGetChild(0));
		// The BIND of the aggregation becomes a child of the rule aggregation node.
		assertEquals(1, aRule.jjtGetChild(ASTRuleAggregation.class).jjtGetChildren(ASTBind.class).size());
		assertInstanceOf(ASTTriplesSameSubjectPath.class, aRule.getThenClause().jjtGetChild(0));

		// A function name can be an IRI or a bare name, and the body is a single expression.
		ASTFunctionDefinitions aFunctions = SyntaxTreeBuilder.parseFunctionDefinitions("FUNCTION <urn:twice>(?x) { ?x * 2 } FUNCTION half(?x) { ?x / 2 }");
		List<ASTFunctionDefinition> aDefinitions = aFunctions.jjtGetChildren(ASTFunctionDefinition.class);
		assertEquals(2, aDefinitions.size());
		// The bare name sits two levels down, in the first child of the second definition.
		assertEquals("half", ((ASTUnprefixedFunctionName) aDefinitions.get(1).jjtGetChild(0).jjtGetChild(0)).getFunctionName());
		// The body ?x / 2 is the second child and parses as a division.
		assertEquals(ASTMath.Operator.Divide, ((ASTMath) aDefinitions.get(1).jjtGetChild(1)).getOperator());

		// the source model id of a mapping is the token kind of its model, which the mapping model enum maps back
		assertEquals(List.of(67, 68, 69, 70), List.of(SyntaxTreeBuilderConstants.JSON, SyntaxTreeBuilderConstants.SQL,
		                                              SyntaxTreeBuilderConstants.GRAPHQL, SyntaxTreeBuilderConstants.CSV));
		// Mappings is called on a builder instance reading the text. The SQL source holds a '}'
		// inside quotes that must not end the source.
		ASTMappings aMappings = new SyntaxTreeBuilder(new StringReader("PREFIX ex: <urn:ex:>\n"
		                                                               + "MAPPING <urn:m>\nFROM SQL {\n  SELECT * FROM t WHERE a = '}'\n}\n"
		                                                               + "TO { ?s ex:p ?o } WHERE { BIND(template(\"urn:{id}\") AS ?s) }\n"
		                                                               + "MAPPING FROM CSV {\n} TO { ?s ex:q ?o } WHERE { }")).Mappings();
		List<ASTMapping> aList = aMappings.jjtGetChildren(ASTMapping.class);
		assertEquals(2, aList.size());
		// The stored id is the token constant of the SQL model.
		assertEquals(SyntaxTreeBuilderConstants.SQL, aList.get(0).getSourceModelId());
		// The source is kept verbatim between its braces, including the quoted brace and the
		// newlines.
		assertEquals("\n  SELECT * FROM t WHERE a = '}'\n", aList.get(0).getSourceQuery());
		assertEquals(3, aList.get(0).getBeginLine());
		// The first mapping is named by its IRI.
		assertNotNull(aList.get(0).jjtGetChild(ASTIRI.class));
		assertEquals(1, aList.get(0).jjtGetChildren(ASTTriplesSameSubject.class).size());
		assertNotNull(aList.get(0).jjtGetChild(ASTWhereClause.class));
		// an empty source is accepted for CSV only
		assertEquals(SyntaxTreeBuilderConstants.CSV, aList.get(1).getSourceModelId());
		// The second mapping has no name, so it has no IRI child.
		assertNull(aList.get(1).jjtGetChild(ASTIRI.class));
		// An empty SQL source fails with IllegalArgumentException, not with a ParseException.
		assertThrows(IllegalArgumentException.class,
		             () -> new SyntaxTreeBuilder(new StringReader("MAPPING FROM SQL { } TO { ?s ?p ?o } WHERE { }")).Mappings());
	}

	@Test
	void updateForms() throws Exception {
		// Twelve updates of different kinds, separated by ';', with a trailing ';' at the end.
		ASTUpdateSequence aSequence = SyntaxTreeBuilder.parseUpdateSequence(
			"PREFIX ex: <urn:ex:>\nINSERT DATA { ex:a ex:b \"}\" . # a } in a comment\n GRAPH <urn:g#1> { ex:a ex:b 1 } } ;\n"
			+ "DELETE DATA { ex:a ex:b ex:c } ; DELETE WHERE { ?s ex:p ?o } ;\n"
			+ "WITH <urn:g> DELETE { ?s ex:p ?o } INSERT { ?s ex:q ?o } USING <urn:u> WHERE { ?s ex:p ?o } ;\n"
			+ "LOAD SILENT <urn:file> INTO GRAPH <urn:g> ; CLEAR DEFAULT ; DROP SILENT ALL ; CREATE GRAPH <urn:n> ;\n"
			+ "ADD <urn:a> TO DEFAULT ; MOVE DEFAULT TO <urn:b> ; COPY SILENT GRAPH <urn:a> TO <urn:b> ;\n"
			+ "INSERT INTO GRAPH <urn:report> VALIDATE ALL ;");

		List<ASTUpdateContainer> aContainers = aSequence.getUpdateContainers();
		// Only the first twelve containers are compared, because the thirteenth holds no update.
		assertEquals(List.of(ASTInsertData.class, ASTDeleteData.class, ASTDeleteWhere.class, ASTModify.class, ASTLoad.class, ASTClear.class,
		                     ASTDrop.class, ASTCreate.class, ASTAdd.class, ASTMove.class, ASTCopy.class, ASTInsertValidate.class),
		             aContainers.stream().limit(12).map(theContainer -> theContainer.getUpdate().getClass()).collect(Collectors.toList()));
		// a trailing ';' leaves an empty update
		assertNull(aContainers.get(12).getUpdate());

		// braces in strings and comments do not end the block
		assertEquals(" ex:a ex:b \"}\" . # a } in a comment\n GRAPH <urn:g#1> { ex:a ex:b 1 } ",
		             aContainers.get(0).getUpdate().jjtGetChild(ASTUnparsedQuadDataBlock.class).getDataBlock());

		// The fourth update uses WITH, DELETE, INSERT, USING and WHERE all at once.
		ASTModify aModify = (ASTModify) aContainers.get(3).getUpdate();
		// WITH <urn:g> is stored as an IRI node.
		assertInstanceOf(ASTIRI.class, aModify.getWithClause());
		assertNotNull(aModify.getDeleteClause());
		assertNotNull(aModify.getInsertClause());
		// The USING <urn:u> clause counts as the one dataset clause.
		assertEquals(1, aModify.getDatasetClauseList().size());
		assertNotNull(aModify.getWhereClause());

		assertTrue(((ASTLoad) aContainers.get(4).getUpdate()).isSilent());
		// CLEAR DEFAULT marks its graph reference as the default graph.
		assertTrue(aContainers.get(5).getUpdate().jjtGetChild(ASTGraphRefAll.class).isDefault());
		assertTrue(((ASTCopy) aContainers.get(10).getUpdate()).isSilent());
	}

	@Test
	void extensions() throws Exception {
		ASTQueryContainer aContainer = SyntaxTreeBuilder.parseQuery(
			"#pragma reasoning off\n"
			+ "SELECT (agg:median(DISTINCT ?v) AS ?m) {\n"
			+ "  #pragma equality.identity ?s\n"
			+ "  << ?s <urn:p> ?o >> <urn:source> ?src .\n"
			+ "  ?s <urn:p> ?o {| <urn:since> 2020 |} ; <urn:q> ?v .\n"
			+ "  UNNEST(?list AS ?e, ARRAY_INDEX AS ?i)\n"
			+ "}");
		ASTHint aHint = aContainer.jjtGetChild(ASTHint.class);
		assertEquals("reasoning", aHint.getKey());
		assertEquals("off", aHint.getValue());

		ASTSelectQuery aQuery = (ASTSelectQuery) aContainer.getQuery();
		ASTCustomAggregate aAggregate = (ASTCustomAggregate) aQuery.getSelect().getProjectionElemList().get(0).jjtGetChild(0);
		// The parser alone keeps only the local part median of agg:median.
		assertEquals("median", aAggregate.getURI());
		assertTrue(aAggregate.isDistinct());

		ASTGraphPatternGroup aGroup = aQuery.getWhereClause().getGraphPatternGroup();
		assertEquals("?s", aGroup.jjtGetChild(ASTHint.class).getValue());
		ASTScope aScope = aGroup.jjtGetChild(ASTScope.class);
		// The subject of the first triple block is the embedded triple << ?s <urn:p> ?o >>.
		assertInstanceOf(ASTEmbeddedTriplePattern.class, aScope.jjtGetChild(0).jjtGetChild(0));

		// In the second triple block, the {| |} annotation is stored as the edge property list of
		// the first predicate, and the predicate after ';' has none.
		ASTPropertyListPath aList = aScope.jjtGetChildren(ASTTriplesSameSubjectPath.class).get(1).jjtGetChild(ASTPropertyListPath.class);
		assertNotNull(aList.getEdgePropertyList());
		assertNotNull(aList.getNextPropertyList());
		assertNull(aList.getNextPropertyList().getEdgePropertyList());

		ASTUnnest aUnnest = (ASTUnnest) aScope.terminator;
		// UNNEST ends the scope the same way OPTIONAL does.
		assertEquals(3, aUnnest.jjtGetNumChildren());

		// embedded triples as values of expressions and of VALUES
		ASTSelectQuery aValues = (ASTSelectQuery) SyntaxTreeBuilder.parseQuery("SELECT * { BIND(<< ?s <urn:p> ?o >> AS ?t) } VALUES ?t { << <urn:a> a <urn:C> >> }")
		                                                           .getQuery();
		// An embedded triple can also be the expression of a BIND.
		assertInstanceOf(ASTEmbeddedTriplePattern.class, aValues.getWhereClause().getGraphPatternGroup().jjtGetChild(ASTScope.class).jjtGetChild(0).jjtGetChild(0));
		// The embedded triple in VALUES is one binding value with three children.
		assertEquals(3, aValues.getBindingsClause().jjtGetChild(ASTBindingSet.class).jjtGetChild(ASTBindingValue.class).jjtGetNumChildren());
	}

	@Test
	void malformedQueries() {
		ParseException aError = assertThrows(ParseException.class, () -> SyntaxTreeBuilder.parseQuery("SELECT *\nWHERE { ?s ?p }"));
		assertEquals(2, aError.currentToken.next.beginLine);
		assertEquals(15, aError.currentToken.next.beginColumn);
		assertTrue(aError.getMessage().contains("line 2, column 15"), aError.getMessage());

		// a character no token starts with
		TokenMgrError aLexical = assertThrows(TokenMgrError.class, () -> SyntaxTreeBuilder.parseQuery("SELECT * {\n ?s ~ ?o }"));
		assertTrue(aLexical.getMessage().contains("line 2, column"), aLexical.getMessage());

		// triple patterns without the '.' between them
		ParseException aNoDot = assertThrows(ParseException.class, () -> SyntaxTreeBuilder.parseQuery("SELECT * {\n ?s ?p ?o ?a ?b ?c }"));
		assertTrue(aNoDot.getMessage().contains("line 2, column 11"), aNoDot.getMessage());

		// an update is not a query, a query is not an update
		assertThrows(ParseException.class, () -> SyntaxTreeBuilder.parseQuery("CLEAR ALL"));
		assertThrows(ParseException.class, () -> SyntaxTreeBuilder.parseUpdateSequence("SELECT * { }"));
		// an unterminated data block
		assertThrows(ParseException.class, () -> SyntaxTreeBuilder.parseUpdateSequence("INSERT DATA { <urn:a> <urn:b> \"}\" "));
	}

	/**
	 * Lists the classes of a node's direct children, in order.
	 */
	private static List<Class<?>> classes(final Node theNode) {
		return theNode.jjtGetChildren().stream().map(Object::getClass).collect(Collectors.toList());
	}
}
