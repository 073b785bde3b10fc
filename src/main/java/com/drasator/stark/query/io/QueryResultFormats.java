/*
 * Holds the built-in query-result formats as constants and three sets of them. There is one set
 * for select formats, one for ask formats, and one for all formats that registration can grow.
 * Lookup by MIME type and registration both lock the all-formats set, because registration changes
 * it at run time. The select and ask sets stay fixed after class loading. A registered format
 * joins only the all-formats set, so forMime finds it but selectFormats and booleanFormats never
 * return it.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.io.SupportedFileFormats;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The formats of query results: those of select queries, those of ask queries, and the formats
 * {@link #register(QueryResultFormat) registered} at run time.
 */
public final class QueryResultFormats {

    public static final QueryResultFormat XML = new QueryResultFormat("SPARQL/XML", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML"),
                                                                      ImmutableList.of("application/sparql-results+xml", "application/xml"),
                                                                      ImmutableList.of("srx", "xml"));

    /**
     * Shares its MIME types and extensions with XML but has its own IRI, so the two are different
     * formats. Each of the select and ask sets holds only one of them.
     */
    public static final QueryResultFormat XML_BOOLEAN = new QueryResultFormat("SPARQL/XML Boolean", Values.iri("tag:drasator:api:query:io:xml:boolean"),
                                                                              ImmutableList.of("application/sparql-results+xml", "application/xml"),
                                                                              ImmutableList.of("srx", "xml"));

    public static final QueryResultFormat JSON = new QueryResultFormat("SPARQL/JSON", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON"),
                                                                       ImmutableList.of("application/sparql-results+json", "application/json"),
                                                                       ImmutableList.of("srj", "json"));

    public static final QueryResultFormat JSON_BOOLEAN = new QueryResultFormat("SPARQL/JSON Boolean", Values.iri("tag:drasator:api:query:io:json:boolean"),
                                                                               ImmutableList.of("application/sparql-results+json", "application/json"),
                                                                               ImmutableList.of("srj", "json"));

    public static final QueryResultFormat CSV = new QueryResultFormat("SPARQL/CSV", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_CSV"),
                                                                      ImmutableList.of("text/csv"), ImmutableList.of("csv"));

    public static final QueryResultFormat TSV = new QueryResultFormat("SPARQL/TSV", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TSV"),
                                                                      ImmutableList.of("text/tab-separated-values"), ImmutableList.of("tsv"));

    public static final QueryResultFormat BINARY = new QueryResultFormat("BINARY", Values.iri("tag:drasator:api:query:io:binary"),
                                                                         ImmutableList.of("application/x-binary-rdf-results-table"), ImmutableList.of("brt"));

    /**
     * TEXT and TEXT_TABLE share the extension txt but differ in MIME type and IRI. TEXT belongs to
     * the ask set and TEXT_TABLE to the select set.
     */
    public static final QueryResultFormat TEXT = new QueryResultFormat("TEXT", Values.iri("tag:drasator:api:query:io:text"),
                                                                       ImmutableList.of("text/boolean"), ImmutableList.of("txt"));

    public static final QueryResultFormat TEXT_TABLE = new QueryResultFormat("TEXT_TABLE", Values.iri("tag:drasator:api:query:io:text:table"),
                                                                             ImmutableList.of("text/plain"), ImmutableList.of("txt"));

    /**
     * Static fields are initialized in text order, so these sets must stay below the constants
     * they add. Otherwise they would add nulls.
     */
    private static final SupportedFileFormats<QueryResultFormat> SELECT = new SupportedFileFormats<QueryResultFormat>()
                                                                              .add(XML).add(JSON).add(CSV).add(TSV).add(BINARY).add(TEXT_TABLE);

    private static final SupportedFileFormats<QueryResultFormat> BOOLEAN = new SupportedFileFormats<QueryResultFormat>()
                                                                               .add(XML_BOOLEAN).add(JSON_BOOLEAN).add(TEXT);

    /**
     * The only set that register changes. Every access to it is synchronized on the set itself.
     */
    private static final SupportedFileFormats<QueryResultFormat> ALL = new SupportedFileFormats<QueryResultFormat>()
                                                                           .add(XML).add(JSON).add(CSV).add(TSV).add(BINARY).add(TEXT_TABLE)
                                                                           .add(XML_BOOLEAN).add(JSON_BOOLEAN).add(TEXT);

    private QueryResultFormats() {
        // Throws even when the constructor is reached through reflection, so the class is never
        // instantiated.
        throw new AssertionError();
    }

    /**
     * The formats of the results of select queries.
     */
    @Nonnull
    public static SupportedFileFormats<QueryResultFormat> selectFormats() {
        return SELECT;
    }

    /**
     * The formats of the results of ask queries.
     */
    @Nonnull
    public static SupportedFileFormats<QueryResultFormat> booleanFormats() {
        return BOOLEAN;
    }

    /**
     * The format with the MIME type, among all the formats.
     */
    @Nonnull
    public static Optional<QueryResultFormat> forMime(@Nonnull final String theMimeType) {
        synchronized (ALL) {
            return ALL.forMime(theMimeType);
        }
    }

    /**
     * Adds a format to the known formats.
     *
     * @return the format
     */
    @Nonnull
    public static QueryResultFormat register(@Nonnull final QueryResultFormat theFormat) {
        synchronized (ALL) {
            // A format that ALL already contains is not added a second time. The argument is
            // returned either way.
            if (!ALL.contains(theFormat)) {
                ALL.add(theFormat);
            }
        }
        return theFormat;
    }

    /**
     * Creates and {@link #register(QueryResultFormat) registers} a format.
     */
    @Nonnull
    public static QueryResultFormat register(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                                             @Nonnull final List<String> theExtensions) {
        // The new format gets the UTF-8 charset of the four-argument constructor.
        return register(new QueryResultFormat(theName, theIRI, theMimeTypes, theExtensions));
    }
}
