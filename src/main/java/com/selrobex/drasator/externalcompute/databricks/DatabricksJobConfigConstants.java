/*
 * Names the keys that DatabricksProperties looks up for timeouts, retries, one-time-run mode,
 * concurrency, notification email lists and cluster selection.
 */
package com.selrobex.drasator.externalcompute.databricks;

/**
 * Property keys read by DatabricksProperties. All but the last two start with
 * "drasator.external.databricks.".
 */
public class DatabricksJobConfigConstants {

    /**
     * When these keys are absent, DatabricksProperties falls back to "86400" for both timeouts.
     */
    public static final String EC_DATABRICKS_JOB_TIME_OUT = "drasator.external.databricks.job.timeout";
    public static final String EC_DATABRICKS_TASK_TIME_OUT = "drasator.external.databricks.task.timeout";

    public static final String EC_DATABRICKS_TASK_RETRY_COUNT = "drasator.external.databricks.task.retry.count";
    public static final String EC_DATABRICKS_TASK_RETRY_INTERVAL_IN_MILLIS = "drasator.external.databricks.task.retry.interval.millis";
    public static final String EC_DATABRICKS_TASK_IS_RETRY_TIME_OUT = "drasator.external.databricks.is.retry.timeout";

    public static final String EC_DATABRICKS_JOB_IS_ONE_TIME_RUN = "drasator.external.databricks.job.is.onetime.run";

    /**
     * DatabricksProperties treats the presence of this key, not its value, as the user overriding
     * max concurrent runs.
     */
    public static final String EC_DATABRICKS_JOB_MAX_CONCURRENT_RUN = "drasator.external.databricks.job.max.concurrent.run";

    public static final String EC_DATABRICKS_JOB_EMAIL_ON_START_LIST = "drasator.external.databricks.job.on.start.email.list";
    public static final String EC_DATABRICKS_JOB_EMAIL_ON_FAILURE_LIST = "drasator.external.databricks.job.on.failure.email.list";
    public static final String EC_DATABRICKS_JOB_EMAIL_ON_SUCCESS_LIST = "drasator.external.databricks.job.on.success.email.list";

    /**
     * If both cluster keys are set, DatabricksProperties uses the job cluster key and ignores the
     * existing cluster id.
     */
    public static final String EC_DATABRICKS_EXISTING_CLUSTER_ID = "databricks.cluster.id";
    public static final String EC_DATABRICKS_JOB_CLUSTER_KEY = "databricks.job.cluster.key";


}
