/*
 * Keeps the declared named classes and the class axioms of a knowledge base, and turns the axioms
 * into unfoldings on demand. Adding or removing an axiom only marks the state stale; the first
 * unfold or isPrimitive call afterwards rebuilds every unfolding and the set of defined classes in
 * prepare. Each axiom is broken into sub-super pairs. absorb files a pair under its named sub
 * class, or under owl:Thing as a disjunction when the sub class is complex. Every unfolding
 * carries the single axiom it came from as its explanation.
 */
package com.clarkparsia.pellet.tableau.tbox.impl;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.clarkparsia.pellet.tableau.tbox.Unfolding;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ArrayListMultimap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.ListMultimap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The TBox: class axioms absorbed into unfoldings of named classes where their left side is a named class (A ⊑ C
 * gives C for A; A ≡ C gives C for A and, for the other direction, the general axiom), and internalized into owl:Thing
 * otherwise (C ⊑ D gives not C or D for every individual).
 */
public class TBoxBase implements TBox {

	private final TableauKB mKB;

	/**
	 * Iteration follows declaration order.
	 */
	private final Set<NamedClass> mClasses = Sets.newLinkedHashSet();

	/**
	 * Insertion-ordered, so prepare meets the axioms, and unfoldings land in their lists, in the
	 * order the axioms were added. A duplicate add returns false and changes nothing but the stale
	 * flag.
	 */
	private final Set<ClassAxiom> mAxioms = Sets.newLinkedHashSet();

	/**
	 * Keyed by a named class, or by owl:Thing for general axioms. A key may hold several
	 * unfoldings, duplicates included.
	 */
	private final ListMultimap<ClassExpression, Unfolding> mUnfoldings = ArrayListMultimap.create();

	/**
	 * Named classes equated with a complex class or heading a disjoint union; isPrimitive answers
	 * with the complement of this set.
	 */
	private final Set<NamedClass> mDefined = Sets.newHashSet();

	/**
	 * False after any add or remove, and unfold and isPrimitive rebuild while it is false; declare
	 * leaves it alone.
	 */
	private boolean mPrepared = false;

	public TBoxBase(final TableauKB theKB) {
		mKB = theKB;
		// Both built-ins count as declared from the start, so declare returns false for them.
		mClasses.add(Classes.THING);
		mClasses.add(Classes.NOTHING);
	}

	/**
	 * The first class of a binary class axiom: the sub class of a subclass axiom, the first member of an
	 * equivalence or disjointness.
	 */
	public static ClassExpression getName(final ClassAxiom theAxiom) {
		if (theAxiom instanceof SubClassOf) {
			return ((SubClassOf) theAxiom).getSub();
		}
		return members(theAxiom).get(0);
	}

	/**
	 * The second class of a binary class axiom: the super class of a subclass axiom, the second member of an
	 * equivalence or disjointness.
	 */
	public static ClassExpression getSecond(final ClassAxiom theAxiom) {
		if (theAxiom instanceof SubClassOf) {
			return ((SubClassOf) theAxiom).getSuper();
		}
		return members(theAxiom).get(1);
	}

	@SuppressWarnings("unchecked")
	private static List<ClassExpression> members(final ClassAxiom theAxiom) {
		// Equivalence and disjointness iterate over their members, and the double cast re-types
		// that iteration. get(1) in getSecond needs at least two members.
		return Lists.newArrayList((Iterable<ClassExpression>) (Iterable<?>) theAxiom);
	}

	@Override
	public TableauKB getKB() {
		return mKB;
	}

	@Override
	public Set<NamedClass> getClasses() {
		return Collections.unmodifiableSet(mClasses);
	}

	@Override
	public boolean declare(final NamedClass theClass) {
		return mClasses.add(theClass);
	}

	@Override
	public boolean isDeclared(final NamedClass theClass) {
		return mClasses.contains(theClass);
	}

	@Override
	public boolean add(final ClassAxiom theAxiom) {
		mPrepared = false;
		return mAxioms.add(theAxiom);
	}

	@Override
	public boolean remove(final ClassAxiom theAxiom) {
		mPrepared = false;
		return mAxioms.remove(theAxiom);
	}

	@Override
	public Collection<ClassAxiom> getAxioms() {
		return Collections.unmodifiableSet(mAxioms);
	}

	@Override
	public void prepare() {
		// Rebuilds from scratch, so a removed axiom leaves no unfoldings behind.
		mUnfoldings.clear();
		mDefined.clear();
		for (ClassAxiom aAxiom : mAxioms) {
			// Each unfolding made from this axiom is explained by this axiom alone.
			final Set<Axiom> aExplanation = ImmutableSet.<Axiom> of(aAxiom);
			if (aAxiom instanceof SubClassOf) {
				absorb(((SubClassOf) aAxiom).getSub(), ((SubClassOf) aAxiom).getSuper(), aExplanation);
			}
			else if (aAxiom instanceof EquivalentClasses) {
				final List<ClassExpression> aClasses = Lists.newArrayList((EquivalentClasses) aAxiom);
				for (ClassExpression c1 : aClasses) {
					for (ClassExpression c2 : aClasses) {
						if (!c1.equals(c2)) {
							// Only a named class facing a complex one counts as defined. A ≡ B
							// with both named gives A to B and B to A, and leaves both primitive.
							if (c1 instanceof NamedClass && !(c2 instanceof NamedClass)) {
								mDefined.add((NamedClass) c1);
							}
							// Every ordered pair is absorbed. For A ≡ (B and C), A unfolds to B
							// and C, and owl:Thing gets not(B and C) or A.
							absorb(c1, c2, aExplanation);
						}
					}
				}
			}
			else if (aAxiom instanceof DisjointClasses) {
				final List<ClassExpression> aClasses = Lists.newArrayList((DisjointClasses) aAxiom);
				for (int i = 0; i < aClasses.size(); i++) {
					for (int j = i + 1; j < aClasses.size(); j++) {
						// Only pairs with i < j are absorbed. Disjoint(A B C) gives A to not B, A
						// to not C, and B to not C.
						absorb(aClasses.get(i), TermFactory.not(aClasses.get(j)), aExplanation);
					}
				}
			}
			else if (aAxiom instanceof DisjointUnion) {
				final DisjointUnion aUnion = (DisjointUnion) aAxiom;
				mDefined.add(aUnion.getNamedClass());
				// DisjointUnion(A B C) yields A to B or C, B to A, C to A, and B to not C.
				absorb(aUnion.getNamedClass(), TermFactory.or(aUnion.getDefinition()), aExplanation);
				for (ClassExpression aMember : aUnion.getDefinition()) {
					absorb(aMember, aUnion.getNamedClass(), aExplanation);
				}
				final List<ClassExpression> aMembers = Lists.newArrayList(aUnion.getDefinition());
				for (int i = 0; i < aMembers.size(); i++) {
					for (int j = i + 1; j < aMembers.size(); j++) {
						absorb(aMembers.get(i), TermFactory.not(aMembers.get(j)), aExplanation);
					}
				}
			}
		}
		// Set only after the loop, so if absorb throws midway the flag stays false and the next
		// call rebuilds.
		mPrepared = true;
	}

	/**
	 * Sub ⊑ sup: an unfolding of a named sub class, otherwise a general axiom of owl:Thing.
	 */
	private void absorb(final ClassExpression theSub, final ClassExpression theSuper, final Set<Axiom> theExplanation) {
		if (theSub instanceof NamedClass) {
			mUnfoldings.put(theSub, Unfolding.create(theSuper, theExplanation));
		}
		else {
			// Internalized: every individual must satisfy not sub or super. For example, (B and C)
			// ⊑ D becomes not(B and C) or D under owl:Thing.
			mUnfoldings.put(Classes.THING, Unfolding.create(TermFactory.or(TermFactory.not(theSub), theSuper), theExplanation));
		}
	}

	@Override
	public Iterator<Unfolding> unfold(final ClassExpression theClass) {
		// Rebuilds lazily. A key with no unfoldings gives an empty iterator, and the unmodifiable
		// wrapper keeps callers from changing the multimap.
		if (!mPrepared) {
			prepare();
		}
		return Collections.unmodifiableList(mUnfoldings.get(theClass)).iterator();
	}

	@Override
	public boolean isPrimitive(final NamedClass theClass) {
		if (!mPrepared) {
			prepare();
		}
		// Any class not marked defined is primitive, undeclared ones included.
		return !mDefined.contains(theClass);
	}
}
