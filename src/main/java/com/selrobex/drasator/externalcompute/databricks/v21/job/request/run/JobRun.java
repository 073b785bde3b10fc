/*
 * JobRun is a Jackson-mapped request body that holds a job id, an idempotency token and optional
 * parameter groups for a run. Each getter and setter pair shares one snake_case JSON name, so
 * writing and reading JSON use the same keys. The class-level NON_NULL rule drops every null field
 * from the output. The primitive job id is never null, so it is always written. equals and
 * hashCode both cover all eight fields in declaration order, so two instances that compare equal
 * also hash alike.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;


@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobRun implements Serializable {
    /**
     * Primitive long, so it defaults to 0 when it is never set or when the key is absent from the
     * JSON. NON_NULL never drops it, so an unset id is written as job_id 0.
     */
    private long jobID;
    /**
     * Jackson writes a UUID as its standard hyphenated string and reads it back from that form.
     * The key is left out of the JSON while this is null.
     */
    private UUID idempotencyToken;
    private List<String> jarParams;
    private NotebookParams notebookParams;
    private List<String> pythonParams;
    private List<String> sparkSubmitParams;
    private PythonNamedParams pythonNamedParams;
    private PipelineParams pipelineParams;

    @JsonProperty("job_id")
    public long getJobID() {
        return jobID;
    }
    @JsonProperty("job_id")
    public void setJobID(long value) {
        this.jobID = value;
    }

    @JsonProperty("idempotency_token")
    public UUID getIdempotencyToken() {
        return idempotencyToken;
    }
    @JsonProperty("idempotency_token")
    public void setIdempotencyToken(UUID value) {
        this.idempotencyToken = value;
    }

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

    /**
     * Checks the fields in declaration order and returns false at the first mismatch. The nested
     * parameter objects are compared with their own equals, and a null field matches only another
     * null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof JobRun))
            return false;

        JobRun otherJobRun = (JobRun) other;

        // jobID is a primitive, so plain != compares the values and no null check is needed.
        if (getJobID() != otherJobRun.getJobID()) {
            return false;
        }
        if (getIdempotencyToken() != null ? !getIdempotencyToken().equals(otherJobRun.getIdempotencyToken()) : otherJobRun.getIdempotencyToken() != null) {
            return false;
        }
        // Parameter lists compare with List.equals, which matches equal elements in the same
        // order. So ["a","b"] does not equal ["b","a"] or ["a","a","b"]. A null list equals only
        // another null list.
        if (getJarParams() != null ? !getJarParams().equals(otherJobRun.getJarParams()) : otherJobRun.getJarParams() != null) {
            return false;
        }
        if (getNotebookParams() != null ? !getNotebookParams().equals(otherJobRun.getNotebookParams()) : otherJobRun.getNotebookParams() != null) {
            return false;
        }
        if (getPythonParams() != null ? !getPythonParams().equals(otherJobRun.getPythonParams()) : otherJobRun.getPythonParams() != null) {
            return false;
        }
        if (getSparkSubmitParams() != null ? !getSparkSubmitParams().equals(otherJobRun.getSparkSubmitParams()) : otherJobRun.getSparkSubmitParams() != null) {
            return false;
        }
        if (getPythonNamedParams() != null ? !getPythonNamedParams().equals(otherJobRun.getPythonNamedParams()) : otherJobRun.getPythonNamedParams() != null) {
            return false;
        }
        return getPipelineParams() != null ? getPipelineParams().equals(otherJobRun.getPipelineParams()) : otherJobRun.getPipelineParams() == null;
    }

    /**
     * Uses the same eight fields as equals, so instances that are equal produce the same hash.
     * Each step multiplies the running value by 31 before it adds the next field's hash, and a
     * null field adds 0.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, as Long.hashCode
        // does. For 4294967297 (2^32 + 1) both halves are 1, so they cancel and the result is 0,
        // the same as for id 0.
        int result = (int) (getJobID() ^ (getJobID() >>> 32));
        result = 31 * result + (getIdempotencyToken() != null ? getIdempotencyToken().hashCode() : 0);
        result = 31 * result + (getJarParams() != null ? getJarParams().hashCode() : 0);
        result = 31 * result + (getNotebookParams() != null ? getNotebookParams().hashCode() : 0);
        result = 31 * result + (getPythonParams() != null ? getPythonParams().hashCode() : 0);
        result = 31 * result + (getSparkSubmitParams() != null ? getSparkSubmitParams().hashCode() : 0);
        result = 31 * result + (getPythonNamedParams() != null ? getPythonNamedParams().hashCode() : 0);
        result = 31 * result + (getPipelineParams() != null ? getPipelineParams().hashCode() : 0);
        return result;
    }

    /**
     * Reads the fields directly, so nested objects and lists appear in their own toString forms
     * and null fields print as null.
     */
    @Override
    public String toString() {
        return "JobRun{" +
                "jobID=" + jobID +
                ", idempotencyToken=" + idempotencyToken +
                ", jarParams=" + jarParams +
                ", notebookParams=" + notebookParams +
                ", pythonParams=" + pythonParams +
                ", sparkSubmitParams=" + sparkSubmitParams +
                ", pythonNamedParams=" + pythonNamedParams +
                ", pipelineParams=" + pipelineParams +
                '}';
    }
}
