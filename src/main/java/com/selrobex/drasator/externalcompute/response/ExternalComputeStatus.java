/*
 * Carries an overall status type and message for external compute work, with an optional list of
 * per-run statuses. Each per-run status holds an ID, its own status type and a message. Every
 * field can be replaced through a setter.
 */
package com.selrobex.drasator.externalcompute.response;

import java.util.List;

public class ExternalComputeStatus {

    /**
     * Starts empty, so the no-argument constructor leaves a non-null message; the two-argument
     * constructor and setMessage may replace it with null.
     */
    private String message = "";

    /**
     * Per-run entry; unlike the outer message, its message has no default and is whatever the
     * constructor or setMessage supplied.
     */
    public static class JobRunStatus {

        private String id;

        private ExternalComputeStatusType externalComputeStatusType;

        private String message;

        public JobRunStatus(final String jobID, final ExternalComputeStatusType externalComputeStatusType, final String message) {
            this.id = jobID;
            this.externalComputeStatusType = externalComputeStatusType;
            this.message = message;
        }

        public String getId() {
            return id;
        }

        public ExternalComputeStatusType getExternalComputeStatusType() {
            return externalComputeStatusType;
        }

        public String getMessage() {
            return message;
        }

        public void setExternalComputeStatusType(ExternalComputeStatusType theExternalComputeStatusType) {
            this.externalComputeStatusType = theExternalComputeStatusType;
        }

        public void setMessage(String theMessage) {
            this.message = theMessage;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Null until setJobRunStatusList is called, whichever constructor was used.
     */
    private List<JobRunStatus> jobRunStatusList;

    /**
     * Null after the no-argument constructor until set.
     */
    private ExternalComputeStatusType externalComputeStatusType;

    public ExternalComputeStatus() {}

    public ExternalComputeStatus(final ExternalComputeStatusType externalComputeStatus, final String message) {
        this.externalComputeStatusType = externalComputeStatus;
        this.message = message;
    }

    public List<JobRunStatus> getJobRunStatusList() {
        return jobRunStatusList;
    }

    public void setJobRunStatusList(List<JobRunStatus> theJobRunStatusList) {
        this.jobRunStatusList = theJobRunStatusList;
    }

    public ExternalComputeStatusType getExternalComputeStatusType() {
        return externalComputeStatusType;
    }

    public void setExternalComputeStatusType(ExternalComputeStatusType theExternalComputeStatusType) {
        this.externalComputeStatusType = theExternalComputeStatusType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String theMessage) {
        this.message = theMessage;
    }
}
