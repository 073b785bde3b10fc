/*
 * Reads a compute Properties object once, at construction, into typed fields, so later changes to
 * the source are not seen. Absent keys leave fields null, except the execution timeout and Spark
 * jar path, which have defaults. No checks happen here, so callers rely on an earlier validation
 * of the required keys. The Spark properties object is the one exception to the snapshot being
 * fixed, since its getter hands out the live field.
 */
package com.selrobex.drasator.externalcompute.emrserverless;

import java.util.Properties;

/**
 * EMR Serverless specific properties
 */
public class EMRServerlessProperties {
    private final String region;

    private final String accessKey;

    private final String secretKey;

    private final String sessionToken;

    private final String applicationId;

    private final String executionRoleArn;

    private final Integer executionTimeoutMinutes;

    /**
     * Returned directly by getSparkProperties, so changes made through the getter alter this
     * snapshot.
     */
    private final Properties sparkProperties = new Properties();

    private final String sparkJarFilePath;

    private final String accountId;

    public EMRServerlessProperties(Properties computeProperties) {
        this.region = (String)computeProperties.get("drasator.external.aws.region");
        // Not checked by the job manager's validation, so it may be null.
        this.accountId = (String)computeProperties.get("drasator.external.aws.account.id");
        this.accessKey = (String)computeProperties.get("drasator.external.aws.access.key");
        this.secretKey= (String)computeProperties.get("drasator.external.aws.secret.key");
        this.sessionToken = (String)computeProperties.get("drasator.external.aws.session.token");
        this.applicationId = (String)computeProperties.get(EMRServerlessConfigConstants.APPLICATION_ID);
        this.executionRoleArn = (String)computeProperties.get(EMRServerlessConfigConstants.EXECUTION_ROLE_ARN);
        // getOrDefault sees only direct entries, and a present value must be an Integer object: a
        // value stored as the string "60" fails the cast.
        this.executionTimeoutMinutes = (Integer)computeProperties.getOrDefault(EMRServerlessConfigConstants.EXECUTION_TIME_IN_MIN, 60);

        // Copies every entry whose key starts with spark., such as the JAVA_HOME keys in
        // EMRServerlessConfigConstants; each key must be a String for the cast, and entries held
        // only in the Properties' defaults are skipped.
        computeProperties.entrySet().stream()
                .filter(entry -> ((String)entry.getKey()).startsWith("spark."))
                .forEach(
                entry -> {
                    sparkProperties.put(entry.getKey(), entry.getValue());
                }
        );

        // Unlike the lookups above, getProperty also consults the Properties' defaults, and it
        // falls back to a fixed S3 jar path when the key is absent.
        sparkJarFilePath = computeProperties.getProperty("drasator.external.jar.path", "s3://example-spark-artifacts/spark-connector-3.2.0.jar");
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRegion() {
        return region;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getExecutionRoleArn() {
        return executionRoleArn;
    }

    public Integer getExecutionTimeoutMinutes() {
        return executionTimeoutMinutes;
    }

    public Properties getSparkProperties() {
        return sparkProperties;
    }

    public String getSparkJarFilePath() {
        return sparkJarFilePath;
    }
}
