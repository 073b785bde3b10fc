package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslator;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

import java.util.Objects;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Definition of the query dataset an update is defined with respect to.
 * </p>
 */
public interface UpdateQueryDataset extends QueryDataset {

    /**
     * Returns the default graphs to use for deletions, if none is specified.
     */
    ImmutableSet<Resource> getDefaultRemoveGraphs();

    /**
     * Returns the default graph to use for insertions, if none is specified.
     */
    Resource getDefaultInsertGraph();

    /**
     * Returns whether a read dataset has been specified in the update. If not, then the default GRAPH clauses should use the default insert graph.
     *
     * @return whether the read dataset has been explicitly set
     */
    boolean isReadDatasetSpecified();

    /**
     * <p>Returns an active graph based on the current one whose read dataset has been filtered with the given
     * filter for the given action type.</p>
     */
    @Override
    UpdateQueryDataset filter(final GraphFilter theFilter, final ActionType theActionType);

    /**
     * Create a new active graph context with the given values.
     *
     * @param theReadGraphContext the graphs drasator reads when searching a query
     * @param theDefaultRemoveGraphs the graphs to remove data from
     * @param theDefaultInsertGraph the graph to insert data into
     * @return a new active graph
     */
    static UpdateQueryDataset create(final QueryDataset theReadGraphContext, final ImmutableSet<Resource> theDefaultRemoveGraphs,
                                     final Resource theDefaultInsertGraph) {
        // The read-dataset flag is left false. isReadDatasetSpecified returns true only for
        // instances built by createDefault.
        return new DefaultUpdateQueryDataset(theReadGraphContext, theDefaultRemoveGraphs, theDefaultInsertGraph);
    }

    /**
     * Return a new active graph which explicitly knows a default read active graph also.
     *
     * @param theReadGraphContext the graphs drasator reads when searching a query
     * @param theDefaultRemoveGraphs the graphs to remove data from
     * @param theDefaultInsertGraph the graph to insert data into
     * @return a new active graph which also knows the default read active graph
     */
    static UpdateQueryDataset createDefault(final QueryDataset theReadGraphContext, final ImmutableSet<Resource> theDefaultRemoveGraphs, final Resource theDefaultInsertGraph) {
        // The trailing true is what isReadDatasetSpecified later reports.
        return new DefaultUpdateQueryDataset(theReadGraphContext, theDefaultRemoveGraphs, theDefaultInsertGraph, true);
    }

    final class DefaultUpdateQueryDataset implements UpdateQueryDataset {

        private final QueryDataset mReadQueryDataset;

        private final ImmutableSet<Resource> mDefaultRemoveGraphs;

        private final Resource mDefaultInsertGraph;

        private final boolean mDefault;

        private DefaultUpdateQueryDataset(final QueryDataset theReadQueryDataset, final ImmutableSet<Resource> theDefaultRemoveGraphs, final Resource theInsertGraph) {
            this(theReadQueryDataset, theDefaultRemoveGraphs, theInsertGraph, false);
        }

        private DefaultUpdateQueryDataset(final QueryDataset theReadQueryDataset, final ImmutableSet<Resource> theDefaultRemoveGraphs,
                                          final Resource theInsertGraph, boolean theDefault) {
            mReadQueryDataset = theReadQueryDataset;
            mDefaultRemoveGraphs = theDefaultRemoveGraphs;
            mDefaultInsertGraph = theInsertGraph;
            mDefault = theDefault;
        }

        @Override
        public boolean isReadDatasetSpecified() {
            return mDefault;
        }

        /**
         * Default and named graphs, the membership tests and the translator all come from the read
         * dataset. The insert and remove defaults play no part in reads.
         */
        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return mReadQueryDataset.getDefaultGraphs();
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return mReadQueryDataset.getNamedGraphs();
        }

        @Override
        public boolean containsNamedGraph(Resource theGraph) {
            return mReadQueryDataset.containsNamedGraph(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(Resource theGraph) {
            return mReadQueryDataset.containsDefaultGraph(theGraph);
        }

        @Override
        public UpdateQueryDataset filter(GraphFilter theFilter, ActionType theActionType) {
            // Only the read dataset is filtered. The remove and insert defaults carry over
            // unchanged.
            return new DefaultUpdateQueryDataset(mReadQueryDataset.filter(theFilter, theActionType), mDefaultRemoveGraphs, mDefaultInsertGraph, mDefault);
        }

        @Override
        public QueryDataset map(GraphMapper theMapper) {
            // A trivial mapper leaves the graphs as they are, so the same instance is returned and
            // nothing is allocated.
            if (theMapper.isTrivial()) {
                return this;
            }

            // As in filter, only the read side is mapped. The insert and remove graphs are kept as
            // given.
            return new DefaultUpdateQueryDataset(mReadQueryDataset.map(theMapper), mDefaultRemoveGraphs, mDefaultInsertGraph, mDefault);
        }

        @Override
        public ImmutableSet<Resource> getDefaultRemoveGraphs() {
            return mDefaultRemoveGraphs;
        }

        @Override
        public Resource getDefaultInsertGraph() {
            return mDefaultInsertGraph;
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return mReadQueryDataset.getTranslator();
        }

        @Override
        public boolean equals(Object theObject) {
            if (this == theObject) {
                return true;
            }

            // This requires an exact class match. The class is final, so apart from null this acts
            // like an instanceof test.
            if (theObject == null || getClass() != theObject.getClass()) {
                return false;
            }

            final DefaultUpdateQueryDataset aActiveGraph = (DefaultUpdateQueryDataset) theObject;

            // The insert and remove defaults are compared with Objects.equals, so two null values
            // compare equal.
            return mReadQueryDataset.equals(aActiveGraph.mReadQueryDataset) &&
                   Objects.equals(mDefaultRemoveGraphs, aActiveGraph.mDefaultRemoveGraphs) &&
                   Objects.equals(mDefaultInsertGraph, aActiveGraph.mDefaultInsertGraph);
        }

        @Override
        public int hashCode() {
            // This hashes the same three fields that equals compares, which keeps the two
            // consistent.
            return Objects.hash(mReadQueryDataset, mDefaultRemoveGraphs, mDefaultInsertGraph);
        }

        @Override
        public String toString() {
            // For example, this gives "<read dataset>, insert=<graph>, remove=[]" when the remove
            // set is empty, as transform builds it.
            return String.format("%s, insert=%s, remove=%s", mReadQueryDataset, mDefaultInsertGraph, mDefaultRemoveGraphs);
        }
    }
}
