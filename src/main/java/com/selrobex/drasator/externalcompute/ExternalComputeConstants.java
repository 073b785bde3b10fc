/*
 * Holds the string keys under which external compute settings, query hints, JDBC options and CSV
 * options are looked up, plus a few fixed values such as a release folder path, a storage protocol
 * prefix and the connector jar name.
 */
package com.selrobex.drasator.externalcompute;

/**
 * This class defines common keys which are used across the code base of External Compute
 */
public class ExternalComputeConstants {

    // Spark ec2 configuration
    public static final String NAME = "external.compute";
    /**
     * This is a fixed path, not a key, and its trailing slash lets a file name be appended
     * directly.
     */
    public static final String EXTERNAL_COMPUTE_JAR_FILE_RELEASED_PATH = "/drasator-spark/";
    public static final String EXTERNAL_COMPUTE_PLATFORM = "drasator.external.compute.platform";
    public static final String EXTERNAL_COMPUTE_HOST_NAME = "external.compute.host.name";

    // Hints
    public static final String EXTERNAL_COMPUTE_NAME_HINT = "external.compute.name";
    public static final String EXTERNAL_COMPUTE_PROPS_HINT = "external.compute.props";
    public static final String EXTERNAL_COMPUTE_PARTITION_COLUMN_HINT = "external.compute.partition.column";
    public static final String EXTERNAL_COMPUTE_CACHE_TARGET_HINT = "external.compute.cache.target";

    public static final String EXTERNAL_COMPUTE_JAR_FILE_S3_REFER_PROTOCOL = "s3:/";
    public static final String EXTERNAL_COMPUTE_SPARK_LOADER_JAR_NAME = "drasator-spark-connector-3.2.0.jar";

    // JDBC Data source config keys
    public static final String JDBC_DRIVER = "jdbc.driver";
    public static final String JDBC_URL = "jdbc.url";
    public static final String JDBC_USERNAME = "jdbc.username";

    /**
     * jdbc.user is a separate key from jdbc.username, so a lookup by one never sees a value stored
     * under the other.
     */
    public static final String JDBC_USER = "jdbc.user";
    public static final String JDBC_PASSWORD = "jdbc.password";

    public static final String JDBC_FETCH_SIZE = "jdbc.fetchsize";
    /**
     * These keys keep camel-case suffixes such as partitionColumn, and string keys match case
     * exactly, so lookups must use the same casing.
     */
    public static final String JDBC_PARTITION_COLUMN = "jdbc.partitionColumn";
    public static final String JDBC_NUMBER_OF_PARTITION = "jdbc.numPartitions";
    public static final String JDBC_LOWER_BOUND = "jdbc.lowerBound";
    public static final String JDBC_UPPER_BOUND = "jdbc.upperBound";

    // CSV Data source config keys
    public final static String CSV_LOCATION = "csv.location";
    public final static String CSV_SEPARATOR = "csv.separator";
    public final static String CSV_QUOTE = "csv.quote";
    public final static String CSV_ESCAPE = "csv.escape";

    public final static String SPARK_REPARTITION = "spark.dataset.repartition";


}
