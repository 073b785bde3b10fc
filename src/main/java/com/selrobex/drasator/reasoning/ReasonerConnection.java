/*
 * Gives a reasoner's view of one index connection. performReasoning brings the inferences up to
 * date with the connection's data, isConsistent and getExplainer answer questions about that data,
 * and applyRewriters plugs reasoning into query optimization. The transaction methods follow those
 * of the index connection, and each reports failure as a ReasoningException. Equality lookups go
 * through a separate connection from openEqualityIndexConnection, which is AutoCloseable itself.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Set;

/**
 * A connection to a {@link Reasoner} over one index connection. It takes part in the transactions of that
 * connection (prepare, begin, commit, rollback) and adds the reasoner's rewriters to the query optimization
 * pipeline.
 */
public interface ReasonerConnection extends AutoCloseable {

	/**
	 * Whether the data of the given graphs is consistent with the schema.
	 */
	boolean isConsistent(final Collection<IRI> theActiveGraphs);

	/**
	 * Brings the inferences of the reasoner up to date with the data of the connection.
	 */
	void performReasoning() throws ReasoningException;

	/**
	 * Adds the rewriters which answer queries with reasoning to the given pipeline.
	 */
	void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline);

	/**
	 * The query rewritings this connection applies, if any.
	 */
	Set<QueryRewriting> getQueryRewritings();

	/**
	 * The explainer of the inferences and inconsistencies of this connection, or null when it cannot explain.
	 */
	ReasonerExplainer getExplainer();

	/**
	 * The statements of the reasoning schema.
	 */
	Iterable<Statement> getSchema();

	/**
	 * Opens a connection to the equality (owl:sameAs) index of the reasoner.
	 *
	 * @throws UnsupportedOperationException if the reasoner keeps no equality index
	 */
	EqualityIndexConnection openEqualityIndexConnection();

	/**
	 * Sets a checker, from outside the reasoner, of the terms which have no instances (e.g. in virtual graphs).
	 */
	void setExternalEmptyTermChecker(final EmptyTermChecker theEmptyTermChecker);

	/**
	 * Each transaction step may fail with the checked ReasoningException, which callers must
	 * handle.
	 */
	void prepare() throws ReasoningException;

	void begin() throws ReasoningException;

	void commit() throws ReasoningException;

	void rollback() throws ReasoningException;

	/**
	 * Redeclared without the checked Exception of AutoCloseable.close, so try-with-resources needs
	 * no catch for it.
	 */
	@Override
	void close();
}
