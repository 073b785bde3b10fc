/*
 * Presets marks on the nodes of the hierarchy being built, using told facts, so that a later
 * subsumption search can read known answers instead of asking the reasoner. Told subsumers are
 * marked positive going up and told subsumeds get a given mark going down. Told disjoints of a
 * class and of its supers are marked negative. Recursion follows the told hierarchy and stops on
 * any class whose node mark reports no change.
 */
package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>
 * Class for marking explored nodes during the classification with a positive or negative result.
 * </p>
 */
public class ClassificationMarker extends NodeMarker<NamedClass> {

	/**
	 * Hierarchy whose nodes receive the marks.
	 */
	private final Hierarchy<NamedClass> hierarchy;

	/**
	 * Told hierarchy whose super and sub links drive the recursion, even for classes that have no
	 * node yet.
	 */
	private final Hierarchy<NamedClass> toldHierarchy;

	/**
	 * Told disjoint classes keyed by class; a missing key means none are known.
	 */
	private final Map<NamedClass, Set<NamedClass>> toldDisjoints;

	public ClassificationMarker(final Hierarchy<NamedClass> hierarchy,
	                            final Hierarchy<NamedClass> toldHierarchy,
	                            final Map<NamedClass, Set<NamedClass>> toldDisjoints) {
		this.hierarchy = hierarchy;
		this.toldHierarchy = toldHierarchy;
		this.toldDisjoints = toldDisjoints;
	}

	public void markToldSubsumers(final NamedClass c) {
		final HierarchyNode<NamedClass> node = hierarchy.get(c);
		if (node != null) {
			// A false result from mark ends this branch, so shared told supers are not walked
			// twice.
			final boolean newMark = mark(node, Boolean.TRUE, Direction.UP);
			if (!newMark) {
				return;
			}
		}

		// Reached also when c has no node, so told supers of an unplaced class still get marked.
		if (toldHierarchy.contains(c)) {
			for (final HierarchyNode<NamedClass> sup : toldHierarchy.get(c).getSupers()) {
				markToldSubsumers(sup.getElement());
			}
		}
	}

	public void markToldSubsumeds(final NamedClass c, final Boolean b) {

		final HierarchyNode<NamedClass> node = hierarchy.get(c);
		if (node != null) {
			final boolean newMark = mark(node, b, Direction.DOWN);
			if (!newMark) {
				return;
			}
		}

		if (toldHierarchy.contains(c)) {
			for (final HierarchyNode<NamedClass> sub : toldHierarchy.get(c).getSubs()) {
				markToldSubsumeds(sub.getElement(), b);
			}
		}
	}

	public void markToldDisjoints(final Collection<NamedClass> classes, final boolean topSearch) {
		final Set<NamedClass> knownSupers = new HashSet<>();
		knownSupers.addAll(classes);
		for (final NamedClass c : classes) {
			if (hierarchy.contains(c)) {
				// Each super node is flattened into the classes it holds.
				Iterables.addAll(knownSupers, Iterables.concat(hierarchy.get(c).getSupers()));
			}
			if (toldHierarchy.contains(c)) {
				Iterables.addAll(knownSupers, Iterables.concat(toldHierarchy.get(c).getSupers()));
			}
		}

		final Set<NamedClass> disjoints = new HashSet<>();
		for (final NamedClass a : knownSupers) {
			final Set<NamedClass> disj = toldDisjoints.get(a);
			if (disj != null) {
				disjoints.addAll(disj);
			}
		}

		// Top search marks only disjoints that have nodes; otherwise markToldSubsumeds also walks
		// their told subs.
		if (topSearch) {
			for (final NamedClass d : disjoints) {
				final HierarchyNode<NamedClass> node = hierarchy.get(d);
				if (node != null) {
					mark(node, Boolean.FALSE, Direction.DOWN);
				}
			}
		}
		else {
			for (final NamedClass d : disjoints) {
				markToldSubsumeds(d, Boolean.FALSE);
			}
		}
	}
}
