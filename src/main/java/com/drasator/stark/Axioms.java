/*
 * Builds axioms from statement collections and class expressions from class IRIs. fromStatements
 * copies the statements into an immutable set held by a private GraphAxiom, which compares by that
 * set; namedClass returns an anonymous expression whose main node is the IRI and which has no
 * statements.
 */
package com.drasator.stark;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Creation of {@link Axiom axioms} and {@link Axiom.ClassExpression class expressions}.
 */
public final class Axioms {

    private Axioms() {
        throw new AssertionError();
    }

    /**
     * The axiom expressed by the statements.
     */
    @Nonnull
    public static Axiom fromStatements(@Nonnull final Iterable<Statement> theStatements) {
        // Guava's copyOf drops duplicate statements, rejects null elements, and detaches the axiom
        // from later changes to the argument.
        return new GraphAxiom(ImmutableSet.copyOf(theStatements));
    }

    @Nonnull
    public static Axiom fromStatements(@Nonnull final Statement... theStatements) {
        return fromStatements(Arrays.asList(theStatements));
    }

    /**
     * The class expression of a named class.
     */
    @Nonnull
    public static Axiom.ClassExpression namedClass(@Nonnull final IRI theClass) {
        return new Axiom.ClassExpression() {
            @Override
            public Resource mainNode() {
                return theClass;
            }

            @Nonnull
            @Override
            public Iterator<Statement> iterator() {
                // A named class needs no statements to describe it, so iteration yields nothing.
                return ImmutableSet.<Statement>of().iterator();
            }

            @Override
            public String toString() {
                return theClass.toString();
            }
        };
    }

    private static final class GraphAxiom implements Axiom {

        private final ImmutableSet<Statement> mStatements;

        private GraphAxiom(final ImmutableSet<Statement> theStatements) {
            mStatements = theStatements;
        }

        @Nonnull
        @Override
        public Iterator<Statement> iterator() {
            return mStatements.iterator();
        }

        @Override
        public boolean equals(final Object theObject) {
            // Two axioms are equal when they hold the same statements in any order; iteration
            // order plays no part in equals or hashCode.
            return theObject == this || (theObject instanceof GraphAxiom && ((GraphAxiom) theObject).mStatements.equals(mStatements));
        }

        @Override
        public int hashCode() {
            return mStatements.hashCode();
        }

        @Override
        public String toString() {
            return mStatements.toString();
        }
    }
}
