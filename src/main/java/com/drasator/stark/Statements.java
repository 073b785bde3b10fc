/*
 * Static helpers that rebuild a statement in another context and build filters over statements.
 * applyContext makes a fresh statement through Values.statement and never changes the one passed
 * in. matches builds a predicate where null subject, predicate or object terms mean any value, and
 * the varargs contexts restrict the graph.
 */
package com.drasator.stark;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Functions over statements.
 */
public final class Statements {

    /**
     * The statement moved to the given context.
     */
    public static final BiFunction<Statement, Resource, Statement> APPLY_CONTEXT = Statements::applyContext;

    private Statements() {
        throw new AssertionError();
    }

    /**
     * The statement with the given context (the default graph if null).
     */
    @Nonnull
    public static Statement applyContext(@Nonnull final Statement theStatement, @Nullable final Resource theContext) {
        // A new statement is built even when the context is unchanged. Values.statement maps a
        // null context to Values.DEFAULT_GRAPH.
        return Values.statement(theStatement.subject(), theStatement.predicate(), theStatement.object(), theContext);
    }

    /**
     * The function moving statements to the given context.
     */
    @Nonnull
    public static Function<Statement, Statement> applyContext(@Nullable final Resource theContext) {
        // The context is captured once, so the returned function moves every statement to the same
        // graph.
        return theStatement -> applyContext(theStatement, theContext);
    }

    /**
     * Matches the statements with the given subject, predicate and object, and in one of the given
     * contexts if any are given; a null term matches any term.
     */
    @Nonnull
    public static Predicate<Statement> matches(@Nullable final Resource theSubject, @Nullable final IRI thePredicate, @Nullable final Value theObject,
                                               @Nonnull final Resource... theContexts) {
        // Null terms act as wildcards, unlike StatementPattern, which needs WILDCARD. An empty
        // contexts array accepts statements in any graph.
        return theStatement -> (theSubject == null || theSubject.equals(theStatement.subject()))
                               && (thePredicate == null || thePredicate.equals(theStatement.predicate()))
                               && (theObject == null || theObject.equals(theStatement.object()))
                               && (theContexts.length == 0 || contains(theContexts, theStatement.context()));
    }

    private static boolean contains(final Resource[] theContexts, final Resource theContext) {
        for (Resource aContext : theContexts) {
            // A null entry stands for the default graph. Example: matches(s, null, null,
            // (Resource) null, g) accepts statements about s in the default graph or in g.
            if (aContext == null ? Values.isDefaultGraph(theContext) : aContext.equals(theContext)) {
                return true;
            }
        }
        return false;
    }
}
