/*
 * Static entry points that link a knowledge base to clauses. The knowledge-base clausify feeds
 * every axiom through a NormalizationVisitor wrapping a ClausificationVisitor, which writes into
 * one ClausificationResult builder. The query clausify turns a SELECT query plus extra atoms into
 * one clause through RuleClausificationVisitor and QueryBuilder. getFilter maps a profile to a
 * ProfileFilter, and filter uses it to prune the knowledge base in place.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Entry points of Blackout: clausify a knowledge base or a query, choose and apply profile filters, and find the
 * terms of a clause that are bound in its body.
 */
public final class BlackoutUtilities {

	private BlackoutUtilities() {
		// Throws even when the constructor is reached reflectively, so no instance can exist.
		throw new AssertionError();
	}

	/**
	 * Normalizes and clausifies every axiom of the knowledge base. The executor is accepted for callers that run
	 * clausification as a task; the work itself runs on the calling thread, since the visitors keep state.
	 */
	public static ClausificationResult clausify(final KnowledgeBase theKB, final ExecutorService theExecutor) {
		final ClausificationResult.Builder aBuilder = ClausificationResult.builder(theKB);
		// Shared by the supplier below: each call yields the next count as a string, "0", then
		// "1", and so on, so the strings handed out during one clausification never repeat.
		final AtomicLong aFunctionCount = new AtomicLong();
		final ClausificationVisitor aClausifier = new ClausificationVisitor(aBuilder, theKB.getDatatypeReasoner(),
		                                                                    () -> String.valueOf(aFunctionCount.getAndIncrement()));
		final NormalizationVisitor aNormalizer = new NormalizationVisitor(aClausifier);

		// Iterates over a copy of the axioms, so the loop does not rely on the live collection
		// staying unchanged while normalization runs.
		for (Axiom aAxiom : Lists.newArrayList(theKB.getAxioms())) {
			aNormalizer.normalize(aAxiom);
		}

		return aBuilder.build();
	}

	/**
	 * The query clause of a SELECT query: the answer variables form the head and the clausified query atoms, with
	 * any additional atoms, the body. Only queries whose body clausifies to a single conjunction are supported.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Clause clausify(final SelectQuery theQuery, final Collection<? extends QueryAtom> theAdditionalAtoms) {
		final RuleClausificationVisitor aVisitor = new RuleClausificationVisitor();
		// A mutable copy of the body, so the additional atoms are appended without touching the
		// query.
		final List<QueryAtom> aAtoms = Lists.newArrayList(theQuery.getBody());
		aAtoms.addAll(theAdditionalAtoms);

		// The double cast through the raw Iterable lets the query atoms be passed where rule atoms
		// are expected, hence the suppressed warnings. The visitor returns one atom set per
		// alternative body.
		final Set<Set<Term>> aBodies = aVisitor.clausifyBody((Iterable<RuleAtom>) (Iterable) aAtoms);
		// Zero bodies or several alternatives are both rejected: for example, a body that yields
		// two sets cannot be one conjunctive query.
		if (aBodies.size() != 1) {
			throw new IllegalArgumentException("Query has no single conjunctive body: " + theQuery);
		}

		final List<Term> aHead = Lists.newArrayList();
		// Head arguments follow the select-variable order and are made by the same visitor that
		// clausified the body.
		for (com.clarkparsia.pellet.api.term.entity.Variable aVar : theQuery.getSelectVariables()) {
			aHead.add(aVisitor.getFunctionArg(aVar));
		}

		// The size check above ensures there is exactly one body set. Its atoms become the body
		// list in the set's iteration order.
		return QueryBuilder.newQuery().headArgs(aHead).body(Lists.newArrayList(Iterables.getOnlyElement(aBodies))).build();
	}

	/**
	 * The filter that accepts the axioms of the profile.
	 */
	public static ProfileFilter getFilter(final OWLProfile theProfile) {
		// ALL maps to SLFilter. Every other constant without a case, NONE among those shown, gets
		// a plain ProfileFilterBase for that profile.
		switch (theProfile) {
			case RDFS:
				return new RDFSFilter();
			case EL:
				return new ELFilter();
			case QL:
				return new QLFilter();
			case RL:
				return new RLFilter();
			case ALL:
				return new SLFilter();
			default:
				return new ProfileFilterBase(theProfile);
		}
	}

	/**
	 * Removes from the knowledge base every axiom outside the profile, and returns the knowledge base.
	 */
	public static KnowledgeBase filter(final KnowledgeBase theKB, final OWLProfile theProfile) {
		final ProfileFilter aFilter = getFilter(theProfile);
		// Rejected axioms are gathered first and removed in one call after the loop, so the
		// collection being iterated is not changed mid-loop. The knowledge base passed in is
		// modified and returned as the same object.
		final List<Axiom> aRejected = Lists.newArrayList();
		for (Axiom aAxiom : theKB.getAxioms()) {
			if (!aFilter.apply(aAxiom)) {
				aRejected.add(aAxiom);
			}
		}
		theKB.remove(aRejected);
		return theKB;
	}

	/**
	 * The terms of the clause that its body binds: the arguments of body atoms that are variables or constants, so
	 * not functional terms.
	 */
	public static Set<Term> getBoundTerms(final Clause theClause) {
		final Set<Term> aResult = Sets.newHashSet();
		for (Term aAtom : theClause.getBody()) {
			for (Term aArg : aAtom.getArguments()) {
				// Arity zero means a variable or constant, so a functional argument such as f(x)
				// is skipped along with any variables nested in it. The head is never examined.
				if (aArg.getArity() == 0) {
					aResult.add(aArg);
				}
			}
		}
		return aResult;
	}

	/**
	 * The RDFS fragment: subsumption between named classes and between named properties, equivalences of named
	 * classes and properties, domains and ranges that are named, and assertions of named classes and properties.
	 */
	private static final class RDFSFilter extends ProfileFilterBase {

		private RDFSFilter() {
			super(OWLProfile.RDFS);
		}

		/**
		 * An empty iterable gives true.
		 */
		private static boolean named(final Iterable<? extends Entity> theEntities) {
			for (Entity aEntity : theEntities) {
				if (!(aEntity instanceof NamedEntity)) {
					return false;
				}
			}
			return true;
		}

		private static boolean named(final Entity... theEntities) {
			return named(Lists.newArrayList(theEntities));
		}

		@Override
		public Boolean visit(final SubClassOf axiom) {
			return named(axiom.getSub(), axiom.getSuper());
		}

		@Override
		public Boolean visit(final EquivalentClasses axiom) {
			// The axiom itself is iterated as its entities, so every member of the equivalence
			// must be named.
			return named(axiom);
		}

		@Override
		public Boolean visit(final SubObjectPropertyOf axiom) {
			return named(axiom.getSub(), axiom.getSuper());
		}

		@Override
		public Boolean visit(final SubDataPropertyOf axiom) {
			return named(axiom.getSub(), axiom.getSuper());
		}

		@Override
		public Boolean visit(final EquivalentObjectProperties axiom) {
			return named(axiom);
		}

		@Override
		public Boolean visit(final EquivalentDataProperties axiom) {
			return named(axiom);
		}

		@Override
		public Boolean visit(final ObjectPropertyDomain axiom) {
			return named(axiom.getProperty(), axiom.getDomain());
		}

		@Override
		public Boolean visit(final DataPropertyDomain axiom) {
			return named(axiom.getProperty(), axiom.getDomain());
		}

		@Override
		public Boolean visit(final ObjectPropertyRange axiom) {
			return named(axiom.getProperty(), axiom.getRange());
		}

		@Override
		public Boolean visit(final DataPropertyRange axiom) {
			return named(axiom.getProperty(), axiom.getRange());
		}

		@Override
		public Boolean visit(final TypeAssertion axiom) {
			// Only the asserted class is checked, not the individual.
			return named(axiom.getType());
		}

		@Override
		public Boolean visit(final ObjectPropertyAssertion axiom) {
			// Only the property is checked, not its subject or object.
			return named(axiom.getProperty());
		}

		@Override
		public Boolean visit(final DataPropertyAssertion axiom) {
			return named(axiom.getProperty());
		}
	}
}
