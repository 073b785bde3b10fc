package com.selrobex.drasator.cache;

import com.drasator.stark.IRI;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 *     An abstract representation of a named graph that has been cached.
 * </p>
 */
public abstract class CachedGraph extends CachedDataset {

    /** Graph in the dataset that is cached. */
    private final IRI mGraphName;

    /** Name of the external compute source. External Compute only. */
    private final String mExternalComputeSourceName;

    /** Name of the partition column of the external compute JDBC source. External Compute JDBC only. */
    private final String mExternalComputeJDBCSourcePartitionColumn;

    /**
     * @param cacheName  the name of the cached graph
     * @param database   the name of the memory database
     * @param refreshScript the string refresh script (can be null)
     * @param target the database to use for this graph
     * @param graphName the name of the graph that is cached
     * @param externalComputeSourceName the optional external compute source (can be null)
     * @param externalComputeJDBCSourcePartitionColumn the optional external compute jdbc source partition column (can be null)
     */
    CachedGraph(final IRI cacheName, final String database, @Nullable final String refreshScript, final CacheTarget target, final IRI graphName, @Nullable final String externalComputeSourceName, @Nullable final String externalComputeJDBCSourcePartitionColumn) {
        // The constructor is package-private, so subclasses must be in this package. The
        // superclass validates cacheName, database and target before graphName is checked.
        super(cacheName, database, refreshScript, target);

        // The graph name is required; the two external compute fields may be null.
        Preconditions.checkNotNull(graphName);
        mGraphName = graphName;
        mExternalComputeSourceName = externalComputeSourceName;
        mExternalComputeJDBCSourcePartitionColumn = externalComputeJDBCSourcePartitionColumn;
    }

    /**
     * @return the IRI cache name for the cached graph.
     */
    public IRI getGraphName() {
        return mGraphName;
    }

    /**
     * @return the external compute source name.
     */
    public String getExternalComputeSourceName() {
        // Null unless an external compute source was given.
        return mExternalComputeSourceName;
    }

    /**
     * @return the external compute jdbc source partition column
     */
    public String getExternalComputeJDBCSourcePartitionColumn() {
        // Null unless a JDBC partition column was given.
        return mExternalComputeJDBCSourcePartitionColumn;
    }
}
