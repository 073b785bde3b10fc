package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Configuration options for a reasoner
 *
 */
public final class ReasoningOptions implements MetaPropertyProvider {

    /**
     * The default IRI used for identifying the schema graph
     */
    public static final IRI DEFAULT_SCHEMA_GRAPH_IRI = Values.iri("tag:drasator:api:context:schema");
    /*
     * internal config properties
     */
    private static final String OPTION_SCHEMA = "reasoning.schema.graphs";
    /**
     * Internal config property
     */
    private static final String OPTION_PUNNING = "reasoning.punning.enabled";
    /**
     * Internal config property
     */
    private static final String OPTION_CONSISTENCY = "reasoning.consistency.automatic";
    /**
     * Users set options by these key strings, and the descriptions refer to them by name, so
     * renaming a key changes the option's public name. This key differs from
     * reasoning.schema.graphs by one letter, yet the two are separate options: this one holds
     * schema=IRI pairs for named schemas, that one holds the default schema's graphs. SCHEMAS and
     * SCHEMA_GRAPHS are built from an element class plus a collection default, so the cast to a
     * ConfigProperty of a Collection is unchecked.
     */
    private static final String OPTION_SCHEMAS = "reasoning.schemas";
    /**
     * Key for SCHEMAS_MEMORY_COUNT, default 5. Only that many schemas stay in memory at once;
     * others are loaded as queries need them.
     */
    private static final String OPTION_SCHEMAS_MEMORY_COUNT = "reasoning.schemas.memory.count";
    /**
     * Key for SCHEMA_REASONING_TIMEOUT. Its default is Duration "60s", which is the "1 minute" its
     * Javadoc promises, so change both together. This property is built with
     * writableWhileOnline(), unlike the plain writable() used by several others here.
     */
    private static final String OPTION_SCHEMA_TIMEOUT = "reasoning.schema.timeout";
    /**
     * Key for REASONING_TYPE, default ReasoningType.SL. Its description states the setting has no
     * effect while reasoning.stride is enabled.
     */
    private static final String OPTION_REASONING_TYPE = "reasoning.type";
    /**
     * Key for APPROXIMATE, default false.
     */
    private static final String OPTION_APPROXIMATE = "reasoning.approximate";
    /**
     * Key for VIRTUAL_GRAPH, default true, which covers reasoning over virtual graphs and SERVICE
     * clauses.
     */
    private static final String OPTION_VIRTUAL = "reasoning.virtual.graph.enabled";
    /**
     * Key for EAGER_CLASSIFY, default true, meaning classification runs when the schema is loaded.
     */
    private static final String OPTION_EAGER_CLASSIFY = "reasoning.classify.eager";
    /**
     * Key for OPTIMIZE. It is the only key here without the "reasoning." prefix, so search for it
     * under this exact name. OPTIMIZE is also built without a category, label or description.
     */
    private static final String OPTION_OPTIMIZE_REASONING = "optimize.reasoning";
    /**
     * Key for PRECOMPUTE_NON_EMPTY_TERMS, default true. The key says predicates, but the
     * description covers both class and property names.
     */
    private static final String OPTION_PRECOMPUTE_NON_EMPTY_PREDICATES = "reasoning.precompute.non_empty.predicates";
    /**
     * Key for REWRITING_STRATEGY, default RewritingStrategy.PER_SCOPE, which rewrites query
     * patterns as a whole rather than one by one.
     */
    private static final String OPTION_REWRITING_STRATEGY = "reasoning.rewriting";
    /**
     * Key for STRIDE, default false. Two options, reasoning.schema.versioning.enabled and
     * reasoning.rewrite.limit, give their key inline rather than through a constant like these.
     */
    private static final String OPTION_STRIDE = "reasoning.stride";
    /**
     * Option for what equality reasoning level is supposed to be used for the database.
     */
    public static final ConfigProperty<EqualityReasoningLevel> EQUALITY_REASONING = DatabaseOptions.EQUALITY_REASONING;
    /**
     * Option determining which graph(s) in the database represent the graphs that should be used
     * during schema reasoning
     */
    public static final ConfigProperty<Collection<IRI>> SCHEMA_GRAPHS =
            MetaProperty.config(OPTION_SCHEMA, IRI.class, Set.of(DEFAULT_SCHEMA_GRAPH_IRI))
                    .database()
                    .readable()
                    .writableWhileOnline()
                    .creatable()
                    .category("Reasoning")
                    .label("Schema Graphs")
                    .description("Determines which, if any, named graph or graphs contains the schema (ontology, " +
                                 "\"TBox\") part of the data. The legal value is a comma-separated list of named " +
                                 "graph identifiers. The default value is tag:drasator:api:context:schema.")
                    .nonsecure()
                    .build();
    /**
     * Option to specify the schemas and the named graphs that constitute the schemas.
     * <p>
     * The schemas are specified as a collection of "schema=Graph IRI" pairs. There should be one pair for each
     * named graph in a schema.
     * <p>
     * The graphs for the default schema are set via the reasoning.schema.graphs option.
     */
    public static final ConfigProperty<Collection<SchemaGraph>> SCHEMAS =
            MetaProperty.config(OPTION_SCHEMAS, SchemaGraph.class, ImmutableSet.of())
                    .database()
                    .readable()
                    .creatable()
                    .writableWhileOnline()
                    .category("Reasoning")
                    .label("Reasoning Schemas")
                    .description("Option to specify the schemas and the named graphs that constitute each schema. The " +
                                 "value is a comma-separated collection of schema=IRI pairs. There should be one pair " +
                                 "for each named graph in a schema. The graphs for the default schema are set via the " +
                                 "reasoning.schema.graphs option.")
                    .textIO(new TextIO.CollectionIO<SchemaGraph>(SchemaGraph.TEXT_IO, false, false))
                    .graphIO(new GraphIO.CollectionIO<SchemaGraph>(SchemaGraph.GRAPH_IO, false))
                    .byteIO(ByteIO.set(SchemaGraph.BYTE_IO))
                    .nonsecure()
                    .build();
    /**
     * Option to activate schema versioning.
     * <p>
     * If this option is enabled Drasator will track changes to triples in schema graphs -- the schema graphs must be a set of graph IRIs and not wildcards. The reasoner
     * state is then invalidated only when one of the schema graphs is updated. If this option is not enabled the reasoner state is invalidated whenever any named graph
     * is updated.
     */
    public static final ConfigProperty<Boolean> ENABLE_SCHEMA_VERSIONING =
            MetaProperty.config("reasoning.schema.versioning.enabled", Boolean.FALSE)
                    .database()
                    .readable()
                    .creatable()
                    .writable()
                    .category("Reasoning")
                    .label("Track Schema Versions")
                    .description("Determines if the reasoner will track changes to triples in schema graphs. Enabling " +
                                 "this option allows reasoner to invalidate its state only when one of the schema " +
                                 "graphs is updated. If this option is not enabled the reasoner will invalidate its " +
                                 "state whenever any named graph is updated which is wasteful because the exact same " +
                                 "state will be recomputed. When this option is enabled schema graphs have to be " +
                                 "regular named graph IRIs and wildcard graphs cannot be used as schema graphs.")
                    .build();
    /**
     * Option to specify the number of schemas to keep in memory.
     * <p>
     * There can be more schemas defined in the database but only this many schemas will be kept in memory and other schemas will be pulled into memory as queries are
     * getting answered. If this limit is too high, the amount of memory used for schemas will increase and might cause memory problems. If it is too low then answering
     * reasoning queries might slow down.
     */
    public static final ConfigProperty<Integer> SCHEMAS_MEMORY_COUNT =
            MetaProperty.config(OPTION_SCHEMAS_MEMORY_COUNT, 5)
                    .database()
                    .readable()
                    .creatable()
                    .writable()
                    .category("Reasoning")
                    .label("Reasoning Schema Memory Count")
                    .description("Option to specify the number of schemas to keep in memory. There can be more " +
                                 "schemas defined in the database but only this many schemas will be kept in memory " +
                                 "and other schemas will be pulled into memory as queries are getting answered. If " +
                                 "this limit is too high, the amount of memory used for schemas will increase and " +
                                 "might cause memory problems. If it is too low then answering reasoning queries " +
                                 "might slow down.")
                    .build();
    /**
     * Option to determine if punning (syntactic metamodel) features are enabled
     */
    public static final ConfigProperty<Boolean> PUNNING_ENABLED =
            MetaProperty.config(OPTION_PUNNING, Boolean.valueOf(false))
                .database()
                .readable()
                .creatable()
                .writable()
                .category("Reasoning")
                .label("Punning")
                .description("Enables punning; the ability for an IRI to represent both a class and an individual.")
                .build();
    /**
     * Config property to enable automatic consistency checking for reasoning queries
     */
    public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC =
            MetaProperty.config(OPTION_CONSISTENCY, Boolean.FALSE)
                    .database()
                    .readable()
                    .writable()
                    .creatable()
                    .category("Reasoning")
                    .label("Automatic Consistency")
                    .description("Enables automatic consistency checking as part of every query performed with" +
                                 " reasoning enabled. If the underlying database did not change since the last" +
                                 " consistency check, the check will not be performed.")
                    .build();

    /**
     * Option to set timeout for schema reasoning. If schema reasoning cannot be completed in the set time then only RDF/S reasoning will be performed for the schema
     * which might yield incomplete answers for the schema queries.
     * <p>
     * Timeout values can be specified in text format as described in {@link Duration}. The default is 1 minute.
     * <p>
     * Examples: '1h' for 1 hour, '5m' for 5 minutes, '90s' for 90 seconds, '500ms' for 500 milliseconds.
     */
    public static final ConfigProperty<Duration> SCHEMA_REASONING_TIMEOUT =
            MetaProperty.config(OPTION_SCHEMA_TIMEOUT, Duration.valueOf("60s"))
                    .database()
                    .readable()
                    .creatable()
                    .writableWhileOnline()
                    .category("Reasoning")
                    .label("Schema Reasoning Timeout")
                    .description("Timeout for schema reasoning. If schema reasoning cannot be completed in the " +
                                 "specified time then only RDFS reasoning will be performed for the schema which " +
                                 "might yield incomplete answers for the schema queries. The timeout values specified " +
                                 "as test be a positive integer followed by either letter 'h' (for hours), letter 'm' " +
                                 "(for minutes), letter 's' (for seconds), or letters 'ms' (for milliseconds). " +
                                 "Examples: '1h' for 1 hour, '5m' for 5 minutes, '90s' for 90 seconds, '500ms' for " +
                                 "500 milliseconds.")
                    .build();
    /**
     * Config option to determine the type of reasoning associated with the database
     */
    public static final ConfigProperty<ReasoningType> REASONING_TYPE =
            MetaProperty.config(OPTION_REASONING_TYPE, ReasoningType.SL)
                    .creatable()
                    .readable()
                    .writable()
                    .database()
                    .category("Reasoning")
                    .label("Reasoning Type")
                    .description("Specifies the reasoning type associated with the database, most corresponding to " +
                                 "the OWL Profiles of the same name. The following reasoning types are available: " +
                                 "RDFS (OWL 2 axioms allowed in RDF Schema), QL (OWL 2 QL axioms), RL (OWL 2 RL " +
                                 "axioms), EL (OWL 2 EL axioms), SL (a combination of RDFS, QL, RL and EL axioms " +
                                 "+ user-defined rules) and NONE (disables reasoning). Any axiom outside the selected " +
                                 "type will be ignored by the reasoner. This option has no effect if reasoning.stride " +
                                 "is enabled. Support for DL reasoning type has been removed in version 9.0 and " +
                                 "cannot be used ianymore.")
                    .build();
    /**
     * Config property to enable approximate reasoning
     */
    public static final ConfigProperty<Boolean> APPROXIMATE =
            MetaProperty.config(OPTION_APPROXIMATE, Boolean.FALSE)
                    .creatable()
                    .readable()
                    .writable()
                    .database()
                    .category("Reasoning")
                    .label("Approximate")
                    .description("Enables approximate reasoning. With this flag enabled Drasator will approximate an " +
                                 "axiom that is outside the profile Drasator supports and normally ignored. For " +
                                 "example, an equivalent class axiom might be split into two subclass axioms and only " +
                                 "one subclass axiom is used.")
                    .build();
    /**
     * Config property to determine if reasoning over virtual graphs and service clauses is enabled
     */
    public static final ConfigProperty<Boolean> VIRTUAL_GRAPH =
            MetaProperty.config(OPTION_VIRTUAL, Boolean.valueOf(true))
                    .creatable()
                    .readable()
                    .writableWhileOnline()
                    .database()
                    .category("Reasoning")
                    .label("Virtual Graph")
                    .description("Flag to enable reasoning over virtual graphs and SERVICE clauses.")
                    .build();
    /**
     * Config property to perform schema classification eagerly
     */
    public static final ConfigProperty<Boolean>  EAGER_CLASSIFY = MetaProperty.config(OPTION_EAGER_CLASSIFY, Boolean.TRUE)
                                                                               .creatable()
                                                                               .readable()
                                                                               .writable()
                                                                               .database()
                                                                               .category("Reasoning")
                                                                               .label("Eagerly Classify")
                                                                               .description("Perform schema classification eagerly when the schema is loaded. Classifying eagerly " +
                                                                                            "ensures subclass and equivalence queries between named classes can be answered " +
                                                                                            "with a simple lookup. However, if the schema is changing frequently then this " +
                                                                                            "option can be turned off so classification is performed only if necessary.")
                                                                               .build();
    /**
     * Option to enable reasoning optimizations
     */
    public static final ConfigProperty<Boolean> OPTIMIZE = MetaProperty.config(OPTION_OPTIMIZE_REASONING, Boolean.TRUE)
                                                                       .creatable()
                                                                       .readable()
                                                                       .writableWhileOnline()
                                                                       .database()
                                                                       .build();
    /**
     * Config property to determine if non-empty predicates should be precomputed
     */
    public static final ConfigProperty<Boolean> PRECOMPUTE_NON_EMPTY_TERMS =
            MetaProperty.config(OPTION_PRECOMPUTE_NON_EMPTY_PREDICATES, Boolean.TRUE)
                        .creatable()
                        .readable()
                        .writableWhileOnline()
                        .database()
                        .category("Reasoning")
                        .label("Precompute non-empty predicates")
                        .description("If true, Drasator will pre-compute class and property names which have " +
                                    "assertions in the data. That can speed-up reasoning but may slow things " +
                                    "down when data changes often.")
                        .build();
    /**
     * Config property to choose how patterns are rewritten.
     */
    public static final ConfigProperty<RewritingStrategy> REWRITING_STRATEGY =
            MetaProperty.config(OPTION_REWRITING_STRATEGY, RewritingStrategy.PER_SCOPE)
                        .creatable()
                        .readable()
                        .writable()
                        .database()
                        .category("Reasoning")
                        .label("Rewriting query patterns together or individually")
                        .description("Allows one to choose how query patterns are rewritten for reasoning: as a whole " +
                                    "(per scope) or individually (per pattern).")
                        .build();

    /**
     * Enable or disable the new reasoner based on Datalog.
     */
    public static final ConfigProperty<Boolean> STRIDE =
            MetaProperty.config(OPTION_STRIDE, Boolean.FALSE)
                    .creatable()
                    .readable()
                    .writable()
                    .database()
                    .category("Reasoning")
                    .label("Use the Stride reasoner (alpha)")
                    .description("If enabled, Drasator will use the new Stride reasoner based on Datalog. Some " +
                                 "functionality could be unstable or missing.")
                    .build();

    /**
     * Limit for the number of triple patterns in rewritten queries. If the limit is exceeded the rewriting is canceled and query execution fails.
     */
    public static final ConfigProperty<Integer> REWRITE_LIMIT =
            MetaProperty.config("reasoning.rewrite.limit", Integer.valueOf(10000))
                    .creatable()
                    .readable()
                    .writableWhileOnline()
                    .database()
                    .category("Reasoning")
                    .label("Rewriting limit for the Stride reasoner")
                    .description("The maximum number of triple patterns that is allowed in a rewritten reasoning " +
                                 "query. If the number of triple patterns in the rewritten query exceeds this limit " +
                                 "the rewriting will be canceled and query execution will fail.")
                    .build();

    /**
     * The class holds only constants. Throwing here also stops instances being created through
     * reflection.
     */
    private ReasoningOptions() { throw new AssertionError(); }
}
