/*
 * Jackson-mapped pair of worker bounds read from min_workers and max_workers, compared and hashed
 * by value.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Autoscale implements Serializable {
    /**
     * Both bounds are primitive longs, so missing JSON keys leave them at 0 and NON_NULL always
     * writes them. The setters store whatever they are given, including a min above the max.
     */
    private long minWorkers;
    private long maxWorkers;

    @JsonProperty("min_workers")
    public long getMinWorkers() {
        return minWorkers;
    }
    @JsonProperty("min_workers")
    public void setMinWorkers(long value) {
        this.minWorkers = value;
    }

    @JsonProperty("max_workers")
    public long getMaxWorkers() {
        return maxWorkers;
    }
    @JsonProperty("max_workers")
    public void setMaxWorkers(long value) {
        this.maxWorkers = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof Autoscale))
            return false;

        final Autoscale otherAutoScale = (Autoscale) other;

        if (getMinWorkers() != otherAutoScale.getMinWorkers()) {
            return false;
        }
        return getMaxWorkers() == otherAutoScale.getMaxWorkers();
    }

    @Override
    public int hashCode() {
        // Each bound is folded to an int by XOR-ing its halves, and the two results are combined
        // with factor 31. Min 2 and max 8 fold to themselves and give 31*2 + 8 = 70, while min 8
        // and max 2 give 250.
        int result = (int) (getMinWorkers() ^ (getMinWorkers() >>> 32));
        result = 31 * result + (int) (getMaxWorkers() ^ (getMaxWorkers() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Autoscale{" +
                "minWorkers=" + minWorkers +
                ", maxWorkers=" + maxWorkers +
                '}';
    }
}
