/*
 * Accumulates a summary of the language features used by the axioms or class expressions fed to
 * it. Each updateWith call walks the term with a new Updater, an inner visitor that writes
 * straight into the enclosing object's flags and nominal set. The flags only ever change from
 * false to true and nothing clears them. The summary therefore covers everything seen since
 * construction, or since the copy it started from. The accessors and toString only read that
 * state, with isEL combining three of the flags.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * What the axioms of a knowledge base use: nominals, inverses, ranges, and whether they stay within OWL 2 EL. It is
 * built up axiom by axiom with {@link #updateWith(Axiom)}.
 */
public class Expressivity {

	/**
	 * Individuals met in ObjectOneOf and ObjectHasValue terms; since this is a set, an individual
	 * seen many times is stored once.
	 */
	private final Set<Individual> mNominals;

	/**
	 * Set by inverse property expressions, InverseProperties, Symmetric and
	 * ObjectInverseFunctional; on its own it makes isEL false.
	 */
	private boolean mInverse;

	/**
	 * Set by object and data property range axioms; it has no effect on isEL.
	 */
	private boolean mRange;

	/**
	 * Set by each construct that leaves EL and by an enumeration of more than one individual.
	 */
	private boolean mNonEL;

	/**
	 * Set whenever a Rule is visited; on its own it makes isEL false.
	 */
	private boolean mRules;

	public Expressivity() {
		mNominals = Sets.newHashSet();
	}

	/**
	 * A copy that changes independently of the given expressivity.
	 */
	public Expressivity(final Expressivity theExpressivity) {
		// A new set, so nominals added to the copy later do not appear in the original; the
		// Individual objects themselves are shared.
		mNominals = Sets.newHashSet(theExpressivity.mNominals);
		mInverse = theExpressivity.mInverse;
		mRange = theExpressivity.mRange;
		mNonEL = theExpressivity.mNonEL;
		mRules = theExpressivity.mRules;
	}

	/**
	 * Same as calling updateWith on each axiom in order; an empty iterable leaves the state
	 * unchanged.
	 */
	public void updateWith(final Iterable<? extends Axiom> theAxioms) {
		for (Axiom aAxiom : theAxioms) {
			updateWith(aAxiom);
		}
	}

	public void updateWith(final Axiom theAxiom) {
		// The Updater keeps no state of its own, so a new one per call costs nothing and all
		// results land in this object's fields.
		theAxiom.accept(new Updater());
	}

	public void updateWith(final ClassExpression theClass) {
		// Lets a bare class expression be counted through the same visitor as an axiom.
		theClass.accept(new Updater());
	}

	public boolean hasNominal() {
		// True once any ObjectOneOf or ObjectHasValue has added at least one individual.
		return !mNominals.isEmpty();
	}

	/**
	 * The individuals used in enumerations and value restrictions.
	 */
	public Set<Individual> getNominals() {
		// Returns the live set rather than a copy, so it reflects later updates, and changes made
		// through it alter this object.
		return mNominals;
	}

	public boolean hasInverse() {
		return mInverse;
	}

	public boolean hasRange() {
		return mRange;
	}

	public boolean hasRules() {
		return mRules;
	}

	/**
	 * Whether every axiom seen so far is in OWL 2 EL: no universal restrictions, negation, disjunction, cardinality
	 * restrictions, enumerations of several individuals, inverses, property characteristics other than
	 * transitivity and reflexivity, or rules.
	 */
	public boolean isEL() {
		// Ranges and nominals do not count: an axiom using only ObjectHasValue stays EL, while an
		// ObjectOneOf of two individuals does not.
		return !mNonEL && !mInverse && !mRules;
	}

	@Override
	public String toString() {
		// For example, an ObjectOneOf of two individuals plus an inverse property gives
		// "SROIQ(I)(O)", a single ObjectHasValue alone gives "EL(O)", and nothing seen gives "EL".
		return (isEL() ? "EL" : "SROIQ") + (hasInverse() ? "(I)" : "") + (hasNominal() ? "(O)" : "") + (mRules ? "(SWRL)" : "");
	}

	/**
	 * Every override records its feature and then still descends into the term, so nominals or
	 * inverses nested inside a non-EL construct are recorded too.
	 */
	private class Updater extends RecursiveTermVisitorVoid {

		/**
		 * Marks the construct as outside EL and keeps visiting its sub-terms.
		 */
		private void nonEL(final Term theTerm) {
			mNonEL = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final ObjectOneOf theTerm) {
			mNominals.addAll(theTerm.getArgs());
			// A one-individual enumeration stays in EL, so {a} keeps isEL true while {a, b} makes
			// it false; both add their individuals to the nominals.
			if (theTerm.size() > 1) {
				mNonEL = true;
			}
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final ObjectHasValue theTerm) {
			// A value restriction adds a nominal but does not leave EL.
			mNominals.add(theTerm.getValue());
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final InverseObjectProperty theTerm) {
			mInverse = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final InverseProperties theTerm) {
			mInverse = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final Symmetric theTerm) {
			// Symmetry counts as an inverse, which is enough to make isEL false.
			mInverse = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final ObjectInverseFunctional theTerm) {
			// Counts as an inverse and as non-EL; the nonEL call also does the recursion.
			mInverse = true;
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectPropertyRange theTerm) {
			// Only the range flag is set here; EL status is untouched.
			mRange = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final DataPropertyRange theTerm) {
			mRange = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final Rule theTerm) {
			// Rule atoms are still visited afterwards, so nominals or inverses inside a rule are
			// recorded as well.
			mRules = true;
			visitRecursively(theTerm);
		}

		@Override
		public void visit(final ObjectAll theTerm) {
			// The overrides from here on all mark their construct as non-EL; transitivity and
			// reflexivity have no override in this visitor.
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectNot theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectOr theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectMin theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectMax theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectCardinality theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataAll theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataMin theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataMax theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataCardinality theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataNot theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataOr theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final ObjectFunctional theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DataFunctional theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final Asymmetric theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final Irreflexive theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DisjointObjectProperties theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DisjointDataProperties theTerm) {
			nonEL(theTerm);
		}

		@Override
		public void visit(final DisjointUnion theTerm) {
			nonEL(theTerm);
		}
	}
}
