package com.selrobex.drasator.plan;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslator;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslators;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * A query engine internal representation of a query dataset. A dataset is specified over default
 * and named graphs, optionally with a set of excluded graphs.
 * </p>
 */
public interface QueryDataset {

	/**
	 * Get the set of default graph contexts of the dataset. The return set may contain one of the
	 * special contexts DEFAULT or ALL to signal that the default graph needs to be evaluated over all the
	 * data available.
	 *
	 * @return the default graph contexts, never {@code null}
	 */
	ImmutableSet<Resource> getDefaultGraphs();

	/**
	 * Get the set of named graph contexts of the dataset. The return set may contain one of the
	 * special contexts NAMED or ALL to signal that the named graphs need to be evaluated over all the
	 * data available.
	 *
	 * @return the named graph context, never {@code null}
	 */
	ImmutableSet<Resource> getNamedGraphs();

    /**
     * Get the set of contexts which should be excluded from the dataset. This set should only be
     * considered if either <code>getDefaultGraphs()</code> or <code>getNamedGraphs()</code> may match
     * any context.
     *
     * @return the excluded graph contexts, never {@code null}
     */
    default Set<Resource> getExcludedGraphs() {
        // Without an override no graph is excluded, which is how the ALL, DEFAULT and EMPTY
        // constants behave.
        return Collections.emptySet();
    }

	/**
	 * Returns {@code true} if the specified context is included by the named graph aspect of
     * the dataset.

	 * @param theGraph the {@link Resource} context to find
	 * @return boolean if the dataset contains the context in the named graph set
	 */
	boolean containsNamedGraph(final Resource theGraph);

	/**
	 * Returns {@code true} if the specified context is included by the default graph aspect of
     * the dataset.
	 *
	 * @param theGraph the {@link Resource} context to find
	 * @return boolean if the dataset contains the context in the default graph set
	 */
	boolean containsDefaultGraph(final Resource theGraph);

    /**
     * Whether or not the dataset is properly defined, meaning the semantics of the named/default
     * graphs are explicit and won't be interpreted by the translator.
     *
     * @return true if explicitly defined
     */
    default boolean isDefined() {
	    return true;
    }

	/**
	 * An allow-all filter returns this same instance. Any other filter is applied as a mapping
	 * that keeps each graph unchanged except where the filter drops it for the given action.
	 */
	default QueryDataset filter(GraphFilter theFilter, ActionType theActionType) {
		return theFilter.isAllowAll() ?
				this :
				map(GraphMapper.filterAware(GraphMapper.none(), theFilter, theActionType));
	}

	/**
	 * A trivial mapper returns this instance. Otherwise the dataset is rebuilt through the
	 * builder, so the result is always a DefaultQueryDataset with reduced default and named sets
	 * and the basic translator. Excluded graphs are mapped too but are not reduced.
	 */
	default QueryDataset map(GraphMapper theMapper) {
		return theMapper.isTrivial() ?
				this :
				QueryDataset.builder()
							.defaultGraphs(map(getDefaultGraphs(), theMapper))
							.namedGraphs(map(getNamedGraphs(), theMapper))
                            .exclude(map(getExcludedGraphs(), theMapper))
							.build();
	}

	/**
	 * Each graph may map to zero, one or many graphs. Duplicates collapse in the result set, and
	 * an empty input gives an empty set.
	 */
	static Set<? extends Resource> map(Set<Resource> theGraphs, GraphMapper theMapper) {
		return theGraphs.stream().flatMap((g) -> theMapper.map(g).stream()).collect(Collectors.toSet());
	}

	/**
	 * Only default and named graphs count here, so exclusions never make a dataset empty.
	 */
	default boolean isEmpty() {
		return getActiveGraph(QueryDataset.Scope.All).isEmpty();
	}

	/**
	 * Scope All returns a live union view of the two sets rather than a copy. An unknown scope
	 * throws here, while contains() answers false for it.
	 */
	default Set<Resource> getActiveGraph(final Scope theScope) {
		switch (theScope) {
		case All:
			return Sets.<Resource>union(getDefaultGraphs(), getNamedGraphs());
		case Default:
			return getDefaultGraphs();
		case Named:
			return getNamedGraphs();
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns {@code true} if the specified context can be found in the specified scope of the dataset.
	 *
	 * @param theResource the {@link Resource} context to find
	 * @return boolean if the dataset contains the context
	 */
	default boolean contains(Resource theResource, Scope theScope) {
		// Exclusions are applied inside containsDefaultGraph and containsNamedGraph, not here.
		switch (theScope) {
            case All: {
                return containsDefaultGraph(theResource) || containsNamedGraph(theResource);
            }
            case Default: {
                return containsDefaultGraph(theResource);
            }
            case Named: {
                return containsNamedGraph(theResource);
            }
            default: {
                return false;
            }
		}
	}

	/**
	 * Get the respective translator for the implementation of the dataset. This decouples the data
     * structure representation of the dataset from the query planner.
	 *
	 * @return the translator for the dataset, never {@code null}.
	 */
	QueryDatasetTranslator getTranslator();

	/**
	 * This is null-safe: two nulls are equal and null never equals a dataset. Excluded graphs take
	 * part in the comparison.
	 */
	static boolean equal(final QueryDataset theDataset1, final QueryDataset theDataset2) {
		if (theDataset1 == null) {
			return theDataset2 == null;
		}
		else if (theDataset2 == null) {
			return false;
		}
		else if (theDataset1 == theDataset2) {
			return true;
		}

		return Objects.equals(theDataset1.getDefaultGraphs(), theDataset2.getDefaultGraphs())
				&&
			   Objects.equals(theDataset1.getNamedGraphs(), theDataset2.getNamedGraphs())
            && Objects.equals(theDataset1.getExcludedGraphs(), theDataset2.getExcludedGraphs());
	}

	/**
	 * Excluded graphs are left out of the hash. This stays consistent with equal(), but datasets
	 * that differ only in exclusions share a hash.
	 */
	static int hashCode(final QueryDataset theDataset) {
		return Objects.hash(theDataset.getDefaultGraphs(), theDataset.getNamedGraphs());
	}

    static QueryDatasetBuilder builder() {
		return new QueryDatasetBuilder();
	}


	enum Scope {
		Default, Named, All;

		/**
		 * A null graph term means the pattern is in the default graph; any graph term means named
		 * graphs.
		 */
		public static Scope of(final QueryTerm theContext) {
			return theContext != null ? Scope.Named : Scope.Default;
		}
	}

    /**
     * This is a mutable accumulator. Repeated calls add to the sets rather than replace them, and
     * duplicates collapse.
     */
    final class QueryDatasetBuilder {

		private final Set<Resource> mNamedGraphs = Sets.newHashSet();
		private final Set<Resource> mDefaultGraphs = Sets.newHashSet();
		private final Set<Resource> mExcludedGraphs = Sets.newHashSet();

		public QueryDatasetBuilder defaultGraphs(Collection<? extends Resource> theGraphs) {
			addTo(mDefaultGraphs, theGraphs);
			return this;
		}

		public QueryDatasetBuilder namedGraphs(Collection<? extends Resource> theGraphs) {
			addTo(mNamedGraphs, theGraphs);
			return this;
		}

        public QueryDatasetBuilder exclude(Collection<? extends Resource> theGraphs) {
            addTo(mExcludedGraphs, theGraphs);
            return this;
        }

		/**
		 * Clear the builder state, completely resetting it.
		 *
		 * @return the modified QueryDatasetBuilder
		 */
		public QueryDatasetBuilder clear() {
			mDefaultGraphs.clear();
			mNamedGraphs.clear();
            mExcludedGraphs.clear();
			return this;
		}

		/**
		 * Only the first graph and the array itself are checked; null elements inside the varargs
		 * array are added as they are.
		 */
		public QueryDatasetBuilder defaultGraphs(final Resource theResource, final Resource... theOtherGraphs) {
			Preconditions.checkArgument(theResource != null);
			Preconditions.checkArgument(theOtherGraphs != null);

			addTo(mDefaultGraphs, theResource, theOtherGraphs);

			return this;
		}

		public QueryDatasetBuilder namedGraphs(final Resource theResource, final Resource... theOtherGraphs) {
			Preconditions.checkArgument(theResource != null);
			Preconditions.checkArgument(theOtherGraphs != null);

			addTo(mNamedGraphs, theResource, theOtherGraphs);

			return this;
		}

		private void addTo(final Set<Resource> theGraphs, final Resource theResource, final Resource... theOtherGraphs) {
			addTo(theGraphs, Iterables.concat(Collections.singleton(theResource), Arrays.asList(theOtherGraphs)));
		}

		private void addTo(final Set<Resource> theGraphs, final Iterable<? extends Resource> theResources) {
			theResources.forEach(theGraphs::add);
		}

        /**
         * ALL swallows everything, e.g. {ALL, :a, :b} becomes {ALL}. Virtual graphs are classified
         * before wildcards, so a resource matching both counts as virtual. NAMED or LOCAL among
         * the wildcards removes explicit local graphs, and VIRTUAL among them leaves only VIRTUAL
         * from the virtual group.
         */
        private Set<Resource> reduce(Set<Resource> graphs) {
            if (graphs.contains(Contexts.ALL)) return Collections.singleton(Contexts.ALL);
            Set<Resource> localNamed = new HashSet<>(), wildcard = new HashSet<>(), virtual = new HashSet<>();
            graphs.forEach(g -> {
                if (Values.isVirtual(g) || Contexts.isVirtualWildcard(g)) {
                    virtual.add(g);
                } else if (Contexts.isDefaultGraphOrWildcard(g)) {
                    wildcard.add(g);
                } else {
                    localNamed.add(g);
                }
            });
            if (wildcard.contains(Contexts.VIRTUAL)) { // no need to add virtuals, the wildcard covers it
                virtual.clear();
                virtual.add(Contexts.VIRTUAL);
            }
            if (wildcard.contains(Contexts.NAMED) || wildcard.contains(Contexts.LOCAL)) {
                // no need to add the named graphs, the wildcard already covers them
                localNamed.clear();
            }
            return new HashSet<>(Sets.union(Sets.union(localNamed, wildcard), virtual));
        }

		/**
		 * Exclusions are copied without reduction. Every set is copied, so the builder can be
		 * cleared or reused without affecting a built dataset.
		 */
		public QueryDataset build() {
			return new DefaultQueryDataset(ImmutableSet.copyOf(reduce(mDefaultGraphs)),
                                           ImmutableSet.copyOf(reduce(mNamedGraphs)),
                                           ImmutableSet.copyOf(mExcludedGraphs));
		}
	}

    final class DefaultQueryDataset implements QueryDataset {

		private final ImmutableSet<Resource> mNamedGraphs;
		private final ImmutableSet<Resource> mDefaultGraphs;
        private final ImmutableSet<Resource> mExcludedGraphs;

        DefaultQueryDataset(final ImmutableSet<Resource> theDefaultGraphs,
                            final ImmutableSet<Resource> theNamedGraphs,
                            final ImmutableSet<Resource> theExcluded) {
            this.mDefaultGraphs = theDefaultGraphs;
            this.mNamedGraphs = theNamedGraphs;
            this.mExcludedGraphs = theExcluded;
        }

        @Override
        public Set<Resource> getExcludedGraphs() {
            return mExcludedGraphs;
        }

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return mDefaultGraphs;
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return mNamedGraphs;
        }

        /**
         * Returns {@code true} if the dataset's named graph require the specified context.
		 *
		 * @param theGraph the context to find
		 * @return true if the context is contained in the named graph set
		 * @see com.selrobex.drasator.Contexts
		 */
        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            // Exclusion is checked only for included graphs, and uses the same wildcard matching.
            // Excluding NAMED therefore removes every non-default graph that was matched.
            boolean included = isInSet(theGraph, mNamedGraphs);
            if (included && !mExcludedGraphs.isEmpty()) {
                return !isInSet(theGraph, mExcludedGraphs);
            }
            return included;
        }

        /**
         * An exact match or ALL always matches. A virtual graph otherwise matches only VIRTUAL. A
         * local graph matches LOCAL, or matches NAMED unless it is the default graph.
         */
        private boolean isInSet(final Resource graph,
                                final Set<Resource> collection) {
            if (collection.contains(graph) || collection.contains(Contexts.ALL)) {
                return true;
            }
            if (Values.isVirtual(graph)) {
                return collection.contains(Contexts.VIRTUAL);
            } else {
                return collection.contains(Contexts.LOCAL) || (!Values.isDefaultGraph(graph) && collection.contains(Contexts.NAMED));
            }
        }

        /**
         * Returns {@code true} if the dataset's default graph requires the specified context.
		 *
		 * @param theGraph the context to find
		 * @return true if the context is contained in the default graph set
		 * @see com.selrobex.drasator.Contexts
		 */
        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            boolean included = isInSet(theGraph, mDefaultGraphs);
            if (included) {
                // we can only check exclusion if we know we're included.
                if (!mExcludedGraphs.isEmpty()) {
                    return !isInSet(theGraph, mExcludedGraphs);
                }
            }
            return included;
        }

		@Override
		public boolean equals(final Object theObject) {
			// Any QueryDataset with equal default, named and excluded sets is equal, whatever its
			// class or translator.
			if (!(theObject instanceof QueryDataset)) {
				return false;
			}

			return QueryDataset.equal(this, (QueryDataset) theObject);
		}

		@Override
		public int hashCode() {
			return QueryDataset.hashCode(this);
		}

		@Override
        public String toString() {
			MoreObjects.ToStringHelper aStringHelper = MoreObjects.toStringHelper("Dataset")
					                                  .add("defaultGraphs", mDefaultGraphs)
					                                  .add("namedGraphs", mNamedGraphs);
			// Exclusions are shown only when present.
			if (!mExcludedGraphs.isEmpty()) {
                aStringHelper.add("excluded", mExcludedGraphs);
            }
			return aStringHelper.toString();
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return QueryDatasetTranslators.basic();
		}
	}

	/**
	 * Both sets are empty, so every lookup fails.
	 */
	QueryDataset EMPTY = new QueryDataset() {

		@Override
		public ImmutableSet<Resource> getDefaultGraphs() {
			return ImmutableSet.of();
		}

		@Override
		public ImmutableSet<Resource> getNamedGraphs() {
			return ImmutableSet.of();
		}

		@Override
		public boolean containsNamedGraph(Resource theGraph) {
			return false;
		}

		@Override
		public boolean containsDefaultGraph(Resource theGraph) {
			return false;
		}

		// This is returned as is rather than rebuilt through the default map(), which would swap
		// the empty translator for the basic one.
		@Override
		public QueryDataset filter(GraphFilter theFilterr, ActionType theActionType) {
			return this;
		}

		@Override
		public QueryDataset map(GraphMapper theMapper) {
			return this;
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return QueryDatasetTranslators.empty();
		}

		@Override
		public String toString() {
			return "Dataset(EMPTY)";
		}
	};

	/**
	 * These shared sets back the constant datasets below.
	 */
	ImmutableSet<Resource> DEFAULT_GRAPH = ImmutableSet.of(Contexts.DEFAULT);

	ImmutableSet<Resource> LOCAL_GRAPHS = ImmutableSet.of(Contexts.LOCAL);
	ImmutableSet<Resource> NAMED_GRAPHS = ImmutableSet.of(Contexts.NAMED);
    ImmutableSet<Resource> ALL_GRAPHS = ImmutableSet.of(Contexts.ALL);
	ImmutableSet<Resource> NAMED_VIRTUAL_GRAPHS = ImmutableSet.of(Contexts.NAMED, Contexts.VIRTUAL);

	/**
	 * Every graph is in the default graph, even null. Named graphs are any non-null, non-default
	 * graph, virtual ones included.
	 */
	QueryDataset ALL = new QueryDataset() {

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return ALL_GRAPHS;
		}

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return NAMED_VIRTUAL_GRAPHS;
		}

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
            return theGraph != null && !Values.isDefaultGraph(theGraph);
		}

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
			return true;
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return QueryDatasetTranslators.all();
		}

		@Override
		public String toString() {
			return "Dataset(ALL)";
		}

		@Override
		public int hashCode() {
			return QueryDataset.hashCode(this);
		}

		@Override
		public boolean equals(final Object theObject) {
			return theObject == this || theObject instanceof QueryDataset && QueryDataset.equal(this, (QueryDataset) theObject);
		}
	};

	/**
	 * The same as ALL but without virtual graphs in either scope.
	 */
	QueryDataset ALL_LOCAL = new QueryDataset() {
        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return LOCAL_GRAPHS;
        }

		@Override
		public ImmutableSet<Resource> getNamedGraphs() {
			return NAMED_GRAPHS;
		}

		@Override
        public boolean containsNamedGraph(final Resource theGraph) {
            return theGraph != null && !Values.isDefaultGraph(theGraph) && !Values.isVirtual(theGraph);
		}

		@Override
        public boolean containsDefaultGraph(final Resource theGraph) {
			return !Values.isVirtual(theGraph);
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return QueryDatasetTranslators.all();
		}

		@Override
		public String toString() {
			return "Dataset(ALL LOCAL)";
		}

		@Override
		public int hashCode() {
			return QueryDataset.hashCode(this);
		}

		@Override
		public boolean equals(final Object theObject) {
			return theObject == this || theObject instanceof QueryDataset && QueryDataset.equal(this, (QueryDataset) theObject);
		}
	};

	/**
	 * The default graph is null or the default context. Every other non-virtual graph is named, so
	 * null is never named.
	 */
	QueryDataset DEFAULT = new QueryDataset() {

		@Override
		public ImmutableSet<Resource> getDefaultGraphs() {
			return DEFAULT_GRAPH;
		}

		@Override
		public ImmutableSet<Resource> getNamedGraphs() {
			return NAMED_GRAPHS;
		}

        @Override
        public boolean containsNamedGraph(final Resource theGraph) {
			return !containsDefaultGraph(theGraph) && !Values.isVirtual(theGraph);
		}

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            return theGraph == null || Values.isDefaultGraph(theGraph);
		}

		@Override
		public String toString() {
			return "Dataset(DEFAULT)";
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return QueryDatasetTranslators.basic();
		}

		@Override
		public int hashCode() {
			return QueryDataset.hashCode(this);
		}

		@Override
		public boolean equals(final Object theObject) {
			return theObject == this || theObject instanceof QueryDataset && QueryDataset.equal(this, (QueryDataset) theObject);
		}
	};

	/**
	 * The same as DEFAULT, except that virtual graphs count as named.
	 */
	QueryDataset DEFAULT_VIRTUAL = new QueryDataset() {

		@Override
		public ImmutableSet<Resource> getDefaultGraphs() {
			return DEFAULT_GRAPH;
		}

		@Override
		public ImmutableSet<Resource> getNamedGraphs() {
			return NAMED_VIRTUAL_GRAPHS;
		}

		@Override
        public boolean containsNamedGraph(final Resource theGraph) {
			return !containsDefaultGraph(theGraph);
		}

        @Override
        public boolean containsDefaultGraph(final Resource theGraph) {
            return theGraph == null || Values.isDefaultGraph(theGraph);
		}

		@Override
		public String toString() {
			return "Dataset(DEFAULT VIRTUAL)";
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return QueryDatasetTranslators.basic();
		}

		@Override
		public int hashCode() {
			return QueryDataset.hashCode(this);
		}

		@Override
		public boolean equals(final Object theObject) {
			return theObject == this || theObject instanceof QueryDataset && QueryDataset.equal(this, (QueryDataset) theObject);
		}
	};

	/**
	 * Collections equal to the predefined context sets map to shared constants. Any other
	 * collection becomes default graphs only, with no named graphs.
	 */
	static QueryDataset of(final Collection<IRI> theGraphs) {
		if (ContextSets.LOCAL.equals(theGraphs)) {
			return QueryDataset.ALL_LOCAL;
		}
		else if (ContextSets.DEFAULT_ONLY.equals(theGraphs)) {
			return QueryDataset.DEFAULT;
		}

		return builder().defaultGraphs(theGraphs).build();
	}

	/**
	 * The default graph is always looked up in scope All, so it is found even when the requested
	 * scope is Named.
	 */
	static boolean containsGraph(final QueryDataset theDataset, final Scope theScope, final Resource theResource) {
		if (!Values.isDefaultGraph(theResource)) {
			return theDataset.contains(theResource, theScope);
		}
		else {
			return theDataset.contains(theResource, QueryDataset.Scope.All);
		}
	}

	/**
	 * An empty iterable gives false.
	 */
	static boolean areVGsInvolved(Iterable<? extends Resource> theGraphs) {
        return Iterables.any(theGraphs, Values::isVirtual);
	}

    static QueryDataset implicitDataset(QueryDataset dataset,
                                        Set<Resource> excluded) {
        return new ImplicitDataset(dataset, excluded);
    }

    final class ImplicitDataset implements QueryDataset {

        final QueryDataset mDataset;

        /**
         * With no exclusions the dataset is wrapped as it is. Otherwise it is rebuilt through the
         * builder: its sets are reduced, its own exclusions are replaced by the given ones, and it
         * gets the basic translator.
         */
        ImplicitDataset(QueryDataset theDataset,
                        Set<Resource> excluded) {
            if (excluded.isEmpty()) {
                mDataset = theDataset;
            } else {
                mDataset = QueryDataset.builder()
                                       .defaultGraphs(theDataset.getDefaultGraphs())
                                       .namedGraphs(theDataset.getNamedGraphs())
                                       .exclude(excluded)
                                       .build();
            }
        }

        /**
         * This marks the dataset as left for the translator to interpret.
         */
        @Override
        public boolean isDefined() {
            return false;
        }

        @Override
        public ImmutableSet<Resource> getDefaultGraphs() {
            return mDataset.getDefaultGraphs();
        }

        @Override
        public ImmutableSet<Resource> getNamedGraphs() {
            return mDataset.getNamedGraphs();
        }

        @Override
        public boolean containsNamedGraph(Resource theGraph) {
            return mDataset.containsNamedGraph(theGraph);
        }

        @Override
        public boolean containsDefaultGraph(Resource theGraph) {
            return mDataset.containsDefaultGraph(theGraph);
        }

        @Override
        public QueryDatasetTranslator getTranslator() {
            return mDataset.getTranslator();
        }

        @Override
        public Set<Resource> getExcludedGraphs() {
            return mDataset.getExcludedGraphs();
        }

        @Override
        public int hashCode() {
            return mDataset.hashCode();
        }

        /**
         * Equality, hash and text all come from the wrapped dataset, so being implicit is
         * invisible to them.
         */
        @Override
        public boolean equals(Object obj) {
            return mDataset.equals(obj);
        }

        @Override
        public String toString() {
            return mDataset.toString();
        }

        @Override
        public QueryDataset map(GraphMapper theMapper) {
            // The default map() already maps the exclusions, so none are added again. Wrapping
            // keeps the result implicit.
            return new ImplicitDataset(QueryDataset.super.map(theMapper), Collections.emptySet());
        }

        @Override
        public QueryDataset filter(GraphFilter theFilter, ActionType theActionType) {
            // The result is wrapped again so that filtering does not turn an implicit dataset into
            // a defined one.
            return new ImplicitDataset(QueryDataset.super.filter(theFilter, theActionType), Collections.emptySet());
        }
    }
}
