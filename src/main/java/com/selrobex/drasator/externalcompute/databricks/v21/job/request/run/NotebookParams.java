/*
 * Has the same shape as the task's base parameters. A LinkedHashMap is flattened by @JsonAnyGetter
 * into the keys of the notebook_params object and refilled by @JsonAnySetter on read. A name set
 * twice keeps only the later value, and keys are written in the order they were first inserted.
 * getParameters exposes the live map, and equals and hashCode go by its entries.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The notebook_params of a run-now request: notebook widget names and the values overriding
 * the task's base parameters, written as the keys of one JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotebookParams {
    private final Map<String, String> parameters = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, String> getParameters() {
        return parameters;
    }

    @JsonAnySetter
    public void setParameter(String theName, String theValue) {
        parameters.put(theName, theValue);
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof NotebookParams)) {
            return false;
        }
        final NotebookParams aOther = (NotebookParams) theOther;
        return Objects.equals(parameters, aOther.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters);
    }

    @Override
    public String toString() {
        return "NotebookParams{parameters=" + parameters + '}';
    }
}
