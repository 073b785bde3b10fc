/*
 * Collects the python_named_params object of a run into one map, filled key by key through the
 * any-setter as Jackson reads it and written back as one object's keys through the any-getter;
 * equality, hash and text depend on the map alone.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The python_named_params a run was started with, read from the keys of one JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PythonNamedParams implements Serializable {
    /**
     * LinkedHashMap keeps the JSON's key order and is itself serializable, so the class stays
     * serializable; the getter returns this live map.
     */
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
        if (!(theOther instanceof PythonNamedParams)) {
            return false;
        }
        final PythonNamedParams aOther = (PythonNamedParams) theOther;
        return Objects.equals(parameters, aOther.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters);
    }

    @Override
    public String toString() {
        return "PythonNamedParams{parameters=" + parameters + '}';
    }
}
