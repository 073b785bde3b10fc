/*
 * Lists the job run states; each carries a string equal to its constant name, and toString returns
 * that string.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

public enum JobState {
    SUBMITTED("SUBMITTED"),
    PENDING("PENDING"),
    SCHEDULED("SCHEDULED"),
    RUNNING("RUNNING"),
    SUCCESS("SUCCESS"),
    FAILED("FAILED"),
    CANCELLING("CANCELLING"),
    CANCELLED("CANCELLED");


    private final String state;

    JobState(String state) {
        this.state = state;
    }

    /**
     * The comparison is case-sensitive and null gives false, so equalsName("running") is false for
     * RUNNING.
     */
    public boolean equalsName(String otherName) {
        return state.equals(otherName);
    }

    @Override
    public String toString() {
        return this.state;
    }
}
