package com.selrobex.drasator.externalcompute;

/**
 * This Constants class which stores job parameter keys which
 * are used during the creation of the external compute job run.
 *
 * These job parameters are lower case.
 */
public class JobConstants {

    /**
     * These are parameter keys and must stay lower case. The main class names are fully qualified,
     * so they change with any package move in the connector.
     */
    public static final String DRASATOR_SERVER_URL = "drasator.server";
    public static final String DRASATOR_DATABASE_NAME = "drasator.database";
    public static final String DRASATOR_USER_NAME = "drasator.username";
    public static final String DRASATOR_PASSWORD = "drasator.password";
    public static final String DRASATOR_MAPPINGS = "write.input.sms";
    public static final String DRASATOR_NAMED_GRAPH_NAME = "write.ng.iri";
    public static final String SPARK_JOB_JDBC_MAIN_CLASS_NAME = "com.drasator.spark.loader.JDBC";
    public static final String SPARK_JOB_CSV_MAIN_CLASS_NAME = "com.drasator.spark.loader.CSV";
    public static final String SPARK_JOB_SPARK_MAIN_CLASS_NAME = "com.drasator.spark.loader.Spark";
    public final static String JOB_PARAM_MAPPING_NAME = "mapping";
    /**
     * The extension includes the leading dot.
     */
    public final static String SUPPORTED_MAPPING_EXTENSION = ".sms";
    public static final String TOKEN_AUTHENTICATION = "drasator.token.authentication";
    public static final String SPARK_JOB_ER_UNSUPERVISED_MAIN_CLASS_NAME = "com.drasator.spark.entityresolution.UnsupervisedER";
}
