/*
 * Carries the single full_refresh flag for JSON binding, with value equality on that flag.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PipelineParams implements Serializable {
    /**
     * A primitive boolean defaults to false, so JSON without full_refresh leaves it false.
     * NON_NULL never drops it, because it cannot be null.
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
        PipelineParams otherPipelineParams = (PipelineParams) other;
        return this.getFullRefresh() == otherPipelineParams.getFullRefresh();
    }

    @Override
    public int hashCode() {
        // Maps true to 1 and false to 0, so equal flags always hash alike.
        return this.getFullRefresh() ? 1 : 0;
    }

    @Override
    public String toString() {
        return "PipelineParams{" +
                "fullRefresh=" + fullRefresh +
                '}';
    }
}
