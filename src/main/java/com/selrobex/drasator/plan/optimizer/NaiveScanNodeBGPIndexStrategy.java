package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.index.Signature;
import com.selrobex.drasator.plan.index.SignatureMapping;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A basic/naive {@code BGPIndexStrategy} which materialized Scan Nodes into temporary
 * spools for later re-use inside of a plan. In this strategy only Scan Nodes with the same
 * structure (i.e. signature) — if their variables and constants are the same.
 */
/* package */ class NaiveScanNodeBGPIndexStrategy extends BasePlanNodeVisitor implements BGPIndexStrategy {

	private final Map<Signature, Set<NormalizedPlanNode>> mMap; // <normalized representation of nodes ~ mapping, node>
	/**
	 * A signature must be seen at least this many times to be spooled.
	 */
	private final int mThreshold = 2;

	NaiveScanNodeBGPIndexStrategy() {
		mMap =  Maps.newHashMap();
	}

	/**
	 * Return a map which contains the Scan Nodes (identified by their signature)
	 * which should be indexed into temporary spools for later reuse.
	 */
	@Override
	public Map<Signature, Set<NormalizedPlanNode>> getReplacementMap(PlanNode theRoot) {
		// The map is reused across calls and cleared here so earlier plans leave no entries
		// behind. The result shares its sets with this map until the next call.
		mMap.clear();
		final Map<Signature, Set<NormalizedPlanNode>> result = Maps.newHashMap();

		theRoot.accept(this);

		// Filter out the Scan Nodes which occur only once in
		// the plan since we only want to spools for Scans which
		// are needed multiple later on in the Plan.
		for (Signature sig : mMap.keySet()) {
			final Set<NormalizedPlanNode> theCachedValue = mMap.get(sig);
			// Size counts distinct NormalizedPlanNodes, so scans equal under
			// NormalizedPlanNode.equals count once.
			if (theCachedValue.size() >= mThreshold) {
				result.put(sig, theCachedValue);
			}
		}

		return result;
	}

	@Override
	public void visit(final ScanNode theScan) {
		// Each scan is keyed by the signature of a one-element list; the canonical node and
		// mapping are kept per scan alongside it.
		SignatureMapping theSignatureMapping = Signature.withMapping(Lists.newArrayList(theScan));
		Set<NormalizedPlanNode> theCacheValue = mMap.get(theSignatureMapping.signature());
		final NormalizedPlanNode theNormalizedScanNode = new NormalizedPlanNode(theScan,
																				theSignatureMapping.canonicalPlanNode(),
																				theSignatureMapping.mappings());

		if (theCacheValue == null) {
			theCacheValue = Sets.newHashSet();
			theCacheValue.add(theNormalizedScanNode);
		} else {
			theCacheValue.add(theNormalizedScanNode);
		}

		// Needed for a newly created set; for an existing one it re-puts the same set.
		mMap.put(theSignatureMapping.signature(), theCacheValue);
	}
}
