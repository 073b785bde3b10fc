package com.selrobex.drasator.externalcompute.emrserverless;

public class EMRServerlessConfigConstants {
    public static final String APPLICATION_ID = "drasator.external.emr-serverless.application.id";
    public static final String EXECUTION_ROLE_ARN = "drasator.external.emr-serverless.execution.role.arn";
    /**
     * Value must be stored as an Integer object, because it is cast rather than parsed.
     */
    public static final String EXECUTION_TIME_IN_MIN = "drasator.external.emr-serverless.execution.time";
    /**
     * Both JAVA_HOME keys start with "spark.", so they are passed through with the other Spark
     * properties.
     */
    public static final String EXECUTOR_JAVA_ENV = "spark.executorEnv.JAVA_HOME";
    public static final String DRIVER_JAVA_ENV="spark.emr-serverless.driverEnv.JAVA_HOME";
}
