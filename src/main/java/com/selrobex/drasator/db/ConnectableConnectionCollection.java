/*
 * Combines several connections into one: most calls are forwarded to each wrapped connection in
 * list order, and the results are merged. Lookups such as as and canExport stop at the first
 * connection that answers. Calls such as getQueryRewritings, getTrackedIndexChanges and export
 * gather results from all of them. Transaction calls (begin, prepare, commit, rollback,
 * isTransactionActive) reach only members that implement TransactionalConnectableConnection, and
 * other members are skipped. The list of members is the only state, and its order decides the
 * order of every forwarded call.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Resource;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ObjectArrays;

/**
 * A composite iterable connection manager.
 *
 */
public final class ConnectableConnectionCollection implements TransactionalConnectableConnection, Iterable<ConnectableConnection> {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableConnectionCollection.class);

    /**
     * List of wrapped {@link ConnectableConnection}.
     */
    private final List<ConnectableConnection> mConnections;

    /**
     * The first connection is a required parameter, so this constructor always yields at least one
     * member; Arrays.asList keeps the arguments in the order given.
     */
    public ConnectableConnectionCollection(final ConnectableConnection theConn, final ConnectableConnection... theOther) {
        this(Arrays.asList(ObjectArrays.concat(theConn, theOther)));
    }


    /**
     * The list is stored as given rather than copied, so its order sets the order of every
     * forwarded call.
     */
    public ConnectableConnectionCollection(final List<ConnectableConnection> theConnections) {
        mConnections = theConnections;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        // Joins each connection in turn; if one throws, the connections after it are not joined
        // while those before it stay joined.
        for (ConnectableConnection aConn : mConnections) {
            aConn.join(theTransaction);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessMonitor getTransactionMonitor() {
        // No monitor is provided for the combined connection, so any call throws.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<ConnectableConnection> iterator() {
        // Iterates the backing list directly, in the same order used for forwarding.
        return mConnections.iterator();
    }

    /**
     * {@inheritDoc}
     * <p>Attempts to resolve the specified type to the first connection in the collection that
     * identifies as the specified class</p>
     */
    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        // A connection qualifies when it is itself an instance of the type or when its own as
        // lookup returns a value; with members [A, B] where only B is an instance, B is chosen.
        final Optional<ConnectableConnection> aConn = mConnections.stream()
                                                                  .filter(theConn -> theType.isInstance(theConn) || theConn.as(theType).isPresent())
                                                                  .findFirst();

        // The returned value comes from that connection's own as(theType), falling back to casting
        // the connection when that is empty.
        return aConn.map(theConn -> theConn.as(theType).orElseGet(() -> theType.cast(theConn)));
    }

    /**
     * {@inheritDoc}
     * <p>Attempts to resolve the specified type to the first connection in the collection that
     * identifies as the specified class</p>
     */
    @Override
    public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
        // Unlike the single-argument form, this one never casts a member itself; it takes only the
        // first non-empty result of the members' as(type, options), so an empty list or no match
        // gives empty. findFirst wraps the inner Optional, and orElse unwraps it.
        return mConnections.stream()
                           .map(c -> c.as(theType, theOptions))
                           .filter(Optional::isPresent)
                           .findFirst()
                           .orElse(Optional.empty());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOpen() {
        // Open only if every member is open; an empty list counts as open because allMatch is true
        // on an empty stream.
        return mConnections.stream()
                           .allMatch(ConnectableConnection::isOpen);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws Exception {
        // Every connection is closed even when an earlier one fails; the first exception is the
        // one thrown, and later ones are attached to it as suppressed.
        Exception aError = null;
        for (final ConnectableConnection aConn : mConnections) {
            try {
                aConn.close();
            }
            catch (final Exception e) {
                if (aError == null) {
                    aError = e;
                }
                else {
                    aError.addSuppressed(e);
                }
            }
        }

        if (aError != null) {
            throw aError;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<QueryRewriting> getQueryRewritings() {
        // Counts every rewriting before de-duplication, so a smaller set shows that equal
        // rewritings were supplied; each member returns a Set, so duplicates can only come from
        // different members. Example: A gives {r1, r2} and B gives {r2}, so the count is 3 but the
        // set holds 2, and this throws.
        MutableInt aCount = new MutableInt(0);
        Set<QueryRewriting> aRewritings = mConnections.stream()
                                                      .flatMap(c -> c.getQueryRewritings().stream())
                                                      .peek(s -> aCount.increment())  // increment # of values encountered
                                                      .collect(ImmutableCollectors.toSet()); // de-duplicate

        // detect if duplicate names
        if (aRewritings.size() != aCount.intValue()) {
            // The message lists each connection with its rewritings, which calls
            // getQueryRewritings on every member a second time.
            String aMsg = "Duplicate name encountered: " + mConnections.stream()
                                                                       .map(c -> c + " -> " + c.getQueryRewritings())
                                                                       .collect(Collectors.joining("\n"));
            LOGGER.error(aMsg);
            throw new IllegalStateException(aMsg);
        }

        return aRewritings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theBuilder) {
        // Every connection adds its optimizations to the same builder, in list order.
        mConnections.forEach(theConn -> theConn.optimize(theBuilder));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Options getConnectionProperties() {
        // Starts from an empty Options and merges each member's properties into it with setAll, in
        // list order.
        final Options aMeta = Options.create();

        mConnections.forEach(theConn -> aMeta.setAll(theConn.getConnectionProperties()));

        return aMeta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck) throws DrasatorException {

        // Calls the single-stream export on every connection and keeps only the sources actually
        // produced.
        List<StatementSource> aSources = mConnections.stream()
                .map(c -> c.export(theNamedGraphs, theCheck).orElse(null))
                .filter(o -> o != null) // skip connections with nothing to export
                .collect(Collectors.toList());
        // Zero sources give empty and one source is returned unwrapped; two or more are
        // concatenated in list order, so sources from A and C with none from B become concat([A,
        // C]).
        switch (aSources.size()){
            case 0: return Optional.empty();
            case 1: return Optional.of(aSources.get(0));
            default: return Optional.of(StatementSources.concat(aSources));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck, final Sink theSink) throws DrasatorException {
        // Each member passes its own statement sources to the shared sink; members that keep the
        // default hand over a supplier backed by their single-stream export.
        mConnections.forEach(c -> c.export(theNamedGraphs,theCheck, theSink));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canExport(final Resource theNamedGraph, final CancelCheck theCheck) throws DrasatorException {
        // True as soon as any member can export the graph; later members are not asked.
        return mConnections.stream().anyMatch(c -> c.canExport(theNamedGraph, theCheck));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {
        // Each member receives the same transaction data in list order; an exception stops the
        // loop, so later members are not applied.
        for (final ConnectableConnection aConn : mConnections) {
            aConn.apply(theChange);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<IndexChange> getTrackedIndexChanges() {
        // Unions the members' tracked changes into an EnumSet; an empty list, or members that
        // track nothing, give an empty set.
        return mConnections.stream()
                           .map(ConnectableConnection::getTrackedIndexChanges)
                           .collect(() -> EnumSet.noneOf(IndexChange.class), (l, r) -> l.addAll(r), (l, r) -> l.addAll(r));
    }

    @Override
    public Optional<DataModelBuilder> generateDataModel(final DataModelBuilder model, final Options options) {
        // Every member is called with the same builder, because count has to look at each result
        // after the filter; the builder is returned if at least one member returned a value, and
        // empty otherwise, including for an empty list.
        return mConnections.stream()
                           .map(c -> c.generateDataModel(model, options))
                           .filter(Optional::isPresent)
                           .count() == 0L ?
                           Optional.empty() :
                           Optional.of(model);
    }

    @Override
    public boolean isTransactionActive() {
        // Only transactional members are consulted, and the first active one returns true.
        for (ConnectableConnection c : mConnections) {
            if (c instanceof TransactionalConnectableConnection && ((TransactionalConnectableConnection) c).isTransactionActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void begin(UUID theId, boolean write) throws DrasatorException {
        forEachTransactional(c -> c.begin(theId, write));
    }

    @Override
    public void prepare() throws DrasatorException {
        forEachTransactional(TransactionalConnectableConnection::prepare);
    }

    @Override
    public CommitResult commit() throws DrasatorException {
        // Starts from CommitResult.EMPTY and merges in each transactional member's result in list
        // order; with no transactional members, the empty result is returned.
        CommitResult aResult = CommitResult.EMPTY;
        for (ConnectableConnection c : mConnections) {
            if (c instanceof TransactionalConnectableConnection) {
                aResult = CommitResult.merge(aResult, ((TransactionalConnectableConnection) c).commit());
            }
        }

        return aResult;
    }

    @Override
    public void rollback() throws DrasatorException {
        forEachTransactional(TransactionalConnectableConnection::rollback);
    }

    /**
     * Visits only members that implement TransactionalConnectableConnection; an exception from one
     * stops the loop, so later members are not reached.
     */
    private void forEachTransactional(Consumer<TransactionalConnectableConnection> theConsumer) {
        for (ConnectableConnection c : mConnections) {
            if (c instanceof TransactionalConnectableConnection) {
                theConsumer.accept((TransactionalConnectableConnection) c);
            }
        }
    }
}
