package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The autoscale part of the Databricks {@code Job.create} request JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutoScale {
    /**
     * min_workers for auto scaling group of databricks cluster
     */
    private long minWorkers;

    /**
     * max_workers for auto scaling group of databricks cluster
     */
    private long maxWorkers;

    /**
     * Instantiates a new AutoScale.
     */
    public AutoScale() {
    }

    /**
     * @return the min workers of the auto scaling group
     */
    @JsonProperty("min_workers")
    public long getMinWorkers() {
        // Being a primitive, this is never null, so NON_NULL inclusion never drops it. An unset
        // instance still sends "min_workers": 0.
        return minWorkers;
    }

    /**
     * @param minWorkers New set of min workers that will created in auto scaling groups
     */
    @JsonProperty("min_workers")
    public void setMinWorkers(final long minWorkers) {
        // Any long is stored as given. There is no check for negatives or against maxWorkers.
        this.minWorkers = minWorkers;
    }

    /**
     * @return the max workers of the auto scaling group
     */
    @JsonProperty("max_workers")
    public long getMaxWorkers() {
        // Like min_workers, this is always written to the JSON, as 0 when never set.
        return maxWorkers;
    }

    /**
     * @param maxWorkers new set of max workers that will be created in auto scaling groups
     */
    @JsonProperty("max_workers")
    public void setMaxWorkers(final long maxWorkers) {
        this.maxWorkers = maxWorkers;
    }

    /**
     * Two objects are equal if the getMinWorkers and getMaxWorkers are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AutoScale)) {
            return false;
        }
        final AutoScale otherAutoScale = (AutoScale) other;
        if (this.getMinWorkers() != otherAutoScale.getMinWorkers()) {
            return false;
        }
        return this.getMaxWorkers() == otherAutoScale.getMaxWorkers();
    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on object fields.
     */
    @Override
    public int hashCode() {
        // Each 64-bit count is folded to 32 bits by XOR of its halves, the same mix as
        // Long.hashCode. For example, 5 hashes to 5 and 1L << 32 hashes to 1.
        int result = (int) (this.getMinWorkers() ^ (this.getMinWorkers() >>> 32));
        result = 31 * result + (int) (this.getMaxWorkers() ^ (this.getMaxWorkers() >>> 32));
        return result;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of AutoScale instance.
     */
    @Override
    public String toString() {
        return "AutoScale{"
                + "minWorkers=" + this.minWorkers
                + ", maxWorkers=" + this.maxWorkers
                + '}';
    }
}
