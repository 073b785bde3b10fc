/*
 * Wraps the one destination string of a location, read from and written to the JSON key
 * destination; under NON_NULL an unset destination is left out, so the object is then written as
 * {}.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A DBFS (or workspace file) location of a cluster spec, such as an init script.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Dbfs implements Serializable {
    private String destination;

    @JsonProperty("destination")
    public String getDestination() {
        return destination;
    }

    @JsonProperty("destination")
    public void setDestination(String value) {
        this.destination = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof Dbfs)) {
            return false;
        }
        final Dbfs aOther = (Dbfs) theOther;
        // Null-aware: two instances without a destination are equal and, through Objects.hash,
        // also get the same hash.
        return Objects.equals(destination, aOther.destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destination);
    }

    @Override
    public String toString() {
        return "Dbfs{destination=" + destination + '}';
    }
}
