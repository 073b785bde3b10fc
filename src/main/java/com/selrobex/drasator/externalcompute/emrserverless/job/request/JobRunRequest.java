/*
 * Carries the fields of a job run request as a bean that Jackson writes under the camelCase key of
 * each getter. Every field is a reference type, so each one not set stays null and is left out of
 * the body under NON_NULL; with no equals or hashCode, two requests compare by identity.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The body of the EMR Serverless StartJobRun call: the run's name, an idempotency token, the
 * role the job runs as, its Spark driver and a time limit.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobRunRequest implements Serializable {
    private String name;
    /**
     * Sent exactly as set; nothing here makes or checks a token.
     */
    private String clientToken;
    private String executionRoleArn;
    private JobDriver jobDriver;
    /**
     * An Integer rather than an int, so an unset limit is left out of the body instead of being
     * sent as 0.
     */
    private Integer executionTimeoutMinutes;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String value) {
        this.name = value;
    }

    @JsonProperty("clientToken")
    public String getClientToken() {
        return clientToken;
    }

    @JsonProperty("clientToken")
    public void setClientToken(String value) {
        this.clientToken = value;
    }

    @JsonProperty("executionRoleArn")
    public String getExecutionRoleArn() {
        return executionRoleArn;
    }

    @JsonProperty("executionRoleArn")
    public void setExecutionRoleArn(String value) {
        this.executionRoleArn = value;
    }

    @JsonProperty("jobDriver")
    public JobDriver getJobDriver() {
        return jobDriver;
    }

    @JsonProperty("jobDriver")
    public void setJobDriver(JobDriver value) {
        this.jobDriver = value;
    }

    @JsonProperty("executionTimeoutMinutes")
    public Integer getExecutionTimeoutMinutes() {
        return executionTimeoutMinutes;
    }

    @JsonProperty("executionTimeoutMinutes")
    public void setExecutionTimeoutMinutes(Integer value) {
        this.executionTimeoutMinutes = value;
    }
}
