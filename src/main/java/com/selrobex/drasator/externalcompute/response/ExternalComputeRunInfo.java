/*
 * Holds a list of runs, each a name with a property map and an optionally linked job, plus a
 * CancelCheck carried alongside the list.
 */
package com.selrobex.drasator.externalcompute.response;

import com.selrobex.common.cancellation.CancelCheck;

import java.util.List;
import java.util.Map;

public class ExternalComputeRunInfo implements ExternalComputeResourceInfo{
    /**
     * Null until set; the setter stores the given reference.
     */
    private List<ExternalComputeRun> externalComputeRunList;

    /**
     * Null until setCancelCheck is called; nothing in this class consults it.
     */
    private CancelCheck cancelCheck;


    public static class ExternalComputeRun  {
        /**
         * The constructor keeps the map it is given, so later changes the caller makes show
         * through getProperties.
         */
        private Map<String, Object> properties;
        private final String runName;

        /**
         * Null until setExternalComputeJob links the run to its job.
         */
        private ExternalComputeJobInfo.ExternalComputeJob externalComputeJob;

        public ExternalComputeRun(final String runName, Map<String, Object> properties) {
            this.runName = runName;
            this.properties = properties;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public String getRunName() {
            return runName;
        }

        public ExternalComputeJobInfo.ExternalComputeJob getExternalComputeJob() {
            return externalComputeJob;
        }

        public void setExternalComputeJob(ExternalComputeJobInfo.ExternalComputeJob theExternalComputeJob) {
            this.externalComputeJob = theExternalComputeJob;
        }
    }

    public CancelCheck getCancelCheck() {
        return cancelCheck;
    }

    public void setCancelCheck(CancelCheck theCancelCheck) {
        this.cancelCheck = theCancelCheck;
    }

    public List<ExternalComputeRun> getExternalComputeRunList() {
        return externalComputeRunList;
    }

    public void setExternalComputeRunList(List<ExternalComputeRun> theExternalComputeRunList) {
        this.externalComputeRunList = theExternalComputeRunList;
    }
}
