/*
 * Generates a GraphQL schema from a small data model: a string datatype and a Person class whose
 * name and knows properties are typed by the datatype and by Person. The schema is written with
 * the ex prefix added to the default namespaces, serialised to SDL, and parsed back. The test
 * checks the query type, the field types and the directives of the parsed schema. It then parses
 * hand-written SDL that uses @iri without declaring it, and SDL with an unknown type, which must
 * fail.
 */
package com.selrobex.drasator.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selrobex.common.base.Options;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeUtil;
import graphql.schema.idl.errors.SchemaProblem;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * A GraphQL schema generated from a data model, written as SDL and read back with its directives.
 */
class GraphQLSchemasTest {

	/**
	 * Bound to the prefix ex in the writer options, so model IRIs such as urn:model:Person surface
	 * as ex_Person.
	 */
	private static final String NS = "urn:model:";

	@Test
	void dataModelSchemaRoundTrip() {
		DataModelBuilder aBuilder = DataModel.builder();
		aBuilder.newDatatype("http://www.w3.org/2001/XMLSchema#string");
		DataModelBuilder.TypeBuilder aPerson = aBuilder.newClass(NS + "Person");
		aPerson.newProperty(NS + "name").range("http://www.w3.org/2001/XMLSchema#string");
		aPerson.newProperty(NS + "knows").range(NS + "Person");

		// Namespaces.DEFAULT is kept and ex is appended, so the writer knows the standard prefixes
		// as well as ex.
		Options aOptions = Options.create().set(DataModelWriterOptions.NAMESPACES,
		                                        ImmutableList.copyOf(Iterables.concat(Namespaces.DEFAULT, ImmutableList.of(Values.namespace("ex", NS)))));
		GraphQLSchema aSchema = new GraphQLDataModelWriter().write(aBuilder.build(), aOptions);

		// Round trip: SDL text is produced by write and parsed again by read, so everything
		// asserted below must survive serialisation.
		GraphQLSchema aRead = GraphQLSchemas.read(GraphQLSchemas.write(aSchema));

		assertEquals("QueryType", aRead.getQueryType().getName());
		GraphQLObjectType aType = aRead.getObjectType("ex_Person");
		assertNotNull(aType);
		// unwrapNonNull removes a ! wrapper if there is one, so the check holds whether iri is
		// written as ID or ID!.
		assertEquals("ID", GraphQLTypeUtil.simplePrint(GraphQLTypeUtil.unwrapNonNull(aType.getFieldDefinition("iri").getType())));
		// unwrapAll strips both list and non-null wrappers, leaving the named type that knows
		// points to.
		assertEquals("ex_Person", GraphQLTypeUtil.simplePrint(GraphQLTypeUtil.unwrapAll(aType.getFieldDefinition("ex_knows").getType())));
		// the query directives are known to a schema read back, so queries using them validate
		for (var aDirective : DrasatorDirectives.ALL) {
			assertNotNull(aRead.getDirective(aDirective.getName()), aDirective.getName());
		}
		assertNotNull(aRead.getDirective("iri"));

		// a schema naming IRIs with @iri reads without declaring the directive
		GraphQLSchema aOwn = GraphQLSchemas.read("type Query { Person: [Person] }\n"
		                                         + "type Person @iri(value: \"urn:model:Person\") { iri: ID! name: [String] @iri(namespace: \"urn:model:\") }");
		assertNotNull(aOwn.getObjectType("Person").getAppliedDirective("iri"));
		// [String] with no ! yields a bare GraphQLList, not a non-null wrapper around it.
		assertEquals(GraphQLList.class, aOwn.getObjectType("Person").getFieldDefinition("name").getType().getClass());

		// A reference to an undefined type fails when the schema is parsed, not later when it is
		// queried.
		assertThrows(SchemaProblem.class, () -> GraphQLSchemas.read("type Query { p: Unknown }"));
	}
}
