/*
 * Pairs a job_cluster_key string with the JobClusterNewCluster that Jackson fills from
 * new_cluster. equals and hashCode recurse into JobClusterNewCluster, so two entries match only
 * when the key and the whole nested spec agree.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobCluster implements Serializable {
    private String jobClusterKey;
    /**
     * Null when new_cluster is absent, and then left out again on output because of NON_NULL.
     */
    private JobClusterNewCluster newCluster;

    @JsonProperty("job_cluster_key")
    public String getJobClusterKey() { return jobClusterKey; }
    @JsonProperty("job_cluster_key")
    public void setJobClusterKey(String value) { this.jobClusterKey = value; }

    @JsonProperty("new_cluster")
    public JobClusterNewCluster getNewCluster() { return newCluster; }
    @JsonProperty("new_cluster")
    public void setNewCluster(JobClusterNewCluster value) { this.newCluster = value; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JobCluster)) return false;

        JobCluster otherJobCluster = (JobCluster) other;
        // The key is compared first, so the nested cluster spec is compared only when the keys
        // already match.
        if (this.getJobClusterKey() != null ? !this.getJobClusterKey().equals(otherJobCluster.getJobClusterKey()) : otherJobCluster.getJobClusterKey() != null) return false;
        return this.getNewCluster() != null ? this.getNewCluster().equals(otherJobCluster.getNewCluster()) : otherJobCluster.getNewCluster() == null;
    }

    @Override
    public int hashCode() {
        // With key "k" (hash 107) and no newCluster, the result is 107 * 31 = 3317.
        int result = this.getJobClusterKey() != null ? this.getJobClusterKey().hashCode() : 0;
        result = 31 * result + (this.getNewCluster() != null ? this.getNewCluster().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "JobCluster{" +
                "jobClusterKey='" + jobClusterKey + '\'' +
                ", newCluster=" + newCluster +
                '}';
    }
}
