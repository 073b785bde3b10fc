/*
 * Writes one sample graph in each registered format, parses it back and requires a graph
 * isomorphic to the original. Blank nodes may come back under new labels, so the check is
 * isomorphism, not set equality. The sample covers rdf:type, a label with a quote and a newline, a
 * language tag, typed integer and date literals, a blank node with its own triple, and an RDF
 * list. A second pass moves every statement into a named graph and adds one in the default graph,
 * for the formats that keep contexts. The last test reads the Turtle text itself for prefixes and
 * inlined blank nodes.
 */
package com.drasator.stark.io;

import com.drasator.stark.BNode;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registered writers write each RDF format so that reading it back gives the same graph.
 */
class RDFWritersTest {

    /**
     * S sits in the owl namespace, so writers given the default prefix table can shorten it to
     * owl:s.
     */
    private static final IRI S = Values.iri("http://www.w3.org/2002/07/owl#", "s");
    private static final IRI P = Values.iri("urn:ex:p");

    private static Set<Statement> graph() {
        // A new blank node is made on each call, so each graph built here has its own.
        final BNode aBNode = Values.bnode();
        final Set<Statement> aGraph = new HashSet<>();
        aGraph.add(Values.statement(S, RDF.TYPE, Values.iri("urn:ex:T")));
        aGraph.add(Values.statement(S, P, Values.literal("quote \" and\nline")));
        aGraph.add(Values.statement(S, P, Values.literal("chat", "fr")));
        aGraph.add(Values.statement(S, P, Values.literal(42L, com.drasator.stark.Datatype.INTEGER)));
        aGraph.add(Values.statement(S, P, Values.literal("2024-01-02", com.drasator.stark.Datatype.DATE)));
        aGraph.add(Values.statement(S, P, aBNode));
        aGraph.add(Values.statement(aBNode, P, Values.literal(true)));
        // create is given aGraph to hold the list's node statements and returns the head, which
        // ex:list then points to.
        final Resource aList = RDFLists.create(List.of(Values.literal("a"), Values.literal("b")), aGraph);
        aGraph.add(Values.statement(S, Values.iri("urn:ex:list"), aList));
        return aGraph;
    }

    private static Set<Statement> roundTrip(final Set<Statement> theGraph, final RDFFormat theFormat) throws IOException {
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        // The DEFAULT prefix table is passed so prefixed formats can shorten IRIs.
        RDFWriters.write(aOut, theFormat, theGraph, Namespaces.DEFAULT);
        // Pretty Turtle output is Turtle, so it is read back with the Turtle parser.
        return RDFParsers.read(new ByteArrayInputStream(aOut.toByteArray()), theFormat == RDFFormats.PRETTY_TURTLE ? RDFFormats.TURTLE : theFormat);
    }

    @Test
    void roundTripsEachFormat() throws IOException {
        final Set<Statement> aGraph = graph();
        // The format's name is the failure message.
        for (RDFFormat aFormat : List.of(RDFFormats.NTRIPLES, RDFFormats.TURTLE, RDFFormats.PRETTY_TURTLE, RDFFormats.TRIG, RDFFormats.NQUADS, RDFFormats.BINARY)) {
            assertTrue(Graphs.isomorphic(aGraph, roundTrip(aGraph, aFormat)), aFormat.name());
        }

        // the formats with contexts keep the graphs
        final Set<Statement> aQuads = aGraph.stream().map(theStmt -> Values.statement(theStmt.subject(), theStmt.predicate(), theStmt.object(),
                                                                                         Values.iri("urn:ex:g")))
                                            .collect(Collectors.toSet());
        // One statement stays in the default graph, so each writer must keep both the named and
        // the default graph apart.
        aQuads.add(Values.statement(S, P, Values.literal("in the default graph")));
        // Only formats that carry contexts; N-Triples and Turtle would drop the graph names.
        for (RDFFormat aFormat : List.of(RDFFormats.TRIG, RDFFormats.NQUADS, RDFFormats.BINARY)) {
            assertTrue(Graphs.isomorphic(aQuads, roundTrip(aQuads, aFormat)), aFormat.name());
        }
    }

    @Test
    void turtleUsesPrefixesAndPrettyTurtleInlinesBlankNodes() {
        final Set<Statement> aGraph = graph();
        // No prefix table is passed, yet the output is expected to declare owl:, so toString must
        // fall back to a table that contains it.
        final String aTurtle = RDFWriters.toString(aGraph, RDFFormats.TURTLE);
        assertTrue(aTurtle.contains("@prefix owl: <http://www.w3.org/2002/07/owl#> ."), aTurtle);
        assertTrue(aTurtle.contains("owl:s "), aTurtle);
        // rdf:type is written as a, and urn:ex:T has no prefix, so it stays in angle brackets.
        assertTrue(aTurtle.contains(" a <urn:ex:T>"), aTurtle);

        final String aPretty = RDFWriters.toString(aGraph, RDFFormats.PRETTY_TURTLE);
        // The list is written as a collection of its two literals.
        assertTrue(aPretty.contains("( \"a\" \"b\" )"), aPretty);
        assertTrue(aPretty.contains("["), aPretty);
        // No _: label appears, because every blank node, including the list nodes, is written
        // inline.
        assertEquals(-1, aPretty.indexOf("_:"), aPretty);
    }
}
