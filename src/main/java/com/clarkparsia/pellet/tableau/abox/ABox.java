/*
 * Declares the assertion store of a tableau reasoner and the queries and consistency checks made
 * on it. Assertions come in through add and remove, and individuals and literals become nodes
 * reached through getIndividual, getLiteral and getNodes. The value queries fill sets owned by the
 * caller instead of returning new ones. The isKnown methods answer with a three-valued Bool, and
 * the completeness flags, cache, change tracker and stats keep state between checks.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.tableau.branch.Branch;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.selrobex.common.base.Bool;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The assertions of a tableau knowledge base as a graph of individuals and literals, and the consistency checks on it.
 */
public interface ABox {

	/**
	 * The cache of satisfiability results.
	 */
	interface Cache {

		/**
		 * Bounds the number of cached results; an implementation that keeps no separate entries
		 * can leave this without effect.
		 */
		void setMaxSize(int theMaxSize);

		void clear();
	}

	/**
	 * The individuals touched by changes since the last consistency check.
	 */
	interface IncrementalChangeTracker {

		/**
		 * Records an existing individual among the touched ones; individuals that are new go to
		 * addNewIndividual instead.
		 */
		void addUpdatedIndividual(IndNode theIndividual);

		void addNewIndividual(IndNode theIndividual);

		Set<IndNode> getUpdatedIndividuals();

		Set<IndNode> getNewIndividuals();

		void clear();
	}

	void add(Assertion theAssertion);

	boolean remove(Assertion theAssertion);

	/**
	 * Declares the individual; true if it was not known before.
	 */
	boolean declare(Individual theIndividual);

	/**
	 * Makes the node of the individual with a dependency the caller chooses, unlike declare, which
	 * supplies its own.
	 */
	IndNode addIndividual(Individual theIndividual, DependencySet theDepends);

	/**
	 * The node of the individual, or null.
	 */
	IndNode getIndividual(Individual theIndividual);

	/**
	 * The node of the literal, or null.
	 */
	LitNode getLiteral(LiteralValue theLiteral);

	Iterable<Node> getNodes();

	/**
	 * Adds the individuals that are the same as the node's to the known ones.
	 */
	void getSames(IndNode theNode, Set<Individual> theKnowns, Set<Individual> theUnknowns);

	/**
	 * Adds the values of the role (and its sub roles) for the individual, and of the same individuals when asked.
	 */
	void getObjectPropertyValues(Individual theSubject, Role theRole, Set<Individual> theKnowns, Set<Individual> theUnknowns, boolean theGetSames);

	/**
	 * Adds the values of the role (and its sub roles) for the individual that are in the data range.
	 */
	void getDataPropertyValues(Individual theSubject, Role theRole, Set<LiteralValue> theKnowns, Set<LiteralValue> theUnknowns, Datatype theRange);

	/**
	 * TRUE when the type follows from what is told; UNKNOWN leaves the question open rather than
	 * answering it negatively.
	 */
	Bool isKnownType(Individual theIndividual, ClassExpression theClass);

	/**
	 * Also counts the individual as being of the class when it is told to be of one of the given
	 * sub classes.
	 */
	Bool isKnownType(Individual theIndividual, ClassExpression theClass, Collection<? extends ClassExpression> theSubs);

	Bool isKnownSubClassOf(ClassExpression theSub, ClassExpression theSuper);

	Bool isKnownPropertyValue(Individual theSubject, Property theProperty, Value theObject);

	/**
	 * Whether the ABox stays consistent with the extra assertions.
	 */
	boolean isConsistent(Collection<? extends Assertion> theAssertions);

	/**
	 * The clash of the ABox with the extra assertions, or null when they are consistent.
	 */
	Clash explainInconsistency(Collection<? extends Assertion> theAssertions);

	/**
	 * Checks the consistency of the ABox itself.
	 */
	boolean consistency();

	DatatypeReasoner getDatatypeReasoner();

	boolean isComplete();

	void setComplete(boolean isComplete);

	void setInitialized(boolean isInitialized);

	/**
	 * Forgets the results of reasoning; with a full reset the ABox is rebuilt from its assertions.
	 */
	void reset(boolean theFull);

	/**
	 * Drops cached reasoning results; the flag asks for every cache to go, not just part of them.
	 */
	void clearCaches(boolean theClearAll);

	Cache getCache();

	List<Branch> getBranches();

	IncrementalChangeTracker getIncrementalChangeTracker();

	ABoxStats getStats();

	/**
	 * An independent ABox with the same assertions, so that extra facts can be tried on it without
	 * touching this one.
	 */
	ABox copy();
}
