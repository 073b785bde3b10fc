/*
 * Keeps the told facts as a graph of IndNode and LitNode objects joined by Edge objects. Reasoning
 * questions are answered by loading every axiom of the owning TableauKB into a
 * DefaultKnowledgeBase, which reasoner() builds lazily and every add, remove, reset or cache clear
 * discards. The told-fact queries (types, property values, sames) scan mAssertions or the edges
 * directly and answer only TRUE or UNKNOWN. A consistency check with extra assertions tries each
 * union member as a separate branch and checks every branch on a fresh knowledge base. A remove
 * rebuilds the whole graph from the remaining assertions.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.datatypes.DatatypeReasonerImpl;
import com.clarkparsia.pellet.explanation.ExplainerFactory;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBase;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.branch.Branch;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.selrobex.common.base.Bool;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The ABox: the asserted individuals, literals and property values as a graph, with the reasoning handed on to a
 * knowledge base that reasons through ELK over all the axioms of the tableau knowledge base. A consistency check with
 * extra assertions adds their positive parts to a copy and checks that none of their negated parts is entailed.
 */
public class DefaultABox implements ABox {

	/**
	 * The individual of satisfiability tests: a class is satisfiable when this individual can be of it.
	 */
	public static final Individual SATISFIABILITY_IND = TermFactory.namedIndividual("tag:pellet:satisfiability:individual");

	/**
	 * The owning knowledge base: its options and full axiom set go into every reasoner built here,
	 * and its RBox maps properties to the roles on edges.
	 */
	private final TableauKB mKB;

	/**
	 * Insertion-ordered, so iteration, copies and rebuilds keep individuals in the order they were
	 * declared.
	 */
	private final Map<Individual, IndNode> mIndividuals = Maps.newLinkedHashMap();

	private final Map<LiteralValue, LitNode> mLiterals = Maps.newLinkedHashMap();

	/**
	 * The told assertions in order, duplicates included; remove and copy rebuild the graph from
	 * this list together with the declared individuals.
	 */
	private final List<Assertion> mAssertions = Lists.newArrayList();

	private final DatatypeReasoner mDatatypeReasoner;

	private final List<Branch> mBranches = Lists.newArrayList();

	private final ABoxStats mStats = new ABoxStats();

	private final Tracker mTracker = new Tracker();

	/**
	 * Clearing the cache discards the whole reasoner, so the next query rebuilds it from the
	 * current axioms.
	 */
	private final Cache mCache = new Cache() {
		@Override
		public void setMaxSize(final int theMaxSize) {
			// the reasoner is kept whole; there are no separate entries to bound
		}

		@Override
		public void clear() {
			mReasoner = null;
		}
	};

	/**
	 * Null means the reasoner is stale or not yet built; every method that changes the ABox sets
	 * it back to null.
	 */
	private DefaultKnowledgeBase mReasoner;

	/**
	 * Set by a consistency check and cleared by any change, so it tells whether the current
	 * assertions have been checked.
	 */
	private boolean mComplete;

	private boolean mInitialized;

	public DefaultABox(final TableauKB theKB) {
		this(theKB, new DatatypeReasonerImpl());
	}

	private DefaultABox(final TableauKB theKB, final DatatypeReasoner theDatatypeReasoner) {
		mKB = theKB;
		mDatatypeReasoner = theDatatypeReasoner;
	}

	/**
	 * The knowledge base that reasons over the axioms of the tableau knowledge base, made once per change.
	 */
	private DefaultKnowledgeBase reasoner() {
		// Builds only when a change has nulled the field, so repeated queries between changes
		// share one reasoner; mKB.getAxioms() is read at build time, so later axioms are seen only
		// after the field is cleared.
		if (mReasoner == null) {
			mReasoner = new DefaultKnowledgeBase(mKB.getOptions());
			mReasoner.add(mKB.getAxioms());
		}
		return mReasoner;
	}

	@Override
	public void add(final Assertion theAssertion) {
		mAssertions.add(theAssertion);
		// Any new assertion makes earlier reasoning stale, so the reasoner is dropped and the ABox
		// is marked incomplete.
		mReasoner = null;
		mComplete = false;
		// A type assertion only makes sure the individual has a node; the type is not stored on
		// the node, and the type queries find it later by scanning mAssertions.
		if (theAssertion instanceof TypeAssertion) {
			declare(((TypeAssertion) theAssertion).getIndividual());
		}
		else if (theAssertion instanceof PropertyAssertion) {
			final PropertyAssertion<?, ?> aAssertion = (PropertyAssertion<?, ?>) theAssertion;
			declare(aAssertion.getSubject());
			// The declare call above guarantees the subject has a node, so this lookup never
			// returns null.
			final IndNode aFrom = mIndividuals.get(aAssertion.getSubject());
			final Node aTo;
			if (aAssertion.getObject() instanceof Individual) {
				declare((Individual) aAssertion.getObject());
				aTo = mIndividuals.get(aAssertion.getObject());
			}
			else {
				// Literal nodes are shared per map key, so two assertions with an equal literal
				// point at the same LitNode.
				aTo = mLiterals.computeIfAbsent((LiteralValue) aAssertion.getObject(), LitNode::new);
			}
			if (theAssertion instanceof ObjectPropertyAssertion || theAssertion instanceof DataPropertyAssertion) {
				// The Edge constructor links itself into both nodes, so creating it is enough; its
				// dependency names this one assertion.
				new Edge(aFrom, mKB.getRBox().getRole(aAssertion.getProperty()), aTo, DependencySet.create(ImmutableSet.<Axiom> of(theAssertion)));
			}
		}
		else if (theAssertion instanceof SameIndividual || theAssertion instanceof DifferentIndividuals) {
			final List<IndNode> aNodes = Lists.newArrayList();
			// Both assertion kinds are walked as their individuals; the double cast is needed
			// because the static type is Assertion.
			for (Individual aIndividual : (Iterable<Individual>) (Iterable<?>) theAssertion) {
				declare(aIndividual);
				aNodes.add(mIndividuals.get(aIndividual));
			}
			// Every ordered pair of distinct nodes is linked, so for a, b and c each node records
			// the other two; an individual listed twice maps to the same node and is skipped by
			// the identity check.
			for (IndNode n1 : aNodes) {
				for (IndNode n2 : aNodes) {
					if (n1 != n2) {
						if (theAssertion instanceof SameIndividual) {
							n1.addSame(n2);
						}
						else {
							n1.addDifferent(n2);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean remove(final Assertion theAssertion) {
		// Reasoning is invalidated even when nothing ends up removed.
		mReasoner = null;
		mComplete = false;
		// List.remove drops only the first equal element, so a duplicated assertion stays in force
		// once.
		final boolean isRemoved = mAssertions.remove(theAssertion);
		// Type assertions left nothing in the graph, so only the other kinds need the rebuild.
		if (isRemoved && !(theAssertion instanceof TypeAssertion)) {
			// rebuild the graph from the remaining assertions so that the removed edges and links are gone
			final List<Individual> aIndividuals = Lists.newArrayList(mIndividuals.keySet());
			final List<Assertion> aAssertions = Lists.newArrayList(mAssertions);
			mIndividuals.clear();
			mLiterals.clear();
			// Cleared because add appends again; replaying the saved copy restores the list
			// without the removed element.
			mAssertions.clear();
			for (Individual aIndividual : aIndividuals) {
				declare(aIndividual);
			}
			for (Assertion aAssertion : aAssertions) {
				add(aAssertion);
			}
		}
		return isRemoved;
	}

	@Override
	public boolean declare(final Individual theIndividual) {
		// An existing node is left as it is, even when its dependency differs.
		if (mIndividuals.containsKey(theIndividual)) {
			return false;
		}
		addIndividual(theIndividual, DependencySet.INDEPENDENT);
		return true;
	}

	@Override
	public IndNode addIndividual(final Individual theIndividual, final DependencySet theDepends) {
		// computeIfAbsent keeps the first node made for an individual; a later call with another
		// dependency returns the old node unchanged.
		return mIndividuals.computeIfAbsent(theIndividual, i -> new IndNode(i, theDepends));
	}

	@Override
	public IndNode getIndividual(final Individual theIndividual) {
		return mIndividuals.get(theIndividual);
	}

	@Override
	public LitNode getLiteral(final LiteralValue theLiteral) {
		LitNode aNode = mLiterals.get(theLiteral);
		// Only values that are a Literal can be compared by value; a missing value of any other
		// kind gives null.
		if (aNode == null && theLiteral instanceof Literal) {
			// literals are matched by value, so "01"^^xsd:integer finds the node of "1"^^xsd:integer
			final Object aValue = mDatatypeReasoner.getValue((Literal) theLiteral);
			// Linear scan over all literal nodes; when several nodes match by value, the last one
			// in insertion order is returned.
			for (Map.Entry<LiteralValue, LitNode> aEntry : mLiterals.entrySet()) {
				if (aEntry.getKey() instanceof Literal && aValue.equals(mDatatypeReasoner.getValue((Literal) aEntry.getKey()))) {
					aNode = aEntry.getValue();
				}
			}
		}
		return aNode;
	}

	@Override
	public Iterable<Node> getNodes() {
		// A view over both maps rather than a copy, with individuals listed before literals.
		return Iterables.concat(mIndividuals.values(), mLiterals.values());
	}

	@Override
	public void getSames(final IndNode theNode, final Set<Individual> theKnowns, final Set<Individual> theUnknowns) {
		// the told same individuals, transitively
		final Set<Individual> aSames = Sets.newLinkedHashSet();
		// Depth-first walk over the SameIndividual assertions: with {a, b} and {b, c} told,
		// starting from a adds a and b, then b leads to c, so a, b and c all end up in theKnowns.
		final List<Individual> aQueue = Lists.newArrayList(theNode.getName());
		while (!aQueue.isEmpty()) {
			final Individual aNext = aQueue.remove(aQueue.size() - 1);
			// The set add doubles as the visited check, so assertions that lead back to each other
			// still terminate.
			if (aSames.add(aNext)) {
				for (Assertion aAssertion : mAssertions) {
					if (aAssertion instanceof SameIndividual && ((SameIndividual) aAssertion).contains(aNext)) {
						Iterables.addAll(aQueue, (SameIndividual) aAssertion);
					}
				}
			}
		}
		theKnowns.addAll(aSames);
	}

	@Override
	public void getObjectPropertyValues(final Individual theSubject, final Role theRole, final Set<Individual> theKnowns,
	                                    final Set<Individual> theUnknowns, final boolean theGetSames) {
		// The subject itself is always searched; with theGetSames, its told same individuals are
		// searched as well.
		final Set<Individual> aSubjects = Sets.newLinkedHashSet();
		aSubjects.add(theSubject);
		final IndNode aNode = mIndividuals.get(theSubject);
		if (theGetSames && aNode != null) {
			getSames(aNode, aSubjects, aSubjects);
		}
		// Scans every edge in the graph, so the cost grows with the total number of property
		// values.
		for (Edge aEdge : edges()) {
			if (aEdge.getTo() instanceof IndNode) {
				// A forward edge matches by sub role; otherwise an edge pointing at a subject
				// matches through the inverse, so a told hasChild(b, a) answers a hasParent query
				// for a when hasChild is the inverse of hasParent.
				if (aSubjects.contains(aEdge.getFrom().getName()) && aEdge.getRole().isSubRoleOf(theRole)) {
					theKnowns.add(((IndNode) aEdge.getTo()).getName());
				}
				else if (theRole.getInverse() != null && aSubjects.contains(((IndNode) aEdge.getTo()).getName())
				         && aEdge.getRole().isSubRoleOf(theRole.getInverse())) {
					theKnowns.add(aEdge.getFrom().getName());
				}
			}
		}
	}

	@Override
	public void getDataPropertyValues(final Individual theSubject, final Role theRole, final Set<LiteralValue> theKnowns,
	                                  final Set<LiteralValue> theUnknowns, final Datatype theRange) {
		for (Edge aEdge : edges()) {
			// Only edges to literal nodes from exactly this subject count; the subject's same
			// individuals are not consulted here.
			if (aEdge.getTo() instanceof LitNode && aEdge.getFrom().getName().equals(theSubject) && aEdge.getRole().isSubRoleOf(theRole)) {
				final LiteralValue aValue = ((LitNode) aEdge.getTo()).getTerm();
				// A value that is not a Literal is always kept; a Literal is kept only when the
				// datatype reasoner finds its value within theRange.
				if (!(aValue instanceof Literal) || mDatatypeReasoner.isSatisfiable(ImmutableList.of(theRange), mDatatypeReasoner.getValue((Literal) aValue))) {
					theKnowns.add(aValue);
				}
			}
		}
	}

	private Iterable<Edge> edges() {
		// Builds a fresh list from every individual's out edges; every edge starts at an
		// individual, so this gives every edge in the graph.
		final List<Edge> aEdges = Lists.newArrayList();
		for (IndNode aNode : mIndividuals.values()) {
			Iterables.addAll(aEdges, aNode.getOutEdges());
		}
		return aEdges;
	}

	@Override
	public Bool isKnownType(final Individual theIndividual, final ClassExpression theClass) {
		// No sub classes are given, so only an exact told type matches.
		return isKnownType(theIndividual, theClass, ImmutableSet.<ClassExpression> of());
	}

	@Override
	public Bool isKnownType(final Individual theIndividual, final ClassExpression theClass, final Collection<? extends ClassExpression> theSubs) {
		// Told types only: with C(a) told, asking for C gives TRUE, asking for a super class of C
		// gives TRUE only when C is among theSubs, and the answer is never FALSE.
		for (Assertion aAssertion : mAssertions) {
			if (aAssertion instanceof TypeAssertion && ((TypeAssertion) aAssertion).getIndividual().equals(theIndividual)) {
				final ClassExpression aType = ((TypeAssertion) aAssertion).getType();
				if (aType.equals(theClass) || theSubs.contains(aType)) {
					return Bool.TRUE;
				}
			}
		}
		return Bool.UNKNOWN;
	}

	@Override
	public Bool isKnownSubClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
		// The reflexive case and the top case need no reasoning.
		if (theSub.equals(theSuper) || Types.isTop(theSuper)) {
			return Bool.TRUE;
		}
		// Only named classes go to the reasoner, and only when the ABox is consistent, because an
		// inconsistent one entails every subclass relation; consistency() also counts the check
		// and marks the ABox complete.
		if (theSub instanceof NamedClass && theSuper instanceof NamedClass && consistency()) {
			// Here the answer can be FALSE, unlike the told-fact queries.
			return Bool.valueOf(reasoner().ask(theSub.subClassOf(theSuper)));
		}
		return Bool.UNKNOWN;
	}

	@Override
	public Bool isKnownPropertyValue(final Individual theSubject, final Property theProperty, final Value theObject) {
		// an asserted value of the property or of one of its sub properties (or of the inverse, in the other direction)
		final Role aRole = mKB.getRBox().getRole(theProperty);
		for (Edge aEdge : edges()) {
			final Term aTo = aEdge.getTo().getTerm();
			// For a query p(a, b) where q is a sub property of p, a told edge q(a, b) matches.
			if (aEdge.getFrom().getName().equals(theSubject) && aTo.equals(theObject) && aEdge.getRole().isSubRoleOf(aRole)) {
				return Bool.TRUE;
			}
			// Inverse case: an edge from the object to the subject under a sub role of p's inverse
			// also answers p(subject, object).
			if (aRole.getInverse() != null && aEdge.getFrom().getName().equals(theObject) && aTo.equals(theSubject)
			    && aEdge.getRole().isSubRoleOf(aRole.getInverse())) {
				return Bool.TRUE;
			}
		}
		return Bool.UNKNOWN;
	}

	@Override
	public boolean consistency() {
		// Counted on every call, even when the cached reasoner is reused.
		mStats.consistencyCount++;
		final boolean isConsistent = reasoner().isConsistent();
		// Marks the ABox complete and initialized whether or not the result is consistent.
		mComplete = true;
		mInitialized = true;
		return isConsistent;
	}

	@Override
	public boolean isConsistent(final Collection<? extends Assertion> theAssertions) {
		// With no extra assertions this is a plain consistency check, counted as one rather than
		// as a satisfiability test.
		if (theAssertions.isEmpty()) {
			return consistency();
		}
		mStats.satisfiabilityCount++;
		// Starts the split at index 0 with no parts gathered yet; the list is copied because the
		// union branches replace its entries.
		return isConsistent(Lists.newArrayList(theAssertions), 0, ImmutableList.<Axiom> of(), ImmutableList.<TypeAssertion> of());
	}

	/**
	 * Splits the type assertions into their conjuncts: a union is consistent when one of its members is, a negated
	 * class is checked as a non-entailment once the positive parts are added.
	 */
	private boolean isConsistent(final List<Assertion> theAssertions, final int theIndex, final List<Axiom> thePositives,
	                             final List<TypeAssertion> theNegatives) {
		// Every assertion has been split: a fresh knowledge base gets the KB axioms plus this
		// branch's positive parts, and the branch fails if that base is inconsistent or entails
		// any negative part.
		if (theIndex == theAssertions.size()) {
			final DefaultKnowledgeBase aKB = new DefaultKnowledgeBase(mKB.getOptions());
			aKB.add(mKB.getAxioms());
			aKB.add(thePositives);
			if (!aKB.isConsistent()) {
				return false;
			}
			for (TypeAssertion aNegative : theNegatives) {
				if (aKB.ask(aNegative)) {
					return false;
				}
			}
			return true;
		}

		final Assertion aAssertion = theAssertions.get(theIndex);
		// Assertions that are not type assertions become positive parts unchanged.
		if (!(aAssertion instanceof TypeAssertion)) {
			return isConsistent(theAssertions, theIndex + 1, append(thePositives, aAssertion), theNegatives);
		}

		final Individual aIndividual = ((TypeAssertion) aAssertion).getIndividual();
		// Put into negation normal form, so that negations sit directly on the parts handled
		// below.
		final ClassExpression aType = Types.nnf(((TypeAssertion) aAssertion).getType());
		// A union is tried one member at a time by replacing the entry at the same index and
		// recursing: for C or D the C branch is tried first and D only if it fails, so each union
		// can double the work.
		if (aType instanceof ObjectOr) {
			for (ClassExpression aDisjunct : (ObjectOr) aType) {
				final List<Assertion> aAssertions = Lists.newArrayList(theAssertions);
				aAssertions.set(theIndex, aIndividual.type(aDisjunct));
				if (isConsistent(aAssertions, theIndex, thePositives, theNegatives)) {
					return true;
				}
			}
			// No member led to a consistent branch, and an empty union fails the same way.
			return false;
		}

		List<Axiom> aPositives = thePositives;
		List<TypeAssertion> aNegatives = theNegatives;
		// A class that is not an intersection is treated as a one-element conjunction: for A and
		// not B, A becomes a positive part and B a negative one, so the branch fails when the
		// reasoner entails B for the individual.
		for (ClassExpression aConjunct : aType instanceof ObjectAnd ? ((ObjectAnd) aType).getArgs() : ImmutableSet.of(aType)) {
			if (aConjunct instanceof ObjectNot) {
				aNegatives = append(aNegatives, aIndividual.type(((ObjectNot) aConjunct).getArg()));
			}
			else if (aConjunct instanceof ObjectAll && ((ObjectAll) aConjunct).getQualification() instanceof ObjectNot) {
				// all values of p are not D: no value of p is a D
				final ObjectAll aAll = (ObjectAll) aConjunct;
				aNegatives = append(aNegatives, aIndividual.type(aAll.getProperty().some(((ObjectNot) aAll.getQualification()).getArg())));
			}
			else if (aConjunct instanceof DataAll && ((DataAll) aConjunct).getQualification() instanceof DataNot) {
				final DataAll aAll = (DataAll) aConjunct;
				// The same rewrite for data properties: the branch fails when a value of the
				// property in the negated range is entailed.
				aNegatives = append(aNegatives, aIndividual.type(aAll.getProperty().some(((DataNot) aAll.getQualification()).getArg())));
			}
			else {
				// Every other conjunct, existentials included, becomes a positive part.
				aPositives = append(aPositives, aIndividual.type(aConjunct));
			}
		}
		return isConsistent(theAssertions, theIndex + 1, aPositives, aNegatives);
	}

	/**
	 * Copies before adding, so the lists shared by sibling branches never change.
	 */
	private static <T> List<T> append(final List<? extends T> theList, final T theElement) {
		final List<T> aResult = Lists.newArrayList(theList);
		aResult.add(theElement);
		return aResult;
	}

	@Override
	public Clash explainInconsistency(final Collection<? extends Assertion> theAssertions) {
		// The consistency check runs first and is counted in the stats; only a failed check goes
		// on to build an explanation.
		if (isConsistent(theAssertions)) {
			return null;
		}
		final DefaultKnowledgeBase aKB = new DefaultKnowledgeBase(mKB.getOptions());
		aKB.add(mKB.getAxioms());
		// The extra assertions are added here as they are, without the union splitting that
		// isConsistent does.
		aKB.add(theAssertions);
		final Iterator<Set<Axiom>> aExplanations = ExplainerFactory.createExplainer(aKB).explainInconsistency();
		// Only the first explanation is used; when there is none, the clash gets an empty set.
		final Set<Axiom> aExplanation = aExplanations.hasNext() ? Sets.newLinkedHashSet(aExplanations.next()) : Sets.<Axiom> newLinkedHashSet();
		// The extra assertions are taken out, so the clash names only the knowledge base axioms
		// they conflict with.
		aExplanation.removeAll(theAssertions);
		return new Clash(DependencySet.create(aExplanation), "inconsistent with " + theAssertions);
	}

	@Override
	public DatatypeReasoner getDatatypeReasoner() {
		return mDatatypeReasoner;
	}

	@Override
	public boolean isComplete() {
		return mComplete;
	}

	@Override
	public void setComplete(final boolean isComplete) {
		mComplete = isComplete;
	}

	@Override
	public void setInitialized(final boolean isInitialized) {
		mInitialized = isInitialized;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	@Override
	public void reset(final boolean theFull) {
		// Full and partial resets do the same here: the reasoner, the completeness flag and the
		// change tracker are cleared, while the graph and assertions stay.
		mReasoner = null;
		mComplete = false;
		mTracker.clear();
	}

	@Override
	public void clearCaches(final boolean theClearAll) {
		// The reasoner is the only thing held as a cache, so the flag changes nothing.
		mReasoner = null;
	}

	@Override
	public Cache getCache() {
		return mCache;
	}

	@Override
	public List<Branch> getBranches() {
		return mBranches;
	}

	@Override
	public IncrementalChangeTracker getIncrementalChangeTracker() {
		return mTracker;
	}

	@Override
	public ABoxStats getStats() {
		return mStats;
	}

	@Override
	public DefaultABox copy() {
		// Shares the KB and the datatype reasoner; the graph is rebuilt by replaying declarations
		// and assertions, so the copy gets its own nodes and edges.
		final DefaultABox aCopy = new DefaultABox(mKB, mDatatypeReasoner);
		for (Individual aIndividual : mIndividuals.keySet()) {
			aCopy.declare(aIndividual);
		}
		for (Assertion aAssertion : mAssertions) {
			aCopy.add(aAssertion);
		}
		// Set after the adds because add clears the flag; the copy has no reasoner yet and builds
		// its own when first asked.
		aCopy.mComplete = mComplete;
		return aCopy;
	}

	/**
	 * Keeps touched individuals in insertion order; the getters return read-only views that show
	 * later additions.
	 */
	private static final class Tracker implements IncrementalChangeTracker {

		private final Set<IndNode> mUpdated = Sets.newLinkedHashSet();

		private final Set<IndNode> mNew = Sets.newLinkedHashSet();

		@Override
		public void addUpdatedIndividual(final IndNode theIndividual) {
			mUpdated.add(theIndividual);
		}

		@Override
		public void addNewIndividual(final IndNode theIndividual) {
			mNew.add(theIndividual);
		}

		@Override
		public Set<IndNode> getUpdatedIndividuals() {
			return Collections.unmodifiableSet(mUpdated);
		}

		@Override
		public Set<IndNode> getNewIndividuals() {
			return Collections.unmodifiableSet(mNew);
		}

		@Override
		public void clear() {
			// Called from reset, which empties both sets together.
			mUpdated.clear();
			mNew.clear();
		}
	}
}
