/*
 * Binds the reply of a job run start to three strings, each read from the JSON key of its name
 * through the annotated setter; a key the reply lacks stays null and is left out when the object
 * is written again.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The reply of the EMR Serverless StartJobRun call: the application, the id of the new run and
 * its ARN. It is kept in the run's properties to poll and cancel the run.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StartJobRunResponse implements Serializable {
    private String applicationId;
    /**
     * Null if the reply had none, so code that reads it back must check before using it.
     */
    private String jobRunId;
    private String arn;

    @JsonProperty("applicationId")
    public String getApplicationId() {
        return applicationId;
    }

    @JsonProperty("applicationId")
    public void setApplicationId(String value) {
        this.applicationId = value;
    }

    @JsonProperty("jobRunId")
    public String getJobRunId() {
        return jobRunId;
    }

    @JsonProperty("jobRunId")
    public void setJobRunId(String value) {
        this.jobRunId = value;
    }

    @JsonProperty("arn")
    public String getArn() {
        return arn;
    }

    @JsonProperty("arn")
    public void setArn(String value) {
        this.arn = value;
    }
}
