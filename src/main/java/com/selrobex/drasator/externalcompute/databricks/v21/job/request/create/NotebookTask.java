package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The notebook task part of the create job request in the {@code Job.create} API call.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotebookTask {

    /**
     * notebookPath for tasks description mapping
     */
    private String notebookPath;

    /**
     * Parameters for tasks.
     */
    private BaseParameters baseParameters;


    /**
     * New Instance for {@code NotebookTask} of the API call.
     */
    public NotebookTask() {
    }


    /**
     * @return the   notebook path for the {@code Job.create} API call.
     */
    @JsonProperty("notebook_path")
    public String getNotebookPath() {
        // A null path omits "notebook_path" from the JSON under NON_NULL inclusion.
        return notebookPath;
    }

    /**
     * @param notebookPath New notebook path information in the JSON request.
     */
    @JsonProperty("notebook_path")
    public void setNotebookPath(final String notebookPath) {
        this.notebookPath = notebookPath;
    }


    /**
     * @return the   base parameters value in {@code Job.create} API call.
     */
    @JsonProperty("base_parameters")
    public BaseParameters getBaseParameters() {
        // Null base parameters drop the "base_parameters" key from the request.
        return baseParameters;
    }

    /**
     * @param baseParameters new base parameters value in the request
     */
    @JsonProperty("base_parameters")
    public void setBaseParameters(final BaseParameters baseParameters) {
        this.baseParameters = baseParameters;
    }


    /**
     * Two objects are equal if the notebook path and base parameters are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NotebookTask)) {
            return false;
        }
        final NotebookTask otherNotebookTask = (NotebookTask) other;
        // The path is compared first, then the base parameters through their own equals. Two nulls
        // count as equal.
        if (this.getNotebookPath() != null ? !this.getNotebookPath().equals(otherNotebookTask.getNotebookPath()) : otherNotebookTask.getNotebookPath() != null) {
            return false;
        }
        return this.getBaseParameters() != null ? this.getBaseParameters().equals(otherNotebookTask.getBaseParameters()) : otherNotebookTask.getBaseParameters() == null;

    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on the task.
     */
    @Override
    public int hashCode() {
        // This uses the same two fields as equals, with null giving 0. Keep both methods in step
        // when adding a field.
        int result = this.getNotebookPath() != null
                ? this.getNotebookPath().hashCode() : 0;
        result = 31 * result + (this.getBaseParameters() != null
                ? this.getBaseParameters().hashCode() : 0);
        return result;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of NotebookTask instance.
     */
    @Override
    public String toString() {
        // A null path prints as notebookPath='null', indistinguishable from the literal string
        // "null".
        return "NotebookTask{"
                + "notebookPath='" + this.notebookPath
                + '\''
                + ", baseParameters=" + this.baseParameters
                + '}';
    }
}
