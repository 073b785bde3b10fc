/*
 * Answers a query by recursively walking its atoms depth-first, as in a nested loop join. The
 * outer `execute` wraps the query body in a one-element `NestedList` and starts the recursive
 * `execute`. Each recursive call takes the first atom, handles it according to its kind, and then
 * recurses on the remaining atoms. A binding chain and one shared `Substitution` carry variable
 * values down each path. The substitution is mutable, so every step that binds a variable sets it
 * before recursing and restores the previous binding afterwards. When the atom list runs out, the
 * current binding is added to the result collection.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.Bindings;
import com.clarkparsia.pellet.api.query.Query;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntityVariable;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.function.FunctionArgs;
import com.clarkparsia.pellet.function.FunctionEvaluator;
import com.clarkparsia.pellet.function.FunctionRegistry;
import com.clarkparsia.pellet.util.Substitution;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.collect.NestedList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Simple query engine that executes the query atoms in a nested loop join of
 * each query atom.
 * </p>
 *
 */
public class DefaultQueryEngine extends AbstractQueryEngine {

	/**
	 * Supplies the consistency check, entailment checks, entity enumeration, annotation axioms and
	 * the datatype reasoner used throughout evaluation.
	 */
	protected KnowledgeBase kb;

	public DefaultQueryEngine(KnowledgeBase theKb) {
		kb = theKb;
	}

	@Override
	protected Iterator<Binding> execute(final Query<?> theQuery, final Set<Variable> theSelectVars, final boolean isDistinct) {

		// A null query yields an empty iterator instead of failing.
		if (theQuery == null) {
			return ImmutableSet.<Binding>of().iterator();
		}
		// Consistency is checked before any atom is evaluated, so an inconsistent knowledge base
		// produces an exception rather than results.
		if (!kb.isConsistent()) {
			throw new InconsistentOntologyException();
		}
		NestedList<QueryAtom> atomIt = NestedList.singleton(theQuery.getBody());

		// For distinct queries a hash set removes duplicate bindings, for example the same binding
		// reached through two disjuncts of an or; otherwise every solution path adds its own
		// entry.
		Collection<Binding> results = isDistinct
									  ? Sets.<Binding>newHashSet()
									  : Lists.<Binding>newArrayList();

		// Evaluation starts from the empty binding, and the substitution is created over that same
		// binding so both begin without any values.
		NestedBinding binding = Bindings.empty();

		execute(atomIt, binding, Substitution.createSubstitution(binding), results);
		return results.iterator();
	}

	/**
	 * Every answer is added to theResults; nothing is returned. On each path theSubstution
	 * reflects theCurrBinding whenever an atom is evaluated.
	 */
	protected void execute(final NestedList<QueryAtom> theAtoms, final NestedBinding theCurrBinding, Substitution theSubstution, Collection<Binding> theResults) {
		// An empty atom list means every atom on this path was satisfied, so the accumulated
		// binding is one answer.
		if (theAtoms.isNil()) {
			theResults.add(theCurrBinding);
			return;
		}

		final QueryAtom aAtom = theAtoms.first();
		NestedList<QueryAtom> subIt = theAtoms.rest();

		if (aAtom instanceof QueryAnd) {
			// order the atoms to be executed, we execute them in order of evaluation, except
			// that we execute annotations last.  This is an arbitrary rule, but guarantees
			// that any variables in annotations should be bound and grounded by the time
			// the annotation is executed
			Comparator<QueryAtom> annotationsLast = (left, right) -> left instanceof EntityAnnotation ? 1 : right instanceof EntityAnnotation ? -1 : 0;

			// Sorting by this comparator moves entity annotations behind the other atoms of the
			// conjunction.
			Iterable<QueryAtom> innerAtoms = Ordering.from(annotationsLast).immutableSortedCopy((QueryAnd) aAtom);

			// The conjunction's atoms are placed ahead of the atoms that followed it, so they run
			// first and then flow into the rest.
			execute(NestedList.concat(innerAtoms, subIt), theCurrBinding, theSubstution, theResults);
		}
		else if (aAtom instanceof QueryOr) {
			for (final QueryAtom anAtom : (QueryOr) aAtom) {
				// each disjunct is followed by the atoms that haven't been processed, so for
				// A or B, C the atoms to be evaluated will be
				// (A, C) and (B, C) respectively
				execute(NestedList.create(anAtom, subIt), theCurrBinding, theSubstution, theResults);
			}
		}
		else if (aAtom instanceof QueryNot) {
			// This is negation as failure: the negated atom is evaluated alone, without the
			// remaining atoms, into a scratch list.
			QueryAtom anAtom = ((QueryNot) aAtom).getArg();

			Collection<Binding> aResults = Lists.newArrayList();

			execute(NestedList.singleton(anAtom), theCurrBinding, theSubstution, aResults);

			// Evaluation continues only if the negated atom has no solution, and with the
			// unchanged binding, so variables bound inside the negation never reach the result.
			if (aResults.isEmpty()) {
				execute(subIt, theCurrBinding, theSubstution, theResults);
			}

		}
		else if (aAtom instanceof DatatypeAtom) {
			// Substitution replaces bound variables first; if the literal is still a variable
			// afterwards, this branch adds no results.
			DatatypeAtom functionAtom = (DatatypeAtom) theSubstution.apply(aAtom);
			Datatype dt = functionAtom.getDatatype();
			LiteralValue lit = functionAtom.getLiteral();
			if (!lit.isVariable()) {
				DatatypeReasoner dtReasoner = kb.getDatatypeReasoner();
				// The literal's value is tested against the singleton set holding the datatype, so
				// the atom holds only if the value belongs to that datatype.
				boolean isSat = dtReasoner.isSatisfiable(Collections.singleton(dt), dtReasoner.getValue((Literal) lit));
				if (isSat) {
					execute(subIt, theCurrBinding, theSubstution, theResults);
				}
			}
		}
		else if (aAtom instanceof FilterAtom) {
			FilterAtom functionFilter = (FilterAtom) aAtom;
			// The filter's expression is evaluated with the current variable values; a constant
			// that is not a boolean literal counts as false.
			if (evalBool(functionFilter.getValue(), theSubstution)) {
				execute(subIt, theCurrBinding, theSubstution, theResults);
			}
		}
		else if (aAtom instanceof BindAtom) {
			BindAtom functionBind = (BindAtom) aAtom;
			// The expression is evaluated before the variable's current value is checked, so it
			// runs even when the branch is then dropped.
			Entity entity = eval(functionBind.getValue(), theSubstution);
			Variable var = functionBind.getVar();

			Term currValue = theCurrBinding.apply(var);

			// A variable that is already bound must equal the computed value, or the branch ends;
			// a new value extends the binding, and the substitution is restored after recursing so
			// sibling branches see the old state.
			if ((currValue == null) || currValue.equals(entity)) {
				NestedBinding nextBinding = theCurrBinding;
				if (currValue == null) {
					nextBinding = Bindings.create(theCurrBinding, var, entity);
					theSubstution.setBinding(nextBinding);
				}
				execute(subIt, nextBinding, theSubstution, theResults);
				if (currValue == null) {
					theSubstution.setBinding(theCurrBinding);
				}
			}
		}
		else if (aAtom instanceof EntityAnnotation) {
			// Substitution fills in positions that are already bound, and the knowledge base
			// returns the annotation axioms that match the pattern.
			EntityAnnotation function = (EntityAnnotation) theSubstution.apply(aAtom);
			AnnotationEntity subject = function.getSubject();
			AnnotationProperty property = function.getProperty();
			AnnotationValue object = function.getObject();

			// Each matching axiom starts a separate branch, and each variable position of the
			// pattern is bound from the corresponding position of that axiom.
			for (EntityAnnotation annotation : kb.getAxioms(function)) {
				NestedBinding nextBinding = theCurrBinding;
				if (subject instanceof Variable) {
					nextBinding = Bindings.create(nextBinding, (Variable) subject, annotation.getSubject());
				}
				if (property instanceof Variable) {
					nextBinding = Bindings.create(nextBinding, (Variable) property, annotation.getProperty());
				}
				if (object instanceof Variable) {
					nextBinding = Bindings.create(nextBinding, (Variable) object, annotation.getObject());
				}
				theSubstution.setBinding(nextBinding);
				execute(subIt, nextBinding, theSubstution, theResults);
				theSubstution.setBinding(theCurrBinding);

			}
		}
		else {
			AtomicQueryAtom atom;
			try {
				// If the substituted atom cannot be applied or cast to an atomic atom, the stack
				// trace is printed and this branch yields nothing.
				atom = (AtomicQueryAtom) theSubstution.apply(aAtom);
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// The number of free variables picks the strategy: none means an entailment check, one
			// means a selection by the variable's kind, and more than one means enumerating
			// candidates for a single variable.
			Set<Variable> vars = TermCollector.collect(atom, Variable.class);
			Variable var = null;
			Iterable<? extends Entity> entities = null;

			// With exactly one variable the knowledge base directly selects the entities that
			// satisfy the atom, and the query method chosen depends on the variable's kind; an
			// unrecognised kind yields no entities.
			if (vars.size() == 1) {
				var = Iterables.getOnlyElement(vars);
				if (var instanceof ClassVariable) {
					entities = kb.selectClass(atom);
				}
				else if (var instanceof ObjectPropertyVariable) {
					entities = kb.selectObjectProperty(atom);
				}
				else if (var instanceof DataPropertyVariable) {
					entities = kb.selectDataProperty(atom);
				}
				else if (var instanceof IndividualVariable) {
					entities = kb.selectIndividual(atom);
				}
				else if (var instanceof LiteralVariable) {
					entities = kb.selectLiteral(atom);
				}
				else if (var instanceof DatatypeVariable) {
					entities = kb.selectDatatype(atom);
				}
				else if (var instanceof AnnotationPropertyVariable) {
					entities = kb.selectEntity(atom, AnnotationPropertyVariable.class);
				}
				else if (var instanceof AnnotationEntityVariable) {
					entities = kb.selectEntity(atom, AnnotationEntityVariable.class);
				}
				else {
					entities = Collections.emptySet();
				}
			}
			else if (vars.size() > 1) {
				// enumerate the entities of the first variable that is a class, object
				// property or data property variable; otherwise fall back to individuals

				Iterator<Variable> i = vars.iterator();
				// The set's iteration order decides which class, object property or data property
				// variable is enumerated, and only the first one found is used.
				while (i.hasNext()) {
					// use this explicit iterator so we don't end up iterating over
					// them all if we can handle the first few
					var = i.next();
					if (var instanceof ClassVariable) {
						entities = kb.getClasses();
					}
					else if (var instanceof ObjectPropertyVariable) {
						entities = kb.getObjectProperties();
					}
					else if (var instanceof DataPropertyVariable) {
						entities = kb.getDataProperties();
					}

					if (entities != null) {
						break;
					}
				}

				// TODO: support more complicated stuff then this,abstract out an API?
				if (entities == null) {
					// If no such variable exists, every individual is enumerated for the first
					// individual variable; an atom with none of these variable kinds is rejected.
					var = Iterables.tryFind(vars, Predicates.instanceOf(IndividualVariable.class)).orNull();
					if (var != null) {
						entities = kb.getIndividuals();
					}
					else {
						throw new UnsupportedOperationException("Cannot execute query atom: " + aAtom);
					}
				}
			}

			// A ground atom becomes a yes-or-no entailment question, and the remaining atoms run
			// only when the knowledge base entails it.
			if (vars.size() == 0) {
				if (kb.ask(atom)) {
					execute(subIt, theCurrBinding, theSubstution, theResults);
				}
			}
			else {
				if (vars.size() > 1) {
					// only one variable is bound per step, so the same atom is executed
					// again with each candidate binding until all its variables are bound
					subIt = theAtoms;
				}

				// For example, an atom with class variables x and y first binds x to each class in
				// the ontology; the re-queued atom then has only y free and uses the
				// single-variable selection.
				for (Entity entity : entities) {
					NestedBinding nextBinding = Bindings.create(theCurrBinding, var, entity);
					theSubstution.setBinding(nextBinding);
					execute(subIt, nextBinding, theSubstution, theResults);
					theSubstution.setBinding(theCurrBinding);
				}
			}
		}
	}

	/**
	 * A constant entity is its own value; otherwise the expression must be a function call, and
	 * its evaluator is looked up by function in the registry.
	 */
	private Entity eval(final Expression theExpression, Substitution theSubstitution) {
		if (theExpression instanceof Entity) {
			return (Entity)theExpression;
		}
		FunctionEval functionEval = (FunctionEval)theExpression;
		FunctionEvaluator aFunctionEvaluator = FunctionRegistry.getEvaluator(functionEval.getFunction());
		return aFunctionEvaluator.eval(new FunctionArgs(theSubstitution, functionEval));
	}

	/**
	 * Follows the same dispatch as eval, but asks the evaluator for a boolean result.
	 */
	private boolean evalBool(final Expression theExpression, Substitution theSubstitution) {
		if (theExpression instanceof Entity) {
			return evalBool((Entity)theExpression);
		}
		FunctionEval functionEval = (FunctionEval)theExpression;
		FunctionEvaluator aFunctionEvaluator = FunctionRegistry.getEvaluator(functionEval.getFunction());
		return aFunctionEvaluator.evalBool(new FunctionArgs(theSubstitution, functionEval));
	}

	/**
	 * Only a literal with a boolean value can be true; other entities, and literals with no
	 * boolean value, give false.
	 */
	private boolean evalBool(final Entity theEntity) {
		Boolean result = theEntity instanceof LiteralValue ? Literals.getBooleanValue((LiteralValue)theEntity) : null;
		if (result == null) {
			result = false;
		}
		return result;
	}
}
