/*
 * Maps each supported axiom to a class expression built with the term factory, through one visitor
 * shared by every call to convert. Each visit builds the negation of what the axiom claims.
 * Assertions about an individual start from its nominal, and n-ary axioms become a disjunction of
 * one violation per pair, or owl:Nothing when there is no pair. Axiom kinds without their own
 * visit fall through to the default, which throws.
 */
package com.clarkparsia.pellet.util;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Turns an axiom into a class expression that is unsatisfiable exactly when the axiom is entailed, so entailment
 * checks become satisfiability checks. For example SubClassOf(C D) becomes C and not D, and ClassAssertion(C a)
 * becomes {a} and not C.
 */
public final class SatisfiabilityConverter {

	/**
	 * Holds no fields, so the one instance serves every call.
	 */
	private static final BaseTermVisitor<ClassExpression> CONVERTER = new BaseTermVisitor<ClassExpression>() {
		@Override
		protected ClassExpression defaultVisit(final Term theTerm) {
			// Any axiom kind without its own visit lands here, so convert throws rather than
			// returning an expression.
			throw new UnsupportedOperationException("Cannot reduce to satisfiability: " + theTerm);
		}

		@Override
		public ClassExpression visit(final SubClassOf theAxiom) {
			// C and not D: an instance of C outside D is exactly a counterexample to C ⊑ D.
			return TermFactory.and(theAxiom.getSub(), TermFactory.not(theAxiom.getSuper()));
		}

		@Override
		public ClassExpression visit(final EquivalentClasses theAxiom) {
			final List<ClassExpression> aDifferences = Lists.newArrayList();
			// Every ordered pair is used, since each direction can fail on its own. For A and B
			// this gives (A and not B) or (B and not A); three members give six disjuncts.
			for (ClassExpression c1 : theAxiom) {
				for (ClassExpression c2 : theAxiom) {
					if (!c1.equals(c2)) {
						aDifferences.add(TermFactory.and(c1, TermFactory.not(c2)));
					}
				}
			}
			// No pairs, as with a single member, leaves nothing to violate, so the result is
			// owl:Nothing, which is unsatisfiable.
			return aDifferences.isEmpty() ? Classes.NOTHING : TermFactory.or(aDifferences);
		}

		@Override
		public ClassExpression visit(final DisjointClasses theAxiom) {
			final List<ClassExpression> aOverlaps = Lists.newArrayList();
			final List<ClassExpression> aArgs = Lists.newArrayList(theAxiom);
			for (int i = 0; i < aArgs.size(); i++) {
				for (int j = i + 1; j < aArgs.size(); j++) {
					// Pairs with i < j suffice because overlap is symmetric: A, B, C give A and B,
					// A and C, B and C.
					aOverlaps.add(TermFactory.and(aArgs.get(i), aArgs.get(j)));
				}
			}
			return aOverlaps.isEmpty() ? Classes.NOTHING : TermFactory.or(aOverlaps);
		}

		@Override
		public ClassExpression visit(final TypeAssertion theAxiom) {
			// The nominal {a} pins the expression to the asserted individual.
			return TermFactory.and(TermFactory.oneOf(theAxiom.getIndividual()), TermFactory.not(theAxiom.getType()));
		}

		@Override
		public ClassExpression visit(final ObjectPropertyAssertion theAxiom) {
			// Unsatisfiable exactly when a must have b among its property successors.
			return TermFactory.and(TermFactory.oneOf(theAxiom.getSubject()),
			                       TermFactory.all(theAxiom.getProperty(), TermFactory.not(TermFactory.oneOf(theAxiom.getObject()))));
		}

		@Override
		public ClassExpression visit(final NegativeObjectPropertyAssertion theAxiom) {
			// The counterexample: a really does have b as a value of the property.
			return TermFactory.and(TermFactory.oneOf(theAxiom.getSubject()), TermFactory.value(theAxiom.getProperty(), theAxiom.getObject()));
		}

		@Override
		public ClassExpression visit(final DataPropertyAssertion theAxiom) {
			// Same shape as the object case, with the data complement of the literal's one-of.
			return TermFactory.and(TermFactory.oneOf(theAxiom.getSubject()),
			                       TermFactory.all(theAxiom.getProperty(), TermFactory.dataNot(TermFactory.dataOneOf(theAxiom.getObject()))));
		}

		@Override
		public ClassExpression visit(final NegativeDataPropertyAssertion theAxiom) {
			return TermFactory.and(TermFactory.oneOf(theAxiom.getSubject()), TermFactory.value(theAxiom.getProperty(), theAxiom.getObject()));
		}

		@Override
		public ClassExpression visit(final SameIndividual theAxiom) {
			final List<ClassExpression> aDifferences = Lists.newArrayList();
			for (Individual a : theAxiom) {
				for (Individual b : theAxiom) {
					if (!a.equals(b)) {
						// One disjunct per ordered pair, each saying a is not b.
						aDifferences.add(TermFactory.and(TermFactory.oneOf(a), TermFactory.not(TermFactory.oneOf(b))));
					}
				}
			}
			return aDifferences.isEmpty() ? Classes.NOTHING : TermFactory.or(aDifferences);
		}

		@Override
		public ClassExpression visit(final DifferentIndividuals theAxiom) {
			final List<ClassExpression> aOverlaps = Lists.newArrayList();
			final List<Individual> aArgs = Lists.newArrayList(theAxiom);
			for (int i = 0; i < aArgs.size(); i++) {
				for (int j = i + 1; j < aArgs.size(); j++) {
					// {a} and {b} is satisfiable only if a and b can be the same individual.
					aOverlaps.add(TermFactory.and(TermFactory.oneOf(aArgs.get(i)), TermFactory.oneOf(aArgs.get(j))));
				}
			}
			return aOverlaps.isEmpty() ? Classes.NOTHING : TermFactory.or(aOverlaps);
		}

		@Override
		public ClassExpression visit(final ObjectPropertyDomain theAxiom) {
			// Something that has a successor but lies outside the domain.
			return TermFactory.and(TermFactory.some(theAxiom.getProperty(), Classes.THING), TermFactory.not(theAxiom.getDomain()));
		}

		@Override
		public ClassExpression visit(final ObjectPropertyRange theAxiom) {
			// A successor outside the range; no conjunct restricts the subject.
			return TermFactory.some(theAxiom.getProperty(), TermFactory.not(theAxiom.getRange()));
		}

		@Override
		public ClassExpression visit(final DataPropertyDomain theAxiom) {
			// The data version: some literal value, but outside the domain.
			return TermFactory.and(TermFactory.some(theAxiom.getProperty(), Datatypes.LITERAL), TermFactory.not(theAxiom.getDomain()));
		}

		@Override
		public ClassExpression visit(final DataPropertyRange theAxiom) {
			return TermFactory.some(theAxiom.getProperty(), TermFactory.dataNot(theAxiom.getRange()));
		}

		@Override
		public ClassExpression visit(final Declaration theAxiom) {
			// Declarations are always entailed, so owl:Nothing.
			return Classes.NOTHING;
		}
	};

	private SatisfiabilityConverter() {
	}

	/**
	 * @throws UnsupportedOperationException for axioms that have no such class expression (property axioms)
	 */
	public static ClassExpression convert(final Axiom theAxiom) {
		return theAxiom.accept(CONVERTER);
	}
}
