/*
 * Translates GraphQL documents into SPARQL with GraphQLTranslator and inspects the generated query
 * text. It then feeds hand-made BindingSets to GraphQLResultBuilder to check how result objects
 * are assembled. Variable names are generated, so the test finds them through each Shape's fields
 * with var and nested instead of fixing them in the strings. A Translation holds the root field
 * key, the SPARQL text and a Shape tree. Each Shape has a node variable, its fields, and nested
 * shapes for object fields.
 */
package com.selrobex.drasator.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;

import graphql.language.Document;
import graphql.parser.Parser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * GraphQL queries translated to SPARQL, and their results made from the solutions of the SPARQL queries.
 */
class GraphQLTranslatorTest {

	/**
	 * Bound to the prefix ex for every translation, so ex_Person expands to urn:ex:Person and
	 * ex_knows to urn:ex:knows.
	 */
	private static final String EX = "urn:ex:";

	/**
	 * Parses the document and translates it with the ex prefix map and the local graphs as its
	 * dataset. theLimit caps the rows: 0 in the first test, where first: 2 supplies LIMIT 2, and
	 * 10 in the second, where it appears as LIMIT 10.
	 */
	private static List<GraphQLTranslator.Translation> translate(final String theQuery, final graphql.schema.GraphQLSchema theSchema,
	                                                              final Map<String, Object> theVariables, final long theLimit) {
		final Document aDocument = new Parser().parseDocument(theQuery);
		return new GraphQLTranslator(aDocument, theSchema, theVariables, ImmutableMap.of("ex", EX), ImmutableSet.of(Values.LOCAL_GRAPHS), theLimit)
			       .translate();
	}

	/**
	 * Looks up a field by its result key, which is the alias when one is given (so "name" finds
	 * foaf_name), and returns its SPARQL variable. orElseThrow fails the test if no field has that
	 * key.
	 */
	private static String var(final GraphQLTranslator.Shape theShape, final String theKey) {
		return theShape.mFields.stream().filter(f -> f.mKey.equals(theKey)).findFirst().orElseThrow().mVar;
	}

	/**
	 * Like var, but returns the Shape of an object field, which has its own node variable and
	 * fields.
	 */
	private static GraphQLTranslator.Shape nested(final GraphQLTranslator.Shape theShape, final String theKey) {
		return theShape.mFields.stream().filter(f -> f.mKey.equals(theKey)).findFirst().orElseThrow().mNested;
	}

	@Test
	void queryWithoutSchema() {
		// One query exercises a variable, @prefix, an argument filter, first, an alias, @bind,
		// @optional, @hide, @filter and an inline fragment on ex_Student.
		final List<GraphQLTranslator.Translation> aTranslations =
			translate("query ($age: Int) @prefix(foaf: \"http://xmlns.com/foaf/0.1/\") {"
			          + " ex_Person(ex_age: $age, first: 2) { iri shout: ex_shout @bind(to: \"ucase($name)\") name: foaf_name ex_knows @optional { iri ex_name @hide } ex_nick @filter(if: \"strlen($ex_nick) > 1\") ... on ex_Student { ex_school } }"
			          + " }", null, ImmutableMap.of("age", 30), 0);
		assertEquals(1, aTranslations.size());
		final GraphQLTranslator.Translation aPerson = aTranslations.get(0);
		final GraphQLTranslator.Shape aShape = aPerson.mShape;
		final String aNode = aShape.mNodeVar, aName = var(aShape, "name"), aNick = var(aShape, "ex_nick");
		final GraphQLTranslator.Shape aKnows = nested(aShape, "ex_knows");

		assertEquals("ex_Person", aPerson.mKey);
		final String aQuery = aPerson.mQuery;
		assertTrue(aQuery.contains("?" + aNode + " a <urn:ex:Person> ."), aQuery);
		assertTrue(aQuery.contains("?" + aNode + " <http://xmlns.com/foaf/0.1/name> ?" + aName + " ."), aQuery);
		// @optional places the knows pattern, together with the patterns of its nested fields,
		// inside an OPTIONAL block.
		assertTrue(aQuery.contains("OPTIONAL {\n?" + aNode + " <urn:ex:knows> ?" + aKnows.mNodeVar + " ."), aQuery);
		// The $ex_nick in the filter text refers to the field of that name and is rewritten to its
		// generated variable.
		assertTrue(aQuery.contains("FILTER(strlen(?" + aNick + ") > 1)"), aQuery);
		// a computed field follows the patterns of the fields it reads
		final int aBind = aQuery.lastIndexOf("BIND(ucase(?" + aName + ") AS ?" + var(aShape, "shout") + ")");
		assertTrue(aBind > aQuery.lastIndexOf("<http://xmlns.com/foaf/0.1/name> ?" + aName), aQuery);
		// The argument ex_age: $age becomes a triple pattern on a variable, and the variable's
		// value, 30, is supplied through a VALUES clause.
		assertTrue(aQuery.contains("<urn:ex:age> ?"), aQuery);
		assertTrue(aQuery.contains("VALUES ?"), aQuery);
		assertTrue(aQuery.contains("LIMIT 2"), aQuery);
		// the fields of a typed fragment are read for the objects of its type
		assertTrue(aQuery.contains("OPTIONAL {\n?" + aNode + " a <urn:ex:Student> .\n?" + aNode + " <urn:ex:school> ?" + var(aShape, "ex_school") + " ."), aQuery);
		// the hidden field constrains but is not in the result
		assertTrue(aKnows.mFields.isEmpty());
		// With ex_name hidden, the nested shape keeps only its IRI key, so each friend object
		// holds just "iri".
		assertEquals("iri", aKnows.mIriKey);

		// alice has two rows that differ in friend and nick; dan has one row with no friend
		// binding.
		final List<BindingSet> aSolutions = ImmutableList.of(
			BindingSets.builder().add(aNode, Values.iri(EX + "alice")).add(aName, Values.literal("Alice")).add(aNick, Values.literal("Al"))
			           .add(aKnows.mNodeVar, Values.iri(EX + "bob")).build(),
			BindingSets.builder().add(aNode, Values.iri(EX + "alice")).add(aName, Values.literal("Alice")).add(aNick, Values.literal("Ally"))
			           .add(aKnows.mNodeVar, Values.iri(EX + "carol")).build(),
			BindingSets.builder().add(aNode, Values.iri(EX + "dan")).add(aName, Values.literal("Dan")).add(aNick, Values.literal("D2")).build());

		// Rows are grouped by the node variable, so alice's two rows merge into one object and
		// only 2 objects result. Differing values of a field become a list (Al, Ally), while a
		// single value stays a scalar (D2).
		final List<Map<String, Object>> aObjects = new GraphQLResultBuilder(Long.MAX_VALUE).objects(aShape, aSolutions);
		assertEquals(2, aObjects.size());
		final Map<String, Object> aAlice = aObjects.get(0), aDan = aObjects.get(1);
		assertEquals(EX + "alice", aAlice.get("iri"));
		assertEquals("Alice", aAlice.get("name"));
		assertEquals(ImmutableList.of(ImmutableMap.of("iri", EX + "bob"), ImmutableMap.of("iri", EX + "carol")), aAlice.get("ex_knows"));
		assertEquals(ImmutableList.of("Al", "Ally"), aAlice.get("ex_nick"));
		assertEquals(EX + "dan", aDan.get("iri"));
		// dan has no friend binding, so the field is null rather than an empty list, because no
		// schema marks it as a list.
		assertNull(aDan.get("ex_knows"));
		assertEquals("D2", aDan.get("ex_nick"));

		// The same shape and solutions are rejected with IllegalStateException when the builder is
		// created with 100 instead of Long.MAX_VALUE.
		assertThrows(IllegalStateException.class, () -> new GraphQLResultBuilder(100).objects(aShape, aSolutions));
	}

	@Test
	void queryWithSchema() {
		// @iri appears in three forms: a full IRI in value, a namespace plus local name, and a
		// prefix that is resolved through the translator's prefix map.
		final graphql.schema.GraphQLSchema aSchema = GraphQLSchemas.read(
			"type Query { Person: [Person] }\n"
			+ "type Person @iri(value: \"urn:ex:Human\") { iri: ID! name: String @iri(namespace: \"urn:ex:\", localname: \"label\") age: Int @iri(prefix: \"ex\") friends: [Person] @iri(value: \"urn:ex:knows\") }");

		// skip: 1 gives OFFSET 1 and orderBy "age" gives ORDER BY on age's variable. With no first
		// argument, theLimit of 10 supplies the LIMIT.
		final GraphQLTranslator.Translation aPerson = translate("{ Person(skip: 1, orderBy: \"age\") { iri name age friends { name } } }", aSchema, ImmutableMap.of(), 10).get(0);
		final GraphQLTranslator.Shape aShape = aPerson.mShape;
		assertTrue(aPerson.mQuery.contains(" a <urn:ex:Human> ."), aPerson.mQuery);
		assertTrue(aPerson.mQuery.contains("<urn:ex:label> ?" + var(aShape, "name")), aPerson.mQuery);
		assertTrue(aPerson.mQuery.contains("<urn:ex:knows> ?"), aPerson.mQuery);
		assertTrue(aPerson.mQuery.contains("ORDER BY ?" + var(aShape, "age") + " LIMIT 10 OFFSET 1"), aPerson.mQuery);

		final GraphQLTranslator.Shape aFriends = nested(aShape, "friends");
		final List<BindingSet> aSolutions = ImmutableList.of(
			BindingSets.builder().add(aShape.mNodeVar, Values.iri(EX + "alice")).add(var(aShape, "name"), Values.literal("Alice"))
			           .add(var(aShape, "age"), Values.literal(30)).add(aFriends.mNodeVar, Values.iri(EX + "bob"))
			           .add(var(aFriends, "name"), Values.literal("Bob")).build());
		final Map<String, Object> aAlice = new GraphQLResultBuilder(Long.MAX_VALUE).objects(aShape, aSolutions).get(0);
		// The literal 30 comes back as the integer 30 because the schema types age as Int.
		assertEquals(30, aAlice.get("age"));
		// a list field of the schema is a list even with one value
		assertEquals(ImmutableList.of(ImmutableMap.of("name", "Bob")), aAlice.get("friends"));

		// An unknown root field and a mutation are refused with GraphQLWrappedException.
		assertThrows(GraphQLWrappedException.class, () -> translate("{ Robot { iri } }", aSchema, ImmutableMap.of(), 0));
		assertThrows(GraphQLWrappedException.class, () -> translate("mutation { Person { iri } }", aSchema, ImmutableMap.of(), 0));
		// Without a schema, the unprefixed root field Person is refused with
		// IllegalArgumentException instead of a wrapped GraphQL error.
		assertThrows(IllegalArgumentException.class, () -> translate("{ Person { iri } }", null, ImmutableMap.of(), 0));
		assertThrows(GraphQLWrappedException.class, () -> translate("query ($id: ID) { ex_Person(iri: $id) { iri } }", null, ImmutableMap.of(), 0));
	}
}
