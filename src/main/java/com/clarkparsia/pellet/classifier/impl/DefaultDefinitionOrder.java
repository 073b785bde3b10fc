/*
 * Orders named classes by how their definitions use one another, in a dependency graph kept as a
 * class hierarchy. initialize must run first: it rebuilds the graph and adds every class of the
 * knowledge base. Each addUses call then places a class under the class it uses. computeCycles
 * removes cycles and reports the classes found in them. computeDefinitionOrder topologically sorts
 * what remains, breaking ties by string form.
 */
package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;
import com.clarkparsia.pellet.tableau.tbox.TBox;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * This class is used to find cycles in the TBox and order concepts so that definitions are presented in a predictable
 * order.
 * </p>
 */
public class DefaultDefinitionOrder extends AbstractDefinitionOrder {

	/**
	 * Dependency graph for the concepts. Whenever concept A uses B in its definition, there is an edge in
	 * the graph from A to B
	 */
	private Hierarchy<NamedClass> dependencyGraph;

	public DefaultDefinitionOrder(final TBox tbox, final Expressivity expressivity, final Comparator<NamedClass> comparator) {
		super(tbox, expressivity, comparator);
	}

	private Set<NamedClass> getAllEquivalents(final NamedClass key) {
		return dependencyGraph.getEquivalents(key);
	}

	/**
	 * Returns the classes sharing key's node, without key itself.
	 */
	private Set<NamedClass> getEquivalents(final NamedClass key) {
		return Sets.difference(getAllEquivalents(key), ImmutableSet.of(key));
	}

	@Override
	protected void initialize(final TBox tbox) {

		dependencyGraph = HierarchyFactory.createClassHierachy();

		for (final NamedClass c : tbox.getKB().getClasses()) {
			dependencyGraph.add(c);
		}
	}

	@Override
	protected void addUses(final NamedClass c, final NamedClass usedByC) {
		final HierarchyNode<NamedClass> subNode = dependencyGraph.get(c);
		final HierarchyNode<NamedClass> supNode = dependencyGraph.get(usedByC);

		// Equal nodes mean the two classes are already merged, so no edge is needed; edges to or
		// from bottom are dropped.
		if (subNode == supNode || subNode.isBottom() || supNode.isBottom()) {
			return;
		}

		// When c's node is top, usedByC's node is merged into top rather than placed under it. The
		// classes merged this way are later reported as cyclic through the equivalents of THING.
		if (subNode.isTop()) {
			HierarchyUtils.merge(dependencyGraph, subNode, supNode);
		}
		else {
			dependencyGraph.addSubNodeOf(c, usedByC);
		}
	}

	@Override
	protected Set<NamedClass> computeCycles() {
		final List<Set<HierarchyNode<NamedClass>>> cycles = HierarchyUtils.removeCycles(dependencyGraph);

		// The cycles are sets of nodes, so two concats flatten them down to classes.
		final HashSet<NamedClass> retVal = Sets.newHashSet(Iterables.concat(Iterables.concat(cycles)));
		retVal.addAll(getEquivalents(Classes.THING));

		return retVal;
	}

	@Override
	protected Iterable<NamedClass> computeDefinitionOrder() {
		// Ordering.usingToString keeps the order of unrelated classes the same on every run.
		return HierarchyUtils.topologocialSort(dependencyGraph, true, Ordering.usingToString());
	}
}
