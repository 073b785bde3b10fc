/*
 * Each constant is spelled exactly as its JSON string, so a state maps to a constant by its name
 * alone.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

/**
 * The life cycle states of a Databricks run, as the Jobs API writes them in
 * {@code state.life_cycle_state}. TERMINATED, SKIPPED and INTERNAL_ERROR are final.
 */
public enum RunLifeCycleState {
    QUEUED,
    PENDING,
    RUNNING,
    TERMINATING,
    TERMINATED,
    SKIPPED,
    INTERNAL_ERROR,
    BLOCKED,
    WAITING_FOR_RETRY
}
