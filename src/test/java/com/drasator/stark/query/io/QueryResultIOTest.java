/*
 * Round-trips one fixed select result through each select format with QueryResultWriters and
 * QueryResultParsers, and checks that equal binding sets come back. It then checks behaviour
 * specific to each format: JSON whose results come before the head, the text table, the lossy CSV
 * form, the asynchronous reader's completion and error callbacks, boolean results, format lookup,
 * and malformed input. write and read both use solutions(), so the writer and the expected list
 * always share the same data. read also checks the variable list on every parse.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;
import com.drasator.stark.query.impl.SelectQueryResultImpl;
import com.selrobex.common.cancellation.CancelCheck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Select and ask results are written in each format and read back with the format's parser.
 */
class QueryResultIOTest {

    /**
     * Used in two solutions, so equality has to hold for the same IRI in separate binding sets.
     */
    private static final IRI S = Values.iri("urn:ex:s");

    /**
     * The three solutions cover an IRI with a language-tagged literal, a blank node with an
     * integer literal, and a solution that leaves "o" unbound. The third one makes every format
     * handle an empty cell. A new list is built on each call and compared by equality, so
     * BindingSet equality must survive every round trip.
     */
    private static List<BindingSet> solutions() {
        return List.of(BindingSets.builder().add("s", S).add("o", Values.literal("chat", "fr")).build(),
                       BindingSets.builder().add("s", Values.bnode("b1")).add("o", Values.literal(7L, Datatype.INTEGER)).build(),
                       BindingSets.builder().add("s", S).build());
    }

    /**
     * Both "s" and "o" are declared even though the third solution binds only "s", so each writer
     * must emit a column that is unbound in some rows.
     */
    private static byte[] write(final QueryResultFormat theFormat) throws IOException {
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        QueryResultWriters.write(new SelectQueryResultImpl(List.of("s", "o"), solutions()), aOut, theFormat);
        return aOut.toByteArray();
    }

    /**
     * The format name is the assertion message, so a failure names the format that broke.
     */
    private static List<BindingSet> read(final byte[] theBytes, final QueryResultFormat theFormat) throws IOException {
        final SelectQueryResult aResult = QueryResultParsers.readSelect(new ByteArrayInputStream(theBytes), theFormat);
        assertEquals(List.of("s", "o"), aResult.variables(), theFormat.name());
        return QueryResults.toList(aResult);
    }

    @Test
    void writesAndParsesSelectResults() throws IOException {
        // These four formats must reproduce the solutions exactly. CSV is lossy and TEXT_TABLE is
        // only written, so both are checked separately below.
        for (QueryResultFormat aFormat : List.of(QueryResultFormats.XML, QueryResultFormats.JSON, QueryResultFormats.TSV, QueryResultFormats.BINARY)) {
            assertEquals(solutions(), read(write(aFormat), aFormat), aFormat.name());
        }

        // results that come before the head keep their order and their duplicates
        final String aResultsFirst = "{ \"results\": { \"bindings\": [ { \"s\": { \"type\": \"uri\", \"value\": \"urn:ex:b\" } },"
                                     + " { \"s\": { \"type\": \"uri\", \"value\": \"urn:ex:a\" } }, { \"s\": { \"type\": \"uri\", \"value\": \"urn:ex:b\" } } ] },"
                                     + " \"head\": { \"vars\": [ \"s\" ] } }";
        // The expected list has urn:ex:b twice, with urn:ex:a between. This shows that the parser
        // neither sorts nor collapses duplicates when it meets the results before it knows the
        // variables.
        assertEquals(List.of(Values.iri("urn:ex:b"), Values.iri("urn:ex:a"), Values.iri("urn:ex:b")),
                     QueryResults.toList(QueryResultParsers.readSelect(new ByteArrayInputStream(aResultsFirst.getBytes(StandardCharsets.UTF_8)), QueryResultFormats.JSON))
                                 .stream().map(theBinding -> theBinding.get("s")).collect(java.util.stream.Collectors.toList()));


        // the text table has a row per solution (an unbound value an empty cell) and a summary
        final ByteArrayOutputStream aTable = new ByteArrayOutputStream();
        QueryResultWriters.write(new SelectQueryResultImpl(List.of("s", "o"), solutions()), aTable, QueryResultFormats.TEXT_TABLE);
        final String aText = aTable.toString(StandardCharsets.UTF_8);
        // The whole text is the message, so a mismatch shows the full table.
        assertTrue(aText.contains("urn:ex:s") && aText.contains("\"chat\"@fr"), aText);
        // The count includes the third solution, which binds only "s".
        assertTrue(aText.contains("Query returned 3 results"), aText);

        // CSV keeps only the lexical forms: the language is lost, the integer is recognized
        final List<BindingSet> aCSV = read(write(QueryResultFormats.CSV), QueryResultFormats.CSV);
        // "chat"@fr comes back without its language tag.
        assertEquals(Values.literal("chat"), aCSV.get(0).get("o"));
        // 7 comes back with the integer datatype, although CSV stores only the lexical form.
        assertEquals(Values.literal(7L, Datatype.INTEGER), aCSV.get(1).get("o"));
        // Accepts either way of showing the empty cell: "o" not bound at all, or bound to null.
        assertFalse(aCSV.get(2).binds("o") && aCSV.get(2).get("o") != null);
    }

    @Test
    void readsSelectResultsAsynchronously() throws IOException {
        // The parse runs on this single worker thread while the test thread reads; shutdownNow in
        // the finally block stops it even when an assertion fails.
        final java.util.concurrent.ExecutorService aExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            // Receives the completion callback: TRUE after a successful parse and FALSE after a
            // failed one, as the assertions below show. It is reused across the three reads.
            final java.util.concurrent.atomic.AtomicReference<Boolean> aComplete = new java.util.concurrent.atomic.AtomicReference<>();
            // Errors from the parse thread are handed to IllegalStateException::new, so the reader
            // sees an IllegalStateException whose cause is the original failure.
            final SelectQueryResult aResult = QueryResultParsers.readSelectAsync(new ByteArrayInputStream(write(QueryResultFormats.JSON)), aExecutor,
                                                                                 QueryResultFormats.JSON, 2, CancelCheck.DUMMY, aComplete::set,
                                                                                 IllegalStateException::new);
            assertEquals(List.of("s", "o"), aResult.variables());
            assertEquals(solutions(), QueryResults.toList(aResult));
            // Checked only after toList has drained the result, which needs the parse to have
            // reached its end.
            assertEquals(Boolean.TRUE, aComplete.get());

            // a parse failure reaches the reader through the error function
            final SelectQueryResult aBroken = QueryResultParsers.readSelectAsync(new ByteArrayInputStream("{\"head\": [".getBytes(StandardCharsets.UTF_8)),
                                                                                 aExecutor, QueryResultFormats.JSON, 2, CancelCheck.DUMMY, aComplete::set,
                                                                                 IllegalStateException::new);
            // The truncated JSON fails on the worker, but the error surfaces on the reading thread
            // at the first hasNext.
            final IllegalStateException aError = assertThrows(IllegalStateException.class, aBroken::hasNext);
            assertTrue(aError.getCause() instanceof InvalidQueryResults, String.valueOf(aError.getCause()));
            // The same callback now reports FALSE for the failed parse.
            assertEquals(Boolean.FALSE, aComplete.get());

            // a parse whose thread is interrupted still ends the result instead of leaving the reader waiting
            final SelectQueryResult aInterrupted = QueryResultParsers.readSelectAsync(new ByteArrayInputStream(write(QueryResultFormats.JSON)),
                                                                                      theTask -> new Thread(() -> {
                                                                                          Thread.currentThread().interrupt();
                                                                                          theTask.run();
                                                                                      }).start(),
                                                                                      QueryResultFormats.JSON, 2, CancelCheck.DUMMY, aComplete::set,
                                                                                      IllegalStateException::new);
            // A reader left waiting would hang forever, so the wait is capped at ten seconds.
            // hasNext must throw the wrapped error instead.
            assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, aInterrupted::hasNext));
        }
        finally {
            aExecutor.shutdownNow();
        }
    }

    @Test
    void writesAndParsesBooleanResults() throws IOException {
        // XML_BOOLEAN and TEXT are read back; JSON_BOOLEAN is checked only on its output below.
        for (QueryResultFormat aFormat : List.of(QueryResultFormats.XML_BOOLEAN, QueryResultFormats.TEXT)) {
            // Both values are tried, so a writer or parser that always yields one value fails.
            for (boolean aValue : new boolean[] { true, false }) {
                final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
                QueryResultWriters.write(new BooleanQueryResultImpl(aValue), aOut, aFormat);
                assertEquals(aValue, QueryResultParsers.readBoolean(new ByteArrayInputStream(aOut.toByteArray()), aFormat), aFormat.name());
            }
        }

        final ByteArrayOutputStream aJson = new ByteArrayOutputStream();
        QueryResultWriters.write(new BooleanQueryResultImpl(true), aJson, QueryResultFormats.JSON_BOOLEAN);
        // All whitespace is removed first, so the check does not depend on how the JSON is
        // indented.
        assertTrue(aJson.toString(StandardCharsets.UTF_8).replaceAll("\\s", "").contains("\"boolean\":true"));
    }

    @Test
    void formatsAreFoundByMimeTypeAndFile() {
        assertEquals(QueryResultFormats.JSON, QueryResultFormats.selectFormats().forMime("application/sparql-results+json").get());
        assertEquals(QueryResultFormats.XML_BOOLEAN, QueryResultFormats.booleanFormats().forFileName("ask.srx").get());
        // An unknown MIME type gives an empty result instead of throwing.
        assertFalse(QueryResultFormats.selectFormats().forMime("application/unknown").isPresent());
    }

    @Test
    void malformedResultsAreReportedWithTheirLine() {
        final InvalidQueryResults aError = assertThrows(InvalidQueryResults.class,
                                                        () -> QueryResultParsers.readSelect(new ByteArrayInputStream(
                                                                "<?xml version='1.0'?>\n<sparql>\n<head>\n</sparql>".getBytes(StandardCharsets.UTF_8)),
                                                                                            QueryResultFormats.XML));
        assertEquals(4, aError.getLine());

        // "maybe" is neither true nor false for the text boolean parser.
        assertThrows(InvalidQueryResults.class, () -> QueryResultParsers.readBoolean(new ByteArrayInputStream("maybe".getBytes(StandardCharsets.UTF_8)),
                                                                                   QueryResultFormats.TEXT));
        // A JSON array where the result object is expected is rejected as invalid results, not as
        // an I/O failure.
        assertThrows(InvalidQueryResults.class, () -> QueryResultParsers.readSelect(new ByteArrayInputStream("[1, 2]".getBytes(StandardCharsets.UTF_8)),
                                                                                  QueryResultFormats.JSON));
    }
}
