/*
 * Adds the kernel's side of query management to the listing and killing of QueryManager. It
 * exposes the cancellation manager and creates the monitor that registers each query as it starts.
 * It can be closed without a checked exception.
 */
package com.selrobex.drasator;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;

/**
 * The query manager of the kernel, which also creates the monitors that track each query while it runs.
 */
public interface KernelQueryManager extends QueryManager, AutoCloseable {

	/**
	 * The cancellation manager behind this query manager; outside cancellation reaches each query
	 * through the CancelCheck given to createExecutionMonitor.
	 */
	CancellationManager getCancellationManager();

	/**
	 * Narrows the return type to a List and declares no DrasatorException, so callers holding a
	 * KernelQueryManager need no try/catch here.
	 */
	@Override
	List<QueryInfo> getAllQueries();

	/**
	 * Create the monitor of a query about to run, registered as a running query.
	 *
	 * @param theQueryCancellation  tells whether the query was cancelled from outside
	 * @param theQueryType          the kind of query, e.g. SPARQL
	 * @param theExternalId         the id given by the caller, or null for a generated one
	 * @param theQueryStr           the text of the query
	 * @param theQueryTimeout       the timeout of the query in milliseconds
	 * @param theDb                 the database
	 * @param theUser               the user running the query
	 * @param theReasoningSchema    the reasoning schema, or {@link Schemas#NULL}
	 * @param theOnError            called when the query fails
	 * @return the monitor
	 */
	ExecutionMonitor createExecutionMonitor(CancelCheck theQueryCancellation,
	                                        String theQueryType,
	                                        String theExternalId,
	                                        Supplier<String> theQueryStr,
	                                        LongSupplier theQueryTimeout,
	                                        String theDb,
	                                        String theUser,
	                                        String theReasoningSchema,
	                                        Consumer<Throwable> theOnError) throws DrasatorException;

	/**
	 * Redeclared without AutoCloseable's throws Exception, so try-with-resources on this type
	 * needs no catch clause.
	 */
	@Override
	void close();
}
