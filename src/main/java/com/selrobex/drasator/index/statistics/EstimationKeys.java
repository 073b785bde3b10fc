/*
 * A factory and two key types for the cardinality estimation caches. Both keys copy the node set
 * into an immutable set, so later changes to the caller's set cannot move a key inside a hash map,
 * and equality of nodes ignores their order. A SimpleKey never equals a KeyWithDataset, even over
 * the same nodes.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Objects;
import java.util.Set;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The keys of the cardinality estimation caches: a set of plan nodes, alone (for the estimations of one query) or
 * with the dataset of the query they were observed in (for the estimations shared by the queries of a database).
 */
public final class EstimationKeys {

	private EstimationKeys() {
	}

	/**
	 * A key of the nodes alone
	 */
	public static SimpleKey simple(final Set<? extends PlanNode> theNodes) {
		return new SimpleKey(theNodes);
	}

	/**
	 * A key of the nodes in the dataset
	 */
	public static KeyWithDataset withDataset(final Set<? extends PlanNode> theNodes, final QueryDataset theDataset) {
		return new KeyWithDataset(theNodes, theDataset);
	}

	public static final class SimpleKey implements EstimationKey {

		private final Set<? extends PlanNode> mNodes;

		private SimpleKey(final Set<? extends PlanNode> theNodes) {
			mNodes = ImmutableSet.copyOf(theNodes);
		}

		@Override
		public Set<? extends PlanNode> nodes() {
			return mNodes;
		}

		@Override
		public boolean equals(final Object theObj) {
			return theObj == this || theObj instanceof SimpleKey && mNodes.equals(((SimpleKey) theObj).mNodes);
		}

		@Override
		public int hashCode() {
			// Consistent with equals: equal node sets give equal hash codes.
			return mNodes.hashCode();
		}

		@Override
		public String toString() {
			return mNodes.toString();
		}
	}

	public static final class KeyWithDataset implements EstimationKey {

		private final Set<? extends PlanNode> mNodes;

		private final QueryDataset mDataset;

		private KeyWithDataset(final Set<? extends PlanNode> theNodes, final QueryDataset theDataset) {
			mNodes = ImmutableSet.copyOf(theNodes);
			// The dataset is kept as given; equals and hashCode go through Objects, so a null
			// dataset compares and hashes without failing.
			mDataset = theDataset;
		}

		@Override
		public Set<? extends PlanNode> nodes() {
			return mNodes;
		}

		public QueryDataset dataset() {
			return mDataset;
		}

		@Override
		public boolean equals(final Object theObj) {
			if (theObj == this) {
				return true;
			}
			if (!(theObj instanceof KeyWithDataset)) {
				return false;
			}
			final KeyWithDataset aOther = (KeyWithDataset) theObj;
			// Both the nodes and the dataset must match, so the same nodes seen in two datasets
			// make separate keys.
			return mNodes.equals(aOther.mNodes) && Objects.equals(mDataset, aOther.mDataset);
		}

		@Override
		public int hashCode() {
			// Combines both parts, matching equals.
			return Objects.hash(mNodes, mDataset);
		}

		@Override
		public String toString() {
			return mNodes + " in " + mDataset;
		}
	}
}
