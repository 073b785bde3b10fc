/*
 * Wraps the single job run found under the JSON key jobRun in a job status response; NON_NULL
 * drops it on serialization when it is null.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobStatusResponse implements Serializable {
    private JobRun jobRun;

    @JsonProperty("jobRun")
    public JobRun getJobRun() {
        return jobRun;
    }

    @JsonProperty("jobRun")
    public void setJobRun(JobRun jobRun) {
        this.jobRun = jobRun;
    }
}
