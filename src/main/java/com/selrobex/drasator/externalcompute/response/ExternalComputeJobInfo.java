/*
 * Holds a list of external compute jobs, each with a name and numeric ID, either job details or
 * job options, and free-form string properties.
 */
package com.selrobex.drasator.externalcompute.response;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.externalcompute.ExternalComputeJobDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalComputeJobInfo implements ExternalComputeResourceInfo {

    /**
     * Null until setExternalComputeJobList is called; the same list reference is stored and
     * returned.
     */
    private List<ExternalComputeJob> externalComputeJobList;


    public static class ExternalComputeJob  {
        private ExternalComputeJobDetails externalComputeJobDetails;
        private Options jobOptions;
        private final String jobName;
        private final Long jobId;

        /**
         * addProperty overwrites an existing key, and getProperty returns null for an absent one.
         */
        private final Map<String, String> otherProperties = new HashMap<>();
        /**
         * Sets only the details; jobOptions stays null for a job built this way.
         */
        public ExternalComputeJob(final String jobName, final Long jobID, final ExternalComputeJobDetails materializationJob) {
            this.jobId = jobID;
            this.jobName = jobName;
            externalComputeJobDetails = materializationJob;
        }

        /**
         * Sets only the options; getExternalComputeJobDetails returns null for a job built this
         * way.
         */
        public ExternalComputeJob(final String jobName, final Long jobID, final Options theJobOptions) {
            this.jobId = jobID;
            this.jobName = jobName;
            jobOptions = theJobOptions;
        }

        public String getJobName() {
            return jobName;
        }

        public Long getJobId() {
            return jobId;
        }

        public void addProperty(final String key, final String value) {
            this.otherProperties.put(key, value);
        }

        public String getProperty(final String key) {
            return otherProperties.get(key);
        }

        public ExternalComputeJobDetails getExternalComputeJobDetails() {
            return externalComputeJobDetails;
        }

        public Options getJobOptions() {
            return jobOptions;
        }
    }

    public List<ExternalComputeJob> getExternalComputeJobList() {
        return externalComputeJobList;
    }

    public void setExternalComputeJobList(List<ExternalComputeJob> theExternalComputeJobList) {
        this.externalComputeJobList = theExternalComputeJobList;
    }
}
