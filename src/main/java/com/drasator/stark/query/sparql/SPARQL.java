/*
 * Renders RDF values as SPARQL term text, escaping literal labels and recursing through embedded
 * triples; the class is never instantiated.
 */
package com.drasator.stark.query.sparql;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import javax.annotation.Nonnull;

/**
 * Values written in SPARQL syntax.
 */
public final class SPARQL {

    private SPARQL() {
        // Thrown so that even reflective instantiation fails.
        throw new AssertionError();
    }

    /**
     * The value as a SPARQL term: {@code <iri>}, {@code _:id}, a quoted literal with its language or
     * datatype, or an embedded triple {@code << s p o >>}.
     */
    @Nonnull
    public static String toQueryString(@Nonnull final Value theValue) {
        if (theValue instanceof IRI) {
            // The IRI text goes between angle brackets as it is, without escaping.
            return "<" + theValue + ">";
        }
        else if (theValue instanceof BNode) {
            return "_:" + ((BNode) theValue).id();
        }
        else if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            final StringBuilder aBuilder = new StringBuilder("\"").append(escape(aLiteral.label())).append('"');
            // A language tag takes precedence. xsd:string literals get no datatype suffix and
            // every other datatype gets ^^ with its IRI, so say "hi" tagged en gives "say
            // \"hi\""@en.
            if (aLiteral.lang().isPresent()) {
                aBuilder.append('@').append(aLiteral.lang().get());
            }
            else if (aLiteral.datatype() != Datatype.STRING) {
                aBuilder.append("^^<").append(aLiteral.datatypeIRI()).append('>');
            }
            return aBuilder.toString();
        }
        else if (theValue instanceof Statement) {
            final Statement aStatement = (Statement) theValue;
            // Terms are rendered recursively, so nested triples give nested << >> groups.
            return "<< " + toQueryString(aStatement.subject()) + " " + toQueryString(aStatement.predicate()) + " "
                   + toQueryString(aStatement.object()) + " >>";
        }
        // Any other kind of Value falls back to its toString().
        return theValue.toString();
    }

    /**
     * Escapes quote, backslash, newline, carriage return and tab with a backslash. All other
     * characters, including other control characters, are copied as they are.
     */
    private static String escape(final String theLabel) {
        final StringBuilder aBuilder = new StringBuilder(theLabel.length());
        for (int i = 0; i < theLabel.length(); i++) {
            final char c = theLabel.charAt(i);
            switch (c) {
                case '"': aBuilder.append("\\\""); break;
                case '\\': aBuilder.append("\\\\"); break;
                case '\n': aBuilder.append("\\n"); break;
                case '\r': aBuilder.append("\\r"); break;
                case '\t': aBuilder.append("\\t"); break;
                default: aBuilder.append(c);
            }
        }
        return aBuilder.toString();
    }
}
