/*
 * Registers every option constant in one sorted, name-keyed map as the class initializes, so code
 * that has only a key string, such as a loader command-line argument, can look up the typed option
 * through get. Each constant is created with its key and, where given, a default, then passed
 * through register, which stores it and returns it unchanged for the field.
 */
package com.drasator.spark.utils;

import com.drasator.spark.entityresolution.api.EntityResolutionConstants;

import java.util.Map;
import java.util.TreeMap;

/**
 * The options of the Spark tools: the connection to the server ({@code drasator.*}), reading a
 * query result, writing a data frame ({@code write.*}), the loaders, the graph algorithms and
 * entity resolution. The names are the keys of the option maps the tools, the loader command
 * lines and the {@code drasator} data source take; {@link #get(String)} finds an option by name.
 */
public final class Options {

	/**
	 * Every option below by name. It must be declared before them, because they enter it as they
	 * initialize.
	 */
	private static final Map<String, Option<?>> OPTIONS = new TreeMap<>();

	// connection to the server

	public static final Option<String> SERVER = register(Option.create("drasator.server"));

	public static final Option<String> DATABASE = register(Option.create("drasator.database"));

	public static final Option<String> USERNAME = register(Option.create("drasator.username"));

	/**
	 * The password, or with token authentication the API token in Base64.
	 */
	public static final Option<String> PASSWORD = register(Option.create("drasator.password"));

	/**
	 * Defaults to false, so the password option is read as a password unless this is set.
	 */
	public static final Option<Boolean> IS_TOKEN_AUTHENTICATION = register(Option.create("drasator.token.authentication", false));

	/**
	 * The id of an open transaction that the connections join.
	 */
	public static final Option<String> TRANSACTION = register(Option.create("drasator.transaction"));

	// reading a query result

	/**
	 * The SPARQL query, URL-encoded.
	 */
	public static final Option<String> QUERY = register(Option.create("drasator.query"));

	/**
	 * The (Long) cast only gives the null default a type: the option is a Long with no default
	 * timeout.
	 */
	public static final Option<Long> QUERY_TIMEOUT = register(Option.create("drasator.query.timeout", (Long) null));

	/**
	 * Reasoning is off by default.
	 */
	public static final Option<Boolean> QUERY_REASONING = register(Option.create("drasator.query.reasoning", false));

	public static final Option<String> QUERY_SCHEMA = register(Option.create("drasator.query.schema"));

	/**
	 * The number of result rows; with DATASET_PARTITIONS, the result is read in that many pages.
	 */
	public static final Option<Integer> DATASET_SIZE = register(Option.create("drasator.dataset.size", (Integer) null));

	/**
	 * Null default, typed by the cast like the other numeric options without a default.
	 */
	public static final Option<Integer> DATASET_PARTITIONS = register(Option.create("drasator.dataset.partitions", (Integer) null));

	// writing a data frame

	/**
	 * The number of statements sent to the server at a time.
	 */
	public static final Option<Integer> WRITE_BUFFER_SIZE = register(Option.create("write.buffer.size", 10000));

	/**
	 * The mappings (SMS2) that turn each row into statements: their text, or the path of a file.
	 */
	public static final Option<String> WRITE_SMS = register(Option.create("write.input.sms"));

	/**
	 * The named graph the statements are written to; the default graph if unset.
	 */
	public static final Option<String> WRITE_NG_IRI = register(Option.create("write.ng.iri"));

	/**
	 * Whether the target graph is cleared before the write.
	 */
	public static final Option<Boolean> WRITE_CLEAR = register(Option.create("write.clear", false));

	/**
	 * Without mappings, the class of the node made for each row ...
	 */
	public static final Option<String> WRITE_OBJECT_TYPE = register(Option.create("write.object.type"));

	/**
	 * ... the namespace of those nodes ...
	 */
	public static final Option<String> WRITE_OBJECT_IRI = register(Option.create("write.object.iri", "tag:drasator:spark:object:"));

	/**
	 * ... and the namespace of the properties made from the column names.
	 */
	public static final Option<String> WRITE_PROPERTY_IRI = register(Option.create("write.property.iri", "tag:drasator:spark:property:"));

	// loaders

	/**
	 * The number of partitions of the data set, or "partitions-buffer size" for the loaders.
	 */
	public static final Option<Integer> REPARTITION = register(Option.create("spark.dataset.repartition", 0));

	/**
	 * A properties file holding further loader arguments.
	 */
	public static final Option<String> LOADER_PROPERTIES = register(Option.create("loader.properties"));

	/**
	 * The version of the Spark that runs the job; it picks the row encoder.
	 */
	public static final Option<String> SPARK_VERSION = register(Option.create("spark.version", EntityResolutionConstants.DEFAULT_SPARK_VERSION));

	/**
	 * The Spark SQL query whose result the Spark loader writes.
	 */
	public static final Option<String> SPARK_SQL = register(Option.create("spark.sql"));

	/**
	 * The SQL query whose result the JDBC loader writes.
	 */
	public static final Option<String> JDBC_SQL = register(Option.create("jdbc.sql"));

	/**
	 * Created from its key alone, with no default value.
	 */
	public static final Option<String> CSV_LOCATION = register(Option.create("csv.location"));

	// graph analytics

	public static final Option<String> ALGORITHM_NAME = register(Option.create("algorithm.name"));

	/**
	 * At most 10 iterations unless set.
	 */
	public static final Option<Integer> ALGORITHM_MAX_ITERATIONS = register(Option.create("algorithm.iterations", 10));

	/**
	 * PageRank reset probability defaults to 0.15.
	 */
	public static final Option<Double> PAGERANK_RESET_PROBABILITY = register(Option.create("algorithm.pagerank.reset.probability", 0.15));

	/**
	 * No tolerance by default; the Double cast only types the null.
	 */
	public static final Option<Double> PAGERANK_TOLERANCE = register(Option.create("algorithm.pagerank.tolerance", (Double) null));

	/**
	 * A fixed path under /tmp is the default checkpoint directory.
	 */
	public static final Option<String> CHECKPOINT_DIR = register(Option.create("algorithm.checkpoint.dir", "/tmp/drasator-spark-checkpoints"));

	/**
	 * Whether the edges of the graph keep their property names.
	 */
	public static final Option<Boolean> KEEP_EDGE_NAMES = register(Option.create("algorithm.keep.edge.names", false));

	/**
	 * The property each result is written with; tag:drasator:api: and the algorithm name if unset.
	 */
	public static final Option<String> OUTPUT_PROPERTY = register(Option.create("output.property"));

	public static final Option<String> OUTPUT_GRAPH = register(Option.create("output.graph"));

	/**
	 * Shows the results instead of writing them.
	 */
	public static final Option<Boolean> OUTPUT_DRYRUN = register(Option.create("output.dryrun", false));

	/**
	 * Writes all results in one transaction.
	 */
	public static final Option<Boolean> OUTPUT_SINGLE_TX = register(Option.create("output.single.tx", false));

	// entity resolution

	public static final Option<String> ER_SELECT_QUERY = register(Option.create(EntityResolutionConstants.OPTION_ER_QUERY));

	/**
	 * The key comes from EntityResolutionConstants, as for every option in this group.
	 */
	public static final Option<String> ER_DATABASE_NAME = register(Option.create(EntityResolutionConstants.OPTION_ER_DATABASE));

	public static final Option<String> ER_TARGET_NG_IRI = register(Option.create(EntityResolutionConstants.ER_TARGET_NAMED_GRAPH));

	public static final Option<String> ER_IRI_FIELD_NAME = register(Option.create(EntityResolutionConstants.OPTION_ER_IRI_FIELD_NAME));

	/**
	 * The default edge label is also a constant of EntityResolutionConstants.
	 */
	public static final Option<String> ER_EDGE_LABEL = register(Option.create(EntityResolutionConstants.OPTION_ER_EDGE,
	                                                                          EntityResolutionConstants.ER_DRASATOR_HAS_ENTITY_MATCH));

	/**
	 * Scores are left out unless this is set.
	 */
	public static final Option<Boolean> ER_INCLUDE_SCORE = register(Option.create(EntityResolutionConstants.OPTION_ER_INCLUDE_SCORE, false));

	/**
	 * The similarity threshold defaults to 0.7.
	 */
	public static final Option<Double> ER_SIMILARITY_THRESHOLD = register(Option.create(EntityResolutionConstants.OPTION_ER_THRESHOLD, 0.7));

	/**
	 * No default repartition count; the cast types the null.
	 */
	public static final Option<Integer> ER_DATASET_REPARTITION = register(Option.create(EntityResolutionConstants.OPTION_ER_DATASET_REPARTITION, (Integer) null));

	public static final Option<String> ER_RUN_ID = register(Option.create(EntityResolutionConstants.ER_RUN_ID));

	/**
	 * Set on the writes of entity resolution: the rows are match pairs (or the run's metadata),
	 * not mapped rows.
	 */
	public static final Option<String> ER_WRITE = register(Option.create(EntityResolutionConstants.ER_OUTPUT_WRITER));

	/**
	 * The throw blocks instantiation even through reflection; the class holds only constants.
	 */
	private Options() {
		throw new AssertionError();
	}

	/**
	 * Called once per constant during static initialization. The map is keyed by getName(), so a
	 * second option with the same name would replace the first in the map while both fields still
	 * exist. Returning the argument lets each field be declared and registered in one expression.
	 */
	private static <T> Option<T> register(final Option<T> theOption) {
		OPTIONS.put(theOption.getName(), theOption);
		return theOption;
	}

	/**
	 * @return the option of the given name, or null if there is none
	 */
	public static Option<?> get(final String theName) {
		// An exact, case-sensitive match on the full key; a TreeMap with natural ordering throws
		// NullPointerException for a null name instead of returning null.
		return OPTIONS.get(theName);
	}
}
