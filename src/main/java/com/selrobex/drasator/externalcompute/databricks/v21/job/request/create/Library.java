package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The library part of the {@code Job.create} request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Library {
    /**
     * jar Attribute in the {@code Library} part of Databricks API.
     * Run time parameter in JSON request
     */
    private String jar;

    /**
     * Instantiates a new Databricks Job {@code Library}.
     */
    public Library() {
    }

    /**
     * @return the   jar of the library
     */
    @JsonProperty("jar")
    public String getJar() {
        // A null jar omits "jar", and with no other field this class then serializes as an empty
        // object {}.
        return jar;
    }

    /**
     * @param jar New jar in the JSON of {@code Job.create} API jar information.
     */
    @JsonProperty("jar")
    public void setJar(final String jar) {
        this.jar = jar;
    }



    /**
     * Two objects are equal if the jar is same.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Library)) {
            return false;
        }
        final Library otherLibrary = (Library) other;

        // Only the jar decides equality, so two libraries with null jars are equal.
        return this.getJar() != null
               ? this.getJar().equals(otherLibrary.getJar())
               : otherLibrary.getJar() == null;
    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on the jar.
     */
    @Override
    public int hashCode() {
        // This is the jar's String hash, or 0 when null, matching equals.
        return this.getJar() != null
               ? this.getJar().hashCode() : 0;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of Library instance.
     */
    @Override
    public String toString() {
        return "Library{"
                + "jar='" + this.jar
                + '\''
                + '}';
    }
}
