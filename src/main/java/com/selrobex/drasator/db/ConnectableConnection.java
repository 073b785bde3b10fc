package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * Interface describing the behavior expected for open connections to Drasator.
 * 
 * 
 */
public interface ConnectableConnection extends Transactional, AutoCloseable {

    /**
     * Fast access for a common rewriting option.
     */
    public static final String REASONING_REWRITER = "reasoning.rewrite";

    /**
     * Simpler as instead of the long name version.
     */
    default <T> Optional<T> as(Class<T> theType) {
        // Passes empty options, so implementations only need to provide the two-argument form.
        return as(theType, Options.empty());
    }

    /**
     * Returns the type cast to the desired output type or {@link Optional#empty()} if this implementation cannot cast
     * to the specified type.
     * 
     * @param theType the type
     */
    <T> Optional<T> as(Class<T> theType, Options theOptions);

    /**
     * Returns whether or not this connection is still open.
     * 
     */
    boolean isOpen();

    /**
     * Closes the connection and releases any underlying resources
     */
    @Override
    void close() throws Exception;

    /**
     * Gets all of the registered QueryRewritings for this /connectable/ and its connectables
     * 
     * @return an Iterable of QueryRewritings
     */
    Set<QueryRewriting> getQueryRewritings();

    /**
     * Optimizes the query pipeline with connectable-specific optimizations.
     * 
     * @param theBuilder used for building the optimization pipeline
     */
    void optimize(OptimizationPipeline.OptimizationPipelineBuilder theBuilder);

    /**
     * Returns the connection properties.
     * 
     * @return connection properties
     */
    Options getConnectionProperties();

    /**
     * Creates a {@link RecoveryContext Recovery Context} object which can be used to inform the connect engine how to
     * recovery this connectable connection on crash recovery.
     * 
     * @return a recovery context
     */
    @Deprecated
    default RecoveryContext createRecoveryContext() {
        // Unsupported unless an implementation overrides it, so callers cannot count on getting a
        // recovery context.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a single stream containing all the quads for each specified graph.
     * 
     * @param theNamedGraphs
     * @param theCheck
     * @return single, complete {@link StatementSource} for the graphs
     */
    default Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck)
            throws DrasatorException {
        // Empty means this connection has nothing to export. ConnectableConnectionCollection drops
        // empty results when it combines sources.
        return Optional.empty();
    }

    /**
     * Provide the sink with a set of statement sources for the specified graphs. The default implementation hands
     * the sink a supplier backed by {@link #export(java.util.Collection, com.selrobex.common.cancellation.CancelCheck)}.
     * 
     * @param theNamedGraphs
     * @param theCheck
     * @param theSink the destination for the statement sources
     */
    default void export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck, final Sink theSink)
            throws DrasatorException {

        // The lambda defers the call, so export(...) runs only when the sink invokes the supplier.
        // Any DrasatorException surfaces there, and the supplier may yield an empty Optional.
        theSink.accept(() -> export(theNamedGraphs, theCheck));
    }

    /**
     * Returns true if this connectable can export from the specified graph.
     * <p>
     * Connectables not providing a custom implementation will return false.
     * </p>
     * 
     * @param theNamedGraph
     * @param theCheck
     * @return whether the graph can be exported
     * @throws DrasatorException
     */
    default boolean canExport(final Resource theNamedGraph, final CancelCheck theCheck) throws DrasatorException {
        // The answer does not depend on export(). A connection that overrides export but not this
        // one still reports that it cannot export.
        return false;
    }

    /**
     * Applies the provided data to the underlying data store for this connection.
     * 
     * @param theChange all changes within this transaction
     *
     *                <strong>Note: This method should only be called prior to {@link #prepare()}.
     */
    default void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange)
            throws DrasatorException {
        // noop
    }

    /**
     * Identifies the index changes this connectable should be notified about.
     * 
     * <p>
     * Connectables that connect to Iterable implementations should ensure they return {@link IndexChange#STATEMENTS}
     * </p>
     * 
     * @return the index changes
     */
    default Set<IndexChange> getTrackedIndexChanges() {
        // With the empty default, the connection is notified of no index changes.
        return Collections.emptySet();
    }

    /**
     * Returns an object used to contain all state for fields prefixed or suffixed with this connection. This is
     * necessary to differentiate between fields which may be defined in both connectable connections.
     * 
     * @return the key to use within any tracking to differentiate in-transaction data
     */
    default Class<? extends ConnectableConnection> getContextKey() {
        // Null by default, so users of the key must handle the case where a connection supplies
        // none.
        return null;
    }

    /**
     * Generate a model from given database resources and return it wrapped in a builder.
     *
     * @param options options that allow callers to filter out/in data model resources
     * @return an optional of a builder
     */
    default Optional<DataModelBuilder> generateDataModel(final Options options) {
        // Starts from a fresh builder and lets the two-argument form decide what is added.
        return generateDataModel(DataModel.builder(), options);
    }

    /**
     * Generate a model from given database resources and add them to the model when able.
     *
     * @param model model builder
     * @param options options that allow callers to filter out/in data model resources
     * @return an optional of a builder
     */
    default Optional<DataModelBuilder> generateDataModel(final DataModelBuilder model,
                                                         final Options options) {
        // The default returns the builder unchanged but present. ConnectableConnectionCollection
        // counts a present result as a contribution.
        return Optional.of(model);
    }

    /**
     * True only when some rewriting's name equals REASONING_REWRITER exactly. Any exception from
     * getQueryRewritings propagates, including the collection's duplicate check.
     */
    default boolean isReasoningEnabled() {
        return getQueryRewritings().stream()
                                   .map(QueryRewriting::name)
                                   .anyMatch(name -> REASONING_REWRITER.equals(name));
    }
}
