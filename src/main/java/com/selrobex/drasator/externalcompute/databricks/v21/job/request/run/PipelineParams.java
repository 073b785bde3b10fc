/*
 * Jackson-mapped holder for a single full_refresh flag, with equals and hashCode based on that
 * flag alone.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PipelineParams {
    /**
     * Primitive, so NON_NULL never omits it, and full_refresh false is written even when the flag
     * was never set.
     */
    private boolean fullRefresh;

    @JsonProperty("full_refresh")
    public boolean getFullRefresh() {
        return fullRefresh;
    }
    @JsonProperty("full_refresh")
    public void setFullRefresh(boolean value) {
        this.fullRefresh = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof PipelineParams))
            return false;

        final PipelineParams otherPipelineParams = (PipelineParams) other;

        return getFullRefresh() == otherPipelineParams.getFullRefresh();
    }

    @Override
    public int hashCode() {
        // Agrees with equals: false gives 0 and true gives 1, so the only two possible values
        // always hash apart.
        return getFullRefresh() ? 1 : 0;
    }

    @Override
    public String toString() {
        return "PipelineParams{" +
                "fullRefresh=" + fullRefresh +
                '}';
    }
}
