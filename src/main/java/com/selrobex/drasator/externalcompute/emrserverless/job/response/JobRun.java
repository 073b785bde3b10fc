/*
 * Binds the jobRun object of a GetJobRun reply to a bean: each field maps to the JSON key of its
 * own name through the annotated getter and setter, and the nested state, configuration overrides
 * and billed resource utilization are read into their own types. Every field is a reference type,
 * so a key the reply leaves out stays null and, under NON_NULL, is left out again when written.
 * With no equals or hashCode, instances compare by identity.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * The job run of a GetJobRun reply: its ids, name, state and the details of that state, when it
 * was made and changed, and how it was configured.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobRun implements Serializable {
    private String applicationId;
    private String jobRunId;
    private String name;
    private String arn;
    private String createdBy;
    /**
     * A Double, so any fractional part of the number in the reply is kept; null when the reply has
     * no createdAt.
     */
    private Double createdAt;
    /**
     * Same form as createdAt; check both for null before comparing them, since unboxing a null
     * throws NullPointerException.
     */
    private Double updatedAt;
    private String executionRole;
    /**
     * Read from the state string into JobState; null when the reply has no state.
     */
    private JobState state;
    /**
     * Free text that comes with the state, kept as the reply gives it; null when absent.
     */
    private String stateDetails;
    private String releaseLabel;
    /**
     * Held as one nested object; null when the reply carries none.
     */
    private ConfigurationOverrides configurationOverrides;
    /**
     * Tags as a plain map; null, not empty, when the reply has no tags, so callers must check
     * before iterating.
     */
    private Map<String, String> tags;
    /**
     * A Long, so an absent duration stays null instead of reading as 0.
     */
    private Long totalExecutionDurationSeconds;
    /**
     * Read into its own type; null when the reply carries none.
     */
    private BilledResourceUtilization billedResourceUtilization;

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

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String value) {
        this.name = value;
    }

    @JsonProperty("arn")
    public String getArn() {
        return arn;
    }

    @JsonProperty("arn")
    public void setArn(String value) {
        this.arn = value;
    }

    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("createdBy")
    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    @JsonProperty("createdAt")
    public Double getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("createdAt")
    public void setCreatedAt(Double value) {
        this.createdAt = value;
    }

    @JsonProperty("updatedAt")
    public Double getUpdatedAt() {
        return updatedAt;
    }

    @JsonProperty("updatedAt")
    public void setUpdatedAt(Double value) {
        this.updatedAt = value;
    }

    @JsonProperty("executionRole")
    public String getExecutionRole() {
        return executionRole;
    }

    @JsonProperty("executionRole")
    public void setExecutionRole(String value) {
        this.executionRole = value;
    }

    @JsonProperty("state")
    public JobState getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(JobState value) {
        this.state = value;
    }

    @JsonProperty("stateDetails")
    public String getStateDetails() {
        return stateDetails;
    }

    @JsonProperty("stateDetails")
    public void setStateDetails(String value) {
        this.stateDetails = value;
    }

    @JsonProperty("releaseLabel")
    public String getReleaseLabel() {
        return releaseLabel;
    }

    @JsonProperty("releaseLabel")
    public void setReleaseLabel(String value) {
        this.releaseLabel = value;
    }

    @JsonProperty("configurationOverrides")
    public ConfigurationOverrides getConfigurationOverrides() {
        return configurationOverrides;
    }

    @JsonProperty("configurationOverrides")
    public void setConfigurationOverrides(ConfigurationOverrides value) {
        this.configurationOverrides = value;
    }

    @JsonProperty("tags")
    public Map<String, String> getTags() {
        return tags;
    }

    @JsonProperty("tags")
    public void setTags(Map<String, String> value) {
        this.tags = value;
    }

    @JsonProperty("totalExecutionDurationSeconds")
    public Long getTotalExecutionDurationSeconds() {
        return totalExecutionDurationSeconds;
    }

    @JsonProperty("totalExecutionDurationSeconds")
    public void setTotalExecutionDurationSeconds(Long value) {
        this.totalExecutionDurationSeconds = value;
    }

    @JsonProperty("billedResourceUtilization")
    public BilledResourceUtilization getBilledResourceUtilization() {
        return billedResourceUtilization;
    }

    @JsonProperty("billedResourceUtilization")
    public void setBilledResourceUtilization(BilledResourceUtilization value) {
        this.billedResourceUtilization = value;
    }
}
