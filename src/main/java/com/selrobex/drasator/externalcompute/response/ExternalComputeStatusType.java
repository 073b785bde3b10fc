/*
 * States assigned to both the overall ExternalComputeStatus and each JobRunStatus.
 */
package com.selrobex.drasator.externalcompute.response;

public enum ExternalComputeStatusType {
    IN_PROGRESS,
    COMPLETED,
    SKIPPED,
    ERROR,
    UNKNOWN,
    CANCELLED
}
