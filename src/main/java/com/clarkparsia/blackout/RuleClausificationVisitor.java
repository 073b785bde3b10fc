/*
 * Turns rule atoms into sets of terms with a visitor that collects them in mTerms. clausifyHead
 * visits the atoms and returns the single term set. It rejects any disjunction. clausifyBody does
 * the same, but each disjunction is first left in the body as a fresh placeholder atom, and its
 * alternatives are recorded in mUnions. The placeholders are then expanded into one body per
 * combination of alternatives. Both entry points call reset first, so each call starts from empty
 * state.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Turns a {@link com.clarkparsia.pellet.api.term.rule.RuleAtom} into a conjunction of {@link com.clarkparsia.blackout.Term}s.
 * The conjunction returned might also contain one or more sets representing several BGPs that should be unfolded in the
 * different bodies rules.
 *
 */
final class RuleClausificationVisitor extends FilterClausificationVisitor {

	/**
	 * Stores different conjunction of terms (i.e., different body for the same rule) that correspond to a BGP in a set
	 * of {@link com.clarkparsia.pellet.api.term.rule.RuleAtom}
	 */
	private Multimap<Term, Set<Term>> mUnions;

	/**
	 * Suffix for placeholder names, starting at AUX0. It is reset on every clausify call, so a
	 * name is unique only within one call.
	 */
	private int mNextPredicateIndex;

	protected RuleClausificationVisitor(){
		super(Maps.newHashMap());
		mUnions = HashMultimap.create();
		mNextPredicateIndex = 0;
	}

	@Override
	public void reset() {
		super.reset();
		mUnions = HashMultimap.create();
		mNextPredicateIndex = 0;
	}

	public Set<Term> clausifyHead(Iterable<RuleAtom> atoms){
		reset();

		for (RuleAtom atom : atoms){
			atom.accept(this);
		}

		// A disjunction in the head would leave entries in mUnions, so the head is rejected here
		// with an IllegalArgumentException.
		Preconditions.checkArgument(mUnions.isEmpty(), "Rule head should only contain BGPs");

		return mTerms;
	}

	public Set<Set<Term>> clausifyBody(Iterable<RuleAtom> atoms){
		reset();

		for (RuleAtom atom : atoms){
			atom.accept(this);
		}

		Set<Set<Term>> bodies = Sets.newHashSet();
		bodies.add(mTerms);

		// The outer loop repeats because a nested disjunction's placeholder lies inside another
		// entry's alternatives. It only reaches the bodies once the outer placeholder is unfolded,
		// and it is handled on a later pass.
		while (!mUnions.isEmpty()){
			Iterator<Map.Entry<Term, Collection<Set<Term>>>> i = mUnions.asMap().entrySet().iterator();

			while (i.hasNext()){
				Map.Entry<Term, Collection<Set<Term>>> e = i.next();
				// Body terms are matched to the placeholder by predicate ID rather than by
				// equality.
				long aPred = ((FunctionalTerm) e.getKey()).getPredicateID();
				boolean unfolded = false;
				final Set<Set<Term>> newBodies = Sets.newHashSet();

				// Every alternative is combined with every current body. For example, bodies {A,
				// AUX0} with AUX0 mapped to {B} and {C} become {A, B} and {A, C}.
				for (Set<Term> clause : e.getValue()){
					for (Set<Term> body : bodies){
						final Set<Term> newBody = Sets.newHashSet();
						for (Term term : body){
							if (term instanceof FunctionalTerm && ((FunctionalTerm) term).getPredicateID() == aPred){
								newBody.addAll(clause);
								unfolded = true;
							}
							else{
								newBody.add(term);
							}
						}
						newBodies.add(newBody);
					}
				}

				// An entry is dropped only if some body actually held its placeholder; otherwise
				// it stays for the next pass of the outer loop.
				if (unfolded) {
					i.remove();
				}

				bodies = newBodies;
			}
		}
		return bodies;
	}

	@Override
	public void visit(QueryAnd queryAnd) {
		for (QueryAtom atom : queryAnd){
			atom.accept(this);
		}
	}

	@Override
	public void visit(QueryOr queryOr) {
		// Keeps the terms gathered before the disjunction, because mTerms is cleared for each
		// branch and restored from this snapshot at the end.
		final Set<Term> terms = Sets.newHashSet(mTerms);
		final Term aux = TermFactory.atom("AUX"+mNextPredicateIndex++, TermType.NARY, ImmutableList.<Term>of());

		for (QueryAtom atom : queryOr){
			mTerms.clear();
			atom.accept(this);
			// The branch terms are copied because mTerms is cleared again for the next branch.
			mUnions.put(aux, Sets.newHashSet(mTerms));
		}
		// The outer body gets only the placeholder. The branch terms live in mUnions until
		// clausifyBody unfolds them.
		terms.add(aux);

		mTerms = terms;
	}

	@Override
	public void visit(QueryOptional queryOptional) {
		throwException(queryOptional);
	}

	@Override
	public void visit(ObjectPropertyAssertion assertion) {
		visitPropertyAssertion(assertion);
	}

	@Override
	public void visit(DataPropertyAssertion assertion) {
		visitPropertyAssertion(assertion);
	}

	@Override
	public void visit(EntityAnnotation annotation) {
		visitPropertyAssertion(annotation, annotation.getSubject(), annotation.getProperty(), annotation.getObject());
	}

	private void visitPropertyAssertion(PropertyAssertion assertion){
		visitPropertyAssertion(assertion, assertion.getSubject(), assertion.getProperty(), assertion.getObject());
	}

	/**
	 * Subject and object become the first and third arguments. A variable property becomes the
	 * middle argument of a fact-style assertion, and any other kind of property is rejected.
	 */
	private void visitPropertyAssertion(AtomicQueryAtom original, Entity subject, Property property, Entity object){
		final Term X_0 = getFunctionArg(subject);
		final Term X_1 = getFunctionArg(object);

		if (property instanceof NamedProperty){
			addTerm(OrtizTermFactory.propertyAssertion(property, X_0, X_1));
		} else if (property instanceof com.clarkparsia.pellet.api.term.entity.Variable){
			final Variable X_2 = (Variable) getFunctionArg(property);
			addTerm(OrtizTermFactory.propertyFactAssertion(X_0, X_2, X_1));
		} else {
			throwException(original);
		}
	}

	@Override
	public void visit(TypeAssertion assertion) {
		final ClassExpression classExpression = assertion.getType();
		final Individual individual = assertion.getIndividual();

		final Term X_0 = getFunctionArg(individual);

		// Class variables are passed as a term argument. Any other complex class expression raises
		// UnsupportedOperationException instead.
		if (classExpression instanceof NamedClass){
			addTerm(OrtizTermFactory.classAssertion((NamedClass)classExpression, X_0));
		} else if (classExpression instanceof ClassVariable) {
			final Variable X_1 = (Variable) getFunctionArg(classExpression);
			addTerm(OrtizTermFactory.typeAssertion(X_0, X_1));
		} else {
			throw new UnsupportedOperationException("The rule contains an unsupported atom: "+assertion.toString());
		}
	}

	@Override
	public void visit(DirectTypeAssertion assertion) {
		final ClassExpression classExpression = assertion.getType();
		final Individual individual = assertion.getIndividual();

		final Term X_0 = getFunctionArg(individual);
		// Unlike TypeAssertion, the class expression is converted whatever its kind.
		final Term X_1 = getFunctionArg(classExpression);

		addTerm(OrtizTermFactory.directTypeAssertion(X_0,X_1));
	}

	@Override
	public void visit(SameIndividual assertion) {
		final Individual[] args = assertion.getArgs().toArray(new Individual[0]);

		// Chains neighbouring arguments. For a, b, c this gives a=b and b=c. Fewer than two
		// arguments add nothing.
		for (int i = 0; i < args.length - 1; i++) {
			addTerm(OrtizTermFactory.equalityAssertion(getFunctionArg(args[i]), getFunctionArg(args[i + 1])));
		}
	}

	@Override
	public void visit(DifferentIndividuals assertion) {
		final Individual[] args = assertion.getArgs().toArray(new Individual[0]);

		// Adds one inequality per unordered pair, so three arguments yield three terms.
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				addTerm(OrtizTermFactory.inequalityAssertion(getFunctionArg(args[i]), getFunctionArg(args[j])));
			}
		}
	}
}
