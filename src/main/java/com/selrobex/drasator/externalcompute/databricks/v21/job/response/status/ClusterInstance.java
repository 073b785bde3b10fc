/*
 * Jackson-mapped pair of string identifiers, cluster_id and spark_context_id, each left out of the
 * JSON while null. equals and hashCode both use both fields and handle null. Two instances with
 * the same ids, or with nulls in the same fields, compare equal and hash alike.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterInstance implements Serializable {
    private String clusterID;
    private String sparkContextID;

    @JsonProperty("cluster_id")
    public String getClusterID() {
        return clusterID;
    }
    @JsonProperty("cluster_id")
    public void setClusterID(String value) {
        this.clusterID = value;
    }

    @JsonProperty("spark_context_id")
    public String getSparkContextID() {
        return sparkContextID;
    }
    @JsonProperty("spark_context_id")
    public void setSparkContextID(String value) {
        this.sparkContextID = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof ClusterInstance))
            return false;

        final ClusterInstance otherClusterInstance = (ClusterInstance) other;

        // String.equals is case-sensitive, so ids that differ only in letter case count as
        // different.
        if (getClusterID() != null ? !getClusterID().equals(otherClusterInstance.getClusterID()) : otherClusterInstance.getClusterID() != null) {
            return false;
        }
        return getSparkContextID() != null ? getSparkContextID().equals(otherClusterInstance.getSparkContextID()) : otherClusterInstance.getSparkContextID() == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, in the same order. The factor 31 keeps swapped
        // values apart, so ids (a, b) and (b, a) normally hash differently.
        int result = getClusterID() != null ? getClusterID().hashCode() : 0;
        result = 31 * result + (getSparkContextID() != null ? getSparkContextID().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Values are wrapped in single quotes, so a null field prints as 'null', which looks the
        // same as the four-letter string.
        return "ClusterInstance{" +
                "clusterID='" + clusterID + '\'' +
                ", sparkContextID='" + sparkContextID + '\'' +
                '}';
    }
}
