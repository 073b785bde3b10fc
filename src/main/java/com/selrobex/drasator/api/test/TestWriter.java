/*
 * Writes a test suite, and breadth-first every suite nested in it, each to its own RDF file in the
 * configured format. writeRecursively takes suites off a queue, builds each file path from the
 * suite's directory, name and the format's extension, and refuses to overwrite. The private write
 * emits the defaults and tests, queues child suites, and records each child as an include
 * statement holding its path relative to the parent. writeTest writes only values that differ from
 * the defaults, so each test carries only its overrides. The writer field is replaced on every
 * write call, and writeTest and writeValue use whichever writer that call set.
 */
package com.selrobex.drasator.api.test;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Queue;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * Utility for recursively writing a TestSuite to disk.
 *
 */
public final class TestWriter {

    /**
     * Set anew by each call to write; writeTest and writeValue write through it, so they only work
     * while a write call is in progress.
     */
    private RDFWriter writer;

    /**
     * Chooses both the serialization and the file extension that writeRecursively uses.
     */
    private RDFFormat format = RDFFormats.PRETTY_TURTLE;

    public void writeRecursively(TestSuite start) throws IOException {

        // A FIFO queue gives breadth-first order: write adds children while the parent's file is
        // open, and they are written on later passes.
        Queue<TestSuite> suites = Queues.newArrayDeque();
        suites.add(start);

        while (!suites.isEmpty()) {

            TestSuite suite = suites.remove();
            Preconditions.checkArgument(suite.dir() != null, "No directory specified for the test suite");

            // For example, a suite named core in directory tests becomes tests/core followed by a
            // dot and the format's default extension.
            Path file = suite.dir().resolve(suite.name() + "." + format.defaultExtension());

            // Files written on earlier passes stay on disk when this throws.
            if (Files.exists(file)) {
                throw new IOException("File already exists: " + file);
            }

            // The stream is closed even if write throws partway through.
            try (OutputStream out = Files.newOutputStream(file)) {
                write(suite, out, suites);
            }
        }
    }

    /**
     * Children go into a throwaway queue, so only their include statements are written, never
     * their own files.
     */
    public void write(TestSuite suite, OutputStream out) throws IOException {
        write(suite, out, Queues.newArrayDeque());
    }

    private void write(TestSuite suite, OutputStream out, Queue<TestSuite> includes) throws IOException {

        // A new writer is made for every stream; a format with no writer raises
        // IllegalArgumentException.
        writer = RDFWriters.to(out, format)
                           .orElseThrow(() -> new IllegalArgumentException("Unsupported format"));

        writer.start();
        // The empty prefix maps to the same namespace that writeTest uses for test IRIs.
        writer.namespace("", "tag:drasator:api:test:");

        // Since we don't have a an http graph, we must use a blank node as the 'subject'
        BNode include = Values.bnode();

        Test defaults = suite.defaults();

        // This writes out the defaults
        writeTest(defaults, null);

        for (Testable testable : suite.tests) {

            if (testable instanceof Test) {
                writeTest((Test)testable, defaults);
            }
            else if (testable instanceof TestSuite) {
                TestSuite child = (TestSuite)testable;
                includes.add(child);

                // Example: parent directory a and child directory a/sub with name x give a/sub/x,
                // and the include holds sub/x, with no file extension.
                Path childPath = child.dir().resolve(child.name());
                Path relativePath = suite.dir().relativize(childPath);

                // Every include shares the one blank node subject made for this file.
                writer.handle(Values.statement(include,
                                               TestVocab.INCLUDE,
                                               Values.literal(relativePath.toString())));
            }
            else {
                throw new IllegalArgumentException("Unrecognized test type: " + testable.getClass());
            }
        }

        writer.end();
    }

    private void writeTest(Test test, Test defaults) {

        IRI subj;

        // The defaults get the DEFAULTS subject and are compared against a newly constructed Test,
        // so only values that differ from that Test's are written.
        if (defaults == null) {
            subj = TestVocab.DEFAULTS;
            defaults = new Test();
        }
        else {
            // A test named q1 becomes tag:drasator:api:test:q1; only regular tests get an rdf:type
            // statement.
            subj = Values.iri("tag:drasator:api:test:", test.name());
            writer.handle(Values.statement(subj, RDF.TYPE, TestVocab.TEST));
        }

        writeValue(subj, TestVocab.SERVER, test.server(), defaults.server(), Datatype.STRING);
        writeValue(subj, TestVocab.DATABASE, test.db(), defaults.db(), Datatype.STRING);
        writeValue(subj, TestVocab.QUERY_FILE, test.queryFile(), defaults.queryFile(), Datatype.STRING);

        // If the test sets no reasoning value but the defaults do, this writes the literal false.
        // If the test says default and the defaults do not, the next branch writes true. Otherwise
        // the raw string is written unless it equals the default.
        if (test.isReasoning() == null && defaults.isReasoning() != null) {
            writeValue(subj, TestVocab.REASONING, false, true, Datatype.BOOLEAN);
        }
        else if (Objects.equals(test.isReasoning(), "default") && !Objects.equals(defaults.isReasoning(), "default")) {
            writeValue(subj, TestVocab.REASONING, true, false, Datatype.BOOLEAN);
        }
        else {
            writeValue(subj, TestVocab.REASONING, test.isReasoning(), defaults.isReasoning(), Datatype.STRING);
        }

        writeValue(subj, TestVocab.RESULT_FILE, test.resultFile(), defaults.resultFile(), Datatype.STRING);
        writeValue(subj, TestVocab.RESULT_COUNT, test.resultCount(), defaults.resultCount(), Datatype.INTEGER);
        writeValue(subj, TestVocab.RESULT_ORDERED, test.isResultOrdered(), defaults.isResultOrdered(), Datatype.BOOLEAN);
        writeValue(subj, TestVocab.EXPECTED_TIME, test.expectedTime(), defaults.expectedTime(), Datatype.INTEGER);
        writeValue(subj, TestVocab.FAILURE_THRESHOLD, test.failureThreshold(), defaults.failureThreshold(), Datatype.INTEGER);
        writeValue(subj, TestVocab.WARMUPS, test.warmups(), defaults.warmups(), Datatype.INTEGER);
        writeValue(subj, TestVocab.RUNS, test.runs(), defaults.runs(), Datatype.INTEGER);
        writeValue(subj, TestVocab.IGNORE, test.isIgnored(), defaults.isIgnored(), Datatype.BOOLEAN);
    }

    private void writeValue(IRI subj, IRI pred, Object value, Object defaultValue, Datatype dt) {
        // Null or default-equal values are skipped. Example: runs 5 against a default of 5 writes
        // nothing, while runs 10 writes "10" typed as integer.
        if (value != null && !Objects.equals(value, defaultValue)) {
            writer.handle(Values.statement(subj, pred, Values.literal(value.toString(), dt)));
        }
    }
}
