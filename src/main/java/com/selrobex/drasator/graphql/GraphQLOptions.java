/*
 * Declares the GraphQL settings as typed configuration properties. Each is built with the same
 * chain: it is scoped to a database, made readable, creatable and writable while online, and filed
 * under the GraphQL category with a label and description. The constants differ in value type,
 * default and, for two of them, extra rules on accepted values or text form.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public final class GraphQLOptions implements MetaPropertyProvider {

    /**
     * The L suffix makes the -1 default a Long, matching the declared ConfigProperty<Long> type.
     */
    public static final ConfigProperty<Long> DEFAULT_LIMIT = MetaProperty.config("graphql.default.limit", -1L)
                                                                         .database()
                                                                         .readable()
                                                                         .writableWhileOnline()
                                                                         .creatable()
                                                                         .category("GraphQL")
                                                                         .label("Default Limit")
                                                                         .description("The maximum number of top-level objects a GraphQL query can return. The argument \"first\" can be used within queries to limit results as well.")
                                                                         .build();

    /**
     * The limit is held as text with a unit suffix, as in the default 100M, rather than as a
     * number. The description concatenates DatabaseOptions.QUERY_MEMORY_LIMIT, so that constant's
     * string form, taken when this class loads, appears in the text.
     */
    public static final ConfigProperty<String> RESULT_MEMORY_LIMIT = MetaProperty.config("graphql.result.memory.limit", "100M")
                                                               .database()
                                                               .readable()
                                                               .writableWhileOnline()
                                                               .creatable()
                                                               .category("GraphQL")
                                                               .label("Result Memory Limit")
                                                               .description("The maximum number of heap memory a GraphQL result can use. " +
                                                                            "GraphQL query results are created fully in memory before they are sent back to " +
                                                                            "the client. This limit ensures query results will not use too much memory causing " +
                                                                            "server to run out of memory. GraphQL queries are translated to SPARQL queries and " +
                                                                            "the amount of memory the SPARQL query will use during execution is controlled by the " +
                                                                            DatabaseOptions.QUERY_MEMORY_LIMIT + " option.")
                                                               .build();

    /**
     * Off by default; AUTO_SCHEMA_SOURCE below selects the input used when generation is on.
     */
    public static final ConfigProperty<Boolean> AUTO_SCHEMA = MetaProperty.config("graphql.auto.schema", false)
                                                                          .database()
                                                                          .readable()
                                                                          .writableWhileOnline()
                                                                          .creatable()
                                                                          .category("GraphQL")
                                                                          .label("Auto Schema")
                                                                          .description("Enables automatic generation of the default GraphQL schema if one has not been created by the user.")
                                                                          .build();

    /**
     * Defaults to OWL, and possibleValues limits accepted settings to the formats listed in
     * DataModelFormat.INPUTS.
     */
    public static final ConfigProperty<DataModelFormat> AUTO_SCHEMA_SOURCE = MetaProperty.config("graphql.auto.schema.source", DataModelFormat.OWL)
                                                                                         .database()
                                                                                         .readable()
                                                                                         .writableWhileOnline()
                                                                                         .creatable()
                                                                                         .category("GraphQL")
                                                                                         .label("Auto Schema Source")
                                                                                         .description("Specifies the input source to use for generating the default GraphQL schema automatically.")
                                                                                         .possibleValues(DataModelFormat.INPUTS)
                                                                                         .build();

    /**
     * A collection-valued property: IRI.class gives the element type, and the default is a
     * one-element set holding Values.LOCAL_GRAPHS. The textIO setting reads and writes the value
     * as a set of IRIs through TextIO.URI_IO_WILDCARD_ALL, so several graphs fit one option value.
     * The graph IRIs in the description are string literals, so changing Values.LOCAL_GRAPHS does
     * not update this text.
     */
    public static final ConfigProperty<Collection<IRI>> DATA_GRAPHS = MetaProperty.config("graphql.data.graphs", IRI.class, ImmutableSet.of(Values.LOCAL_GRAPHS))
                                                                                  .textIO(TextIO.forSet(IRI.class, TextIO.URI_IO_WILDCARD_ALL))
                                                                                  .database()
                                                                                  .readable()
                                                                                  .writableWhileOnline()
                                                                                  .creatable()
                                                                                  .category("GraphQL")
                                                                                  .label("Data Graphs")
                                                                                  .description("Specifies which graphs will be queried by default via GraphQL queries. The default value (" +
                                                                                               "tag:drasator:api:context:local" +
                                                                                               ") is to query all local graphs (default or named). Use the special graph " +
                                                                                               "tag:drasator:api:context:all" +
                                                                                               " to query all local graphs plus the virtual graphs. Multiple graphs or graph aliases can be used as the option value.")
                                                                                  .build();
}
