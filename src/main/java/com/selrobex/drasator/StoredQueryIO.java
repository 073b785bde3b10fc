/*
 * Converts stored queries to and from RDF statements, and prints a query's attributes and
 * annotations as a text table. On the read side, the list-returning fromRDF finds every subject
 * typed as a stored query and rebuilds each one with the per-subject fromRDF, which maps known
 * predicates onto builder fields and keeps the rest as annotations. On the write side, the
 * consumer-based toRDF emits all statements for one query, and the Set and RDFHandler overloads
 * only choose where those statements go. Annotations that would collide with the core properties
 * or query types are rejected with an exception.
 */
package com.selrobex.drasator;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.vocabs.RDF;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Contains methods to convert a {@link StoredQuery} object to an RDF representation and vice versa.
 */
public class StoredQueryIO {

    /**
     * IRIs for the classes and properties of the stored-query model, mostly built as NS plus a
     * local name (only group uses SQ); some local names differ from their field names
     * (triggerStatusLastRun is "triggerLastRun"), so reading and writing must both use these
     * constants rather than rebuilding the strings.
     */
    public static class Vocabulary {
        public static final String NS = "http://system.drasator.com/";
        public static final String SQ = "http://system.drasator.com/sq/";

        // Standard Stored Query types
        public static final IRI StoredQuery =    Values.iri(NS + "StoredQuery");
        /**
         * When read, this type and ReasoningQuery become the shared and reasoning flags; toRDF
         * writes each of them only when its flag is set.
         */
        public static final IRI SharedQuery =    Values.iri(NS + "SharedQuery");
        public static final IRI ReasoningQuery = Values.iri(NS + "ReasoningQuery");

        // Standard Stored Query properties
        public static final IRI queryName =           Values.iri(NS + "queryName");
        public static final IRI queryDescription =    Values.iri(NS + "queryDescription");
        public static final IRI queryString =         Values.iri(NS + "queryString");
        public static final IRI queryDatabase =       Values.iri(NS + "queryDatabase");
        public static final IRI queryCreator =        Values.iri(NS + "queryCreator");
        public static final IRI querySchema =         Values.iri(NS + "querySchema");
        /**
         * fromRDF has no branch for this property, nor for the language values, voiceboxQuestion
         * or group, so statements using them come back as ordinary annotations.
         */
        public static final IRI queryLanguage =       Values.iri(NS + "queryLanguage");
        // Admin Group name
        public static final IRI group =               Values.iri(SQ + "group");

        // Query language values
        public static final IRI SPARQL =              Values.iri(NS + "SPARQL");
        public static final IRI GRAPHQL =             Values.iri(NS + "GraphQL");

        // Voicebox properties
        public static final  IRI  VOICEBOX_QUESTIONS = Values.iri(NS + "VoiceboxQuestions");
        public static final IRI voiceboxQuestion = Values.iri(NS + "voiceboxQuestion");

        /**
         * The trigger configuration values are read back as ints with Literal.intValue.
         */
        public static final IRI triggerLimit = Values.iri(NS + "triggerLimit");
        public static final IRI triggerSchedule = Values.iri(NS + "triggerSchedule");
        public static final IRI triggerTimeout = Values.iri(NS + "triggerTimeout");

        /**
         * The trigger status values are read back as longs, except the error, which is read as a
         * plain label, and the payload type, which is read as an enum name.
         */
        public static final IRI triggerError = Values.iri(NS + "triggerError");
        public static final IRI triggerStatusLastRun = Values.iri(NS + "triggerLastRun");
        public static final IRI triggerStatusNextRun = Values.iri(NS + "triggerNextRun");
        public static final IRI triggerStatusLastChange = Values.iri(NS + "triggerLastChange");
        public static final IRI triggerPayloadType = Values.iri(NS + "triggerPayloadType");
    }

    /**
     * Properties that may not be used in the annotations of a query; using any of them is flagged as an error.
     */
    private static final Set<IRI> RESERVED_PROPS = ImmutableSet.of(Vocabulary.queryName,
                                                                   Vocabulary.queryDescription,
                                                                   Vocabulary.queryString,
                                                                   Vocabulary.queryDatabase,
                                                                   Vocabulary.queryCreator);

    /**
     * Any annotations that would result in overwriting any of these types will be flagged as an error, in other words:
     * we will not allow a user to change these types if they are part of the annotations.
     */
    private static final Set<IRI> RESERVED_TYPES = ImmutableSet.of(Vocabulary.StoredQuery,
                                                                   Vocabulary.SharedQuery,
                                                                   Vocabulary.ReasoningQuery);

    /**
     * Derive the list of query based on the RDF.
     *
     * @param theStatements the RDF statements to be searched
     * @return the stored queries
     */
    public static List<StoredQuery> fromRDF(final Iterable<Statement> theStatements) {
        // Builds one query per matching type statement, and each one rescans the whole iterable,
        // so the cost is queries times statements and the iterable must allow being iterated more
        // than once.
        return StreamSupport.stream(theStatements.spliterator(), false)
            .filter(StatementPattern.po(RDF.TYPE, Vocabulary.StoredQuery))
            .map(stmt -> fromRDF(stmt.subject(), theStatements))
            .collect(Collectors.toList());
    }

    /**
     * Create a query from the RDF representation.
     *
     * @param theSubj       the subj to start from (presumably a {@code Vocabulary.StoredQuery})
     * @param theStatements the RDF statements to be searched
     * @return the stored query
     */
    public static ImmutableStoredQuery fromRDF(final Resource theSubj, final Iterable<Statement> theStatements) {
        // Shared starts false and becomes true only if a SharedQuery type statement is found for
        // the subject.
        final ImmutableStoredQuery.Builder builder = ImmutableStoredQuery.builder().shared(false);

        // Only the subject is matched here; the predicate then picks which builder field receives
        // the object.
        StreamSupport.stream(theStatements.spliterator(), false).filter(StatementPattern.s(theSubj)).forEach(aStatement -> {
            final IRI pred = aStatement.predicate();
            final Value obj = aStatement.object();

            if (pred.equals(RDF.TYPE)) {
                // The base type is dropped because toRDF always writes it; keeping it as an
                // annotation would make toRDF throw, since StoredQuery is a reserved type.
                if (obj.equals(Vocabulary.StoredQuery)) {
                    // don't add
                } else if (obj.equals(Vocabulary.SharedQuery)) {
                    builder.shared(true);
                } else if (obj.equals(Vocabulary.ReasoningQuery)) {
                    builder.reasoning(true);
                } else {
                    // Any other rdf:type, such as a user-defined class, is kept as an annotation
                    // so it is written back unchanged.
                    builder.annotation(pred, obj);
                }
            } else if (pred.equals(Vocabulary.queryName)) {
                // The object must be a Literal; an IRI or blank node here fails with a
                // ClassCastException.
                builder.name(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.queryDescription)) {
                builder.description(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.queryString)) {
                builder.query(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.queryCreator)) {
                builder.creator(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.queryDatabase)) {
                builder.database(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.querySchema)) {
                builder.schema(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.triggerLimit)) {
                // intValue parses the literal's label, so a non-numeric label fails instead of
                // defaulting.
                builder.triggerLimit(Literal.intValue((Literal) obj));
            } else if (pred.equals(Vocabulary.triggerSchedule)) {
                builder.triggerSchedule(Literal.intValue((Literal) obj));
            } else if (pred.equals(Vocabulary.triggerTimeout)) {
                builder.triggerTimeout(Literal.intValue((Literal) obj));
            } else if (pred.equals(Vocabulary.triggerStatusLastRun)) {
                builder.triggerLastRun(Literal.longValue((Literal) obj));
            } else if (pred.equals(Vocabulary.triggerStatusNextRun)) {
                builder.triggerNextRun(Literal.longValue((Literal) obj));
            } else if (pred.equals(Vocabulary.triggerStatusLastChange)) {
                builder.triggerLastChange(Literal.longValue((Literal) obj));
            } else if (pred.equals(Vocabulary.triggerError)) {
                builder.triggerErrorMessage(((Literal) obj).label());
            } else if (pred.equals(Vocabulary.triggerPayloadType)) {
                // Enum.valueOf needs the exact constant name, which is what toRDF writes with
                // name(); any other label throws IllegalArgumentException.
                builder.triggerPayloadType(StoredQuery.TriggerPayloadType.valueOf(((Literal) obj).label()));
            } else {
                // Anything not matched above is kept as a (property, value) annotation.
                builder.annotation(pred, obj);
            }
        });

        return builder.build();
    }

    /**
     * Make an RDF representation of a {@link StoredQuery}.  This does not include the trigger status.
     *
     * @param theQuery the query to represent
     * @return an RDF representation of the query
     */
    public static Set<Statement> toRDF(final StoredQuery theQuery) {
        // Trigger status is left out by default; trigger configuration is still written when the
        // query is a trigger.
        return toRDF(theQuery, false);
    }

    /**
     * Make an RDF representation of a {@link StoredQuery}.
     *
     * @param theQuery    the query to represent
     * @param includeTriggerStatus include trigger status information in the representation
     * @return an RDF representation of the query
     */
    public static Set<Statement> toRDF(final StoredQuery theQuery, boolean includeTriggerStatus) {
        // The capacity is only a size hint: a few core statements plus one per annotation, and the
        // set grows if more statements arrive.
        final Set<Statement> graph = new HashSet<>(7 + theQuery.getAnnotations().size());
        toRDF(theQuery, includeTriggerStatus, graph::add);
        return graph;
    }

    /**
     * Make an RDF representation of a {@link StoredQuery}.
     *
     * @param theQuery            the query to represent
     * @param includeTriggerStatus include trigger status information in the representation
     * @param theConsumer         consumer of the statements
     */
    public static void toRDF(final StoredQuery theQuery,
                             final boolean includeTriggerStatus,
                             final Consumer<Statement> theConsumer) {
        // The subject IRI is the namespace root plus "Query" plus the raw name, so a query named
        // sales gets the local name Querysales; the name is appended unescaped, and fromRDF never
        // reads the name from this IRI, only from the queryName literal.
        final Resource theResult = Values.iri("http://system.drasator.com/Query" + theQuery.getName());

        // Written unconditionally because it is the type that the list-returning fromRDF searches
        // for.
        theConsumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.StoredQuery));

        if (theQuery.isShared()) {
            theConsumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.SharedQuery));
        }

        if (theQuery.isReasoning()) {
            theConsumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.ReasoningQuery));
        }

        theConsumer.accept(Values.statement(theResult, Vocabulary.queryName, Values.literal(theQuery.getName())));

        // Description is optional; when it is absent, no statement is written and the reader
        // leaves the field unset.
        if (theQuery.getDescription() != null) {
            theConsumer.accept(Values.statement(theResult, Vocabulary.queryDescription, Values.literal(theQuery.getDescription())));
        }

        // The query, creator and database are written without a null check, unlike the
        // description.
        theConsumer.accept(Values.statement(theResult, Vocabulary.queryString, Values.literal(theQuery.getQuery())));
        theConsumer.accept(Values.statement(theResult, Vocabulary.queryCreator, Values.literal(theQuery.getCreator())));
        theConsumer.accept(Values.statement(theResult, Vocabulary.queryDatabase, Values.literal(theQuery.getDatabase())));

        // Schema is omitted both when it is null and when Schemas reports it as the default, so a
        // default schema does not round-trip as an explicit value.
        if (theQuery.getSchema() != null && !Schemas.isDefault(theQuery.getSchema())) {
            theConsumer.accept(Values.statement(theResult, Vocabulary.querySchema, Values.literal(theQuery.getSchema())));
        }

        // Iterates entries(), so a property with several values yields one statement per value.
        for (final Map.Entry<IRI, Value> aAnnotation : theQuery.getAnnotations().entries()) {
            final IRI property = aAnnotation.getKey();
            final Value value = aAnnotation.getValue();

            // Only the five properties in RESERVED_PROPS are checked; other vocabulary properties
            // pass through as plain statements.
            if (RESERVED_PROPS.contains(property)) {
                throw new IllegalArgumentException("Reserved property used in annotations: " + aAnnotation);
            } else if (property.equals(RDF.TYPE) && value instanceof IRI && RESERVED_TYPES.contains((IRI) value)) {
                throw new IllegalArgumentException("Reserved type used in annotations: " + aAnnotation);
            } else {
                theConsumer.accept(Values.statement(theResult, property, value));
            }
        }

        // All trigger data, configuration and status, is written only for trigger queries.
        if (theQuery.isTrigger()) {
            // trigger info
            if (theQuery.getTriggerLimit() > 0) {
                theConsumer.accept(Values.statement(theResult, Vocabulary.triggerLimit, Values.literal(theQuery.getTriggerLimit())));
            }
            // The schedule is written unconditionally whenever the query is a trigger.
            theConsumer.accept(Values.statement(theResult, Vocabulary.triggerSchedule, Values.literal(theQuery.getTriggerSchedule())));

            if (theQuery.getTriggerTimeout() > 0) {
                theConsumer.accept(Values.statement(theResult, Vocabulary.triggerTimeout, Values.literal(theQuery.getTriggerTimeout())));
            }

            theConsumer.accept(Values.statement(theResult, Vocabulary.triggerTimeout, Values.literal(theQuery.getTriggerTimeout())));
            // The payload type is written by its enum name to match valueOf on read;
            // getTriggerPayloadType() must be non-null here or name() throws.
            theConsumer.accept(Values.statement(theResult, Vocabulary.triggerPayloadType, Values.literal(theQuery.getTriggerPayloadType().name())));

            final StoredQuery.TriggerStatus status = theQuery.getTriggerStatus();
            // Status is written only when the caller asked for it and the query actually has a
            // status.
            if (includeTriggerStatus && status != null) {
                theConsumer.accept(Values.statement(theResult, Vocabulary.triggerStatusLastRun, Values.literal(status.lastRunTime)));
                theConsumer.accept(Values.statement(theResult, Vocabulary.triggerStatusNextRun, Values.literal(status.nextRunTime)));
                theConsumer.accept(Values.statement(theResult, Vocabulary.triggerStatusLastChange, Values.literal(status.lastChangeTime)));

                // The error message is optional, so a status without an error writes only the
                // three timestamps.
                if (status.errorMessage != null) {
                    theConsumer.accept(Values.statement(theResult, Vocabulary.triggerError, Values.literal(status.errorMessage)));
                }
            }
        }
    }

    /**
     * Streams all queries into one handler between start and end; if a query's annotations are
     * rejected, the exception escapes and end is never called.
     */
    public static void toRDF(final Iterable<StoredQuery> storedQueries,
                             final boolean includeTriggerStatus,
                             final RDFHandler handler) {


        handler.start();
        // The prefix is registered before any statement so that a writer can abbreviate every
        // system IRI.
        handler.namespace("system", "http://system.drasator.com/");
        // Each query's statements go straight to the handler, in the order toRDF emits them.
        storedQueries.forEach(q -> toRDF(q, includeTriggerStatus, handler::handle));
        handler.end();
    }

    /**
     * Writes two columns: first the option pairs in the map's iteration order, then one row per
     * annotation.
     */
    public static void writeTable(final Map<String, String> storedQueryOptionPairMap,
                                  final Collection<Map.Entry<IRI, Value>> annotationsEntries,
                                  final Iterable<Namespace> theNamespaces,
                                  final OutputStream theStream) {

        // Renders IRIs and values in Turtle form using the given namespaces, so known IRIs show as
        // prefixed names.
        final TurtleValueWriter mWriter = new TurtleValueWriter(theNamespaces);
        final String[] aCols = {"Stored Query Attribute", "Value"};
        final TextTabularOutput aOutput = new TextTabularOutput(theStream, aCols);
        storedQueryOptionPairMap.forEach((key, value) -> aOutput.addRow(key, value));
        // Annotations are sorted by the string form of their value, not their property, so rows
        // with the same property may be separated by others.
        annotationsEntries.stream()
                          .sorted(Comparator.comparing(theEntry -> theEntry.getValue().toString()))
                          .collect(Collectors.toList())
                          .forEach(entry -> aOutput.addRow("Annotation", mWriter.write(entry.getKey()) + "="
                                                                         + mWriter.write(entry.getValue())));
        // The table is printed once, after every row has been added.
        aOutput.output();
    }
}
