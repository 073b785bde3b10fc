/*
 * Builds the Turtle text of one value in a StringBuilder: write dispatches on the kind of value,
 * recursing into embedded triples, and the IRI, blank node and literal writers append their forms.
 * Datatype IRIs of literals go through the same IRI writer, so they too become prefixed names when
 * a namespace matches.
 */
package com.selrobex.common.rdf.rio;

import java.util.regex.Pattern;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.ntriples.NTriplesUtil;
import com.drasator.stark.io.turtle.TurtleUtil;
import com.selrobex.common.base.Options;

/**
 * Writes single RDF values in Turtle syntax: IRIs as prefixed names where one of the namespaces allows it (else in
 * angle brackets), numbers and booleans in their short form, other literals quoted with their language or datatype,
 * blank nodes as {@code _:id} and embedded triples as {@code << s p o >>}.
 */
public class TurtleValueWriter {

    /**
     * A local name that may follow a prefix: empty, or starting with a letter, digit or
     * underscore, with "-" and "." allowed inside but no final "."; so "a.b" and "a-" pass, "a."
     * and "a b" do not. Only ASCII is allowed, so a name with other letters is written in full.
     */
    private static final Pattern LOCAL_NAME = Pattern.compile("([A-Za-z0-9_]([A-Za-z0-9_\\-.]*[A-Za-z0-9_\\-])?)?");

    /**
     * Bare Turtle numbers take their datatype from their form, so each pattern accepts only labels
     * whose bare form reads back with the same datatype.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

    /**
     * Needs a dot and a digit after it: "1.5" and ".5" pass, "1." does not.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?[0-9]*\\.[0-9]+");

    /**
     * Needs an exponent: "1.5e3" passes, while "1.5" would read back as a decimal and so stays
     * quoted.
     */
    private static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+\\.[0-9]*|\\.?[0-9]+)[eE][+-]?[0-9]+");

    private final Iterable<Namespace> mNamespaces;

    private final Options mOptions;

    public TurtleValueWriter(final Iterable<Namespace> theNamespaces) {
        this(theNamespaces, Options.empty());
    }

    /**
     * @param theNamespaces the namespaces used for prefixed names; read on each write, so namespaces added later are
     *                      used too
     * @param theOptions    {@link WriterOptions#XSD_STRING_TO_PLAIN_LITERAL} drops the datatype of {@code xsd:string}
     *                      literals
     */
    public TurtleValueWriter(final Iterable<Namespace> theNamespaces, final Options theOptions) {
        mNamespaces = theNamespaces;
        // A null options object is treated as no options.
        mOptions = theOptions == null ? Options.empty() : theOptions;
    }

    public String write(final Value theValue) {
        final StringBuilder aBuilder = new StringBuilder();
        write(theValue, aBuilder);
        return aBuilder.toString();
    }

    private void write(final Value theValue, final StringBuilder theBuilder) {
        if (theValue instanceof IRI) {
            writeIRI((IRI) theValue, theBuilder);
        }
        else if (theValue instanceof BNode) {
            writeBNode((BNode) theValue, theBuilder);
        }
        else if (theValue instanceof Literal) {
            writeLiteral((Literal) theValue, theBuilder);
        }
        else if (theValue instanceof Statement) {
            final Statement aStmt = (Statement) theValue;
            theBuilder.append("<< ");
            write(aStmt.subject(), theBuilder);
            theBuilder.append(' ');
            write(aStmt.predicate(), theBuilder);
            theBuilder.append(' ');
            write(aStmt.object(), theBuilder);
            theBuilder.append(" >>");
        }
        else {
            // Any other value, null included, is appended as its toString text.
            theBuilder.append(theValue);
        }
    }

    /**
     * Linear scan returning the first prefix whose namespace IRI equals the given one exactly, or
     * null.
     */
    private String prefix(final String theNamespace) {
        for (Namespace aNamespace : mNamespaces) {
            if (aNamespace.iri().equals(theNamespace)) {
                return aNamespace.prefix();
            }
        }
        return null;
    }

    private void writeIRI(final IRI theIRI, final StringBuilder theBuilder) {
        final String aIRI = theIRI.toString();
        final String aNamespace = theIRI.namespace();
        final String aPrefix = prefix(aNamespace);
        // The local name is whatever follows the IRI's namespace; e.g. with rdfs bound, rdfs:label
        // is written prefixed, but a local name holding a space goes in angle brackets.
        final String aLocalName = aIRI.substring(aNamespace.length());
        if (aPrefix != null && LOCAL_NAME.matcher(aLocalName).matches()) {
            theBuilder.append(aPrefix).append(':').append(aLocalName);
        }
        else {
            theBuilder.append('<').append(TurtleUtil.encodeURIString(aIRI)).append('>');
        }
    }

    private static void writeBNode(final BNode theBNode, final StringBuilder theBuilder) {
        theBuilder.append("_:");
        final String aId = theBNode.id();
        // Ids that are empty or start with another character get "genid" in front, e.g. "_x"
        // becomes "_:genid_x".
        if (aId.isEmpty() || !NTriplesUtil.isLetterOrNumber(aId.charAt(0))) {
            theBuilder.append("genid");
        }
        for (int i = 0; i < aId.length(); i++) {
            final char c = aId.charAt(i);
            if (NTriplesUtil.isLetterOrNumber(c) || c == '_' || c == '-') {
                theBuilder.append(c);
            }
            else {
                // Other characters become their hex code with no separator, e.g. "a.b" becomes
                // "a2eb" since "." is 0x2e.
                theBuilder.append(Integer.toHexString(c));
            }
        }
    }

    private void writeLiteral(final Literal theLiteral, final StringBuilder theBuilder) {
        final String aLabel = theLiteral.label();
        final Datatype aDatatype = theLiteral.datatype();

        // Only literals without a language tag can be written bare; a tagged literal always goes
        // quoted.
        if (!theLiteral.lang().isPresent()) {
            if (aDatatype == Datatype.BOOLEAN && (aLabel.equals("true") || aLabel.equals("false"))
                || aDatatype == Datatype.INTEGER && INTEGER.matcher(aLabel).matches()
                || aDatatype == Datatype.DECIMAL && DECIMAL.matcher(aLabel).matches()
                || aDatatype == Datatype.DOUBLE && DOUBLE.matcher(aLabel).matches()) {
                theBuilder.append(aLabel);
                return;
            }
        }

        theBuilder.append('"').append(TurtleUtil.encodeString(aLabel)).append('"');

        if (theLiteral.lang().isPresent()) {
            theBuilder.append('@').append(theLiteral.lang().get());
        }
        else if (!(aDatatype == Datatype.STRING && mOptions.get(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL))) {
            theBuilder.append("^^");
            writeIRI(theLiteral.datatypeIRI(), theBuilder);
        }
    }
}
