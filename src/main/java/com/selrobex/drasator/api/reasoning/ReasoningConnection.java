/*
 * Adds reasoning services to a plain connection: explainers for one statement, one axiom or the
 * whole database's inconsistency, boolean consistency and satisfiability checks, and lists of
 * schema entities. The explain methods return an explainer object and declare no exception, while
 * the checks and listings declare DrasatorException. Consistency is checked either over the local
 * graphs or over a set of graph IRIs chosen by the caller.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;

/**
 * A connection with reasoning enabled: explanations of inferences and inconsistencies, consistency and
 * satisfiability checks and the entities of the schema.
 */
public interface ReasoningConnection extends Connection {

	/**
	 * Explain why the statement is inferred
	 */
	DrasatorExplainer explain(Statement theStatement);

	/**
	 * Explain why the axiom is inferred
	 */
	DrasatorExplainer explain(Axiom theAxiom);

	/**
	 * Explain why the database is inconsistent
	 */
	DrasatorExplainer explainInconsistency();

	/**
	 * Whether the data of the local graphs is consistent with the schema
	 */
	boolean isConsistent() throws DrasatorException;

	/**
	 * Whether the data of the given graphs is consistent with the schema
	 */
	boolean isConsistent(Collection<IRI> theActiveGraphs) throws DrasatorException;

	/**
	 * Whether the class can have instances
	 */
	boolean isSatisfiable(IRI theClass) throws DrasatorException;

	/**
	 * The classes of the connection's reasoning schema, as IRIs.
	 */
	Collection<IRI> getClasses() throws DrasatorException;

	/**
	 * The classes that cannot have instances, in the sense of isSatisfiable.
	 */
	Collection<IRI> getUnsatisfiableClasses() throws DrasatorException;

	/**
	 * The object properties of the schema, as IRIs.
	 */
	Collection<IRI> getObjectProperties() throws DrasatorException;

	/**
	 * The data properties of the schema, as IRIs.
	 */
	Collection<IRI> getDataProperties() throws DrasatorException;

	/**
	 * The axioms of the connection's reasoning schema
	 */
	Iterable<Statement> exportSchema() throws DrasatorException;

	/**
	 * The manager of the database's reasoning schemas
	 */
	SchemaManager getSchemaManager();
}
