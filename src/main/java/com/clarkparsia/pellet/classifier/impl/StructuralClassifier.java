/*
 * Builds the told hierarchy of named classes from the axioms alone, with no reasoning. It collects
 * super classes into a multimap and records told disjointness on the side. It then hands the
 * classes and their supers to DefaultRBox.buildHierarchy. Disjointness is kept in a field that
 * getToldDisjoints exposes, so it is only filled once classify has run.
 */
package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.tableau.rbox.DefaultRBox;

import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The told class hierarchy: what the axioms state between named classes, without reasoning. A ⊑ B, A ⊑ B ⊓ C and
 * A ≡ B between named classes give super classes; disjointness between named classes is recorded too.
 */
public class StructuralClassifier {

	private final KnowledgeBase mKB;

	/**
	 * Refilled on each call to classify and empty before the first one.
	 */
	private final Map<NamedClass, Set<NamedClass>> mToldDisjoints = Maps.newHashMap();

	public StructuralClassifier(final KnowledgeBase theKB) {
		mKB = theKB;
	}

	public Hierarchy<NamedClass> classify() {
		final SetMultimap<NamedClass, NamedClass> aSupers = HashMultimap.create();
		// Cleared first so disjointness from an earlier call, such as one against axioms since
		// removed, does not carry over.
		mToldDisjoints.clear();
		for (Axiom aAxiom : mKB.getAxioms()) {
			// Only a named sub class gives supers; an axiom such as B ⊓ C ⊑ A gives nothing.
			if (aAxiom instanceof SubClassOf && ((SubClassOf) aAxiom).getSub() instanceof NamedClass) {
				for (NamedClass aSuper : named(((SubClassOf) aAxiom).getSuper())) {
					aSupers.put((NamedClass) ((SubClassOf) aAxiom).getSub(), aSuper);
				}
			}
			else if (aAxiom instanceof EquivalentClasses) {
				// Each named member gets the named parts of every other member as supers; for
				// example, A ≡ B ⊓ C gives A the supers B and C, while the intersection itself
				// gets none.
				for (ClassExpression c1 : (EquivalentClasses) aAxiom) {
					if (c1 instanceof NamedClass) {
						for (ClassExpression c2 : (EquivalentClasses) aAxiom) {
							for (NamedClass aSuper : named(c2)) {
								// Skips the member itself; for A ≡ B this gives A ⊑ B and B ⊑ A,
								// leaving a cycle between the two.
								if (!aSuper.equals(c1)) {
									aSupers.put((NamedClass) c1, aSuper);
								}
							}
						}
					}
				}
			}
			else if (aAxiom instanceof DisjointClasses) {
				final List<ClassExpression> aClasses = Lists.newArrayList((DisjointClasses) aAxiom);
				for (ClassExpression c1 : aClasses) {
					for (ClassExpression c2 : aClasses) {
						// Each ordered pair is recorded, so the relation is kept in both
						// directions; for example, DisjointClasses(A, B, ∃r.C) gives A → {B} and B
						// → {A}, while the restriction is ignored.
						if (c1 instanceof NamedClass && c2 instanceof NamedClass && !c1.equals(c2)) {
							mToldDisjoints.computeIfAbsent((NamedClass) c1, c -> Sets.newHashSet()).add((NamedClass) c2);
						}
					}
				}
			}
		}

		final Set<NamedClass> aClasses = Sets.newLinkedHashSet(mKB.getClasses());
		// The top and bottom classes are left out of the classes given to buildHierarchy.
		aClasses.remove(Classes.THING);
		aClasses.remove(Classes.NOTHING);
		return DefaultRBox.buildHierarchy(HierarchyFactory.createClassHierachy(), aClasses, aSupers);
	}

	/**
	 * The named classes a super class expression gives: itself, or the named conjuncts of an intersection.
	 */
	private static List<NamedClass> named(final ClassExpression theClass) {
		final List<NamedClass> aResult = Lists.newArrayList();
		// A told super of the top class adds nothing, so A ⊑ Thing gives no super.
		if (theClass instanceof NamedClass && !Classes.THING.equals(theClass)) {
			aResult.add((NamedClass) theClass);
		}
		else if (theClass instanceof ObjectAnd) {
			// Nested intersections are flattened by recursion, so A ⊑ B ⊓ (C ⊓ ∃r.D) gives B and
			// C; parts that are neither named nor intersections are dropped.
			for (ClassExpression aConjunct : (ObjectAnd) theClass) {
				aResult.addAll(named(aConjunct));
			}
		}
		return aResult;
	}

	/**
	 * The told disjoint classes of each class, found by the last {@link #classify()}.
	 */
	public Map<NamedClass, Set<NamedClass>> getToldDisjoints() {
		// Returns the map itself, not a copy, so the next classify clears and refills what callers
		// hold.
		return mToldDisjoints;
	}
}
