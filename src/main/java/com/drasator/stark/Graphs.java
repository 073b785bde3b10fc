/*
 * Provides stream and set helpers over statement collections and an isomorphism test. isomorphic
 * reduces both graphs to sets, requires equal sizes and identical statements without blank nodes,
 * then hands the blank-node statements to match, a depth-first search that pairs each statement
 * with an unused candidate. map checks one term pair at a time, growing a forward and an inverse
 * blank node map so the pairing stays one-to-one; match copies both maps per candidate so a
 * rejected candidate leaves no bindings behind.
 */
package com.drasator.stark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Functions over graphs (collections of statements).
 */
public final class Graphs {

    private Graphs() {
        throw new AssertionError();
    }

    /**
     * The statements of the graph that the predicate accepts; a null graph has none.
     */
    @Nonnull
    public static Stream<Statement> matching(@Nullable final Iterable<Statement> theGraph, @Nonnull final Predicate<Statement> thePattern) {
        if (theGraph == null) {
            return Stream.empty();
        }
        return StreamSupport.stream(theGraph.spliterator(), false).filter(thePattern);
    }

    /**
     * The subjects of the statements of the graph.
     */
    @Nonnull
    public static Set<Resource> subjects(@Nonnull final Iterable<Statement> theGraph) {
        // The LinkedHashSet keeps the first-seen order of subjects and drops repeats.
        return StreamSupport.stream(theGraph.spliterator(), false).map(Statement::subject).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The statements of the graph moved to the given context.
     */
    @Nonnull
    public static Set<Statement> applyContext(@Nonnull final Iterable<Statement> theGraph, @Nullable final Resource theContext) {
        // Collected into a LinkedHashSet, so statements that become equal once moved to the
        // context collapse into one.
        return StreamSupport.stream(theGraph.spliterator(), false)
                            .map(theStatement -> Statements.applyContext(theStatement, theContext))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Whether the two graphs are equal up to the names of their blank nodes.
     */
    public static boolean isomorphic(@Nonnull final Collection<Statement> theGraph, @Nonnull final Collection<Statement> theOther) {
        // Sets drop duplicate statements, so graphs that differ only in repeats can still be
        // isomorphic; the size check then compares distinct statements.
        final Set<Statement> aGraph = new HashSet<>(theGraph);
        final Set<Statement> aOther = new HashSet<>(theOther);
        if (aGraph.size() != aOther.size()) {
            return false;
        }
        final List<Statement> aBNodeStatements = aGraph.stream().filter(Graphs::hasBNode).collect(Collectors.toList());
        final List<Statement> aOtherBNodeStatements = aOther.stream().filter(Graphs::hasBNode).collect(Collectors.toList());
        if (aBNodeStatements.size() != aOtherBNodeStatements.size()) {
            return false;
        }
        // Statements without blank nodes must match exactly; only the rest need a mapping.
        aGraph.removeAll(aBNodeStatements);
        aOther.removeAll(aOtherBNodeStatements);
        if (!aGraph.equals(aOther)) {
            return false;
        }
        // In the worst case every ordering of the candidates is tried, so the cost grows
        // factorially with the number of blank-node statements.
        return match(aBNodeStatements, 0, new HashSet<>(aOtherBNodeStatements), new HashMap<>(), new HashMap<>());
    }

    private static boolean hasBNode(final Statement theStatement) {
        return theStatement.values().anyMatch(BNode.class::isInstance);
    }

    /**
     * Backtracking search of a bijection of blank nodes that maps the statements onto the other ones.
     */
    private static boolean match(final List<Statement> theStatements, final int theIndex, final Set<Statement> theRemaining,
                                 final Map<BNode, BNode> theMapping, final Map<BNode, BNode> theInverse) {
        if (theIndex == theStatements.size()) {
            return true;
        }
        final Statement aStatement = theStatements.get(theIndex);
        // Iterates over a copy because the loop removes and re-adds candidates of the live set.
        for (Statement aCandidate : new ArrayList<>(theRemaining)) {
            final Map<BNode, BNode> aMapping = new HashMap<>(theMapping);
            final Map<BNode, BNode> aInverse = new HashMap<>(theInverse);
            if (map(aStatement.subject(), aCandidate.subject(), aMapping, aInverse)
                && map(aStatement.predicate(), aCandidate.predicate(), aMapping, aInverse)
                && map(aStatement.object(), aCandidate.object(), aMapping, aInverse)
                && map(aStatement.context(), aCandidate.context(), aMapping, aInverse)) {
                // Each candidate is used once; it goes back into the set if the deeper search
                // fails, so the next candidate can be tried.
                theRemaining.remove(aCandidate);
                if (match(theStatements, theIndex + 1, theRemaining, aMapping, aInverse)) {
                    return true;
                }
                theRemaining.add(aCandidate);
            }
        }
        return false;
    }

    private static boolean map(final Value theValue, final Value theOther, final Map<BNode, BNode> theMapping, final Map<BNode, BNode> theInverse) {
        if (theValue instanceof BNode && theOther instanceof BNode) {
            final BNode aMapped = theMapping.get(theValue);
            final BNode aInverse = theInverse.get(theOther);
            // Neither node is bound yet, so they are bound both ways. E.g. after _:a is bound to
            // _:x, comparing _:a with _:y fails, and so does _:b with _:x, whose inverse is _:a.
            if (aMapped == null && aInverse == null) {
                theMapping.put((BNode) theValue, (BNode) theOther);
                theInverse.put((BNode) theOther, (BNode) theValue);
                return true;
            }
            return Objects.equals(aMapped, theOther) && Objects.equals(aInverse, theValue);
        }
        else if (theValue instanceof Statement && theOther instanceof Statement) {
            final Statement aStatement = (Statement) theValue;
            final Statement aOther = (Statement) theOther;
            return map(aStatement.subject(), aOther.subject(), theMapping, theInverse)
                   && map(aStatement.predicate(), aOther.predicate(), theMapping, theInverse)
                   && map(aStatement.object(), aOther.object(), theMapping, theInverse)
                   && map(aStatement.context(), aOther.context(), theMapping, theInverse);
        }
        // Any other pair, including a blank node against a non-blank node, needs plain equality.
        return theValue.equals(theOther);
    }
}
