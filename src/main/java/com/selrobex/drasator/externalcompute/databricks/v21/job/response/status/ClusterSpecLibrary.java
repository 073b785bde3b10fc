/*
 * Jackson-mapped library entry that holds up to six optional sources: jar, egg and whl as plain
 * strings, and pypi, maven and cran as nested objects. Null fields are left out of the JSON, so an
 * entry writes only the keys that were set. equals and hashCode walk all six fields in the same
 * fixed order and handle null in each, which keeps the two methods consistent.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterSpecLibrary implements Serializable {
    private String jar;
    private String egg;
    private String whl;
    /**
     * Typed as CRAN, so a pypi entry reads and writes the same package and repo keys as the cran
     * entry.
     */
    private CRAN pypi;
    private Maven maven;
    /**
     * Has the same type as pypi, so only the JSON key, cran or pypi, tells the two apart.
     */
    private CRAN cran;

    @JsonProperty("jar")
    public String getJar() {
        return jar;
    }
    @JsonProperty("jar")
    public void setJar(String value) {
        this.jar = value;
    }

    @JsonProperty("egg")
    public String getEgg() {
        return egg;
    }
    @JsonProperty("egg")
    public void setEgg(String value) {
        this.egg = value;
    }

    @JsonProperty("whl")
    public String getWhl() {
        return whl;
    }
    @JsonProperty("whl")
    public void setWhl(String value) {
        this.whl = value;
    }

    @JsonProperty("pypi")
    public CRAN getPypi() {
        return pypi;
    }
    @JsonProperty("pypi")
    public void setPypi(CRAN value) {
        this.pypi = value;
    }

    @JsonProperty("maven")
    public Maven getMaven() {
        return maven;
    }
    @JsonProperty("maven")
    public void setMaven(Maven value) {
        this.maven = value;
    }

    @JsonProperty("cran")
    public CRAN getCRAN() {
        return cran;
    }
    @JsonProperty("cran")
    public void setCRAN(CRAN value) {
        this.cran = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof ClusterSpecLibrary))
            return false;

        final ClusterSpecLibrary otherClusterSpecLibrary = (ClusterSpecLibrary) other;

        if (getJar() != null ? !getJar().equals(otherClusterSpecLibrary.getJar()) : otherClusterSpecLibrary.getJar() != null) {
            return false;
        }
        if (getEgg() != null ? !getEgg().equals(otherClusterSpecLibrary.getEgg()) : otherClusterSpecLibrary.getEgg() != null) {
            return false;
        }
        if (getWhl() != null ? !getWhl().equals(otherClusterSpecLibrary.getWhl()) : otherClusterSpecLibrary.getWhl() != null) {
            return false;
        }
        if (getPypi() != null ? !getPypi().equals(otherClusterSpecLibrary.getPypi()) : otherClusterSpecLibrary.getPypi() != null) {
            return false;
        }
        // The nested comparison depends on Maven.equals.
        if (getMaven() != null ? !getMaven().equals(otherClusterSpecLibrary.getMaven()) : otherClusterSpecLibrary.getMaven() != null) {
            return false;
        }
        // Objects.equals on the field handles null the same way as the getter-based checks above.
        return Objects.equals(cran, otherClusterSpecLibrary.cran);
    }

    @Override
    public int hashCode() {
        // Each field's position sets its weight, because the running value is multiplied by 31 at
        // every later step. Jar "x" ends up scaled by 31^5 and egg "x" by 31^4, so the same string
        // in different fields usually hashes differently.
        int result = getJar() != null ? getJar().hashCode() : 0;
        result = 31 * result + (getEgg() != null ? getEgg().hashCode() : 0);
        result = 31 * result + (getWhl() != null ? getWhl().hashCode() : 0);
        result = 31 * result + (getPypi() != null ? getPypi().hashCode() : 0);
        result = 31 * result + (getMaven() != null ? getMaven().hashCode() : 0);
        result = 31 * result + (cran != null ? cran.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields print inside single quotes and nested objects use their own toString. A
        // null string therefore shows as 'null', while a null object shows as null.
        return "ClusterSpecLibrary{" +
                "jar='" + jar + '\'' +
                ", egg='" + egg + '\'' +
                ", whl='" + whl + '\'' +
                ", pypi=" + pypi +
                ", maven=" + maven +
                ", cran=" + cran +
                '}';
    }
}
