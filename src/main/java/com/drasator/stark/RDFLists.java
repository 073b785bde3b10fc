/*
 * Reads and writes RDF collections. fromStatements makes two passes: it first indexes every
 * rdf:first and rdf:rest object by subject, then walks from the head along rdf:rest links until
 * rdf:nil, collecting the rdf:first values. Both create overloads mint a fresh blank node per
 * value and emit the linking statements in the default graph, returning the head for the caller to
 * attach. The statements are matched on predicate only, so a list spread over several contexts is
 * read as one, and other statements are ignored.
 */
package com.drasator.stark;

import com.drasator.stark.vocabs.RDF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * RDF lists (collections): chains of rdf:first / rdf:rest ending in rdf:nil.
 */
public final class RDFLists {

    private RDFLists() {
        throw new AssertionError();
    }

    /**
     * The elements of the list whose head is given, read from the statements (a statement given twice, as a
     * CONSTRUCT may give it, counts once).
     *
     * @throws IllegalArgumentException if the list is not well formed (no or several rdf:first or
     *                                  rdf:rest for a node, or a cycle)
     */
    @Nonnull
    public static List<Value> fromStatements(@Nonnull final Resource theHead, @Nonnull final Iterable<Statement> theStatements) {
        // Index from list node to its single rdf:first value. A repeated identical statement puts
        // the same value again and is accepted.
        final Map<Resource, Value> aFirst = new HashMap<>();
        final Map<Resource, Value> aRest = new HashMap<>();
        for (Statement aStatement : theStatements) {
            if (aStatement.predicate().equals(RDF.FIRST)) {
                final Value aOld = aFirst.put(aStatement.subject(), aStatement.object());
                if (aOld != null && !aOld.equals(aStatement.object())) {
                    throw new IllegalArgumentException("List node with several rdf:first: " + aStatement.subject());
                }
            }
            else if (aStatement.predicate().equals(RDF.REST)) {
                // Same rule for rdf:rest: only a second, different object is an error.
                final Value aOld = aRest.put(aStatement.subject(), aStatement.object());
                if (aOld != null && !aOld.equals(aStatement.object())) {
                    throw new IllegalArgumentException("List node with several rdf:rest: " + aStatement.subject());
                }
            }
        }

        // Example: head _:a with (_:a first 1), (_:a rest _:b), (_:b first 2) and (_:b rest
        // rdf:nil) gives [1, 2]. A head that is rdf:nil itself gives an empty list.
        final List<Value> aList = new ArrayList<>();
        final Set<Resource> aVisited = new HashSet<>();
        Resource aNode = theHead;
        while (!RDF.NIL.equals(aNode)) {
            // Set.add returns false for a node already walked, which catches a rest chain that
            // loops back before reaching rdf:nil.
            if (!aVisited.add(aNode)) {
                throw new IllegalArgumentException("Cyclic list at " + aNode);
            }
            final Value aElement = aFirst.get(aNode);
            final Value aNext = aRest.get(aNode);
            // Catches a node with a missing rdf:first, a missing rdf:rest (a null from get fails
            // instanceof), or a rest that is a literal rather than a resource.
            if (aElement == null || !(aNext instanceof Resource)) {
                throw new IllegalArgumentException("Not a well formed list node: " + aNode);
            }
            aList.add(aElement);
            aNode = (Resource) aNext;
        }
        return aList;
    }

    /**
     * Creates the statements of a list of the values, adding them to the graph.
     *
     * @return the head of the list (rdf:nil for no values)
     */
    @Nonnull
    public static Resource create(@Nonnull final Iterable<? extends Value> theValues, @Nonnull final Collection<Statement> theGraph) {
        // Hands the collection's add to the Consumer overload; the boolean that add returns is
        // discarded.
        return create(theValues, (Consumer<Statement>) theGraph::add);
    }

    /**
     * Creates the statements of a list of the values, passing them to the consumer.
     *
     * @return the head of the list (rdf:nil for no values)
     */
    @Nonnull
    public static Resource create(@Nonnull final Iterable<? extends Value> theValues, @Nonnull final Consumer<Statement> theGraph) {
        // Stays rdf:nil when there are no values, so an empty input emits no statements.
        Resource aHead = RDF.NIL;
        Resource aLast = null;
        for (Value aValue : theValues) {
            // A new node per value, so equal values still get separate list nodes.
            final Resource aNode = Values.bnode();
            if (aLast == null) {
                aHead = aNode;
            }
            else {
                // Links the previous node to this one only once this node exists. The head
                // therefore never gets an incoming rdf:rest.
                theGraph.accept(Values.statement(aLast, RDF.REST, aNode));
            }
            // Example: values [x, y] emit, in order, (n1 first x), (n1 rest n2), (n2 first y),
            // then (n2 rest rdf:nil) below, and n1 is returned.
            theGraph.accept(Values.statement(aNode, RDF.FIRST, aValue));
            aLast = aNode;
        }
        if (aLast != null) {
            theGraph.accept(Values.statement(aLast, RDF.REST, RDF.NIL));
        }
        return aHead;
    }
}
