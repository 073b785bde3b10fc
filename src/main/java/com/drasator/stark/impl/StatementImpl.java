/*
 * Represents an RDF statement of subject, predicate, object and context as an immutable value. The
 * constructor rejects null parts and maps a missing or equal default-graph context to the shared
 * DEFAULT_GRAPH instance. As a result, equality, hashing and toString all work on four non-null
 * fields.
 */
package com.drasator.stark.impl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implementation of {@link Statement}: equal by subject, predicate, object and context.
 */
public final class StatementImpl implements Statement {
    private static final long serialVersionUID = 3018475220369722127L;

    private final Resource mSubject;
    private final IRI mPredicate;
    private final Value mObject;
    private final Resource mContext;

    public StatementImpl(final @Nonnull Resource theSubject, final @Nonnull IRI thePredicate, final @Nonnull Value theObject,
                         final Resource theContext) {
        mSubject = Preconditions.checkNotNull(theSubject, "subject cannot be null");
        mPredicate = Preconditions.checkNotNull(thePredicate, "predicate cannot be null");
        mObject = Preconditions.checkNotNull(theObject, "object cannot be null");
        // the default graph is always the one instance, which callers may compare by identity
        mContext = theContext == null || Values.DEFAULT_GRAPH.equals(theContext) ? Values.DEFAULT_GRAPH : theContext;
    }

    @Nonnull
    @Override
    public Resource subject() {
        return mSubject;
    }

    @Nonnull
    @Override
    public IRI predicate() {
        return mPredicate;
    }

    @Nonnull
    @Override
    public Value object() {
        return mObject;
    }

    @Nonnull
    @Override
    public Resource context() {
        return mContext;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSubject, mPredicate, mObject, mContext);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == this)
            return true;
        else if (theObject instanceof Statement) {
            final Statement aStmt = (Statement) theObject;
            // Any Statement implementation is compared part by part through its accessors; since
            // every field here is non-null, these calls never dereference null on this side.
            return mSubject.equals(aStmt.subject()) && mPredicate.equals(aStmt.predicate())
                   && mObject.equals(aStmt.object()) && mContext.equals(aStmt.context());
        }
        else
            return false;
    }

    @Override
    public String toString() {
        final StringBuilder aBuilder = new StringBuilder("<< ");
        aBuilder.append(str(mSubject)).append(' ').append(str(mPredicate)).append(' ').append(str(mObject));
        // The context is printed only for named graphs. A default-graph statement therefore shows
        // three terms between the markers, while a named-graph statement shows four.
        if (!Values.isDefaultGraph(mContext)) {
            aBuilder.append(' ').append(str(mContext));
        }
        return aBuilder.append(" >>").toString();
    }

    private static String str(final Value theValue) {
        // IRIs are wrapped in angle brackets around their own toString; every other value prints
        // its toString unchanged.
        return theValue instanceof IRI ? "<" + theValue + ">" : theValue.toString();
    }
}
