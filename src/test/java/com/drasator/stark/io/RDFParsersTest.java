/*
 * Feeds small UTF-8 documents in each supported RDF syntax to the parsers and checks the
 * statements, contexts, literal datatypes and blank nodes that come out. Most cases go through the
 * two read helpers, which wrap the text in a stream and return a set, so statement order and
 * repeats do not matter. One case drives an N-Triples parser through a LineSupplier shared by two
 * threads, and another drives a TriG parser that also accepts RULE blocks with IF and THEN
 * patterns and turns them into rule statements. Errors are checked as InvalidRDF with its line
 * number, together with the lax and skip-invalid-line options.
 */
package com.drasator.stark.io;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.base.Options;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registered parsers read each RDF format into statements, and report malformed input with its line.
 */
class RDFParsersTest {

    /**
     * Expected values are built independently, so a parsed IRI only matches if it is equal by
     * value to these.
     */
    private static final IRI S = Values.iri("urn:ex:s");
    private static final IRI P = Values.iri("urn:ex:p");
    private static final IRI G = Values.iri("urn:ex:g");

    /**
     * Reads with the format's default options.
     */
    private static Set<Statement> read(final String theText, final RDFFormat theFormat) throws IOException {
        return RDFParsers.read(new ByteArrayInputStream(theText.getBytes(StandardCharsets.UTF_8)), theFormat);
    }

    /**
     * The options variant, used for lax parsing and for skipping bad lines.
     */
    private static Set<Statement> read(final String theText, final RDFFormat theFormat, final Options theOptions) throws IOException {
        return RDFParsers.read(new ByteArrayInputStream(theText.getBytes(StandardCharsets.UTF_8)), theFormat, theOptions);
    }

    @Test
    void parsesNTriples() throws IOException {
        // The Java text \\t becomes a backslash-t escape in the N-Triples input, which must decode
        // to a real tab; the comment line yields no statement.
        final Set<Statement> aGraph = read("# comment\n"
                                           + "<urn:ex:s> <urn:ex:p> \"a\\tb\" .\n"
                                           + "<urn:ex:s> <urn:ex:p> \"chat\"@fr .\n"
                                           + "_:x <urn:ex:p> \"5\"^^<http://www.w3.org/2001/XMLSchema#integer> .\n", RDFFormats.NTRIPLES);
        // Three data lines give three statements.
        assertEquals(3, aGraph.size());
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal("a\tb"))));
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal("chat", "fr"))));
        // The blank node's label is not known in advance, so the integer literal is found by
        // predicate and datatype rather than by equality.
        final Literal aInteger = (Literal) aGraph.stream().filter(Statements.matches(null, P, null)).map(Statement::object)
                                                 .filter(theValue -> theValue instanceof Literal && ((Literal) theValue).datatype() == Datatype.INTEGER)
                                                 .findFirst().get();
        // The integer label 5 reads back as the long 5.
        assertEquals(5L, Literal.longValue(aInteger));
    }

    @Test
    void parsesTurtle() throws IOException {
        // Both @prefix and the SPARQL-style PREFIX without a dot appear, along with @base, the
        // keyword a, comma object lists, semicolon predicate lists, a triple-quoted string with a
        // newline, a blank node property list and a collection.
        final Set<Statement> aGraph = read("@prefix ex: <urn:ex:> .\n"
                                           + "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
                                           + "@base <http://base.example/> .\n"
                                           + "ex:s a ex:T ;\n"
                                           + "    ex:p 1, 2.5, 1e3, true, \"\"\"two\nlines\"\"\" ;\n"
                                           + "    ex:q [ ex:p <rel> ] ;\n"
                                           + "    ex:l ( ex:a ex:b ) .\n", RDFFormats.TURTLE);
        assertTrue(aGraph.contains(Values.statement(S, RDF.TYPE, Values.iri("urn:ex:T"))));
        // Bare 1 is an integer, 2.5 a decimal, 1e3 a double and true a boolean, following Turtle's
        // rules for unquoted literals.
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal(1L, Datatype.INTEGER))));
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal("2.5", Datatype.DECIMAL))));
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal("1e3", Datatype.DOUBLE))));
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal(true))));
        assertTrue(aGraph.contains(Values.statement(S, P, Values.literal("two\nlines"))));
        // the blank node property list and the relative IRI, resolved against the base
        assertTrue(aGraph.stream().anyMatch(Statements.matches(null, P, Values.iri("http://base.example/rel"))));
        // A Turtle collection is stored as rdf:first and rdf:rest nodes. fromStatements rebuilds
        // the two items in order, starting from the node ex:l points to.
        final Resource aList = (Resource) aGraph.stream().filter(Statements.matches(S, Values.iri("urn:ex:l"), null)).findFirst().get().object();
        assertEquals(List.of(Values.iri("urn:ex:a"), Values.iri("urn:ex:b")), RDFLists.fromStatements(aList, aGraph));

        // a boolean right before the final dot
        assertEquals(Set.of(Values.statement(S, P, Values.literal(true))), read("@prefix ex: <urn:ex:> .\nex:s ex:p true.\n", RDFFormats.TURTLE));
    }

    @Test
    void parsesTrigNQuadsAndN3() throws IOException {
        // The input has a default-graph triple, a graph block named by a prefixed name, and a
        // block opened with GRAPH whose triple has no final dot.
        final Set<Statement> aTrig = read("@prefix ex: <urn:ex:> .\n"
                                          + "ex:s ex:p ex:o .\n"
                                          + "ex:g { ex:s ex:p ex:o2 . }\n"
                                          + "GRAPH ex:g2 { ex:s ex:p ex:o3 }\n", RDFFormats.TRIG);
        // Exactly three contexts appear: the default graph and the two named graphs.
        assertEquals(Set.of(Values.DEFAULT_GRAPH, G, Values.iri("urn:ex:g2")), aTrig.stream().map(Statement::context).collect(Collectors.toSet()));
        assertTrue(aTrig.contains(Values.statement(S, P, Values.iri("urn:ex:o2"), G)));

        // The first line carries a fourth term for its graph; the second has none and lands in the
        // default graph.
        final Set<Statement> aQuads = read("<urn:ex:s> <urn:ex:p> \"x\" <urn:ex:g> .\n<urn:ex:s> <urn:ex:p> \"y\" .\n", RDFFormats.NQUADS);
        assertTrue(aQuads.contains(Values.statement(S, P, Values.literal("x"), G)));
        assertTrue(aQuads.contains(Values.statement(S, P, Values.literal("y"))));

        // N3 on a single line, with a prefix and one triple, gives that one statement.
        final Set<Statement> aN3 = read("@prefix ex: <urn:ex:> . ex:s ex:p \"n3\" .", RDFFormats.N3);
        assertEquals(Set.of(Values.statement(S, P, Values.literal("n3"))), aN3);

        // a labeled blank node named like the generated ones is another node
        assertEquals(2, read("_:g0 <urn:ex:p> \"a\" .\n[] <urn:ex:p> \"b\" .\n", RDFFormats.TRIG).stream().map(Statement::subject).distinct().count());
    }

    @Test
    void parsesNTriplesFromASharedLineSupplier() throws Exception {
        // 50 lines over five labels b0 to b4, each with a different object from 0 to 49. This
        // gives 50 distinct statements, and five subjects if a label means one node across both
        // threads.
        final StringBuilder aLines = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            aLines.append("_:b").append(i % 5).append(" <urn:ex:p> \"").append(i).append("\" .\n");
        }
        // One supplier reads the single stream and hands lines to whichever thread asks.
        final LineSupplier aSupplier = new LineSupplier(new ByteArrayInputStream(aLines.toString().getBytes(StandardCharsets.UTF_8)),
                                                        FileFormat.Compression.NONE, 4);
        aSupplier.setBatchSize(7);
        // Both parser contexts get this same options object, so both use the prefix p1_.
        final Options aOptions = Options.of(ParserContext.BNODE_ID_PREFIX, "p1_");
        // A concurrent set, because both threads add their results into it.
        final Set<Statement> aGraph = java.util.concurrent.ConcurrentHashMap.newKeySet();
        final Thread[] aThreads = new Thread[2];
        for (int t = 0; t < aThreads.length; t++) {
            aThreads[t] = new Thread(() -> {
                // Each thread calls start before parsing and stop in finally, so the supplier sees
                // one stop for each start even when parsing fails.
                aSupplier.start();
                try {
                    final CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();
                    // Each thread parses into its own handler and adds the handler's result to the
                    // shared set only after the parse ends.
                    new com.drasator.stark.io.ntriples.NTParser().parse(new LineSupplierParserContext(aSupplier, aHandler, aOptions));
                    aGraph.addAll(aHandler.result());
                }
                catch (IOException e) {
                    // Runnable cannot throw IOException, so it is wrapped. This ends only that
                    // thread, and the failure then shows up as a short count below.
                    throw new java.io.UncheckedIOException(e);
                }
                finally {
                    aSupplier.stop();
                }
            });
            aThreads[t].start();
        }
        for (Thread aThread : aThreads) {
            // join waits for both threads, so the set is complete before it is counted.
            aThread.join();
        }
        assertEquals(50, aGraph.size());
        // both parsers name the blank nodes with the same prefix, so the same label is the same node
        assertEquals(5, aGraph.stream().map(Statement::subject).distinct().count());
    }

    @Test
    void parsesTrigWithRules() throws IOException {
        // Rule and data statements both go to this handler.
        final CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();
        // The input holds a RULE with IF and THEN blocks, a trailing comment on the IF line, and
        // an ordinary triple after the rule.
        new TrigParserWithRules().parse(new ByteArrayInputStream(("@prefix ex: <urn:ex:> .\n"
                                                                  + "RULE ex:r1\n"
                                                                  + "IF { ?x a ex:Person } # a comment\n"
                                                                  + "THEN { ?x a ex:Agent }\n"
                                                                  + "ex:s ex:p ex:o .\n").getBytes(StandardCharsets.UTF_8)),
                                        aHandler, ParserOptions.defaults());
        final IRI aRule = Values.iri("urn:ex:r1");
        // The rule's IRI is typed RuleVocab.SPARQLRule, and its body is a literal under
        // RuleVocab.content.
        assertTrue(aHandler.result().contains(Values.statement(aRule, RDF.TYPE, RuleVocab.SPARQLRule)));
        final Literal aContent = (Literal) aHandler.result().stream().filter(Statements.matches(aRule, RuleVocab.content, null)).findFirst().get().object();
        // The content holds ex:Agent written out as its full IRI.
        assertTrue(aContent.label().contains("urn:ex:Agent"), aContent.label());
        // Ordinary triples after a rule are still parsed.
        assertTrue(aHandler.result().contains(Values.statement(S, P, Values.iri("urn:ex:o"))));

        // an escaped quote inside a string of the rule does not end the string
        final CollectingRDFHandler<Set<Statement>> aEscapes = RDFHandlers.toSet();
        // The IF pattern holds a string with an escaped quote followed by a closing brace. Neither
        // may end the string or the block.
        new TrigParserWithRules().parse(new ByteArrayInputStream(("@prefix ex: <urn:ex:> .\n"
                                                                  + "RULE ex:r1\n"
                                                                  + "IF { ?x ex:says \"a \\\"}\\\" b\" }\n"
                                                                  + "THEN { ?x a ex:Agent }\n").getBytes(StandardCharsets.UTF_8)),
                                        aEscapes, ParserOptions.defaults());
        final Literal aEscapedContent = (Literal) aEscapes.result().stream().filter(Statements.matches(aRule, RuleVocab.content, null)).findFirst().get().object();
        // The content keeps the escaped string exactly as written and expands ex:says to a
        // bracketed full IRI.
        assertTrue(aEscapedContent.label().contains("<urn:ex:says> \"a \\\"}\\\" b\"") && aEscapedContent.label().contains("urn:ex:Agent"), aEscapedContent.label());

        // After a leading newline, an IF block with an incomplete pattern and no RULE header
        // starts on the second line.
        final InvalidRDF aError = assertThrows(InvalidRDF.class,
                                               () -> new TrigParserWithRules().parse(new ByteArrayInputStream("\nIF { ?x a } THEN { ?x a <urn:ex:B> }\n".getBytes(StandardCharsets.UTF_8)),
                                                                                     RDFHandlers.toSet(), ParserOptions.defaults()));
        assertEquals(2, aError.getLine());
    }

    @Test
    void malformedInputIsReportedWithItsLine() throws IOException {
        // The second N-Triples line has no object.
        final InvalidRDF aNTError = assertThrows(InvalidRDF.class,
                                                 () -> read("<urn:ex:s> <urn:ex:p> <urn:ex:o> .\n<urn:ex:s> <urn:ex:p> .\n", RDFFormats.NTRIPLES));
        assertEquals(2, aNTError.getLine());

        final InvalidRDF aTurtleError = assertThrows(InvalidRDF.class,
                                                     () -> read("@prefix ex: <urn:ex:> .\n\nex:s ex:p ex:o .\nex:s ex:p un:known .\n", RDFFormats.TURTLE));
        assertEquals(4, aTurtleError.getLine());
        // The message names the unknown prefix.
        assertTrue(aTurtleError.getMessage().contains("un"));

        // a label that is not valid for its datatype
        assertThrows(InvalidRDF.class, () -> read("<urn:ex:s> <urn:ex:p> \"abc\"^^<http://www.w3.org/2001/XMLSchema#int> .\n", RDFFormats.NTRIPLES));
        // ... is kept when the parse is lax
        assertEquals(1, read("<urn:ex:s> <urn:ex:p> \"abc\"^^<http://www.w3.org/2001/XMLSchema#int> .\n", RDFFormats.NTRIPLES, ParserOptions.lax()).size());

        // a bad line is skipped when the parse does not fail on invalid lines
        assertEquals(1, read("<urn:ex:s> <urn:ex:p> .\n<urn:ex:s> <urn:ex:p> <urn:ex:o> .\n", RDFFormats.NTRIPLES,
                             Options.of(ParserOptions.FAIL_ON_INVALID_LINES, false)).size());

        // an unterminated Trig graph
        assertThrows(InvalidRDF.class, () -> read("<urn:ex:g> { <urn:ex:s> <urn:ex:p> <urn:ex:o> . ", RDFFormats.TRIG));
    }
}
