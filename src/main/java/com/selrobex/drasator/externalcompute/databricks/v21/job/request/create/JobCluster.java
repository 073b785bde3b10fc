package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The job cluster part of the {@code Job.create} request.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobCluster {
    /**
     * jobClusterKey of the job cluster in {@code Job.create}
     */
    private String jobClusterKey;

    /**
     * database {@code NewCluster}  new cluster details  cluster instance
     */
    private NewCluster newCluster;

    /**
     * Instantiates a new Databricks {@code Job.create} job cluster part.
     */
    public JobCluster() {
    }

    /**
     * @return the job cluster key  part.
     */
    @JsonProperty("job_cluster_key")
    public String getJobClusterKey() {
        // A null key omits "job_cluster_key" from the JSON under NON_NULL inclusion.
        return jobClusterKey;
    }

    /**
     * @param jobClusterKey new job cluster key in the JSON of {@code Job.create}.
     */
    @JsonProperty("job_cluster_key")
    public void setJobClusterKey(final String jobClusterKey) {
        this.jobClusterKey = jobClusterKey;
    }

    /**
     * @return the   new cluster attribute information in the {@code Job.create} request JSON.
     */
    @JsonProperty("new_cluster")
    public NewCluster getNewCluster() {
        // The NewCluster is returned as stored. Changing it after this cluster is used as a map
        // key or set element alters this object's hash.
        return newCluster;
    }

    /**
     * @param newCluster new cluster attribute for JobCluster
     */
    @JsonProperty("new_cluster")
    public void setNewCluster(final NewCluster newCluster) {
        // The reference is stored. A null cluster omits "new_cluster" from the JSON.
        this.newCluster = newCluster;
    }

    /**
     * Two objects are equal if the job cluster key and new cluster are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof JobCluster)) {
            return false;
        }
        final JobCluster otherJobCluster = (JobCluster) other;

        // The key is compared first, then the nested NewCluster through its own equals. Two nulls
        // count as equal in either field.
        if (this.getJobClusterKey() != null ? !this.getJobClusterKey().equals(otherJobCluster.getJobClusterKey()) : otherJobCluster.getJobClusterKey() != null) {
            return false;
        }
        return this.getNewCluster() != null
               ? this.getNewCluster().equals(otherJobCluster.getNewCluster())
               : otherJobCluster.getNewCluster() == null;
    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on object fields.
     */
    @Override
    public int hashCode() {
        // This uses the same two fields as equals, with null giving 0. They are combined with 31,
        // so swapping key and cluster hashes generally differs.
        int result = (this.getJobClusterKey() != null
                      ? this.getJobClusterKey().hashCode() : 0);
        result = 31 * result + (this.getNewCluster() != null
                                ? this.getNewCluster().hashCode() : 0);
        return result;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of JobCluster instance.
     */
    @Override
    public String toString() {
        return "JobCluster{" + "jobClusterKey='" + this.jobClusterKey + '\'' + ", newCluster=" + this.newCluster + '}';
    }
}
