/*
 * Holds the fixed strings used in Databricks requests and responses. They cover request parameter
 * names, action path segments, response field names and run status values, plus default DBFS
 * locations. The class holds constants only.
 */
package com.selrobex.drasator.externalcompute.databricks;

public class DatabricksConstants {

    /**
     * Form field names for a file upload, sent alongside the action named by
     * DATABRICKS_ACTION_FILE_UPLOAD.
     */
    public static final String DATABRICKS_PARAM_FILE_UPLOAD_DATA_PARAM = "filedata";
    public static final String DATABRICKS_PARAM_FILE_UPLOAD_PATH = "path";
    public static final String DATABRICKS_PARAM_FILE_UPLOAD_OVERWRITE = "overwrite";

    public static final String DATABRICKS_PARAM_CONTENT_UPLOAD = "data";
    public static final String DATABRICKS_PARAM_INCLUDE_HISTORY = "include_history";

    /**
     * Action segments are relative names, and some carry a slash ("runs/submit", "runs/get",
     * "runs/cancel") to reach nested run operations.
     */
    public static final String DATABRICKS_ACTION_FILE_UPLOAD = "put";
    public static final String DATABRICKS_ACTION_JOB_CREATE = "create";
    public static final String DATABRICKS_ACTION_ONE_TIME_JOB_CREATE_AND_RUN = "runs/submit";
    public static final String DATABRICKS_ACTION_JOB_RUN = "run-now";
    public static final String DATABRICKS_ACTION_GET_STATUS = "get-status";
    public static final String DATABRICKS_ACTION_GET_JOB_RUN = "runs/get";
    public static final String DATABRICKS_ACTION_JOB_CANCEL = "runs/cancel";
    public static final String DATABRICKS_ACTION_DELETE = "delete";
    public static final String DATABRICKS_ACTION_LIST = "list";

    /**
     * Keys read from response JSON: "job_id" names a defined job and "run_id" names a single run
     * of it.
     */
    public static final String DATABRICKS_RESPONSE_JOB_ID = "job_id";
    public static final String DATABRICKS_RESPONSE_RUN_ID = "run_id";
    public static final String DATABRICKS_RESPONSE_JOB_SUCCESS = "SUCCESS";
    public static final String DATABRICKS_RESPONSE_JOB_ERROR = "ERROR";

    /**
     * The jar path and the temp default path hold the same value but are separate constants, so
     * changing one leaves the other as it is.
     */
    public static final String DATABRICKS_VALUE_FOR_JAR_FILE_DBFS_UPLOAD_PATH = "/FileStore/drasator/";
    public static final String DATABRICKS_VALUE_FOR_TEMP_FILE_UPLOAD_DEFAULT_PATH = "/FileStore/drasator/";
    /**
     * Joined with an upload path, "dbfs:" + "/FileStore/drasator/" gives
     * "dbfs:/FileStore/drasator/".
     */
    public static final String DATABRICKS_VALUE_FOR_DBFS_PROTOCOL = "dbfs:";
    // Path prefix for referring to DBFS files
    public static final String DATABRICKS_VALUE_FOR_PARAM_DATA_FILE_DBFS_REFER_PATH = "/dbfs";
    public static final String DATABRICKS_JOB_RUN_ID = "databricks_job_run_id";

}
