/*
 * Reads Databricks job settings from a java.util.Properties once, in the constructor, and exposes
 * them through getters. The constructor parses numbers with Integer.parseInt and flags with
 * Boolean.parseBoolean, filling in defaults for keys that are absent. A present but non-numeric
 * value, including "", throws NumberFormatException and stops construction. No setters are shown,
 * so the values stay fixed once the object is built.
 */
package com.selrobex.drasator.externalcompute.databricks;

import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Tags;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DatabricksProperties {
    private final Integer jobTimeOut;
    private final Integer taskTimeOut;
    private final String sparkJarUploadPath;
    private final String mappingFileUploadPath;
    private final String sparkJarPathToUploadFrom;
    private final Integer taskRetryCount;
    private final Integer taskRetryIntervalInMillis;
    private final Boolean isRetryOnTimeOut;
    private final Boolean isOneTimeRun;
    /**
     * Stays 1 unless the concurrency key is present. isMaxCurrentOverriddenByUser records whether
     * it was replaced.
     */
    private Integer maxConcurrentRuns = 1;
    private List<Tags> databricksJobTagList;

    /**
     * Each of these lists stays null, not empty, when its key is absent.
     */
    private List<String> emailListOnJobStart;
    private List<String> emailListOnJobFail;
    private List<String> emailListOnJobSuccess;
    private Boolean isMaxCurrentOverriddenByUser = false;
    private final String databricksCluster;
    private final String sparkJarFileName;

    public DatabricksProperties(Properties theProperties) {
        // The default is used only when the key is missing. A key set to "" is passed to parseInt
        // and throws NumberFormatException.
        this.jobTimeOut =  Integer.parseInt(theProperties.getProperty(
                DatabricksJobConfigConstants.EC_DATABRICKS_JOB_TIME_OUT, "86400"));
        this.taskTimeOut =  Integer.parseInt(theProperties.getProperty(
                DatabricksJobConfigConstants.EC_DATABRICKS_TASK_TIME_OUT, "86400"));
        // The default here is an empty string, unlike the mapping upload path, which falls back to
        // "/FileStore/drasator/".
        this.sparkJarUploadPath = theProperties.getProperty("drasator.external.jar.upload.path",
                "");
        this.mappingFileUploadPath = theProperties.getProperty("drasator.external.mapping.upload.path", DatabricksConstants.DATABRICKS_VALUE_FOR_TEMP_FILE_UPLOAD_DEFAULT_PATH);
        this.taskRetryCount = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_TASK_RETRY_COUNT,
                "3"));
        this.taskRetryIntervalInMillis = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_TASK_RETRY_INTERVAL_IN_MILLIS,
                "2000"));
        // parseBoolean is true only for "true" in any case, so "TRUE" gives true while "yes" or
        // "1" gives false.
        this.isRetryOnTimeOut = Boolean.parseBoolean(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_TASK_IS_RETRY_TIME_OUT,
                "false"));

        this.isOneTimeRun = Boolean.parseBoolean(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_IS_ONE_TIME_RUN,
                "false"));
        this.sparkJarFileName = theProperties.getProperty("drasator.spark.connector.file.name",
                "drasator-spark-connector-3.2.0.jar");

        // Presence is tested with containsKey, so a user who writes the value 1 still counts as an
        // override.
        if(theProperties.containsKey(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_MAX_CONCURRENT_RUN)){

            this.maxConcurrentRuns = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_MAX_CONCURRENT_RUN,
                    "1"));
            this.isMaxCurrentOverriddenByUser = true;
        }

        if(theProperties.containsKey(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_EMAIL_ON_START_LIST)){
            // split(",") keeps surrounding spaces, so "a@x, b@y" gives "a@x" and " b@y". An empty
            // value gives a list holding one "". Arrays.asList returns a fixed-size list.
            this.emailListOnJobStart = Arrays.asList(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_EMAIL_ON_START_LIST, "")
                    .split(","));
        }
        if(theProperties.containsKey(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_EMAIL_ON_FAILURE_LIST)){
            this.emailListOnJobFail = Arrays.asList(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_EMAIL_ON_FAILURE_LIST, "")
                    .split(","));
        }

        if(theProperties.containsKey(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_EMAIL_ON_SUCCESS_LIST)){
            this.emailListOnJobSuccess = Arrays.asList(theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_EMAIL_ON_SUCCESS_LIST, "")
                    .split(","));
        }
        // The job cluster key takes priority. With neither key set, databricksCluster is null.
        if(theProperties.containsKey(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_CLUSTER_KEY)){
            this.databricksCluster = theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_JOB_CLUSTER_KEY);
        }
        else{
            this.databricksCluster = theProperties.getProperty(DatabricksJobConfigConstants.EC_DATABRICKS_EXISTING_CLUSTER_ID);

        }
        // Defaults to "", the same empty default used for the jar upload path.
        this.sparkJarPathToUploadFrom = theProperties.getProperty("drasator.external.jar.path", "");
    }

    public Integer getJobTimeOut() {
        return jobTimeOut;
    }

    public Integer getTaskTimeOut() {
        return taskTimeOut;
    }

    public String getSparkJarUploadPath() {
        return sparkJarUploadPath;
    }

    public String getMappingFileUploadPath() {
        return mappingFileUploadPath;
    }

    public Integer getTaskRetryCount() {
        return taskRetryCount;
    }

    public Integer getTaskRetryIntervalInMillis() {
        return taskRetryIntervalInMillis;
    }

    /**
     * Returns the boxed Boolean. It is never null here, because parseBoolean always yields a
     * value.
     */
    public Boolean getRetryOnTimeOut() {
        return isRetryOnTimeOut;
    }

    public Boolean getOneTimeRun() {
        return isOneTimeRun;
    }

    public Integer getMaxConcurrentRuns() {
        return maxConcurrentRuns;
    }

    public List<Tags> getDatabricksJobTagList() {
        return databricksJobTagList;
    }

    /**
     * Returns null when the start-email key was not supplied, so callers must check for null
     * before iterating.
     */
    public List<String> getEmailListOnJobStart() {
        return emailListOnJobStart;
    }

    public List<String> getEmailListOnJobFail() {
        return emailListOnJobFail;
    }

    public List<String> getEmailListOnJobSuccess() {
        return emailListOnJobSuccess;
    }

    /**
     * True only when the concurrency key existed in the Properties passed to the constructor.
     */
    public Boolean getMaxCurrentOverriddenByUser() {
        return isMaxCurrentOverriddenByUser;
    }

    public String getSparkJarPathToUploadFrom() {
        return sparkJarPathToUploadFrom;
    }

    /**
     * May be null when neither cluster key was supplied.
     */
    public String getDatabricksCluster() {
        return databricksCluster;
    }

    public String getSparkJarFileName() {
        return sparkJarFileName;
    }
}
