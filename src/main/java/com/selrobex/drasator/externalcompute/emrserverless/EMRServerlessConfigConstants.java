/*
 * Keys looked up in a cluster's compute properties; validation requires the application id and
 * role ARN keys, while the endpoint and execution time are optional.
 */
package com.selrobex.drasator.externalcompute.emrserverless;

public class EMRServerlessConfigConstants {
    public static final String APPLICATION_ID = "drasator.external.emr-serverless.application.id";
    public static final String EXECUTION_ROLE_ARN = "drasator.external.emr-serverless.execution.role.arn";
    /**
     * The service endpoint (http[s]://host[:port]), when not the region's own.
     */
    public static final String ENDPOINT = "drasator.external.emr-serverless.endpoint";
    /**
     * Read as an Integer object, defaulting to 60 when absent.
     */
    public static final String EXECUTION_TIME_IN_MIN = "drasator.external.emr-serverless.execution.time";
    /**
     * Both keys begin with spark., so when set they are also copied into the Spark properties.
     */
    public static final String EXECUTOR_JAVA_ENV = "spark.executorEnv.JAVA_HOME";
    public static final String DRIVER_JAVA_ENV="spark.emr-serverless.driverEnv.JAVA_HOME";
}
