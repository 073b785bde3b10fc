/*
 * Builds immutable datasets. DatasetImpl.Builder collects graphs in Guava ImmutableSet builders,
 * so repeated calls add to what came before and duplicates are dropped. build() hands the builder
 * to the DatasetImpl constructor, which freezes each set. The of methods and the two constants are
 * shortcuts over that builder. DatasetImpl compares and hashes all five parts, so datasets built
 * with the same graphs are equal and can serve as map keys.
 */
package com.drasator.stark.query;

import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Creation of {@link Dataset datasets}.
 */
public final class Datasets {

    /**
     * No dataset: the query's own, or the default of the database.
     */
    public static final Dataset NO_DATASET = DatasetImpl.builder().build();

    /**
     * All the local graphs as the default graph, and all the named local graphs as the named graphs (the plan's
     * QueryDataset.ALL_LOCAL: GRAPH ?g ranges over every named graph).
     */
    public static final Dataset ALL_LOCAL = DatasetImpl.builder().defaultGraphs(Values.LOCAL_GRAPHS).namedGraphs(Values.NAMED_GRAPHS).build();

    private Datasets() {
        // Stops instantiation, even through reflection.
        throw new AssertionError();
    }

    /**
     * The dataset of the given default graphs.
     */
    @Nonnull
    public static Dataset of(@Nonnull final Resource... theDefaultGraphs) {
        // With no arguments this builds a dataset equal to NO_DATASET, since every part stays
        // empty.
        return builder().defaultGraphs(theDefaultGraphs).build();
    }

    @Nonnull
    public static Dataset of(@Nonnull final Iterable<? extends Resource> theDefaultGraphs) {
        // Duplicates in the iterable are dropped, and the first occurrence fixes the order.
        return builder().defaultGraphs(theDefaultGraphs).build();
    }

    @Nonnull
    public static DatasetImpl.Builder builder() {
        return DatasetImpl.builder();
    }

    /**
     * An immutable {@link Dataset}.
     */
    public static final class DatasetImpl implements Dataset {

        private final ImmutableSet<Resource> mDefaultGraphs;
        private final ImmutableSet<Resource> mNamedGraphs;
        private final ImmutableSet<Resource> mExcludedGraphs;
        private final ImmutableSet<Resource> mDefaultRemoveGraphs;
        /**
         * Optional rather than nullable, so defaultInsertGraph() never returns null.
         */
        private final Optional<Resource> mDefaultInsertGraph;

        private DatasetImpl(final Builder theBuilder) {
            // Building each set leaves the builder usable, so building again gives a dataset with
            // the same graphs plus any added since.
            mDefaultGraphs = theBuilder.mDefaultGraphs.build();
            mNamedGraphs = theBuilder.mNamedGraphs.build();
            mExcludedGraphs = theBuilder.mExcludedGraphs.build();
            mDefaultRemoveGraphs = theBuilder.mDefaultRemoveGraphs.build();
            // A null insert graph, the builder's start value, becomes Optional.empty().
            mDefaultInsertGraph = Optional.ofNullable(theBuilder.mDefaultInsertGraph);
        }

        @Nonnull
        public static Builder builder() {
            return new Builder();
        }

        @Nonnull
        @Override
        public ImmutableSet<Resource> defaultGraphs() {
            return mDefaultGraphs;
        }

        @Nonnull
        @Override
        public ImmutableSet<Resource> namedGraphs() {
            return mNamedGraphs;
        }

        @Nonnull
        @Override
        public ImmutableSet<Resource> excludedGraphs() {
            return mExcludedGraphs;
        }

        @Nonnull
        @Override
        public ImmutableSet<Resource> defaultRemoveGraphs() {
            return mDefaultRemoveGraphs;
        }

        @Nonnull
        @Override
        public Optional<Resource> defaultInsertGraph() {
            return mDefaultInsertGraph;
        }

        @Override
        public boolean equals(final Object theObject) {
            // Only another DatasetImpl can be equal; a different Dataset implementation is unequal
            // even with the same graphs.
            if (theObject == this) {
                return true;
            }
            else if (theObject instanceof DatasetImpl) {
                final DatasetImpl aOther = (DatasetImpl) theObject;
                // Set equality ignores order, so default graphs {a, b} and {b, a} compare equal.
                return mDefaultGraphs.equals(aOther.mDefaultGraphs) && mNamedGraphs.equals(aOther.mNamedGraphs)
                       && mExcludedGraphs.equals(aOther.mExcludedGraphs) && mDefaultRemoveGraphs.equals(aOther.mDefaultRemoveGraphs)
                       && mDefaultInsertGraph.equals(aOther.mDefaultInsertGraph);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same five parts that equals compares, so equal datasets hash alike.
            return Objects.hash(mDefaultGraphs, mNamedGraphs, mExcludedGraphs, mDefaultRemoveGraphs, mDefaultInsertGraph);
        }

        @Override
        public String toString() {
            // Shows only the default and named graphs, so two unequal datasets can print the same.
            return "Dataset(default: " + mDefaultGraphs + ", named: " + mNamedGraphs + ")";
        }

        /**
         * Builds a dataset; the graphs given are added to those given before.
         */
        public static final class Builder {
            private final ImmutableSet.Builder<Resource> mDefaultGraphs = ImmutableSet.builder();
            private final ImmutableSet.Builder<Resource> mNamedGraphs = ImmutableSet.builder();
            private final ImmutableSet.Builder<Resource> mExcludedGraphs = ImmutableSet.builder();
            private final ImmutableSet.Builder<Resource> mDefaultRemoveGraphs = ImmutableSet.builder();
            /**
             * Null until set; a later call to defaultInsertGraph replaces it, and passing null
             * clears it.
             */
            private Resource mDefaultInsertGraph;

            private Builder() {
            }

            @Nonnull
            public Builder defaultGraphs(@Nonnull final Resource... theGraphs) {
                // Wraps the array as a list and adds it like any other iterable.
                return defaultGraphs(Arrays.asList(theGraphs));
            }

            @Nonnull
            public Builder defaultGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                // Adds to the graphs given earlier rather than replacing them: defaultGraphs(a)
                // then defaultGraphs(b, a) gives {a, b}.
                mDefaultGraphs.addAll(theGraphs);
                return this;
            }

            @Nonnull
            public Builder namedGraphs(@Nonnull final Resource... theGraphs) {
                return namedGraphs(Arrays.asList(theGraphs));
            }

            @Nonnull
            public Builder namedGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                mNamedGraphs.addAll(theGraphs);
                return this;
            }

            @Nonnull
            public Builder excludedGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                mExcludedGraphs.addAll(theGraphs);
                return this;
            }

            @Nonnull
            public Builder defaultRemoveGraphs(@Nonnull final Iterable<? extends Resource> theGraphs) {
                mDefaultRemoveGraphs.addAll(theGraphs);
                return this;
            }

            @Nonnull
            public Builder defaultInsertGraph(final Resource theGraph) {
                mDefaultInsertGraph = theGraph;
                return this;
            }

            @Nonnull
            public Dataset build() {
                // Each call makes a new DatasetImpl from the builder's current contents.
                return new DatasetImpl(this);
            }
        }
    }
}
