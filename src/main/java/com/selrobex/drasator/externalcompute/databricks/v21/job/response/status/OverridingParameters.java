/*
 * Groups the optional per-run parameter sets that Jackson maps from the snake_case keys
 * jar_params, notebook_params, python_params, spark_submit_params, python_named_params and
 * pipeline_params. Every field can be null, and NON_NULL keeps any unset group out of serialized
 * JSON. equals and hashCode cover the same six fields. So two instances with matching groups,
 * including matching nulls, behave as the same key in hash-based maps and sets.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OverridingParameters implements Serializable {
    /**
     * The three List fields hold positional arguments. List.equals compares them element by
     * element in order, so the same strings in a different order make two objects unequal.
     */
    private List<String> jarParams;
    private NotebookParams notebookParams;
    private List<String> pythonParams;
    private List<String> sparkSubmitParams;
    private PythonNamedParams pythonNamedParams;
    private PipelineParams pipelineParams;

    @JsonProperty("jar_params")
    public List<String> getJarParams() {
        return jarParams;
    }

    @JsonProperty("jar_params")
    public void setJarParams(List<String> value) {
        this.jarParams = value;
    }

    @JsonProperty("notebook_params")
    public NotebookParams getNotebookParams() {
        return notebookParams;
    }

    @JsonProperty("notebook_params")
    public void setNotebookParams(NotebookParams value) {
        this.notebookParams = value;
    }

    @JsonProperty("python_params")
    public List<String> getPythonParams() {
        return pythonParams;
    }

    @JsonProperty("python_params")
    public void setPythonParams(List<String> value) {
        this.pythonParams = value;
    }

    @JsonProperty("spark_submit_params")
    public List<String> getSparkSubmitParams() {
        return sparkSubmitParams;
    }

    @JsonProperty("spark_submit_params")
    public void setSparkSubmitParams(List<String> value) {
        this.sparkSubmitParams = value;
    }

    @JsonProperty("python_named_params")
    public PythonNamedParams getPythonNamedParams() {
        return pythonNamedParams;
    }

    @JsonProperty("python_named_params")
    public void setPythonNamedParams(PythonNamedParams value) {
        this.pythonNamedParams = value;
    }

    @JsonProperty("pipeline_params")
    public PipelineParams getPipelineParams() {
        return pipelineParams;
    }

    @JsonProperty("pipeline_params")
    public void setPipelineParams(PipelineParams value) {
        this.pipelineParams = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // Because the check uses instanceof rather than getClass, an instance of a subclass can
        // compare equal when all six fields match.
        if (!(other instanceof OverridingParameters))
            return false;
        OverridingParameters otherOverridingParameters = (OverridingParameters) other;
        // Each check returns false at the first field that differs. A null field matches only a
        // null field in the other object, and a non-null field defers to that field type's own
        // equals.
        if (this.getJarParams() != null ? !this.getJarParams().equals(otherOverridingParameters.getJarParams()) : otherOverridingParameters.getJarParams() != null)
            return false;
        if (this.getNotebookParams() != null ? !this.getNotebookParams().equals(otherOverridingParameters.getNotebookParams()) : otherOverridingParameters.getNotebookParams() != null)
            return false;
        if (this.getPythonParams() != null ? !this.getPythonParams().equals(otherOverridingParameters.getPythonParams()) : otherOverridingParameters.getPythonParams() != null)
            return false;
        if (this.getSparkSubmitParams() != null ? !this.getSparkSubmitParams().equals(otherOverridingParameters.getSparkSubmitParams()) : otherOverridingParameters.getSparkSubmitParams() != null)
            return false;
        if (this.getPythonNamedParams() != null ? !this.getPythonNamedParams().equals(otherOverridingParameters.getPythonNamedParams()) : otherOverridingParameters.getPythonNamedParams() != null)
            return false;
        // Reaching the last field means the first five matched, so this comparison alone decides
        // the result.
        return this.getPipelineParams() != null ? this.getPipelineParams().equals(otherOverridingParameters.getPipelineParams()) : otherOverridingParameters.getPipelineParams() == null ? true : false;
    }

    @Override
    public int hashCode() {
        // Combines the six field hashes in declaration order with multiplier 31, counting null as
        // 0. All-null gives 0, and a lone jarParams hash h with the rest null gives h * 31^5 = h *
        // 28629151, which wraps on int overflow.
        int result = this.getJarParams() != null ? this.getJarParams().hashCode() : 0;
        result = 31 * result + (this.getNotebookParams() != null ? this.getNotebookParams().hashCode() : 0);
        result = 31 * result + (this.getPythonParams() != null ? this.getPythonParams().hashCode() : 0);
        result = 31 * result + (this.getSparkSubmitParams() != null ? this.getSparkSubmitParams().hashCode() : 0);
        result = 31 * result + (this.getPythonNamedParams() != null ? this.getPythonNamedParams().hashCode() : 0);
        result = 31 * result + (this.getPipelineParams() != null ? this.getPipelineParams().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists and nested objects are rendered through their own toString, and a null field
        // prints as null.
        return "OverridingParameters{" +
                "jarParams=" + jarParams +
                ", notebookParams=" + notebookParams +
                ", pythonParams=" + pythonParams +
                ", sparkSubmitParams=" + sparkSubmitParams +
                ", pythonNamedParams=" + pythonNamedParams +
                ", pipelineParams=" + pipelineParams +
                '}';
    }
}
