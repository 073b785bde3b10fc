/*
 * Assembles a CONSTRUCT query as text. The first group always takes the statements whose predicate
 * is rdf:first or rdf:rest, plus the given predicates; a UNION group adding every statement of a
 * subject typed with one of the given types is appended only when types are given.
 */
package com.drasator.stark;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Builds the SPARQL query that extracts a part of a graph: the statements about the resources of the given
 * types, the statements with the given predicates, and the statements of the RDF lists.
 */
public final class ExtractionQuery {

    private ExtractionQuery() {
        throw new AssertionError();
    }

    /**
     * The CONSTRUCT query of the statements whose subject has one of the types, whose predicate is one of
     * the predicates, or that are part of an RDF list.
     */
    @Nonnull
    public static String generate(@Nonnull final Collection<IRI> theTypes, @Nonnull final Collection<IRI> thePredicates) {
        final StringBuilder aQuery = new StringBuilder("CONSTRUCT { ?s ?p ?o }\nWHERE {\n");
        aQuery.append("  { ?s ?p ?o . VALUES ?p { <http://www.w3.org/1999/02/22-rdf-syntax-ns#first> <http://www.w3.org/1999/02/22-rdf-syntax-ns#rest>");
        // With no predicates the VALUES list holds only the two list predicates; otherwise each
        // IRI is added in angle brackets, space separated.
        aQuery.append(thePredicates.isEmpty() ? "" : " " + iris(thePredicates)).append(" } }\n");
        if (!theTypes.isEmpty()) {
            aQuery.append("  UNION\n  { ?s a ?type . VALUES ?type { ").append(iris(theTypes)).append(" } ?s ?p ?o }\n");
        }
        return aQuery.append("}").toString();
    }

    private static String iris(final Collection<IRI> theIRIs) {
        return theIRIs.stream().map(theIRI -> "<" + theIRI + ">").collect(Collectors.joining(" "));
    }
}
