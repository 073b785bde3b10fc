package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * A simple normalizer (currently used for BGPs) that will substitute all of the variable names in the
 * ScanNodes with a canonical ordering, and keeps track of the substitutions that have been made.
 */

final class Normalizer implements Function<ScanNode, ScanNode> {


	/**
	 * Maps each original variable name to its canonical name. Entries persist across normalize
	 * calls until reset.
	 */
	private final BiMap<Integer, Integer> mVarMappings = HashBiMap.create();


	/**
	 * Retrieve the current mappings from old variable name to new variable names
	 */
	Map<Integer, Integer> getVarMappings() {
		// Returns an immutable snapshot keyed by canonical name, with the original name as the
		// value.
		return ImmutableMap.copyOf(mVarMappings.inverse());
	}

	public void reset() {
		mVarMappings.clear();
	}

	public List<ScanNode> normalize(final Collection<ScanNode> theList) {
		List<ScanNode> aList = Lists.newArrayList(theList);

		// Sorting first gives the same numbering to the same patterns whatever order they arrive
		// in.
		Collections.sort(aList, ScanComparator.instance());

		for (int i = 0; i < theList.size(); i++) {
			aList.set(i, apply(aList.get(i)));
		}

		return aList;
	}

	@Override
	public ScanNode apply(ScanNode theScanNode) {
		return PlanNodes.scan()
				.subject(map(theScanNode.getSubject()))
				.predicate(map(theScanNode.getPredicate()))
				.object(map(theScanNode.getObject()))
				.context(map(theScanNode.getContext()))
				.order(theScanNode.getOrder())
				.build();
	}

	private QueryTerm map(final QueryTerm theVariable) {
		// Null positions, such as an absent context, stay null, and constants are returned
		// unchanged.
		if (theVariable == null) {
			return null;
		}
		else if (theVariable.isConstant()) {
			return theVariable;
		}

		// Names are assigned densely from 0 in order of first appearance. For example, ?7 ?3 ?7
		// becomes 0 1 0.
		int aNewName = mVarMappings.size();

		if (mVarMappings.containsKey(theVariable.getName())) {
			aNewName = mVarMappings.get(theVariable.getName());
		}

		mVarMappings.put(theVariable.getName(), aNewName);

		return Expressions.variable(aNewName);
	}
}
