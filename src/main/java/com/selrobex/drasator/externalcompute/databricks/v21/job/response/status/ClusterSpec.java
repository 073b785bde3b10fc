/*
 * Jackson-mapped cluster description that pairs an existing cluster id, a nested new-cluster
 * object and a list of libraries. Each of the three is dropped from the JSON while null. equals
 * and hashCode walk all three in the same order and hand the nested values to
 * ClusterSpecNewCluster and ClusterSpecLibrary. Those types' own equals and hashCode therefore
 * decide how deep the comparison goes.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterSpec implements Serializable {
    /**
     * Nothing in this class ties this field to newCluster. Both may be set, or neither, and
     * whatever is set is serialized as given.
     */
    private String existingClusterID;
    private ClusterSpecNewCluster newCluster;
    private List<ClusterSpecLibrary> libraries;

    @JsonProperty("existing_cluster_id")
    public String getExistingClusterID() {
        return existingClusterID;
    }
    @JsonProperty("existing_cluster_id")
    public void setExistingClusterID(String value) {
        this.existingClusterID = value;
    }

    @JsonProperty("new_cluster")
    public ClusterSpecNewCluster getNewCluster() {
        return newCluster;
    }
    @JsonProperty("new_cluster")
    public void setNewCluster(ClusterSpecNewCluster value) {
        this.newCluster = value;
    }

    @JsonProperty("libraries")
    public List<ClusterSpecLibrary> getLibraries() {
        return libraries;
    }
    @JsonProperty("libraries")
    public void setLibraries(List<ClusterSpecLibrary> value) {
        this.libraries = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof ClusterSpec))
            return false;

        final ClusterSpec otherClusterSpec = (ClusterSpec) other;

        if (getExistingClusterID() != null ? !getExistingClusterID().equals(otherClusterSpec.getExistingClusterID()) : otherClusterSpec.getExistingClusterID() != null) {
            return false;
        }
        if (getNewCluster() != null ? !getNewCluster().equals(otherClusterSpec.getNewCluster()) : otherClusterSpec.getNewCluster() != null) {
            return false;
        }
        // List.equals compares element by element in order, using ClusterSpecLibrary.equals. The
        // same libraries in a different order therefore make two specs unequal.
        return getLibraries() != null ? getLibraries().equals(otherClusterSpec.getLibraries()) : otherClusterSpec.getLibraries() == null;
    }

    @Override
    public int hashCode() {
        int result = getExistingClusterID() != null ? getExistingClusterID().hashCode() : 0;
        result = 31 * result + (getNewCluster() != null ? getNewCluster().hashCode() : 0);
        // List.hashCode combines element hashes in order, which keeps it consistent with the
        // order-sensitive list comparison in equals.
        result = 31 * result + (getLibraries() != null ? getLibraries().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ClusterSpec{" +
                "existingClusterID='" + existingClusterID + '\'' +
                ", newCluster=" + newCluster +
                ", libraries=" + libraries +
                '}';
    }
}
