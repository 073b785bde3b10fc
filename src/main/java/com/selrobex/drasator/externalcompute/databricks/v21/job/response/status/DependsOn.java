/*
 * Wraps the single task_key string, and reduces equals and hashCode to that one value.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DependsOn implements Serializable {
    private String taskKey;

    @JsonProperty("task_key")
    public String getTaskKey() { return taskKey; }
    @JsonProperty("task_key")
    public void setTaskKey(String value) { this.taskKey = value; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DependsOn)) return false;

        DependsOn otherDependsOn = (DependsOn) other;
        // Two instances are equal when both keys are null or when the strings match exactly, case
        // included.
        return this.getTaskKey() != null ? this.getTaskKey().equals(otherDependsOn.getTaskKey()) : otherDependsOn.getTaskKey() == null;
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, and "x" hashes to 120, the same as the string itself.
        return this.getTaskKey() != null ? this.getTaskKey().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DependsOn{" +
                "taskKey='" + taskKey + '\'' +
                '}';
    }
}
