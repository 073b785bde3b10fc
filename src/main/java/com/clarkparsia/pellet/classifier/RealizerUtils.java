/*
 * Answers instance and type questions by reading the INSTANCES data that realization left on the
 * nodes of a class hierarchy. Direct questions read single nodes. Questions about all instances
 * walk down through the subs, and questions about all types walk up through the supers. Nothing is
 * cached, so each call pays for its own walk.
 */
package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Reads the results of realization from a class hierarchy: each individual is stored under {@link Realizer#INSTANCES}
 * at the nodes of its most specific types.
 */
public final class RealizerUtils {

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private RealizerUtils() {
	}

	/**
	 * The individuals stored at the node of the class.
	 */
	public static Set<Individual> getDirectInstances(final Hierarchy<NamedClass> theHierarchy, final NamedClass theClass) {
		final HierarchyNode<NamedClass> aNode = theHierarchy.get(theClass);
		// Missing node and missing data both give an empty result rather than null.
		final Set<Individual> aInstances = aNode == null ? null : aNode.getData(Realizer.INSTANCES);
		// Returns a new set, so callers can change it without touching the data stored on the
		// node.
		return aInstances == null ? Sets.<Individual> newHashSet() : Sets.newHashSet(aInstances);
	}

	/**
	 * The individuals stored at the node of the class or at any node below it.
	 */
	public static Set<Individual> getAllInstances(final Hierarchy<NamedClass> theHierarchy, final NamedClass theClass) {
		final Set<Individual> aResult = Sets.newHashSet();
		final HierarchyNode<NamedClass> aNode = theHierarchy.get(theClass);
		if (aNode == null) {
			return aResult;
		}
		// A node can be reached through several supers; the visited set stops it being expanded
		// twice, which also ends the loop if the subs form a cycle.
		final Set<HierarchyNode<NamedClass>> aVisited = Sets.newHashSet();
		final List<HierarchyNode<NamedClass>> aQueue = Lists.newArrayList();
		aQueue.add(aNode);
		while (!aQueue.isEmpty()) {
			// Takes from the end of the list, which makes the walk depth first and keeps each
			// removal cheap.
			final HierarchyNode<NamedClass> aNext = aQueue.remove(aQueue.size() - 1);
			if (aVisited.add(aNext)) {
				final Set<Individual> aInstances = aNext.getData(Realizer.INSTANCES);
				if (aInstances != null) {
					aResult.addAll(aInstances);
				}
				// Subs are queued unconditionally and filtered when popped, so an already visited
				// node costs only one extra pop.
				aQueue.addAll(aNext.getSubs());
			}
		}
		return aResult;
	}

	/**
	 * The nodes of the types of the individual: the nodes that store it when direct, otherwise those and all the
	 * nodes above them.
	 */
	public static Set<Set<NamedClass>> getTypes(final Hierarchy<NamedClass> theHierarchy, final Individual theIndividual, final boolean theDirect) {
		final Set<HierarchyNode<NamedClass>> aDirect = Sets.newHashSet();
		// Finding the stored nodes takes a scan of every node, so the cost grows with the whole
		// hierarchy, not with the number of types the individual has.
		for (HierarchyNode<NamedClass> aNode : theHierarchy) {
			final Set<Individual> aInstances = aNode.getData(Realizer.INSTANCES);
			if (aInstances != null && aInstances.contains(theIndividual)) {
				aDirect.add(aNode);
			}
		}
		// The linked set keeps the direct nodes first in the result, ahead of the supers added
		// below.
		final Set<HierarchyNode<NamedClass>> aNodes = Sets.newLinkedHashSet(aDirect);
		if (!theDirect) {
			final List<HierarchyNode<NamedClass>> aQueue = Lists.newArrayList(aDirect);
			while (!aQueue.isEmpty()) {
				for (HierarchyNode<NamedClass> aSuper : aQueue.remove(aQueue.size() - 1).getSupers()) {
					// A super is queued only the first time it is added, so a node shared by
					// several branches is walked once.
					if (aNodes.add(aSuper)) {
						aQueue.add(aSuper);
					}
				}
			}
		}
		final Set<Set<NamedClass>> aResult = Sets.newLinkedHashSet();
		for (HierarchyNode<NamedClass> aNode : aNodes) {
			// Each node gives its set of equivalent classes; for example, an individual stored at
			// a node {A, B} whose super is {C} gives {A, B} when direct, and {A, B} and {C}
			// otherwise.
			aResult.add(aNode.getElements());
		}
		return aResult;
	}

	/**
	 * Whether the class is a type of the individual.
	 */
	public static boolean isType(final Hierarchy<NamedClass> theHierarchy, final Individual theIndividual, final NamedClass theClass) {
		// Walks the whole subtree of the class on every call; for example, if A has subs B and C
		// and the individual is stored at C, the result is true.
		return getAllInstances(theHierarchy, theClass).contains(theIndividual);
	}
}
