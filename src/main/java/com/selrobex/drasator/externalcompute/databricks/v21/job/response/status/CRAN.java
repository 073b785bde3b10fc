/*
 * Jackson-mapped package coordinate with an optional repo, compared field by field where null
 * equals only null.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CRAN implements Serializable {
    /**
     * Bound to the JSON key package, which is a Java reserved word, so the field and its accessors
     * carry different names.
     */
    private String cranPackage;
    private String repo;

    @JsonProperty("package")
    public String getCRANPackage() {
        return cranPackage;
    }
    @JsonProperty("package")
    public void setCRANPackage(String value) {
        this.cranPackage = value;
    }

    @JsonProperty("repo")
    public String getRepo() {
        return repo;
    }
    @JsonProperty("repo")
    public void setRepo(String value) {
        this.repo = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof CRAN))
            return false;

        final CRAN otherCRAN = (CRAN) other;

        // Objects.equals on the field gives the same null-aware result as the getter-based check
        // used for repo below.
        if (!Objects.equals(cranPackage, otherCRAN.cranPackage)) {
            return false;
        }
        return getRepo() != null ? getRepo().equals(otherCRAN.getRepo()) : otherCRAN.getRepo() == null;
    }

    @Override
    public int hashCode() {
        // A null package or repo adds 0, so an instance with both fields null hashes to 0.
        int result = cranPackage != null ? cranPackage.hashCode() : 0;
        result = 31 * result + (getRepo() != null ? getRepo().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CRAN{" +
                "cranPackage='" + cranPackage + '\'' +
                ", repo='" + repo + '\'' +
                '}';
    }
}
