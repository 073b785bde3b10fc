/*
 * Binds a Maven library object to a bean whose three fields map one to one to JSON keys of the
 * same names. A key absent from the JSON stays null and, under NON_NULL, is left out when the
 * object is written; equality, hash and text cover all three fields by value.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A Maven library of a cluster spec: its coordinates, an optional repository and the
 * dependencies to exclude.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Maven implements Serializable {
    private String coordinates;
    private String repo;
    private List<String> exclusions;

    @JsonProperty("coordinates")
    public String getCoordinates() {
        return coordinates;
    }

    @JsonProperty("coordinates")
    public void setCoordinates(String value) {
        this.coordinates = value;
    }

    @JsonProperty("repo")
    public String getRepo() {
        return repo;
    }

    @JsonProperty("repo")
    public void setRepo(String value) {
        this.repo = value;
    }

    @JsonProperty("exclusions")
    public List<String> getExclusions() {
        return exclusions;
    }

    /**
     * The list is kept as given, so later changes the caller makes to it show in this object, its
     * equality and its hash.
     */
    @JsonProperty("exclusions")
    public void setExclusions(List<String> value) {
        this.exclusions = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof Maven)) {
            return false;
        }
        final Maven aOther = (Maven) theOther;
        // A null exclusions list and an empty one are not equal, so a reply that writes [] differs
        // from one that leaves the key out.
        return Objects.equals(coordinates, aOther.coordinates) && Objects.equals(repo, aOther.repo) && Objects.equals(exclusions, aOther.exclusions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinates, repo, exclusions);
    }

    @Override
    public String toString() {
        return "Maven{coordinates=" + coordinates + ", repo=" + repo + ", exclusions=" + exclusions + '}';
    }
}
