/*
 * Extends AxiomStore with reasoning over the axioms it holds. Axioms arrive through add, read or
 * load, and load also brings in an ontology's imports. getStores then traces an axiom back to the
 * stores that supplied it. The ReasoningTask steps can be run ahead through perform, after which
 * entailment, hierarchy and retrieval calls are made. Query atoms drive the questions: ask takes
 * an atom without variables, and the select methods take an atom with one variable and yield its
 * values of one entity kind. selectAll takes an atom with any variables and returns the bindings
 * as a ResultSet.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.selrobex.common.base.Options;

import java.util.Collection;
import java.util.Set;

/**
 * A knowledge base: the axioms added to it and those of the ontologies loaded into it, with reasoning over them
 * (consistency, satisfiability, entailment, the class and property hierarchies, and retrieval of the entities that
 * answer a query atom).
 */
public interface KnowledgeBase extends AxiomStore {

	Options getOptions();

	/**
	 * The axioms that mention the entity.
	 */
	Collection<Axiom> getAxioms(NamedEntity theEntity);

	/**
	 * The axioms matching the pattern, where variables of the pattern match any term of their kind.
	 */
	<T extends Axiom> Collection<T> getAxioms(T thePattern);

	/**
	 * The stores (this knowledge base and the loaded ontologies) that hold the axiom.
	 */
	Set<AxiomStore> getStores(Axiom theAxiom);

	/**
	 * Whether the entity is used in any axiom or is built in.
	 */
	boolean contains(NamedEntity theEntity);

	/**
	 * Returns a collection because one name may match more than one entity.
	 */
	Collection<NamedEntity> getEntities(String theName);

	NamedEntity getEntity(String theName);

	Set<NamedClass> getClasses();

	Set<NamedObjectProperty> getObjectProperties();

	Set<NamedDataProperty> getDataProperties();

	Set<NamedAnnotationProperty> getAnnotationProperties();

	Collection<NamedDatatype> getDatatypes();

	Set<Individual> getIndividuals();

	Set<Ontology> getOntologies(boolean theOnlyDirectlyLoaded);

	Ontology getOntology(String theName);

	/**
	 * Adds the axioms of the ontology and of the ontologies it imports.
	 */
	void load(Ontology theOntology);

	void unload(Ontology theOntology);

	/**
	 * The result is an Expressivity, the summary that class builds axiom by axiom through
	 * updateWith.
	 */
	Expressivity getExpressivity();

	/**
	 * Tasks follow the order of ReasoningTask and each needs the ones before it, so performing
	 * REALIZATION also covers CONSISTENCY and CLASSIFICATION.
	 */
	boolean isPerformed(ReasoningTask theTask);

	Set<ReasoningTask> getPerformedTasks();

	/**
	 * Performs the task (and the ones it needs); false if the knowledge base is inconsistent.
	 */
	boolean perform(ReasoningTask theTask);

	boolean isConsistent();

	/**
	 * Checks consistency, throwing an {@link com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException}
	 * if the knowledge base is inconsistent.
	 */
	void ensureConsistency();

	boolean isSatisfiable(ClassExpression theClass);

	/**
	 * Whether the atom (an axiom or a query atom without variables) is entailed.
	 */
	boolean ask(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	/**
	 * The axioms that entail the given axiom.
	 */
	Set<Axiom> explain(Axiom theAxiom) throws UnsupportedOperationException;

	/**
	 * This and the two property hierarchies below are what the CLASSIFICATION task computes.
	 */
	Hierarchy<NamedClass> getClassHierarchy();

	Hierarchy<NamedObjectProperty> getObjectPropertyHiearchy();

	Hierarchy<NamedDataProperty> getDataPropertyHiearchy();

	Hierarchy<NamedDatatype> getDatatypeHiearchy();

	DatatypeReasoner getDatatypeReasoner();

	/**
	 * The entities of the given kind that, put in place of the atom's single variable, make it entailed.
	 */
	<T extends Entity> Iterable<T> selectEntity(AtomicQueryAtom theAtom, Class<T> theEntity) throws UnsupportedOperationException, ClassCastException;

	/**
	 * Like selectEntity, but with the entity kind fixed by the method, e.g. selectIndividual
	 * yields Individual values; only selectEntity declares ClassCastException.
	 */
	Iterable<NamedClass> selectClass(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	Iterable<NamedObjectProperty> selectObjectProperty(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	Iterable<NamedDataProperty> selectDataProperty(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	Iterable<NamedDatatype> selectDatatype(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	Iterable<Individual> selectIndividual(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	Iterable<LiteralValue> selectLiteral(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	/**
	 * The bindings of all variables of the atom that make it entailed.
	 */
	ResultSet selectAll(AtomicQueryAtom theAtom) throws UnsupportedOperationException;

	/**
	 * An independent copy of the knowledge base.
	 */
	KnowledgeBase copy();
}
