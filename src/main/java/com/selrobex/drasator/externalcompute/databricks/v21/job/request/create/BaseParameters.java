/*
 * Holds notebook parameters in an insertion-ordered map that Jackson flattens. @JsonAnyGetter
 * writes each entry as a key of the enclosing object, and @JsonAnySetter collects every key when
 * reading. Setting a name again replaces its value. getParameters returns the live map, so callers
 * can also add or remove entries through it. equals compares the maps.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The base_parameters of a notebook task: free notebook widget names and their values, written
 * as the keys of one JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseParameters {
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
        if (!(theOther instanceof BaseParameters)) {
            return false;
        }
        final BaseParameters aOther = (BaseParameters) theOther;
        return Objects.equals(parameters, aOther.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters);
    }

    @Override
    public String toString() {
        return "BaseParameters{parameters=" + parameters + '}';
    }
}
