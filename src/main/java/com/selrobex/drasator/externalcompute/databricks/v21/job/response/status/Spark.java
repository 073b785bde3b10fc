/*
 * Gathers any JSON object of string pairs into one ordered map: Jackson calls the any-setter for
 * each key as it reads, and the any-getter writes the map back as the object's own keys. Equality,
 * hash and text depend on the map alone.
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
 * A string map of a cluster spec (spark_conf or spark_env_vars): Spark configuration keys or
 * environment variable names and their values, read from the keys of one JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Spark implements Serializable {
    /**
     * Insertion order keeps the JSON's key order; the getter hands out this live map.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, String> getValues() {
        return values;
    }

    @JsonAnySetter
    public void setValue(String theName, String theValue) {
        // A repeated key keeps its first place and takes the last value.
        values.put(theName, theValue);
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof Spark)) {
            return false;
        }
        final Spark aOther = (Spark) theOther;
        return Objects.equals(values, aOther.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return "Spark{values=" + values + '}';
    }
}
