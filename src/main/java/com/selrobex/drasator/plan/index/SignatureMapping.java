/*
 * Immutable bundle from Signature.withMapping, holding the signature, the canonical node and a
 * copy of the canonical-to-original variable map. Equality and hashing use all three parts, so two
 * groups with equal signatures but different original variable names give unequal mappings.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Map;
import java.util.Objects;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * The result of normalizing a group of scans: the {@link Signature} of the group, the canonical plan
 * node built from the normalized scans, and the mapping from each canonical (normalized) variable
 * name to the original variable name it replaced.
 */
public final class SignatureMapping {

	private final Signature mSignature;

	private final PlanNode mCanonicalPlanNode;

	private final Map<Integer, Integer> mMappings;

	SignatureMapping(final Signature theSignature, final PlanNode theCanonicalPlanNode, final Map<Integer, Integer> theMappings) {
		// A null signature or node fails with NullPointerException here, at construction.
		mSignature = Objects.requireNonNull(theSignature);
		mCanonicalPlanNode = Objects.requireNonNull(theCanonicalPlanNode);
		// The copy means the caller's map may change afterwards without effect; Guava's copyOf
		// also rejects null keys and values.
		mMappings = ImmutableMap.copyOf(theMappings);
	}

	public Signature signature() {
		return mSignature;
	}

	/**
	 * The normalized scans as a single plan node: the scan itself for a single scan, a scope joining
	 * them otherwise.
	 */
	public PlanNode canonicalPlanNode() {
		return mCanonicalPlanNode;
	}

	/**
	 * Canonical variable name to original variable name.
	 */
	public Map<Integer, Integer> mappings() {
		// The map cannot be modified. For example, an entry 0 -> 7 means query variable 7 appears
		// as variable 0 in the signature's scans.
		return mMappings;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof SignatureMapping)) {
			return false;
		}
		final SignatureMapping that = (SignatureMapping) theObj;
		return mSignature.equals(that.mSignature)
		       && mCanonicalPlanNode.equals(that.mCanonicalPlanNode)
		       && mMappings.equals(that.mMappings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mSignature, mCanonicalPlanNode, mMappings);
	}

	@Override
	public String toString() {
		// The canonical node is left out of the text, so two unequal mappings can print the same.
		return mSignature + " " + mMappings;
	}
}
