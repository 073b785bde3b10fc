/*
 * Maps one Spark setting, the JSON key spark.speculation, to a boolean; the dot is part of the key
 * name, not a nested path.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkConf implements Serializable {
    /**
     * Reads as false when the key is absent, and is always written out because a primitive is
     * never null.
     */
    private boolean sparkSpeculation;

    @JsonProperty("spark.speculation")
    public boolean getSparkSpeculation() {
        return sparkSpeculation;
    }

    @JsonProperty("spark.speculation")
    public void setSparkSpeculation(boolean value) {
        this.sparkSpeculation = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SparkConf)) return false;
        SparkConf otherSparkConf = (SparkConf) other;
        return getSparkSpeculation() == otherSparkConf.getSparkSpeculation();
    }

    @Override
    public int hashCode() {
        // The hash is 1 or 0, matching the single flag equals compares.
        return getSparkSpeculation() ? 1 : 0;
    }

    @Override
    public String toString() {
        return "SparkConf{" + "sparkSpeculation=" + sparkSpeculation + '}';
    }
}
