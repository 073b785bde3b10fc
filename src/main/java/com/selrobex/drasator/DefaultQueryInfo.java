/*
 * Serializable record of one query's identity, text, database, user, reasoning schema, timing and
 * status, served through the QueryInfo getters. The identifying fields and start time are fixed at
 * construction, while end time, pre-execution time, timeout and status are protected and
 * assignable by subclasses. The constructor requires a non-null status and rejects a query that is
 * reported as ended but not started; a rendered plan and progress are never available.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;

import java.io.Serializable;
import java.util.Optional;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implements a basic {@link QueryInfo} object.
 */
public class DefaultQueryInfo extends AbstractQueryInfo implements Serializable {

    /**
     * Serial version ID
     */
    private static final long serialVersionUID = 1L;

    private final String mKernelID;
    private final String mID;
    private final String mQueryType;
    private final String mQuery;
    private final String mDB;
    private final String mUser;
    private final String mReasoningSchema;
    private final long mStartTime;
    protected long mEndTime;
    protected long mPreExecutionTime;
    protected long mTimeout;
    protected Status mStatus;

    /**
     * Create a new query information object.
     */
    public DefaultQueryInfo(final String theID, final String theQuery, final String theDB, final String theUser, final String theReasoningSchema, final long theStartTime, final long theEndTime, final long thePreExecutionTime, final long theTimeout, final Status theStatus) {
        // Short form: an empty kernel ID and the query type SPARQL.
        this("", theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, thePreExecutionTime, theTimeout, theStatus);
    }
    
    /**
     * Create a new query information object from the name of its status.
     */
    public DefaultQueryInfo(final String theKernelID, final String theID, final String theQuery, final String theDB, final String theUser, final String theReasoningSchema, final long theStartTime, final long theEndTime, final long thePreExecutionTime, final long theTimeout, final String theStatus) {
        // The status is resolved from its name through Status.valueOf; the kernel ID is kept and
        // the query type is SPARQL.
        this(theKernelID, theID, "SPARQL", theQuery, theDB, theUser, theReasoningSchema, theStartTime, theEndTime, thePreExecutionTime, theTimeout, Status.valueOf(theStatus));
    }

    /**
     * Create a new query information object.
     */
    public DefaultQueryInfo(final String theKernelID, final String theID, final String theQueryType, final String theQuery, final String theDB, final String theUser, final String theReasoningSchema, final long theStartTime, final long theEndTime, final long thePreExecutionTime, final long theTimeout, final Status theStatus) {
        mKernelID = theKernelID;
        mID = theID;
        mQueryType = theQueryType;
        mQuery = theQuery;
        mDB = theDB;
        mUser = theUser;
        mReasoningSchema = theReasoningSchema;
        mStartTime = theStartTime;
        mEndTime = theEndTime;
        mPreExecutionTime = thePreExecutionTime;
        mTimeout = theTimeout;
        mStatus = Preconditions.checkNotNull(theStatus, "Status cannot be null");

        // Runs after every field is assigned, so the inherited isStarted and isEnded see the final
        // values; only the combination of ended without started is refused.
        Preconditions.checkArgument(isStarted() || !isEnded(), "Cannot have a query that did not start but ended");
    }

    @Override
    public String getKernelID() {
        return mKernelID;
    }

    @Override
    public String getID() {
        return mID;
    }

    @Override
    public String getQuery() {
        return mQuery;
    }

    @Override
    public String getDBName() {
        return mDB;
    }

    @Override
    public String getUser() {
        return mUser;
    }

    @Override
    public boolean isReasoningEnabled() {
        // Reference comparison: only the Schemas.NULL value itself means that reasoning is off.
        return mReasoningSchema != Schemas.NULL;
    }

    @Override
    public String getReasoningSchema() {
        return mReasoningSchema;
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getPreExecutionTime() {
        return mPreExecutionTime;
    }

    @Override
    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public long getTimeout() {
        return mTimeout;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public ProcessInfo.Status getProcessStatus() {
        // mStatus is protected and assignable by subclasses, so null is handled here even though
        // the constructor refuses it.
        if (mStatus == null) {
            return null;
        }
        return mStatus.toProcessStatus();
    }

    @Override
    public String getQueryType() {
        return mQueryType;
    }

    @Override
    public Optional<String> getRenderedPlan() {
        // No plan is recorded for this kind of query info.
        return Optional.empty();
    }

    @Override
    public Optional<Progress> progress() {
        // Progress is not tracked, so it is always empty.
        return Optional.empty();
    }

}
