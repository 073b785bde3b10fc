/*
 * Value type for a normalized scan group. withMapping runs a Normalizer over the scans and
 * packages the normalized list as a Signature, together with a canonical plan node and the
 * variable mapping; of keeps only the signature. Equality and hashing rest on an immutable copy of
 * the normalized scans, and the hash is computed once in the constructor.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The structure of a group of scans (a basic graph pattern) independent of the names of its
 * variables: the scans are sorted with {@link ScanComparator} and their variables renamed densely
 * from 0 in order of first appearance (see {@link Normalizer}). Two groups that differ only in the
 * names of their variables have equal signatures, so a signature identifies the solutions of a BGP
 * that can be cached in a {@link BGPIndex} and reused.
 */
public final class Signature {

	private final List<ScanNode> mScans;

	private final int mHashCode;

	private Signature(final List<ScanNode> theNormalizedScans) {
		// The copy means later changes to the caller's list cannot alter the cached hash or
		// equality.
		mScans = ImmutableList.copyOf(theNormalizedScans);
		mHashCode = mScans.hashCode();
	}

	/**
	 * The signature of the given scans.
	 */
	public static Signature of(final Collection<ScanNode> theScans) {
		return withMapping(theScans).signature();
	}

	/**
	 * Normalizes the given scans and returns their signature together with the canonical plan node
	 * and the mapping from canonical variable names to the original ones.
	 */
	public static SignatureMapping withMapping(final Collection<ScanNode> theScans) {
		// A new normalizer is made per call, and its variable mappings are read only after
		// normalize has run.
		final Normalizer aNormalizer = new Normalizer();
		final List<ScanNode> aNormalized = aNormalizer.normalize(theScans);
		final Map<Integer, Integer> aMappings = aNormalizer.getVarMappings();

		return new SignatureMapping(new Signature(aNormalized), canonical(aNormalized), aMappings);
	}

	private static PlanNode canonical(final List<ScanNode> theScans) {
		// A lone scan is its own canonical node; two or more are joined inside one scope in their
		// sorted order.
		if (theScans.size() == 1) {
			return theScans.get(0);
		}
		final com.selrobex.drasator.plan.ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
		for (ScanNode aScan : theScans) {
			aBuilder.join((PlanNode) aScan);
		}
		return aBuilder.build();
	}

	/**
	 * The normalized scans, sorted.
	 */
	public List<ScanNode> getScans() {
		return mScans;
	}

	public int size() {
		return mScans.size();
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof Signature)) {
			return false;
		}
		final Signature that = (Signature) theObj;
		// Comparing the cached hashes first rejects most unequal signatures without walking the
		// scan lists.
		return mHashCode == that.mHashCode && mScans.equals(that.mScans);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public String toString() {
		return "Signature" + mScans;
	}
}
