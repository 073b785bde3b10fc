package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The task dependency part of the {@code Job.create} request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DependsOn {
    /**
     * taskKey Attribute in the DependsOn part of Databricks API.
     * Run time parameter in JSON request
     */
    private String taskKey;

    /**
     * Instantiates a new DependsOn.
     */
    public DependsOn() {
    }

    /**
     * @return the   result of the taskKey in the job create.
     */
    @JsonProperty("task_key")
    public String getTaskKey() {
        // A null key omits "task_key" from the JSON under NON_NULL inclusion.
        return this.taskKey;
    }

    /**
     * @param taskKey key of the task this task depends on.
     */
    @JsonProperty("task_key")
    public void setTaskKey(final String taskKey) {
        this.taskKey = taskKey;
    }

    /**
     * Two objects are equal if the getTaskKey is same.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DependsOn)) {
            return false;
        }
        final DependsOn otherDependsOn = (DependsOn) other;
        // Two instances with null keys are equal, and both hash to 0.
        return this.getTaskKey() != null ? this.getTaskKey().equals(otherDependsOn.getTaskKey()) : otherDependsOn.getTaskKey() == null;

    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on the task key.
     */
    @Override
    public int hashCode() {
        // This is the key's own String hash, so it stays in step with equals, which also uses only
        // the key.
        return this.getTaskKey() != null
                ? this.getTaskKey().hashCode() : 0;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of DependsOn instance.
     */
    @Override
    public String toString() {
        return "DependsOn{"
                + "taskKey='" + this.taskKey + '\''
                + '}';
    }
}
