/*
 * Turns RDF statements that describe trigger endpoints into ReceiverData objects. Each subject
 * with an rdf:type of the TriggerEndpoint IRI becomes one ReceiverData, built from every statement
 * about that subject. The statements come either from a caller's iterable or from a CONSTRUCT
 * query run by fromDatabase against the triggers named graph.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ReceiverIO {

    public static class Vocabulary {
        public static final String NS = "http://system.drasator.com/triggers";
        public static final IRI Endpoint = Values.iri("http://system.drasator.com/triggers/TriggerEndpoint");
        public static final IRI Name = Values.iri("http://system.drasator.com/triggers/name");
        public static final IRI Secret = Values.iri("http://system.drasator.com/triggers/secret");
        public static final IRI Webhook = Values.iri("http://system.drasator.com/triggers/rest");
        public static final IRI WebhookUrl = Values.iri("http://system.drasator.com/triggers/url");
    }

    /**
     * The statements are streamed once to find endpoint subjects and again for each subject, so
     * the iterable must be re-iterable; a repeated type statement yields a duplicate ReceiverData
     * for the same subject.
     */
    public static List<ReceiverData> fromRDF(Iterable<Statement> statements) {
        return StreamSupport.stream(statements.spliterator(), false)
                            .filter(StatementPattern.po(RDF.TYPE, Vocabulary.Endpoint))
                            .map(stmt -> fromRDF(stmt.subject(), statements))
                            .collect(Collectors.toList());
    }

    /**
     * The Name and Secret predicates fill the builder's dedicated fields, rdf:type is skipped, and
     * any other predicate is stored as an attribute keyed by its local name; an object that is not
     * a Literal throws ClassCastException at its cast.
     */
    public static ReceiverData fromRDF(Resource subj, Iterable<Statement> statements) {
        final ReceiverData.Builder builder = new ReceiverData.Builder();
        StreamSupport.stream(statements.spliterator(),false)
                     .filter(StatementPattern.s(subj))
                     .forEach(aStatement -> {
                            IRI pred = aStatement.predicate();
                            Value obj = aStatement.object();
                            if (!pred.equals(RDF.TYPE)) {
                                if (pred.equals(Vocabulary.Name)) {
                                    builder.name(((Literal)obj).label());
                                } else if (pred.equals(Vocabulary.Secret)) {
                                    builder.secret(((Literal)obj).label());
                                } else {
                                    builder.attribute(pred.localName(), ((Literal) obj).label());
                                }
                            }
                     });
        return builder.build();
    }

    /**
     * Copies every triple whose subject is typed as a trigger endpoint, so fromRDF sees all
     * properties of each endpoint.
     */
    private static final String ENDPOINTS = "CONSTRUCT { ?s ?p ?o } { ?s a <" + Vocabulary.Endpoint + ">; ?p ?o }";

    public static List<ReceiverData> fromDatabase(QueryFactory engine) {
        try (final GraphQueryResult res = engine
                .graph(ENDPOINTS, "http://api.drasator.com/")
                .dataset(Datasets.of(Values.iri("http://system.drasator.com/triggers")))
                .execute()) {
            // The result is materialised into a Set before the try block closes it, which also
            // removes duplicate statements before subjects are grouped.
            final Set<Statement> statements = res.toGraph();
            return statements.stream()
                             .filter(StatementPattern.po(RDF.TYPE, Vocabulary.Endpoint))
                             .map(stmt -> fromRDF(stmt.subject(), statements))
                             .collect(Collectors.toList());
        }
    }
}
