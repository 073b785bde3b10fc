/*
 * Sends statements to a connection under one fixed change type, letting callers chain calls
 * through the type parameter. When the connection parses strictly, each statement's object is
 * checked before anything is applied. Statements are applied once per given context, or as they
 * are when no contexts are given. io() returns an IO builder whose listener forwards each
 * statement source to the connection as a change of the same type, and done() hands back the
 * connection.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.Collections2;

/**
 * Applies statement changes of one change type to a connection.
 *
 * @param <T> the type returned for call chaining
 */
class Changer<T> {

    protected final AbstractConnection mConnection;
    private final ConnectionChangeType mChangeType;

    public Changer(AbstractConnection theConnection, ConnectionChangeType theChangeType) {
        mConnection = theConnection;
        mChangeType = theChangeType;
    }

    public T statement(final Statement theStmt) throws DrasatorException {
        if (mConnection.isStrictParsing() && !Values.isValid(theStmt.object())) {
            throw new DrasatorException(theStmt.object() + " is not a well-formed literal value.");
        }

        mConnection.apply(mChangeType, theStmt);
        // Unchecked cast: the caller's T must be a type this object actually has, or the cast
        // fails at the call site.
        return (T) this;
    }

    public T statement(final Resource theSubj,
                       final IRI thePred,
                       final Value theObj,
                       final Resource... theContexts) throws DrasatorException {

        if (mConnection.isStrictParsing() && !Values.isValid(theObj)) {
            throw new DrasatorException(theObj + " is not a well-formed literal value.");
        }

        // One statement is applied per context; for example, contexts A and B give two apply
        // calls, and no contexts give a single statement without a context.
        if (theContexts != null && theContexts.length > 0) {
            for (Resource aCxt : theContexts) {
                mConnection.apply(mChangeType, Values.statement(theSubj, thePred, theObj, aCxt));
            }
        }
        else {
            mConnection.apply(mChangeType, Values.statement(theSubj, thePred, theObj));
        }

        return (T) this;
    }

    public T graph(final Collection<Statement> theGraph, final Resource... theContexts) throws DrasatorException {
        assertOpenConnection();

        // The whole graph is validated before any apply, so one malformed literal means nothing
        // from the graph is applied.
        if (mConnection.isStrictParsing()) {
            for (Statement aStmt : theGraph) {
                if (!Values.isValid(aStmt.object())) {
                    throw new DrasatorException(aStmt.object() + " is not a well-formed literal value.");
                }
            }
        }

        if (theContexts != null && theContexts.length > 0) {
            for (final Resource aCxt : theContexts) {
                // Collections2.transform gives a lazy view, so each context's pass rewrites the
                // statements to that context without copying the graph; three statements with two
                // contexts make two apply calls of three statements each.
                final Function<Statement, Statement> aApplyContext = stmt -> Statements.APPLY_CONTEXT.apply(stmt, aCxt);
                mConnection.apply(mChangeType,
                                  Collections2.transform(theGraph, aApplyContext));
            }
        }
        else {
            // With no contexts given, the statements keep whatever contexts they already carry.
            mConnection.apply(mChangeType, theGraph);
        }

        return (T) this;
    }

    public IO io() throws DrasatorException {
        assertOpenConnection();

        return new IOImpl(mConnection, new ChangesHandler());
    }

    private class ChangesHandler implements IOImpl.IOListener {
        @Override
        public void processChange(final StatementSource theSrc) throws DrasatorException {
            // The Object cast makes the change's value type match Change<ConnectionChangeType,
            // Object>.
            mConnection.apply(Change.of(mChangeType, (Object)theSrc));
        }
    }

    public Connection done() throws DrasatorException {
        assertOpenConnection();

        return mConnection;
    }

    protected void assertOpenConnection() throws DrasatorException {
        // Throws IllegalStateException even though the signature declares DrasatorException.
        if (!mConnection.isOpen()) {
            throw new IllegalStateException("Enclosing connection has been closed, cannot complete add operation");
        }
    }

}
