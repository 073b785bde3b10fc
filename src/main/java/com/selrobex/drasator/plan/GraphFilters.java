/*
 * Supplies three fixed graph access filters as enum singletons and an adapter that turns a filter
 * into a predicate for one action. Each filter answers two questions: whether a given graph may be
 * accessed, and which graphs it grants access to. The enum names describe what is filtered out,
 * not what is allowed.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
* <p>Factory class for {@link GraphFilter}s</p>
*
*/
public final class GraphFilters {

	private GraphFilters() {
		// Throwing here keeps the class from being instantiated even by reflection.
		throw new AssertionError();
	}

	public static GraphFilter allowAll() {
		// FilterNone filters nothing out, which is why it backs allowAll; FilterAll likewise backs
		// allowNone.
		return FilterNone.Instance;
	}

	public static GraphFilter allowNone() {
		return FilterAll.Instance;
	}

	public static GraphFilter defaultOnly() {
		return OnlyDefaultGraph.Instance;
	}

	public static Predicate<Resource> filter(final GraphFilter theFilter, final ActionType theAction) {
		// The action is fixed when the predicate is built, so the predicate only takes the graph
		// to test.
		return input -> theFilter.canAccess(theAction, input);
	}

	private enum OnlyDefaultGraph implements GraphFilter {
		Instance;

		@Override
		public boolean canAccess(final ActionType theAction, final Resource theURI) {
			return Values.isDefaultGraph(theURI);
		}

		@Override
		public Iterable<Resource> hasAccessTo(final ActionType theAction) {
			// The accessible set is the single default-graph context, matching canAccess.
			return ImmutableSet.of(Contexts.DEFAULT);
		}

        @Override
        public String toString() {
            return "Default Graph Only";
        }
	}

	private enum FilterNone implements GraphFilter {
		Instance;

		@Override
		public boolean canAccess(final ActionType theAction, final Resource theURI) {
			return true;
		}

		@Override
		public Iterable<Resource> hasAccessTo(final ActionType theAction) {
			// Full access is reported as the single Contexts.ALL entry instead of listing every
			// graph.
			return ImmutableSet.of(Contexts.ALL);
		}

		@Override
		public boolean isAllowAll() {
			return true;
		}

        @Override
        public String toString() {
            return "Allow All";
        }
	}

	private enum FilterAll implements GraphFilter {
		Instance;

		@Override
		public boolean canAccess(final ActionType theAction, final Resource theURI) {
			return false;
		}

		@Override
		public Iterable<Resource> hasAccessTo(final ActionType theAction) {
			// An empty set, because no graph passes this filter.
			return ImmutableSet.of();
		}

        @Override
        public String toString() {
            return "Allow None";
        }
	}
}
