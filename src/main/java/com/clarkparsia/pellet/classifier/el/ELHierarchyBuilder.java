package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Builder to create a pellet hierarchy with the results obtained from the el classifier.
 * </p>
 */
public class ELHierarchyBuilder {

	private Hierarchy<NamedClass> hierarchy = HierarchyFactory.createClassHierachy();

	public static Hierarchy<NamedClass> build(Map<NamedClass, Named> concepts) {
		return new ELHierarchyBuilder().buildAll(concepts);
	}

	private ELHierarchyBuilder() {
	}

	public Hierarchy<NamedClass> buildAll(Map<NamedClass, Named> concepts) {
		// Requires entries for THING and NOTHING in concepts. Named superclasses of THING are
		// equivalent to it and go into the top node.
		for (ConceptInfo ci : concepts.get(Classes.THING).getSuperClasses()) {
			if (ci instanceof Named)
				hierarchy.getTop().addElement(((Named) ci).getNamedClass());
		}

		ConceptInfo BOTTOM = concepts.get(Classes.NOTHING);
		for (ConceptInfo ci : concepts.values()) {
			if (!(ci instanceof Named))
				continue;

			Named named = (Named) ci;
			// Classes subsumed by NOTHING are unsatisfiable and join the bottom node without
			// getting a node of their own.
			if (named.getSuperClasses().contains(BOTTOM))
				hierarchy.getBottom().addElement(named.getNamedClass());
			else
				buildNode(named);
		}

		return hierarchy;
	}

	private HierarchyNode<NamedClass> buildNode(Named ci) {
		NamedClass c = ci.getNamedClass();

		// Nodes built earlier through recursion from a subclass are reused, so each class is built
		// once.
		HierarchyNode<NamedClass> node = hierarchy.get(c);

		if (node == null) {
			Set<Named> equivalents = new HashSet<Named>();
			Set<HierarchyNode<NamedClass>> subsumers = new HashSet<HierarchyNode<NamedClass>>();

			for (ConceptInfo subsumer : ci.getSuperClasses()) {
				if (!(subsumer instanceof Named) || ci.equals(subsumer))
					continue;

				// Mutual subsumption means equivalence. Such classes are merged into this node
				// instead of being recursed into, which would loop back to ci.
				if (subsumer.hasSuperClass(ci)) {
					equivalents.add((Named) subsumer);
				}
				else {
					HierarchyNode<NamedClass> supNode = buildNode((Named) subsumer);

					subsumers.add(supNode);
				}
			}

			node = addNode(ci, subsumers);

			// add the equivalent nodes
			for (Named eqInfo : equivalents) {
				NamedClass eq = eqInfo.getNamedClass();

				node.addElement(eq);
			}
		}

		return node;
	}

	/**
	 * Adds the class to the hierarchy below its direct subsumers, which are computed from all of its subsumers.
	 */
	private HierarchyNode<NamedClass> addNode(Named ci, Set<HierarchyNode<NamedClass>> subsumers) {
		NamedClass c = ci.getNamedClass();

		Set<HierarchyNode<NamedClass>> supers = Sets.newHashSet(subsumers);
		Set<HierarchyNode<NamedClass>> subs = ImmutableSet.of();

		// Step 1. Super = ancestors; Sub = {}
		// but we removed Top as well if it is a direct superclass since that is handled by the hierarchy
		supers.remove(hierarchy.getTop());

		// Step 2. for each s in Super, Super := Super without ancestors of s
		for (HierarchyNode<NamedClass> subsumer : subsumers) {
			// Drops every candidate that is a super of another subsumer. With subsumers {A, B}
			// where A is a super of B, only B is left as a direct super.
			supers.removeAll(subsumer.getSupers());
		}

		// now we have to add this class to the hierarchy
		hierarchy.add(c, subs, supers);

		return hierarchy.get(c);
	}
}
