/*
 * Declares the per-database settings as public static MetaProperty constants, each built once at
 * class initialization through a fluent builder from a key string, a value type or default, and
 * category, label and description text. Most key strings are private constants passed to those
 * builders, and a few properties pass their key inline instead. The class also turns a Metadata
 * into parser settings: getParserConfig calls getParserOptions, which creates an empty Options and
 * hands it to copyParserOptions. That method copies the three pairs in PARSER_OPTIONS through
 * copyOption, then sets the language handler from LANGUAGE_NORMALIZATION, then copies every
 * metadata property whose name starts with PARSER_OPTION_PREFIX as a string. Static fields
 * initialize in source order, so PARSER_OPTIONS must stay below the properties it references.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.LowercaseBCP47LanguageHandler;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.io.LanguageHandler;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.language.BCP47LanguageHandler;
import com.drasator.stark.io.language.RFC3066LanguageHandler;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p> A collection of various database options (both runtime and configuration). </p>
 */
public final class DatabaseOptions implements MetaPropertyProvider {

    /**
     * Key string for NAME. Like the other key constants below, it only reaches the outside through
     * the builder call that uses it, so editing the text changes the property name handed to
     * MetaProperty.config without any compile error anywhere.
     */
    private static final String OPTION_NAME = "database.name";

    /**
     * Key for CREATOR, which is built with MetaProperty.info rather than MetaProperty.config,
     * unlike most keys in this block.
     */
    private static final String OPTION_CREATOR = "database.creator";

    /**
     * Key for TYPE, whose default value is the plain string "user" rather than an enum constant.
     */
    private static final String OPTION_TYPE = "database.type";

    /**
     * Key for IGNORE_BULK_LOAD_FILE_ERRORS, one of the three properties in the "Bulk Load"
     * category that are also marked temporary.
     */
    private static final String OPTION_IGNORE_BULK_LOAD_FILE_ERRORS = "database.ignore.bulk.load.errors";

    /**
     * Key for BULK_LOAD_STREAM_FACTORY; the property value is a class name held as a String, so
     * nothing here checks that the class exists.
     */
    private static final String OPTION_BULK_LOAD_STREAM_FACTORY = "database.bulk.load.stream.factory";

    /**
     * Besides keying BULK_LOAD_STREAM_ARGS, this string is concatenated into the description text
     * of BULK_LOAD_STREAM_FACTORY, so renaming the key also changes that description. It has to be
     * declared above that property, although as a compile-time constant it would be inlined either
     * way.
     */
    private static final String OPTION_BULK_LOAD_STREAM_ARGS = "database.bulk.load.stream.args";

    /**
     * Key for CREATION_TX, an info property holding a Long transaction id.
     */
    private static final String OPTION_CREATE_TX = "database.transaction.create";

    /**
     * Key for CREATION_TIME; the time keys use a "database.time." prefix and carry DateTime
     * values.
     */
    private static final String OPTION_CREATION = "database.time.creation";

    /**
     * Key for MODIFICATION_TIME, whose builder chain calls index() but not database(), unlike
     * CREATION_TIME.
     */
    private static final String OPTION_MODIFICATION = "database.time.modification";

    /**
     * Root key of the transaction logging group. The rotation keys below extend this same
     * "transaction.logging" text, so a change here does not rename them.
     */
    private static final String OPTION_TX_LOGGED = "transaction.logging";

    /**
     * Key for TRANSACTION_LOGGING_ROTATION_SIZE, a byte count held as a Long.
     */
    private static final String OPTION_TX_LOGS_SIZE = "transaction.logging.rotation.size";

    /**
     * Key for TRANSACTION_LOGGING_ROTATION_REMOVE, a boolean that defaults to false.
     */
    private static final String OPTION_TX_LOGS_REMOVE_OLD = "transaction.logging.rotation.remove";

    /**
     * Key for TRANSACTION_LOGGING_KEEP_ROTATED_BACKUP_FILES; the key ends in "keep_backups" with
     * an underscore, unlike the dot-separated words of its neighbours.
     */
    private static final String OPTION_TX_LOGS_KEEP_ROTATED_BACKUP_FILES = "transaction.logging.rotation.keep_backups";

    /**
     * Key for TRANSACTION_ISOLATION, whose value is one of the TransactionIsolation constants.
     */
    private static final String OPTION_TX_ISOLATION = "transaction.isolation";

    /**
     * Key for TRANSACTION_LOGGING_USE_ROTATED; it does not share the
     * "transaction.logging.rotation." prefix of the other rotation keys.
     */
    private static final String OPTION_TX_LOG_USE_ROTATED = "transaction.logging.use.rotated";

    /**
     * Key for TX_COMMIT_2P, a boolean defaulting to false.
     */
    private static final String OPTION_TX_COMMIT_2P = "transaction.commit.twophase";

    /**
     * Key for ONLINE, a boolean defaulting to true.
     */
    private static final String OPTION_ONLINE = "database.online";

    /**
     * Key for VIRTUAL_TRANSPARENCY, grouped under the "Virtual" category together with the two
     * local IRI template keys below.
     */
    private static final String OPTION_VIRTUAL_TRANSPARENCY = "virtual.transparency";

    /**
     * Key for LOCAL_IRI_TEMPLATE_INCLUDES, a collection of template strings that defaults to an
     * empty set.
     */
    private static final String OPTION_LOCAL_IRI_TEMPLATE_INCLUDES = "local.iri.template.includes";

    /**
     * Key for LOCAL_IRI_TEMPLATE_EXCLUDES, the counterpart of the includes key, also with an empty
     * set as default.
     */
    private static final String OPTION_LOCAL_IRI_TEMPLATE_EXCLUDES = "local.iri.template.excludes";

    /**
     * Key for NAMESPACES, the only collection property here given an explicit ByteIO in its
     * builder chain.
     */
    private static final String OPTION_NAMESPACES = "database.namespaces";

    /**
     * Key for QUERY_TIMEOUT, a Duration whose fallback comes from systemDefaultValue rather than
     * from the config call.
     */
    private static final String OPTION_QUERY_TIMEOUT = "query.timeout";

    /**
     * Key for QUERY_UPDATE_TIMEOUT, a separate Duration from the read query timeout, with a larger
     * system default.
     */
    private static final String OPTION_QUERY_UPDATE_TIMEOUT = "query.update.timeout";

    /**
     * Key for CONNECTION_TIMEOUT; unlike the query timeout keys it carries the "database." prefix.
     */
    private static final String OPTION_CONNECTION_TIMEOUT = "database.connection.timeout";

    /**
     * Key for ARCHETYPES, a collection of archetype names with an empty immutable list as default.
     */
    private static final String OPTION_ARCHETYPES = "database.archetypes";

    /**
     * Key for STRICT_PARSING. Its text does not start with PARSER_OPTION_PREFIX, so it reaches the
     * parser only through the PARSER_OPTIONS map, not through the prefix scan in
     * copyParserOptions.
     */
    private static final String OPTION_STRICT_PARSING = "strict.parsing";

    /**
     * Key for PRESERVE_BNODE_IDS; like the strict parsing key, it reaches the parser only through
     * its PARSER_OPTIONS entry.
     */
    private static final String OPTION_PRESERVE_BNODE_IDS = "preserve.bnode.ids";

    /**
     * Key for LANGUAGE_NORMALIZATION, whose enum value picks the language handler that
     * copyParserOptions installs.
     */
    private static final String OPTION_LANGUAGE_NORMALIZATION = "literal.language.normalization";

    /**
     * Key for EXTENDED_COMPARISON, a boolean defaulting to true.
     */
    private static final String OPTION_EXTENDED_COMPARISON = "literal.comparison.extended";

    /**
     * Key for QUERY_ALL_GRAPHS, a Boolean declared without a default in config and given false
     * through systemDefaultValue.
     */
    private static final String OPTION_QUERY_ALL_GRAPHS = "query.all.graphs";

    /**
     * Key for QUERY_PLAN_REUSE, an enum-valued property defaulting to ALWAYS.
     */
    private static final String OPTION_QUERY_PLAN_REUSE = "query.plan.reuse";

    /**
     * Key for QUERY_UPDATE_GRAPH_DIFF, a boolean defaulting to true.
     */
    private static final String OPTION_QUERY_UPDATE_GRAPH_DIFF = "query.update.graph.diff";

    /**
     * Key for LUCENE_MMAP; it uses an "index." prefix although the property's builder calls
     * database() and not index().
     */
    private static final String OPTION_LUCENE_MMAP = "index.lucene.mmap";

    /**
     * Key for QUERY_DESCRIBE_STRATEGY, whose value is a free-form strategy name string.
     */
    private static final String OPTION_QUERY_DESCRIBE_STRATEGY = "query.describe.strategy";

    /**
     * Key for QUERY_MEMORY_LIMIT, whose value is a String with a unit suffix rather than a number.
     */
    private static final String OPTION_QUERY_MM_MEMORY_LIMIT = "query.memory.limit";

    /**
     * Key for QUERY_MM_EXCEEDS_STRATEGY, an enum defaulting to SPILL_TO_DISK.
     */
    private static final String OPTION_QUERY_MM_EXCEEDS_STRATEGY = "query.memory.exceeds.strategy";

    /**
     * Only key constant in this class declared public, so code outside the class can refer to the
     * query logging key string directly. QUERY_LOG_ENABLED is built from it.
     */
    public static final String OPTION_QUERY_LOG_ENABLED = "query.log.enabled";

    /**
     * Key for EQUALITY_REASONING; the key text says "sameas" while the field is named after
     * equality reasoning, so searches by either word find only one of them.
     */
    private static final String OPTION_SAME_AS_INFERENCES = "reasoning.sameas";

    /**
     * Key for EDGE_PROPERTIES, a boolean defaulting to false.
     */
    private static final String OPTION_EDGE_PROPERTIES = "edge.properties";

    /**
     * Key for NATIVE_METRICS_REPORTING_INTERVAL; the last segment is camel-cased
     * ("reportingInterval"), unlike the dotted lowercase keys around it.
     */
    private static final String OPTION_NATIVE_METRICS_REPORTING_INTERVAL = "metrics.native.reportingInterval";

    /**
     * Key for QUERY_DICTIONARY_SIZE_THRESHOLD, a Long count of entries defaulting to 100000.
     */
    private static final String OPTION_QUERY_DICTIONARY_THRESHOLD = "query.dictionary.overflow.threshold";

    /**
     * Key for GRAPH_ALIASES, a boolean defaulting to false.
     */
    private static final String OPTION_GRAPH_ALIASES = "graph.aliases";

    /**
     * Key for SPARQL_SERVICE_RESULT_LIMIT. The PROPERTY_ prefix on this and the next three
     * constants is only a naming difference; they are used exactly like the OPTION_ keys.
     */
    private static final String PROPERTY_SPARQL_SERVICE_RESULT_LIMIT = "service.sparql.result.limit";

    /**
     * Key for SERVICE_PREFETCH_THRESHOLD, an Integer declared without a default in config.
     */
    private static final String PROPERTY_SERVICE_PREFETCH_THRESHOLD = "service.prefetch.threshold";

    /**
     * Key for SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX; the value is held as a plain String,
     * so nothing in this class compiles or validates the pattern.
     */
    private static final String PROPERTY_SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX = "service.sparql.credentials.passthrough.regex";

    /**
     * Key for LABEL_PROPERTIES, the only property here built with MetaProperty.configList.
     */
    private static final String PROPERTY_LABELS = "label.properties";

    /**
     * Key for VOICEBOX_ENABLED, the switch for the "Voicebox" category of properties.
     */
    private static final String OPTION_VOICEBOX_ENABLED = "voicebox.enabled";
    /**
     * Key for VOICEBOX_OPTIMIZE; the word order is reversed ("optimize.voicebox"), so it does not
     * share the "voicebox." prefix of its neighbours.
     */
    private static final String OPTION_VOICEBOX_OPTIMIZE = "optimize.voicebox";
    /**
     * Key for VOICEBOX_PREPROCESORS; the key text spells "preprocessors" correctly, while the
     * field name does not.
     */
    private static final String OPTION_VOICEBOX_PREPROCESSORS = "voicebox.preprocessors";
    /**
     * Key for VOICEBOX_EXAMPLE_QUESTIONS, a string collection defaulting to an empty list.
     */
    private static final String OPTION_VOICEBOX_EXAMPLE_QUESTIONS = "voicebox.example.questions";
    /**
     * Key for VOICEBOX_MAX_SCHEMA_SIZE; the key says "limit" while the field says "max", so
     * searching for either name finds only one of them.
     */
    private static final String OPTION_VOICEBOX_SCHEMA_LIMIT = "voicebox.schema.size.limit";

    /**
     * Key for QUERY_EQUALITY_IDENTITY, a boolean defaulting to false.
     */
    private static final String OPTION_QUERY_EQUALITY_IDENTITY = "query.term.equality.identity";

    /**
     * The default Duration is parsed from "10s" once, while the class initializes. Any exception
     * thrown by Duration.valueOf here would surface as an ExceptionInInitializerError on first use
     * of DatabaseOptions, and every later access would then fail with NoClassDefFoundError. The
     * same holds for the other valueOf defaults below.
     */
    public static final ConfigProperty<Duration> NATIVE_METRICS_REPORTING_INTERVAL = MetaProperty.config(OPTION_NATIVE_METRICS_REPORTING_INTERVAL, Duration.valueOf("10s"))
                                                                                                 .database()
                                                                                                 .readable()
                                                                                                 .creatable()
                                                                                                 .writable()
                                                                                                 .build();

    /**
     * The value type is inferred from the default EqualityReasoningLevel.OFF, so the property
     * takes that enum type. The description names the values "ON" and "FULL" as the settings that
     * turn reasoning on.
     */
    public static final ConfigProperty<EqualityReasoningLevel> EQUALITY_REASONING = MetaProperty.config(OPTION_SAME_AS_INFERENCES, EqualityReasoningLevel.OFF)
                                                                                                .database()
                                                                                                .readable()
                                                                                                .creatable()
                                                                                                .writable()
                                                                                                .category("Reasoning")
                                                                                                .label("SameAs")
                                                                                                .description("Option to enable owl:sameAs reasoning. When this option is set to \"ON\", then the reflexive, symmetric, and transitive closure of " +
                                                                                                             "owl:sameAs triples in the database are computed. When it is set to \"FULL\", then owl:sameAs inferences are " +
                                                                                                             "computed based on schema axioms, such as functional properties. See the docs for more information.")
                                                                                                .build();

    /**
     * The key is written inline instead of through a constant, so it is missing from the key list
     * above. It shares the "Reasoning" category with EQUALITY_REASONING, but it calls
     * writableWhileOnline instead of writable.
     */
    public static final ConfigProperty<Boolean> AUTO_SCHEMA_REASONING = MetaProperty.config("auto.schema.reasoning", false)
        .database()
        .readable()
        .writableWhileOnline()
        .creatable()
        .category("Reasoning")
        .label("Auto Schema Reasoning")
        .description("Enables reasoning when automatically generating schemas from OWL. This setting will affect automatic schema generation for " +
            "GraphQL (if graphql.auto.schema is enabled) and BI/SQL (if sql.schema.auto is enabled).")
        .build();

    /**
     * Defaults to true. This property is one of the three keys of PARSER_OPTIONS, so
     * copyParserOptions forwards its value to ParserConfigs.STRICT_PARSING, unless the target
     * Options already holds that option.
     */
    public static final ConfigProperty<Boolean> STRICT_PARSING = MetaProperty.config(OPTION_STRICT_PARSING, true)
                                                                             .database()
                                                                             .index()
                                                                             .readable()
                                                                             .creatable()
                                                                             .category("Database")
                                                                             .label("Strict Parsing")
                                                                             .description("Controls whether Drasator parses RDF strictly (true, the default) or loosely (false). Setting this to \"false\" will allow, for example, integer literals with leading zeros.")
                                                                             .nonsecure()
                                                                             .build();

    /**
     * Defaults to true and is marked writableWhileOnline, unlike STRICT_PARSING above, which has
     * neither writable call.
     */
    public static final ConfigProperty<Boolean> EXTENDED_COMPARISON = MetaProperty.config(OPTION_EXTENDED_COMPARISON, true)
                                                                                  .database()
                                                                                  .readable()
                                                                                  .creatable()
                                                                                  .writableWhileOnline()
                                                                                  .category("Database")
                                                                                  .label("Extended Comparison")
                                                                                  .description("Controls whether query evaluation will use extended literal comparison. If enabled, literals of different datatypes are first " +
                                                                                               "compared based on their string values and then based on the string value of their datatypes.")
                                                                                  .build();

    /**
     * Defaults to true and is paired with ParserOptions.PRESERVE_BNODE_IDS in PARSER_OPTIONS.
     * Changing this default changes what getParserOptions returns for metadata that does not set
     * the property.
     */
    public static final ConfigProperty<Boolean> PRESERVE_BNODE_IDS = MetaProperty.config(OPTION_PRESERVE_BNODE_IDS, true)
                                                                                 .database()
                                                                                 .index()
                                                                                 .readable()
                                                                                 .creatable()
                                                                                 .category("Database")
                                                                                 .label("Preserve BNode IDs")
                                                                                 .description("Determines how the Drasator parser handles bnode (blank node) identifiers that may be present in RDF input. " +
                                                                                              "If this property is enabled, parsing and data loading performance are improved; but the other effect is that "+
                                                                                              "if distinct input files use (randomly or intentionally) the same bnode identifier, that bnode will point to one and the same "+
                                                                                              "node in the database. If you have input files that use explicit bnode identifiers, and more than one of those files may use "+
                                                                                              "the same bnode identifiers, and you don't want those bnodes to be smushed into a single node in the database, then this "+
                                                                                              "configuration option should be disabled. Note that, this option has no effect for input files using the JSON-LD syntax. "+
                                                                                              "JSON-LD API specification requires all bnode identifiers from the input document to be mapped to new identifiers so they "+
                                                                                              "cannot be preserved in the database.")
                                                                                 .nonsecure()
                                                                                 .build();

    /**
     * Declared with only String.class and no default value. defaults(theName) is the method in
     * this class that assigns it, setting it on the DiskOptions defaults.
     */
    public static final ConfigProperty<String> NAME = MetaProperty.config(OPTION_NAME, String.class)
                                                                  .database()
                                                                  .index()
                                                                  .readable()
                                                                  .creatable()
                                                                  .category("Database")
                                                                  .label("Name")
                                                                  .description("A database name, the legal value of which is given by the regular expression [A-Za-z]{1}[A-Za-z0-9_-]")
                                                                  .nonsecure()
                                                                  .build();

    /**
     * Built with MetaProperty.info instead of config. Its builder chain has neither creatable nor
     * any writable call, unlike the config properties.
     */
    public static final InfoProperty<String> CREATOR = MetaProperty.info(OPTION_CREATOR, String.class).database().readable().category("Database").label("Creator").description("Creator of the database").build();

    /**
     * The default "user" is a plain String, so the type itself does not limit the value to the
     * user and system choices named in the description.
     */
    public static final ConfigProperty<String> TYPE = MetaProperty.config(OPTION_TYPE, "user")
                                                                  .database()
                                                                  .readable()
                                                                  .creatable()
                                                                  .category("Database")
                                                                  .label("Type")
                                                                  .description("Specifies the database as either user or system.")
                                                                  .build();

    /**
     * Defaults to true. The temporary flag appears only on this bulk load group and on
     * FAILED_INITIALIZE and VOICEBOX_OPTIMIZE, and none of the three bulk load properties calls
     * readable.
     */
    public static final ConfigProperty<Boolean> IGNORE_BULK_LOAD_FILE_ERRORS = MetaProperty.config(OPTION_IGNORE_BULK_LOAD_FILE_ERRORS, true)
                                                                                            .database()
                                                                                            .creatable()
                                                                                            .temporary()
                                                                                            .category("Bulk Load")
                                                                                            .label("Ignore File Errors")
                                                                                            .description("Option for whether or not to ignore errors encountered while loading data at db creation time. By default, these errors are ignored and" +
                                                                                                         " db creation will continue with as much data as loaded.")
                                                                                            .build();

    /**
     * Holds a class name as text with no default. The description concatenates
     * OPTION_BULK_LOAD_STREAM_ARGS so that it names the companion key exactly.
     */
    public static final ConfigProperty<String> BULK_LOAD_STREAM_FACTORY = MetaProperty.config(OPTION_BULK_LOAD_STREAM_FACTORY, String.class)
                                                                                               .database()
                                                                                               .creatable()
                                                                                               .temporary()
                                                                                               .category("Bulk Load")
                                                                                               .label("Stream Factory")
                                                                                               .description("Fully qualified class name denoting an implementation of the RDFStreamFactory " +
                                                                                                            "interface that will be used to load data into the newly created database. This option only takes effect at db creation time." +
                                                                                                            " The configuration of the RDFStream instances created is defined via the option " + OPTION_BULK_LOAD_STREAM_ARGS + ".")
                                                                                               .build();

    /**
     * The value is one raw String. For example, "subjects: 5; graphs: 3" is stored as that whole
     * text, and this class never splits it on ';' or ':'.
     */
    public static final ConfigProperty<String> BULK_LOAD_STREAM_ARGS = MetaProperty.config(OPTION_BULK_LOAD_STREAM_ARGS, String.class)
                                                                                               .database()
                                                                                               .creatable()
                                                                                               .temporary()
                                                                                               .category("Bulk Load")
                                                                                               .label("Stream Arguments")
                                                                                               .description("Arguments to be passed to the stream factory for configuring the details of the stream instances that will be created. The value should be a ';' " +
                                                                                                            "separated list of key value pairs separated by ':'." +
                                                                                                            " For example, 'subjects: 5; graphs: 3'.")
                                                                                               .build();

    /**
     * An info property whose Long value is a transaction id; it calls neither creatable nor any
     * writable method.
     */
    public static final InfoProperty<Long> CREATION_TX = MetaProperty.info(OPTION_CREATE_TX, Long.class).database().readable().category("Database").label("Creation TX").description("Transaction ID at which this database was created.").build();

    /**
     * Info property of type DateTime. Unlike MODIFICATION_TIME, it calls both database() and
     * index().
     */
    public static final InfoProperty<DateTime> CREATION_TIME = MetaProperty.info(OPTION_CREATION, DateTime.class).database().index().readable().category("Database").label("Creation Time").description("Creation time of the database").build();

    /**
     * Info property of type DateTime whose chain calls index() but not database().
     */
    public static final InfoProperty<DateTime> MODIFICATION_TIME = MetaProperty.info(OPTION_MODIFICATION, DateTime.class).index().readable().category("Database").label("Modification Time").description("Last modification time of the database").build();

    /**
     * The default passed to config is false. The description also names a different default for
     * cluster mode, and that choice is not made anywhere in this declaration.
     */
    public static final ConfigProperty<Boolean> TRANSACTION_LOGGING = MetaProperty.config(OPTION_TX_LOGGED, false)
                                                                                  .database()
                                                                                  .readable()
                                                                                  .writable()
                                                                                  .creatable()
                                                                                  .category("Database")
                                                                                  .label("Transaction Logging")
                                                                                  .description("Option for whether or not the database logs all transactions events to disk. " +
                                                                                               "The default when not in Cluster mode is \"false\", and when in Cluster mode the default is \"true\".")
                                                                                  .build();

    /**
     * Defaults to true and sits with the other transaction logging properties under the "Database"
     * category.
     */
    public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_USE_ROTATED = MetaProperty.config(OPTION_TX_LOG_USE_ROTATED, true)
                                                                                              .database()
                                                                                              .readable()
                                                                                              .writable()
                                                                                              .creatable()
                                                                                              .category("Database")
                                                                                              .label("Transaction Logging Use Rotated")
                                                                                              .description("Enables using rotated transaction log")
                                                                                              .build();

    /**
     * Defaults to false; it is one of three properties in the "Virtual" category and one of those
     * marked nonsecure.
     */
    public static final ConfigProperty<Boolean> VIRTUAL_TRANSPARENCY = MetaProperty.config(OPTION_VIRTUAL_TRANSPARENCY, false)
                                                                                   .database()
                                                                                   .readable()
                                                                                   .writableWhileOnline()
                                                                                   .creatable()
                                                                                   .category("Virtual")
                                                                                   .label("Virtual Transparency")
                                                                                   .description("Determines the default dataset the database evaluates queries against; if true, the named graphs portion of the " +
                                                                                                "dataset will default to local named graphs and accessible virtual graphs; if false (the default), the named graphs portion " +
                                                                                                "of the dataset will be limited to local named graphs only.")
                                                                                   .nonsecure()
                                                                                   .build();

    /**
     * Uses the three-argument config form: the element class String.class and a collection
     * default. Collections.emptySet() is the JDK's shared immutable empty set, so the default
     * holds no templates.
     */
    public static final ConfigProperty<Collection<String>> LOCAL_IRI_TEMPLATE_INCLUDES = MetaProperty.config(OPTION_LOCAL_IRI_TEMPLATE_INCLUDES, String.class, Collections.emptySet())
                                                                                                     .database()
                                                                                                     .readable()
                                                                                                     .writableWhileOnline()
                                                                                                     .creatable()
                                                                                                     .category("Virtual")
                                                                                                     .label("Local IRI Template Includes")
                                                                                                     .description("The set of IRI templates representing the form of IRIs which may be present in the subject position of triples in the local database. "
                                                                                                                  + "Used when optimizing queries including both the local database and virtual graphs. IRI templates use the same placeholder syntax as "
                                                                                                                  + "mappings (eg, `{field}`) but the field names are ignored. Templates included here should be used to indicate which IRIs may be present "
                                                                                                                  + "and should be updated when that changes.")
                                                                                                     .build();

    /**
     * Mirrors LOCAL_IRI_TEMPLATE_INCLUDES with its own key and the same shared immutable empty set
     * as default.
     */
    public static final ConfigProperty<Collection<String>> LOCAL_IRI_TEMPLATE_EXCLUDES = MetaProperty.config(OPTION_LOCAL_IRI_TEMPLATE_EXCLUDES, String.class, Collections.emptySet())
                                                                                                     .database()
                                                                                                     .readable()
                                                                                                     .writableWhileOnline()
                                                                                                     .creatable()
                                                                                                     .category("Virtual")
                                                                                                     .label("Local IRI Template Excludes")
                                                                                                     .description("The set of IRI templates representing the form of IRIs which may NOT be present in the subject position of triples in the local database. "
                                                                                                                  + "Used when optimizing queries including both the local database and virtual graphs. IRI templates use the same"
                                                                                                                  + " placeholder syntax as mappings (eg, `{field}`) but the field names are ignored. Templates included here should be used to indicate which"
                                                                                                                  + " IRIs are guaranteed not to be present and should be updated when that changes.")
                                                                                                     .build();

    /**
     * Defaults to false. This chain calls index() before database(), so the two calls appear in
     * the opposite order from most properties here.
     */
    public static final ConfigProperty<Boolean> EDGE_PROPERTIES = MetaProperty.config(OPTION_EDGE_PROPERTIES, false)
                                                                              .index()
                                                                              .database()
                                                                              .readable()
                                                                              .creatable()
                                                                              .category("Database")
                                                                              .label("Edge Properties")
                                                                              .description("Option for enabling edge properties that allows RDF statements to appear as subjects of RDF statements (aka RDF*). ")
                                                                              .nonsecure()
                                                                              .build();

    /**
     * The default is 500 * 1024 * 1024 = 524,288,000 bytes. The L suffixes make the product a long
     * that boxes to Long, which matches the declared ConfigProperty<Long>; with int literals the
     * default would box to Integer and the declaration would not compile.
     */
    public static final ConfigProperty<Long> TRANSACTION_LOGGING_ROTATION_SIZE = MetaProperty.config(OPTION_TX_LOGS_SIZE, 500 * (1024L * 1024L))
                                                                                              .database()
                                                                                              .readable()
                                                                                              .writable()
                                                                                              .creatable()
                                                                                              .category("Database")
                                                                                              .label("Transaction Logging Rotation Size")
                                                                                              .description("Determines the size (in bytes) at which the transaction log will be rotated")
                                                                                              .build();

    /**
     * Defaults to false; the value is a plain Boolean stored next to the rotation size.
     */
    public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_ROTATION_REMOVE = MetaProperty.config(OPTION_TX_LOGS_REMOVE_OLD, false)
                                                                                                  .database()
                                                                                                  .readable()
                                                                                                  .writable()
                                                                                                  .creatable()
                                                                                                  .category("Database")
                                                                                                  .label("Transaction Logging Rotation Remove")
                                                                                                  .description("Determines whether the current log file will be rotated or removed (i.e., truncated)")
                                                                                                  .build();

    /**
     * Defaults to false and belongs to the same rotation group as the two properties above.
     */
    public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_KEEP_ROTATED_BACKUP_FILES = MetaProperty.config(OPTION_TX_LOGS_KEEP_ROTATED_BACKUP_FILES, false)
                                                                                                            .database()
                                                                                                            .readable()
                                                                                                            .writable()
                                                                                                            .creatable()
                                                                                                            .category("Database")
                                                                                                            .label("Transaction Logging Rotation Keep Backups")
                                                                                                            .description("Determines whether we keep backups of the rotated log file")
                                                                                                            .build();

    /**
     * Defaults to true, and this chain calls neither writable nor writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> ONLINE = MetaProperty.config(OPTION_ONLINE, true)
                                                                     .database()
                                                                     .readable()
                                                                     .creatable()
                                                                     .category("Database")
                                                                     .label("Online")
                                                                     .description("Whether or not the database is online")
                                                                     .nonsecure()
                                                                     .build();

    /**
     * The key is written inline and the property is marked temporary and writableWhileOnline; the
     * default is false.
     */
    public static final ConfigProperty<Boolean> FAILED_INITIALIZE = MetaProperty.config("database.failed.initialize", false)
                                                                                .database()
                                                                                .readable()
                                                                                .writableWhileOnline()
                                                                                .temporary()
                                                                                .category("Database")
                                                                                .label("Failed Initialize")
                                                                                .description("Whether or not the database failed to initialize")
                                                                                .nonsecure()
                                                                                .build();

    /**
     * The mode for running queries which don't specify a dataset, either evaluating them using the default graph, or the union of all graphs.
     */
    public static final ConfigProperty<Boolean> QUERY_ALL_GRAPHS = MetaProperty.config(OPTION_QUERY_ALL_GRAPHS, Boolean.class)
                                                                               .creatable()
                                                                               .readable()
                                                                               .database()
                                                                               .writableWhileOnline()
                                                                               .category("Database")
                                                                               .label("Query All Graphs")
                                                                               .description("This option controls the behavior for answering queries that don't specify a dataset (FROM or FROM NAMED) "+
                                                                                            "in the query. In such cases, the SPARQL specification says that the query should be "+
                                                                                            "answered only using the information in default graph (no context). However, sometimes it "+
                                                                                            "is desirable to answer such queries using all the information in the database including "+
                                                                                            "the default graph and all named graphs. Setting this option to true changes the behavior " +
                                                                                            "of Drasator to do this. Queries that specify a dataset are not affected by this option.")
                                                                               .systemDefaultValue(false)
                                                                               .build();

    /**
     * Defaults to QueryPlanReuse.ALWAYS, and the generic type comes from that enum constant.
     */
    public static final ConfigProperty<QueryPlanReuse> QUERY_PLAN_REUSE = MetaProperty.config(OPTION_QUERY_PLAN_REUSE, QueryPlanReuse.ALWAYS)
                                                                                            .creatable()
                                                                                            .readable()
                                                                                            .database()
                                                                                            .writableWhileOnline()
                                                                                            .category("Database")
                                                                                            .label("Query Plan Reuse")
                                                                                            .description("The conditions under which a cached plan will be reused. \"ALWAYS\" and \"NEVER\" determine query plan reuse as you would expect. "
                                                                                                         + "\"CARDINALITY\" instructs Drasator to reuse cached query plans for structurally equivalent queries if the "
                                                                                                         + "cardinality estimations of scans are similar.")
                                                                                            .build();

    /**
     * Sets.newTreeSet copies Namespaces.DEFAULT into a new TreeSet, sorted by the natural ordering
     * of Namespace, so each element must be Comparable. The ByteIO set of NAMESPACE entries is
     * attached for this collection, and the property is paired with ParserOptions.NAMESPACES in
     * PARSER_OPTIONS.
     */
    public static final ConfigProperty<Collection<Namespace>> NAMESPACES = MetaProperty.config(OPTION_NAMESPACES, Namespace.class, Sets.newTreeSet(Namespaces.DEFAULT)).database()
                                                                                       .creatable()
                                                                                       .readable()
                                                                                       .writableWhileOnline()
                                                                                       .nonsecure()
                                                                                       .byteIO(ByteIO.set(ByteIO.NAMESPACE))
                                                                                       .category("Database")
                                                                                       .label("Namespaces")
                                                                                       .description("The default namespaces for the database. Legal input is a comma-separated list of <prefix>=<namespace> values.")
                                                                                       .nonsecure()
                                                                                       .build();

    /** Connection timeout allows a server-side connection to automatically close idle connections after some amount of time */
    public static final ConfigProperty<Duration> CONNECTION_TIMEOUT = MetaProperty.config(OPTION_CONNECTION_TIMEOUT, Duration.class)
                                                                                  .database()
                                                                                  .readable()
                                                                                  .creatable()
                                                                                  .writableWhileOnline()
                                                                                  .category("Database")
                                                                                  .label("Connection Timeout")
                                                                                  .description("The amount of time a connection to the database can be open, but inactive, before being automatically" +
                                                                                               " closed to reclaim the resources. The following unit suffixes are available: " +
                                                                                               "\"ms\" for milliseconds, \"s\" for seconds, \"m\" for minutes, " +
                                                                                               "and \"h\" for hours.")
                                                                                  .systemDefaultValue(Duration.valueOf("10m"))
                                                                                  .build();

    /**
     * Determines the default query timeout. Defaults to five minutes.
     */
    public static final ConfigProperty<Duration> QUERY_TIMEOUT = MetaProperty.config(OPTION_QUERY_TIMEOUT, Duration.class)
                                                                             .database()
                                                                             .readable()
                                                                             .creatable()
                                                                             .writableWhileOnline()
                                                                             .category("Database")
                                                                             .label("Query Timeout")
                                                                             .description("Determines max execution time for query evaluation. This can also be overridden in a query's parameters. " +
                                                                                          " The following unit suffixes are available: " +
                                                                                          "\"ms\" for milliseconds, \"s\" for seconds, \"m\" for minutes, " +
                                                                                          "and \"h\" for hours.")
                                                                             .systemDefaultValue(Duration.valueOf("5m"))
                                                                             .build();

    /**
     * Like QUERY_TIMEOUT, it is declared with Duration.class and no default in config. Its system
     * default is "10h", much longer than the "5m" given for read queries.
     */
    public static final ConfigProperty<Duration> QUERY_UPDATE_TIMEOUT = MetaProperty.config(OPTION_QUERY_UPDATE_TIMEOUT, Duration.class)
                                                                                    .database()
                                                                                    .readable()
                                                                                    .creatable()
                                                                                    .writableWhileOnline()
                                                                                    .category("Database")
                                                                                    .label("Update Query Timeout")
                                                                                    .description("Determines max execution time for SPARQL update query evaluation. This can also be overridden in a query's parameters. " +
                                                                                                 " The following unit suffixes are available: " +
                                                                                                 "\"ms\" for milliseconds, \"s\" for seconds, \"m\" for minutes, " +
                                                                                                 "and \"h\" for hours.")
                                                                                    .systemDefaultValue(Duration.valueOf("10h"))
                                                                                    .build();

    /**
     * The default ImmutableList.of() is an empty immutable list, although the declared type is the
     * wider Collection<String>.
     */
    public static final ConfigProperty<Collection<String>> ARCHETYPES = MetaProperty.config(OPTION_ARCHETYPES, String.class, ImmutableList.of())
                                                                                    .database()
                                                                                    .readable()
                                                                                    .creatable()
                                                                                    .writable()
                                                                                    .category("Database")
                                                                                    .label("Database Archetypes")
                                                                                    .description("The name of one or more database archetypes, used to associate ontologies and constraints with new databases. "
                                                                                                + "See the docs for instructions to create your own archetype.")
                                                                                     .build();

    /**
     * Defaults to true and uses writable rather than writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> LUCENE_MMAP = MetaProperty.config(OPTION_LUCENE_MMAP, true)
                                                                          .database()
                                                                          .readable()
                                                                          .writable()
                                                                          .creatable()
                                                                          .category("Database")
                                                                          .label("Lucene Memory-Mapping")
                                                                          .description("Enables memory-mapping in lucene indices (e.g., search, spatial).")
                                                                          .build();

    /**
     * The default is the literal string "default". The value is free text, so a strategy name the
     * description does not list still fits the type.
     */
    public static final ConfigProperty<String> QUERY_DESCRIBE_STRATEGY = MetaProperty.config(OPTION_QUERY_DESCRIBE_STRATEGY, "default")
                                                                                     .database()
                                                                                     .readable()
                                                                                     .writableWhileOnline()
                                                                                     .creatable()
                                                                                     .category("Database")
                                                                                     .label("Describe Strategy")
                                                                                     .description("The default DESCRIBE query strategy for the database. "
                                                                                                + "Built-in strategies include \"default\", \"cbd\" and \"bidirectional\". "
                                                                                                + "See the docs for instructions to create your own describe strategy.")
                                                                                     .build();

    /**
     * Defaults to false. Per its description, false keeps spec-compliant comparison, where 1 and
     * 1.0 compare equal.
     */
    public static final ConfigProperty<Boolean> QUERY_EQUALITY_IDENTITY = MetaProperty.config(OPTION_QUERY_EQUALITY_IDENTITY, false)
                                                                                      .database()
                                                                                      .readable()
                                                                                      .writable()
                                                                                      .creatable()
                                                                                      .category("Database")
                                                                                      .label("Query term equality as identity")
                                                                                      .description("If true, Drasator's query optimizer will interpret equality checks, like FILTER(?x = ?y), as" +
                                                                                                   " if the variables range over IRIs or strings, i.e., each value can only be equal to" +
                                                                                                   " itself. This is not true for certain numbers in SPARQL, for example, 1 is equal to 1.0." +
                                                                                                   " The default value is false, which is the spec-compliant behavior. Setting it to true can " +
                                                                                                   "unlock additional optimizations for queries and rules with equality filters.")
                                                                                      .build();

    /**
     * Isolation levels that TRANSACTION_ISOLATION can hold; this class attaches no behaviour to
     * either constant.
     */
    public enum TransactionIsolation {
        /**
         * Default value of TRANSACTION_ISOLATION.
         */
        SNAPSHOT,
        /**
         * The other selectable level.
         */
        SERIALIZABLE
    }

    /**
     * Defaults to SNAPSHOT and is writable but not writableWhileOnline.
     */
    public static final ConfigProperty<TransactionIsolation> TRANSACTION_ISOLATION = MetaProperty.config(OPTION_TX_ISOLATION, TransactionIsolation.SNAPSHOT)
                                                                                                  .database()
                                                                                                  .readable()
                                                                                                  .creatable()
                                                                                                  .writable()
                                                                                                  .category("Database")
                                                                                                  .label("Transaction Isolation")
                                                                                                  .description("Configures isolation level for transactions")
                                                                                                  .build();

    /**
     * Each constant carries the LanguageHandler that copyParserOptions installs as
     * ParserOptions.LANG_HANDLER. Enum constants are single instances, so every caller that picks
     * the same constant shares one handler object.
     */
    public enum LanguageNormalization {
        /**
         * Reuses the shared LowercaseBCP47LanguageHandler.INSTANCE rather than creating a handler;
         * it is also the default of LANGUAGE_NORMALIZATION.
         */
        DEFAULT(LowercaseBCP47LanguageHandler.INSTANCE),
        /**
         * Creates one RFC3066LanguageHandler while the enum initializes, and that instance is kept
         * for the life of the class.
         */
        RFC3066(new RFC3066LanguageHandler()),
        /**
         * Creates one BCP47LanguageHandler at enum initialization, shared in the same way.
         */
        BCP47(new BCP47LanguageHandler());

        /**
         * Final, and set only by the constructor, so a constant's handler never changes after
         * initialization.
         */
        private final LanguageHandler handler;

        /**
         * Stores the handler passed by the constant declarations above. A null argument would be
         * kept as is, because there is no check here.
         */
        LanguageNormalization(LanguageHandler theHandler) {
            handler = theHandler;
        }

        /**
         * Returns the stored handler instance itself, not a copy. copyParserOptions calls this on
         * the value read from LANGUAGE_NORMALIZATION.
         */
        public LanguageHandler handler() {
            return handler;
        }
    }

    /**
     * Defaults to LanguageNormalization.DEFAULT. copyParserOptions calls handler() on the value
     * read here, so reading this property must not yield null.
     */
    public static final ConfigProperty<LanguageNormalization> LANGUAGE_NORMALIZATION = MetaProperty.config(OPTION_LANGUAGE_NORMALIZATION, LanguageNormalization.DEFAULT)
                                                                                            .index()
                                                                                            .readable()
                                                                                            .creatable()
                                                                                            .category("Database")
                                                                                            .label("Language Normalization")
                                                                                            .description("Configuration option for determining the normalization algorithm for the langauge tags of literals.")
                                                                                            .build();

    /**
     * The key is written inline; it defaults to true and is writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> PROGRESS_MONITOR_ENABLED = MetaProperty.config("progress.monitor.enabled", true)
                                                                           .database()
                                                                           .readable()
                                                                           .creatable()
                                                                           .writableWhileOnline()
                                                                           .category("Database")
                                                                           .label("Progress Monitoring Enabled")
                                                                           .description("When enabled, the progress of various tasks will be printed in the server log.")
                                                                           .build();

    /**
     * Defaults to true; the value is a plain Boolean.
     */
    public static final ConfigProperty<Boolean> QUERY_UPDATE_GRAPH_DIFF = MetaProperty.config(OPTION_QUERY_UPDATE_GRAPH_DIFF, true)
                                                                                      .database()
                                                                                      .creatable()
                                                                                      .readable()
                                                                                      .writableWhileOnline()
                                                                                      .category("Database")
                                                                                      .label("Update Graph Diff")
                                                                                      .description("Configuration option for determining the update procedure that will be used for SPARQL update queries ADD, COPY and MOVE")
                                                                                      .build();

    /**
     * The default is built by string concatenation: Long.MAX_VALUE + "B" gives
     * "9223372036854775807B". The limit is therefore held as text with a unit letter, and this
     * class never parses it into a number.
     */
    public static final ConfigProperty<String> QUERY_MEMORY_LIMIT = MetaProperty.config(OPTION_QUERY_MM_MEMORY_LIMIT, Long.MAX_VALUE + "B")
                                                                                .database()
                                                                                .creatable()
                                                                                .writableWhileOnline()
                                                                                .readable()
                                                                                .category("Database")
                                                                                .label("Query memory limit")
                                                                                .description("Configuration option for determining the memory limit used by query")
                                                                                .build();

    /**
     * Defaults to QueryMemoryExceedsStrategy.SPILL_TO_DISK, and the type is inferred from that
     * constant.
     */
    public static final ConfigProperty<QueryMemoryExceedsStrategy> QUERY_MM_EXCEEDS_STRATEGY = MetaProperty.config(OPTION_QUERY_MM_EXCEEDS_STRATEGY, QueryMemoryExceedsStrategy.SPILL_TO_DISK)
                                                                .database()
                                                                .creatable()
                                                                .writableWhileOnline()
                                                                .readable()
                                                                .category("Database")
                                                                .label("Query limit exceeds strategy")
                                                                .description("Configuration option for determining strategy for the query behaviour once memory limit reached")
                                                                .build();

    /**
     * Built from the public OPTION_QUERY_LOG_ENABLED key with the boxed Boolean.TRUE as default,
     * which gives the same Boolean type as writing true.
     */
    public static final ConfigProperty<Boolean> QUERY_LOG_ENABLED = MetaProperty.config(OPTION_QUERY_LOG_ENABLED, Boolean.TRUE)
                                                                                .database()
                                                                                .creatable()
                                                                                .writableWhileOnline()
                                                                                .readable()
                                                                                .category("Database")
                                                                                .label("Query logging")
                                                                                .description("If set to true, Drasator will log all queries executed against this database")
                                                                                .build();

    /**
     * The default is 100000L. The L suffix makes the value box to Long, matching the declared
     * type, in the same way as the rotation size.
     */
    public static final ConfigProperty<Long> QUERY_DICTIONARY_SIZE_THRESHOLD = MetaProperty.config(OPTION_QUERY_DICTIONARY_THRESHOLD, 100000L)
                                                                                     .database()
                                                                                     .creatable()
                                                                                     .readable()
                                                                                     .writableWhileOnline()
                                                                                     .category("Database")
                                                                                     .label("Query dictionary overflow size threshold")
                                                                                     .description("Configuration option for the max number of entries in the query-local dictionary before a " +
                                                                                                  "persistent data structure is used (which can spill data to disk)")
                                                                                     .build();

    /**
     * Defaults to false and is marked nonsecure and writable, but not writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> GRAPH_ALIASES = MetaProperty.config(OPTION_GRAPH_ALIASES, false)
                                                                            .database()
                                                                            .creatable()
                                                                            .readable()
                                                                            .writable()
                                                                            .category("Database")
                                                                            .label("Named graph aliases")
                                                                            .description("Configuration option to enable or disable support for named graph aliases")
                                                                            .nonsecure()
                                                                            .build();

    /**
     * Declared with only Long.class, so no default is given in config. The description treats a
     * negative value as no limit.
     */
    public static final ConfigProperty<Long> SPARQL_SERVICE_RESULT_LIMIT = MetaProperty.config(PROPERTY_SPARQL_SERVICE_RESULT_LIMIT, Long.class)
                                                                                       .database()
                                                                                       .creatable()
                                                                                       .readable()
                                                                                       .writableWhileOnline()
                                                                                       .category("Database")
                                                                                       .label("Federation results limit")
                                                                                       .description("Limits the number of results generated by SERVICE calls to SPARQL endpoints. A negative value means no limit.")
                                                                                       .build();

    /**
     * Integer-typed with no default in config. The description uses Integer.MAX_VALUE, which is
     * 2147483647, as the value that always prefetches, and any negative value to disable
     * prefetching.
     */
    public static final ConfigProperty<Integer> SERVICE_PREFETCH_THRESHOLD = MetaProperty.config(PROPERTY_SERVICE_PREFETCH_THRESHOLD, Integer.class)
                                                                                         .database()
                                                                                         .creatable()
                                                                                         .readable()
                                                                                         .writableWhileOnline()
                                                                                         .category("Database")
                                                                                         .label("Cardinality threshold for prefetching solutions from services.")
                                                                                         .description("The cardinality threshold for prefetching solutions from remote services. " +
                                                                                                      "A negative value disables prefetching and with a value of Integer.MAX_VALUE (2147483647) prefetching is always enabled. " +
                                                                                                      "If the estimated cardinality of a service is below the threshold, 10K solutions will be prefetched by default. " +
                                                                                                      "The number of solutions to be prefetched can be customized with the `service.prefetch.limit` query hint. ")
                                                                                         .build();

    /**
     * Holds the pattern as a String with no default; nothing here compiles the pattern.
     */
    public static final ConfigProperty<String> SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX = MetaProperty.config(PROPERTY_SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX, String.class)
                                                                                                          .database()
                                                                                                          .creatable()
                                                                                                          .readable()
                                                                                                          .writableWhileOnline()
                                                                                                          .category("Database")
                                                                                                          .label("SPARQL service credentials passthrough regex")
                                                                                                          .description("Specifies SPARQL endpoints for which SERVICE calls are allowed to pass through current credentials.")
                                                                                                          .build();

    /**
     * Defaults to false and is writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> TX_COMMIT_2P = MetaProperty.config(OPTION_TX_COMMIT_2P, false)
                                                                           .database()
                                                                           .readable()
                                                                           .creatable()
                                                                           .writableWhileOnline()
                                                                           .category("Database")
                                                                           .label("Two-phase commit")
                                                                           .description("Enables two phase commit protocol for the cluster (this option has no effect for the single node server). " +
                                                                                        "When this option is enabled all the nodes in the cluster will prepare the transaction in the first phase of the commit. " +
                                                                                        "This ensures all nodes complete time-consuming operations and only after that the second phase of the commit will start where " +
                                                                                        "the coordinator will send the commit command to the other nodes. Once a node completes the commit operation the effects of the transaction will " +
                                                                                        "be visible in query results. With this option enabled the period of time where nodes might return different results to queries will be minimized. " +
                                                                                        "This option is most useful for long transactions (e.g., transactions that take several minutes or more) where the commit time for each node might differ " +
                                                                                        "in a noticeable way without the additional commit phase. For short transactions, enabling this option will not provide visible benefits (especially if " +
                                                                                        "transactions complete under a second) and the overhead of the additional commit phase will result in increased transaction times.")
                                                                           .build();

    /**
     * Modes held by INLINE_STORED_QUERY; nothing in this class gives the three constants any
     * behaviour.
     */
    public enum InlineStoredQuery {
        NEVER,
        OPTIMIZER,
        ALWAYS
    }

    /**
     * The key "query.inline.sqs" is written inline, and the default is OPTIMIZER, the middle one
     * of the three constants.
     */
    public static final ConfigProperty<InlineStoredQuery> INLINE_STORED_QUERY = MetaProperty.config("query.inline.sqs", InlineStoredQuery.OPTIMIZER)
                                                                                             .database()
                                                                                             .readable()
                                                                                             .writableWhileOnline()
                                                                                             .creatable()
                                                                                             .category("Query")
                                                                                             .label("Inline Stored Query")
                                                                                             .description("Option to control how stored queries should be evaluated inside the Stored Query Service (SQS). " +
                                                                                                     "If stored queries referenced in SQS are inlined into the parent query " +
                                                                                                     "some additional optimizations might become possible especially for stored queries involving virtual graphs. " +
                                                                                                     "But inlined stored queries inherit the dataset of the parent query and might return different results compared to being executed in isolation. " +
                                                                                                     "Some queries, e.g. stored queries that use path queries or correlation, cannot be inlined at all. " +
                                                                                                     "The setting `optimizer` allows the optimizer to perform inlining when it is safe and improves query performance. " +
                                                                                                     "Using the option `always` could cause some SQS executions fail.")
                                                                                             .build();

    /**
     * Built with configList, so the value is an ordered List<IRI> rather than a Collection.
     * List.of(RDFS.LABEL) is an immutable one-element list, and the position of each IRI in the
     * list is its rank.
     */
    public static final ConfigProperty<List<IRI>> LABEL_PROPERTIES = MetaProperty.configList(PROPERTY_LABELS, IRI.class, List.of(RDFS.LABEL))
                                                                                 .database()
                                                                                 .creatable()
                                                                                 .writable()
                                                                                 .readable()
                                                                                 .category("Database")
                                                                                 .label("Label properties")
                                                                                 .description("Comma-separated list of property IRIs which may be used by the platform to look up entity labels by entity IRIs. " +
                                                                                              "By default it's only rdfs:label but properties from SKOS or other schema can be added. " +
                                                                                              "The order of the properties in the list reflect their rank when labels from different properties are present for an entity IRI.")
                                                                                 .build();

    /**
     * The key is written inline and the default is false.
     */
    public static final ConfigProperty<Boolean> MEDIA_ENABLED = MetaProperty.config("media.enabled", false)
                                                                            .database()
                                                                            .creatable()
                                                                            .writableWhileOnline()
                                                                            .readable()
                                                                            .nonsecure()
                                                                            .category("Database")
                                                                            .label("Render media in Drasator Applications")
                                                                            .description("Option for whether or not to render media, such as URL hyperlinks in Drasator Applications. " +
                                                                                         "By default, media will not be rendered. Use additional caution before enabling this property when using public or unknown data sources.")
                                                                            .build();

    /**
     * Uses the boxed Boolean.FALSE as its default, which gives the same type as a plain false.
     */
    public static final ConfigProperty<Boolean> VOICEBOX_ENABLED = MetaProperty.config(OPTION_VOICEBOX_ENABLED, Boolean.FALSE)
                                                                               .database()
                                                                               .creatable()
                                                                               .writable()
                                                                               .readable()
                                                                               .category("Voicebox")
                                                                               .label("Enable Voicebox")
                                                                               .description("If set to true, Drasator enables the Voicebox LLM-based features for this database")
                                                                               .nonsecure()
                                                                               .build();

    /**
     * The shortest chain in the class: it sets no category, label or description and calls neither
     * readable nor creatable. It defaults to true.
     */
    public static final ConfigProperty<Boolean> VOICEBOX_OPTIMIZE = MetaProperty.config(OPTION_VOICEBOX_OPTIMIZE, true)
                                                                                .database()
                                                                                .temporary()
                                                                                .build();

    /**
     * The default List.of("default") is an immutable one-element list holding the literal
     * "default", which the description says selects the standard preprocessors. The field name
     * keeps its own spelling, while the key spells the word correctly.
     */
    public static final ConfigProperty<Collection<String>> VOICEBOX_PREPROCESORS = MetaProperty.config(OPTION_VOICEBOX_PREPROCESSORS, String.class, List.of("default"))
                                                                                               .database()
                                                                                               .creatable()
                                                                                               .writable()
                                                                                               .readable()
                                                                                               .category("Voicebox")
                                                                                               .label("Voicebox Preprocessors")
                                                                                               .description("List of preprocessors that will be applied to the stored queries to canonicalize the query serialization. " +
                                                                                                            "Preprocessors transform queries into a form that is more suitable for Voicebox. " +
                                                                                                            "Using the 'default' value enables the default list of preprocessors. " +
                                                                                                            "The value 'noop' can be used to disable preprocessing.")
                                                                                               .nonsecure()
                                                                                               .build();

    /**
     * The default List.of() is an empty immutable list; this property is writableWhileOnline,
     * unlike VOICEBOX_PREPROCESORS.
     */
    public static final ConfigProperty<Collection<String>> VOICEBOX_EXAMPLE_QUESTIONS = MetaProperty.config(OPTION_VOICEBOX_EXAMPLE_QUESTIONS, String.class, List.of())
                                                                                                    .database()
                                                                                                    .creatable()
                                                                                                    .writableWhileOnline()
                                                                                                    .readable()
                                                                                                    .category("Voicebox")
                                                                                                    .label("Voicebox Example Questions")
                                                                                                    .description("List of example questions to showcase in the Voicebox UI for this database. These example questions "+
                                                                                                                 "may or may not correspond to a natural language question associated with a stored query. This option can be set "+
                                                                                                                 "without enabling Voicebox but in that case it will have no effect.")
                                                                                                    .nonsecure()
                                                                                                    .build();

    /**
     * Passes the value class Integer.class together with the default 1_000_000, which is one
     * million triples. The underscores are digit separators only.
     */
    public static final ConfigProperty<Integer> VOICEBOX_MAX_SCHEMA_SIZE = MetaProperty.config(OPTION_VOICEBOX_SCHEMA_LIMIT, Integer.class, 1_000_000)
            .database()
                                                                                                    .creatable()
                                                                                                    .writable()
                                                                                                    .readable()
                                                                                                    .category("Voicebox")
                                                                                                    .label("Voicebox Schema Size Limit")
                                                                                                    .description("The max size (in triples) of the schema size that allows " +
                                                                                                            "Voicebox to be enabled on the database." +
                                                                                                            "Large schemas may require long vector indexing time " +
                                                                                                            "and delay bringing the database online." +
                                                                                                            "This limit also applies to Voicebox example questions since their query strings are also vector indexed.")
                                                                                                    .nonsecure()
                                                                                                    .build();

    /**
     * The default IRI is built by Values.iri during class initialization from a "tag:" string.
     */
    public static final ConfigProperty<IRI> SQL_SCHEMA_GRAPH = MetaProperty.config("sql.schema.graph", IRI.class, Values.iri("tag:drasator:api:sql:schema"))
                                                                              .database()
                                                                              .readable()
                                                                              .writable()
                                                                              .creatable()
                                                                              .category("SQL")
                                                                              .label("Schema Graph")
                                                                              .description("Specifies which named graph in the database is used to read SQL schema mapping.")
                                                                              .build();

    /**
     * The default Collections.singletonList("default") is an immutable one-element list holding
     * the literal "default". The description says this stands for three graphs, and that expansion
     * is not done in this class.
     */
    public static final ConfigProperty<Collection<String>> SYSTEM_GRAPHS = MetaProperty.config("system.graphs", String.class, Collections.singletonList("default"))
                                                                                       .database()
                                                                                       .readable()
                                                                                       .writable()
                                                                                       .creatable()
                                                                                       .category("Database")
                                                                                       .label("System graphs")
                                                                                       .description("Specifies the IRIs of named graphs which contain system data and could be hidden " +
                                                                                               "from user queries by excluding the <tag:drasator:api:context:system> alias. " +
                                                                                               "By default, the alias is expanded to three graphs: the stored query graph for Voicebox-enabled databases, " +
                                                                                               "the graph which stored alias definitions, and the BI/SQL table mapping graph.")
                                                                                       .build();

    /**
     * TimeUnit.SECONDS.toMillis(5) gives 5000, so the value is in milliseconds.
     */
    public static final long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    /**
     * Prefix that the last stage of copyParserOptions tests with startsWith. None of the keys
     * declared in this class begins with it, so only other metadata properties are picked up that
     * way.
     */
    public static final String PARSER_OPTION_PREFIX = "parser.";

    /**
     * Private, so the class cannot be subclassed or instantiated from outside.
     */
    private DatabaseOptions() {
        // Throws even if the constructor is reached through reflection, so no instance of this
        // holder class is ever created.
        throw new AssertionError();
    }

    /**
     * Starts from DiskOptions.defaults() and sets only NAME to theName, returning whatever that
     * set call returns. No other property declared here is assigned.
     */
    public static Metadata defaults(final String theName) {
        // Whether set changes the Metadata returned by DiskOptions.defaults() or returns a new one
        // depends on Metadata, which is not defined here.
        return DiskOptions.defaults().set(NAME, theName);
    }

    /**
     * Pairs each database property with the parser Option it feeds. This is a Guava ImmutableMap:
     * build() rejects duplicate or null keys, and iteration follows insertion order. Declaring it
     * above the three properties would build it while they are still null and fail class
     * initialization.
     */
    public static final Map<MetaProperty<?>, Option<?>> PARSER_OPTIONS = ImmutableMap.<MetaProperty<?>, Option<?>>builder()
                                                                                      .put(DatabaseOptions.STRICT_PARSING, ParserConfigs.STRICT_PARSING)
                                                                                      .put(DatabaseOptions.PRESERVE_BNODE_IDS, ParserOptions.PRESERVE_BNODE_IDS)
                                                                                      .put(DatabaseOptions.NAMESPACES, ParserOptions.NAMESPACES)
                                                                                      .build();

    /**
     * Returns a new {@link Options} holding the parser related options taken from {@code theMetadata}
     */
    public static Options getParserOptions(final Metadata theMetadata) {
        // A fresh Options from Options.create() is the only target here, so the returned object is
        // never shared with another caller.
        Options aOptions = Options.create();

        // Every value that copyParserOptions writes lands in aOptions, so all three stages apply
        // to this new object.
        copyParserOptions(theMetadata, aOptions);

        // Returns the filled Options; getParserConfig passes it on to ParserConfigs.create.
        return aOptions;
    }

    /* Copies the parser related options of theMetadata into theOptions, keeping values already set there */
    public static void copyParserOptions(final Metadata theMetadata, final Options theOptions) {
        // copy over the parser options
        for (Map.Entry<MetaProperty<?>, Option<?>> aEntry : PARSER_OPTIONS.entrySet()) {
            // Raw types are needed here: the map's wildcard types cannot prove that the key and
            // value share one T, which the call to copyOption requires. The comment below states
            // that they do.
            MetaProperty aProp = aEntry.getKey();

            // we know any Option on the right is going to be of the same raw type
            Option aOption = aEntry.getValue();

            // With raw types, this is an unchecked call. It copies the property's value only if
            // theOptions does not hold aOption yet. For example, an Options that already sets
            // strict parsing to false keeps false, even when the metadata says true.
            copyOption(theMetadata, aProp, theOptions, aOption);
        }

        // Unlike the first stage, this read has no contains check. The handler from the chosen
        // LanguageNormalization always overwrites any LANG_HANDLER already in theOptions.
        LanguageNormalization aLanguageNormalization = theMetadata.get(DatabaseOptions.LANGUAGE_NORMALIZATION);
        // Calls handler() on the value read above, so a null LANGUAGE_NORMALIZATION value would
        // throw a NullPointerException here.
        theOptions.set(ParserOptions.LANG_HANDLER, aLanguageNormalization.handler());

        // Third stage: it visits every property in theMetadata and forwards those whose names
        // start with "parser." as string options, so custom parser settings need no entry in
        // PARSER_OPTIONS.
        theMetadata.forEach(theMetaProperty -> {
            // This is a plain prefix test on the full name, so "parser.foo" matches but
            // "myparser.foo" does not.
            if (theMetaProperty.getName().startsWith(PARSER_OPTION_PREFIX)) {
                // The value is read as an Object; its toString() is called below, so the value
                // must not be null.
                Object aValue = theMetadata.get(theMetaProperty);
                // Creates an Option<String> named by the full property name, with "" as its
                // default. For example, a property "parser.foo" with value 5 becomes an option
                // "parser.foo".
                Option<String> aOption = Option.create(theMetaProperty.getName(), "");

                // As in copyOption, a value that the caller already set in theOptions takes
                // priority over the metadata.
                if (!theOptions.contains(aOption)) {
                    // Stores the text form of the value, so the example above gives "5". The
                    // parser receives every such value as a String, whatever its original type.
                    theOptions.set(aOption, aValue.toString());
                }
            }
        });
    }

    /**
     * Copy the value of {@code theProp} in {@code theMetadata} to {@code theOptions} unless {@code theOption} has already been set
     */
    public static <T> void copyOption(final Metadata theMetadata, final MetaProperty<T> theProp, final Options theOptions, final Option<T> theOption) {
        // The contains check keeps any value that the caller set earlier, so metadata fills only
        // the gaps.
        if (!theOptions.contains(theOption)) {
            // The value read from theMetadata is stored as it is. Any default or null handling is
            // left to Metadata.get.
            theOptions.set(theOption, theMetadata.get(theProp));
        }
    }

    /**
     * Runs the same three-stage copy into a fresh Options, then has ParserConfigs.create build the
     * parser configuration from it.
     */
    public static Options getParserConfig(final Metadata theMetadata) {
        // The Options built here goes only into this one ParserConfigs.create call and is not
        // returned to the caller.
        return ParserConfigs.create(getParserOptions(theMetadata));
    }
}
