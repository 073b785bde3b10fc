/*
 * An immutable four-term filter over statements. Each term is either a concrete value, which must
 * be equal to the statement's term, or the shared WILDCARD constant, which accepts anything. test
 * checks subject, predicate, object and context in that order. The static factories fill the
 * unnamed positions, including the context, with WILDCARD, so those patterns match statements in
 * any graph.
 */
package com.drasator.stark;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * A pattern of statements: a statement whose terms may be the {@link #WILDCARD}, which matches any term.
 * A pattern is a predicate that tests statements.
 */
public final class StatementPattern implements Predicate<Statement> {

    /**
     * The term that matches any term.
     */
    public static final IRI WILDCARD = Values.iri("tag:drasator:api:", "any");

    /**
     * The terms are stored as given; they must be non-null, because matches calls equals on every
     * term that is not WILDCARD.
     */
    private final Resource mSubject;

    private final IRI mPredicate;

    private final Value mObject;

    private final Resource mContext;

    public StatementPattern(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject,
                            @Nonnull final Resource theContext) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
        mContext = theContext;
    }

    /**
     * The pattern of the statements with the given subject.
     */
    @Nonnull
    public static StatementPattern s(@Nonnull final Resource theSubject) {
        // Context is WILDCARD too, so statements about the subject match in every graph, the
        // default graph included.
        return new StatementPattern(theSubject, WILDCARD, WILDCARD, WILDCARD);
    }

    /**
     * The pattern of the statements with the given subject and predicate.
     */
    @Nonnull
    public static StatementPattern sp(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate) {
        return new StatementPattern(theSubject, thePredicate, WILDCARD, WILDCARD);
    }

    /**
     * The pattern of the statements with the given predicate and object.
     */
    @Nonnull
    public static StatementPattern po(@Nonnull final IRI thePredicate, @Nonnull final Value theObject) {
        return new StatementPattern(WILDCARD, thePredicate, theObject, WILDCARD);
    }

    @Nonnull
    public Resource subject() {
        return mSubject;
    }

    @Nonnull
    public IRI predicate() {
        return mPredicate;
    }

    @Nonnull
    public Value object() {
        return mObject;
    }

    @Nonnull
    public Resource context() {
        return mContext;
    }

    @Override
    public boolean test(final Statement theStatement) {
        // Stops at the first term that fails, checking the subject first.
        return matches(mSubject, theStatement.subject()) && matches(mPredicate, theStatement.predicate())
               && matches(mObject, theStatement.object()) && matches(mContext, theStatement.context());
    }

    private static boolean matches(final Value thePattern, final Value theValue) {
        // WILDCARD is recognised by identity. A different IRI object with the same string is not a
        // wildcard: it goes to equals and matches only statements that literally contain that IRI.
        return thePattern == WILDCARD || thePattern.equals(theValue);
    }

    @Override
    public String toString() {
        return "(" + mSubject + ", " + mPredicate + ", " + mObject + ", " + mContext + ")";
    }
}
