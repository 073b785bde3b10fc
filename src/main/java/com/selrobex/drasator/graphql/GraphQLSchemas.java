/*
 * Converts GraphQL schemas to and from SDL text. write prints the schema without directive
 * definitions, scalar types or directives applied to the schema itself. read parses text, supplies
 * definitions for the known directives the text leaves undefined, and builds a schema with no
 * runtime wiring. Because read supplies the definitions write leaves out, text written by write
 * can be read back as a schema.
 */
package com.selrobex.drasator.graphql;

import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.SchemaPrinter;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.UnExecutableSchemaGenerator;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Reads and writes GraphQL schemas in the schema definition language (SDL).
 */
public final class GraphQLSchemas {

    /**
     * The directives every schema knows: the schema directive (@iri) and the query directives.
     */
    private static final ImmutableSet<GraphQLDirective> DIRECTIVES = ImmutableSet.<GraphQLDirective>builder()
                                                                                 .add(DrasatorDirectives.SchemaDirectives.IRI)
                                                                                 .addAll(DrasatorDirectives.ALL)
                                                                                 .build();

    /**
     * One shared printer. It keeps the schema definition but leaves out scalars and directive
     * definitions, which read restores for the known directives.
     */
    private static final SchemaPrinter PRINTER = new SchemaPrinter(SchemaPrinter.Options.defaultOptions()
                                                                                        .includeSchemaDefinition(true)
                                                                                        .includeScalarTypes(false)
                                                                                        .includeDirectiveDefinitions(false));

    /**
     * Throwing keeps the class from being instantiated, even through reflection.
     */
    private GraphQLSchemas() {
        throw new AssertionError();
    }

    /**
     * The schema as SDL. The definitions of the directives are left out; {@link #read(String)} adds them. Directives
     * given to the schema itself (as the data model writer does with @iri, so that its types and fields may use it)
     * are declared by reading, so they are not written on the schema definition.
     */
    public static String write(GraphQLSchema theSchema) {
        // transform prints a copy with the schema directives cleared, so applied ones such as @iri
        // do not appear on the schema definition.
        return PRINTER.print(theSchema.transform(GraphQLSchema.Builder::clearSchemaDirectives));
    }

    /**
     * Reads a schema from SDL. The schema has no data fetchers: its queries are answered by the executor, which
     * reads the types and fields of the schema.
     *
     * @throws graphql.schema.idl.errors.SchemaProblem if the text is not a valid schema
     */
    public static GraphQLSchema read(String theSchema) {
        TypeDefinitionRegistry aRegistry = new SchemaParser().parse(theSchema);

        // The directives the text uses without defining them are defined here.
        SchemaPrinter aPrinter = new SchemaPrinter();
        for (GraphQLDirective aDirective : DIRECTIVES) {
            // Only a directive the text does not define is added, so a definition written in the
            // text is kept as written.
            if (aRegistry.getDirectiveDefinition(aDirective.getName()).isEmpty()) {
                // The directive is printed as SDL with default options and parsed into a registry
                // of its own, which is then merged in.
                aRegistry.merge(new SchemaParser().parse(aPrinter.print(aDirective)));
            }
        }

        // The schema has no data fetchers; it only serves to look up types, fields and applied
        // directives.
        return UnExecutableSchemaGenerator.makeUnExecutableSchema(aRegistry);
    }
}
