/*
 * Defines the custom GraphQL directives that queries and schemas may carry, each built once as a
 * constant when the class loads. Each directive fixes its name, the places where a GraphQL
 * validator accepts it, and any typed arguments. The query-side directives are also gathered into
 * one set, while the schema-side directive sits apart in a nested class. None of them has behavior
 * of its own: the code that reads a parsed query or schema decides what each one means.
 */
package com.selrobex.drasator.graphql;

import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;

import shadow.com.google.common.google.common.collect.ImmutableSet;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLID;
import static graphql.Scalars.GraphQLString;
import static graphql.introspection.Introspection.DirectiveLocation.FIELD;
import static graphql.introspection.Introspection.DirectiveLocation.FIELD_DEFINITION;
import static graphql.introspection.Introspection.DirectiveLocation.FRAGMENT_SPREAD;
import static graphql.introspection.Introspection.DirectiveLocation.INLINE_FRAGMENT;
import static graphql.introspection.Introspection.DirectiveLocation.OBJECT;
import static graphql.introspection.Introspection.DirectiveLocation.QUERY;
import static graphql.schema.GraphQLArgument.newArgument;

/**
 * Holds only static constants and has no instance state.
 */
public class DrasatorDirectives {

    /**
     * Has no arguments, so it acts as a bare marker; unlike the other field directives it is also
     * accepted on fragment spreads and inline fragments, so a whole fragment can be marked at
     * once.
     */
    public static final GraphQLDirective TYPE = GraphQLDirective.newDirective()
                                                   .name("type")
                                                   .description("Flag to indicate that the field represents a type and not a regular property")
                                                   .validLocations(FRAGMENT_SPREAD, INLINE_FRAGMENT, FIELD)
                                                   .build();

    /**
     * A bare marker with no arguments, accepted only on a field selection; placed on a fragment or
     * an operation, the query fails validation.
     */
    public static final GraphQLDirective HIDE = GraphQLDirective.newDirective()
                                                   .name("hide")
                                                   .description("Flag to indicate that the field should not be included in the results")
                                                   .validLocations(FIELD)
                                                   .build();
    /**
     * Same shape as the hide marker, with no arguments and valid only on field selections, so the
     * two differ only in name and in how the reader of the query treats them.
     */
    public static final GraphQLDirective OPTIONAL = GraphQLDirective.newDirective()
                                                   .name("optional")
                                                   .description("Flag to indicate that the field is optional")
                                                   .validLocations(FIELD)
                                                   .build();
    /**
     * The `if` argument is a non-null string, so a use that omits it or passes null fails
     * validation before execution; GraphQL carries the expression as plain text and does not parse
     * it.
     */
    public static final GraphQLDirective FILTER = GraphQLDirective.newDirective()
                                                       .name("filter")
                                                       .description("Directs the executor to return the enclosing object when the `if` expression evaluates to true.")
                                                       .argument(newArgument().name("if")
                                                                        .type(new GraphQLNonNull(GraphQLString))
                                                                        .description("SPARQL expression."))
                                                       .validLocations(FIELD)
                                                       .build();

    /**
     * Built like the filter directive: one required string argument, here named `to`, whose SPARQL
     * expression GraphQL passes through unparsed.
     */
    public static final GraphQLDirective BIND = GraphQLDirective.newDirective()
                                                       .name("bind")
                                                       .description("Directs the executor to compute the field value by evaluating the `to` expression.")
                                                       .argument(newArgument().name("to")
                                                                        .type(new GraphQLNonNull(GraphQLString))
                                                                        .description("SPARQL expression."))
                                                       .validLocations(FIELD)
                                                       .build();
    /**
     * Valid only on a query operation, so it applies to the request as a whole rather than to a
     * field. None of its three arguments is non-null, so each may be left out. Because `alias` and
     * `graph` are lists of ID, GraphQL input coercion also accepts a single value and wraps it,
     * e.g. `graph: "g1"` arrives as a one-element list holding `g1`.
     */
    public static final GraphQLDirective CONFIG = GraphQLDirective.newDirective()
                                                       .name("config")
                                                       .description("Drasator specific configuration options.")
                                                       .argument(newArgument().name("type")
                                                                        .type(GraphQLBoolean)
                                                                        .description("Config option that indicates the top-level field is a type"))
                                                       .argument(newArgument().name("alias")
                                                                        .type(new GraphQLList(GraphQLID))
                                                                        .description("Config option to define GraphQL-safe aliases for IRIs. The input should be one or more input objects where the key is the GraphQL-safe name and the value is a full IRI string or a GraphQL-safe prefixed name in the format prefix_name."))
                                                       .argument(newArgument().name("graph")
                                                                        .type(new GraphQLList(GraphQLID))
                                                                        .description("Config option to define the named graph scope for the query. The input should be one or more graph IRIs either as a full IRI string or as a a GraphQL-safe prefixed name in the format prefix_name."))
                                                       .validLocations(QUERY)
                                                       .build();

    /**
     * Declares no arguments and is valid only on a query operation.
     */
    public static final GraphQLDirective PREFIX = GraphQLDirective.newDirective()
                                                      .name("prefix")
                                                      .description("Prefix definitions for namespaces.")
                                                      .validLocations(QUERY)
                                                      .build();

    /**
     * Collects the seven query-side directives, which Guava's ImmutableSet iterates in this
     * declaration order; the IRI directive is not included, since its locations are schema
     * definitions rather than parts of a query.
     */
    public static final ImmutableSet<GraphQLDirective> ALL = ImmutableSet.of(TYPE, HIDE, OPTIONAL, FILTER, BIND, CONFIG, PREFIX);

    /**
     * Groups directives for schema definitions, kept outside the query-side set.
     */
    public static class SchemaDirectives {
        /**
         * Accepted on object types and field definitions. All four arguments are nullable, so the
         * validator lets any mix of them, or none, be given; the code that reads the directive
         * decides which one applies. `namespace` and `prefix` each take one string, while
         * `localname` and `value` take lists of ID.
         */
        public static final GraphQLDirective IRI = GraphQLDirective.newDirective()
                                                          .name("iri")
                                                          .description("Schema directive for associating objects or fields with IRIs")
                                                          .validLocations(FIELD_DEFINITION, OBJECT)
                                                          .argument(newArgument().name("namespace")
                                                                           .type(GraphQLString)
                                                                           .description("Namespace for the IRI. Full IRI is constructed by combining this namespace with the GraphQL name."))
                                                          .argument(newArgument().name("prefix")
                                                                           .type(GraphQLString)
                                                                           .description("Prefix for the IRI. Full IRI is constructed by combining the namespace associated with this prefix with the GraphQL name."))
                                                          .argument(newArgument().name("localname")
                                                                           .type(new GraphQLList(GraphQLID))
                                                                           .description("Localname for the IRI to be used instead of the GraphQL name. The localname will be prefixed with the namespace to construct the IRI."))
                                                          .argument(newArgument().name("value")
                                                                           .type(new GraphQLList(GraphQLID))
                                                                           .description("Value for the IRI. This value is used as the IRI."))
                                                          .build();
    }
}
