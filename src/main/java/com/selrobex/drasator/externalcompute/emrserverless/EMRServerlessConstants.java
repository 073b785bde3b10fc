/*
 * Key under which each run's StartJobRunResponse is stored in its properties.
 */
package com.selrobex.drasator.externalcompute.emrserverless;

public class EMRServerlessConstants {
    public static final String EMR_SERVERLESS_JOB_RESPONSE = "emr_serverless_job_response";
}
