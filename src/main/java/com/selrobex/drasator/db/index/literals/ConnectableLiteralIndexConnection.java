/*
 * Buffers the literal entries of one connection's transaction and tracks, through State, what its
 * commit must do to the literal index. apply records each change: additions become entries through
 * the index's entry creator, removals mark the transaction STALE, and a clear empties the buffer
 * and switches to a CLEAR state. join registers a resource transaction whose commit passes the
 * buffer and state to ConnectableLiteralIndex.indexChanges and whose rollback drops them. Either
 * way the connection returns to ADD with an empty buffer, ready for the next transaction.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public class ConnectableLiteralIndexConnection implements ConnectableConnection {

    private static Logger LOGGER = LoggerFactory.getLogger(ConnectableLiteralIndexConnection.class);

    private final ConnectableLiteralIndex<?> mIndex;

    /**
     * ADD means only additions so far. STALE means something was removed, so the index may keep
     * literals whose statements are gone. CLEAR_ADD means the data was cleared and the buffer
     * holds the full new contents, and CLEAR_ADD_STALE is a clear followed by removals. DIRTY
     * stops maintenance for this transaction, and CLOSED ends the connection.
     */
    enum State {
        ADD,
        STALE,
        CLEAR_ADD,
        CLEAR_ADD_STALE,

        DIRTY,
        CLOSED
    };

    /**
     * Entries gathered since the last commit or rollback, across all apply calls of the
     * transaction.
     */
    private final List<LiteralEntry> mAdded = Lists.newArrayList();

    private State mState = State.ADD;

    ConnectableLiteralIndexConnection(final ConnectableLiteralIndex<?> theIndex) {
        mIndex = theIndex;
    }

    private void assertOpen() {
        Preconditions.checkState(isOpen(), "The connection is closed");
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
        assertOpen();
        return theType.isInstance(this)
               ? Optional.of(theType.cast(this))
               : Optional.empty();
    }

    @Override
    public boolean isOpen() {
        return mState != State.CLOSED;
    }

    @Override
    public void close() throws Exception {
        if (isOpen()) {
            mAdded.clear();
            mState = State.CLOSED;
        }
    }

    @Override
    public Set<QueryRewriting> getQueryRewritings() {
        assertOpen();
        return Collections.singleton(QueryRewriting.of("literal.index"));
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theBuilder) {
        // the literal index rewriting runs after the join order optimizer
        assertOpen();
        // The rewriting is registered only while the combined main-plus-differential view is not
        // DIRTY.
        if (mIndex.getIndex().getState() != LiteralIndexState.DIRTY) {
            theBuilder.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization).addLast(new ConsiderLiteralIndexAfterJO());
        }
    }

    @Override
    public Options getConnectionProperties() {
        assertOpen();
        return Options.empty();
    }

    @Override
    public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
        assertOpen();
        // check if the literal index is dirty
        if (getLiteralIndex().getState() == LiteralIndexState.DIRTY) {
            LOGGER.debug("The literal index is dirty, transaction {} will not update it", theData.getId());
            mState = State.DIRTY;
            mAdded.clear();
        }

        // Example trace: Add keeps ADD, Remove turns it into STALE, ClearAll into CLEAR_ADD, and a
        // further Remove into CLEAR_ADD_STALE.
        switch (theData.getData().getChangeType()) {
            case Add:
                applyAdd(theData.getData().getChange());
                break;
            case Remove:
            case ClearContext:
                applyDelete();
                break;
            case ClearAll:
                applyDeleteAll();
                break;
        }
    }
    
    private void applyDeleteAll() {
        // Entries added before the clear are gone from the data, so they are dropped; later Add
        // changes refill the buffer.
        mAdded.clear();
        
        // CLEAR_ADD stays as it is and DIRTY stays DIRTY.
        switch (mState) {
            // can come from ADD or STALE state, but could be sequence of both.. so this should be a state 
            // that can clear and add stale difference indexes
            case ADD:
            case STALE:
            case CLEAR_ADD_STALE:
                mState = State.CLEAR_ADD;
                break;

            default:
        }
    }

    private void applyDelete() {
        // Removals are never applied to the index; they only mark it possibly stale, in both the
        // plain and the cleared variants.
        switch (mState) {
            case ADD:
                mState = State.STALE;
                break;                
            
            case CLEAR_ADD:
                mState = State.CLEAR_ADD_STALE;
                break;
                
            default:
                break;                
        }        
    }

    private void applyAdd(final StatementSource theStatements) {
        // Every state except DIRTY and CLOSED collects literals.
        switch (mState) {
            case ADD:
            case STALE:
            case CLEAR_ADD_STALE:
            case CLEAR_ADD:
                addLiterals(theStatements);
                break;

            default:
        }
    }

    void commitChanges(final CancelCheck theCheck) {
        assertOpen();
        try {
            // When DIRTY, the shared index is marked dirty instead of receiving partial changes.
            if (mState != State.DIRTY) {
                mIndex.indexChanges(mAdded, mState, theCheck);
            }
            else {
                getLiteralIndex().markDirty();
            }
        }
        finally {
            // The reset runs even if indexChanges throws, so the next transaction starts from ADD
            // with an empty buffer.
            mState = State.ADD;
            mAdded.clear();
        }
    }

    void rollbackChanges() {
        assertOpen();
        // NOTE: the assumption is that the rdf index is rolled back automatically
        mState = State.ADD;
        mAdded.clear();
    }

    /**
     * Adds the literals from the statements added to this index
     */
    private void addLiterals(final StatementSource statements) {
        // Fetched on each call, so it follows the indexed-properties option in force at that
        // moment.
        final Function<Statement, LiteralEntry> entryCreator = mIndex.getLiteralEntryCreator();

        final int prevSize = mAdded.size();
        final long maxSize = mIndex.getMaxSize();
        try (StatementIterator i = statements.statements()) {
            while (i.hasNext()) {
                Statement statement = i.next();
                LiteralEntry entry = entryCreator.apply(statement);
                // Only non-null entries whose literal passes Values.isValid are buffered.
                if (entry != null && Values.isValid(entry.getLiteral())) {
                    mAdded.add(entry);
                    // The limit counts the whole buffer, including entries from earlier apply
                    // calls in this transaction. With a maximum of 100, the 101st buffered entry
                    // empties the buffer, stops reading and sets DIRTY, which makes commit mark
                    // the index dirty.
                    if (mAdded.size() > maxSize) {
                        LOGGER.warn("Attempted to add more literals in a transaction than the max size of the literal index {}."
                                        + "The literal index is no longer maintained, can be rebuilt with 'drasator-admin db optimize' command",
                                    maxSize);
                        mAdded.clear();
                        mState = State.DIRTY;
                        break;
                    }
                }
            }
        }
        LOGGER.debug("Processed statements, added {} literals for indexing", mAdded.size() - prevSize);
    }

    @Override
    public void join(final Transaction theTransaction) throws FatalException,
                                                              HeuristicRollbackException,
                                                              IllegalTransactionStateException,
                                                              ResourceTransactionException {
        assertOpen();
        // Prepare always succeeds, commit passes the transaction's cancel check to commitChanges,
        // and rollback discards the buffer.
        theTransaction.join(new BaseResourceTransaction(ResourceTransaction.META_TRANSACTION) {
            @Override
            protected PrepareResult prepare() {
                return PrepareResult.success();
            }

            @Override
            protected void commit() {
                commitChanges(theTransaction.getCancelCheck());
            }

            @Override
            protected void rollback() {
                rollbackChanges();
            }
        });
    }

    LiteralIndex getLiteralIndex() {
        return mIndex.getIndex();
    }
}
