/*
 * Supplies shared behaviour for query descriptions, built on accessors that a subclass provides:
 * elapsed time, identity and a readable summary. The hash code uses only the ID, while equality
 * also compares kernel, user, database, query text and the reasoning flag, so equal objects share
 * a hash. Every query is reported as managed.
 */
package com.selrobex.drasator;

import com.selrobex.common.timer.DurationFormat;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Abstract implementation of {@link QueryInfo}s
 */
public abstract class AbstractQueryInfo implements QueryInfo {
    /**
     * Return the length of time the query has been running
     */
    public long getExecutionTime() {
        // Returns -1 until the query has started. While it runs, time is measured against the
        // clock; once it has ended, against the end time, so a start of 1000 and an end of 4000
        // give 3000.
        return isStarted()
               ? (isEnded() ? getEndTime() : System.currentTimeMillis()) - getStartTime()
               : -1;
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof QueryInfo)) {
            return false;
        }

        final QueryInfo that = (QueryInfo) obj;

        // Any QueryInfo implementation can compare equal, not only subclasses, and Objects.equal
        // treats two nulls as equal.
        return Objects.equal(getKernelID(), that.getKernelID()) &&
               Objects.equal(getID(), that.getID()) &&
               Objects.equal(getUser(), that.getUser()) &&
               Objects.equal(getDBName(), that.getDBName()) &&
               Objects.equal(getQuery(), that.getQuery()) &&
               isReasoningEnabled() == that.isReasoningEnabled();

    }

    @Override
    public String toString() {
        return String.format("Query(%s, %s, DB=%s, User=%s, Reasoning=%s, Started=%6$tF %6$tr, Elapsed=%7$s, Timeout=%8$s):%n%9$s",
                      getKernelID(),
                      getID(),
                      getDBName(),
                      getUser(),
                      isReasoningEnabled(),
                      getStartTime(),
                      DurationFormat.LONG.format(getExecutionTime()),
                      DurationFormat.LONG.format(getTimeout()),
                      getQuery());
    }

    @Override
    public abstract QueryInfo.Status getStatus();

    @Override
    public boolean isManaged() {
        return true;
    }

}
