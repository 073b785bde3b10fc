/*
 * Holds a single notebook_path string for Jackson JSON binding and gives it value equality.
 * NON_NULL leaves the key out of serialized output while the path is null.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotebookTask implements Serializable {
    private String notebookPath;

    @JsonProperty("notebook_path")
    public String getNotebookPath() {
        return notebookPath;
    }

    @JsonProperty("notebook_path")
    public void setNotebookPath(String value) {
        this.notebookPath = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof NotebookTask))
            return false;
        NotebookTask otherNotebookTask = (NotebookTask) other;
        // A non-null path defers to String.equals, and a null path matches only another null path.
        return this.getNotebookPath() != null ? this.getNotebookPath().equals(otherNotebookTask.getNotebookPath()) : otherNotebookTask.getNotebookPath() == null ? true : false;
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, which agrees with equals treating two null paths as equal.
        return this.getNotebookPath() != null ? this.getNotebookPath().hashCode() : 0;
    }

    @Override
    public String toString() {
        // The path is single-quoted, so a null path prints as 'null'.
        return "NotebookTask{" +
                "notebookPath='" + notebookPath + '\'' +
                '}';
    }
}
