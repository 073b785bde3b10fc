/*
 * Parses a single value by building a tiny Turtle document around it: the prefix declarations,
 * fixed once in the constructor, then one triple with the value as object; the object of the only
 * statement parsed is the result.
 */
package com.selrobex.common.rdf.rio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.turtle.TurtleParser;
import com.selrobex.common.base.Options;

/**
 * Parses single RDF values written in Turtle syntax (as {@link TurtleValueWriter} writes them), with the prefixes of
 * the given namespaces.
 */
public class TurtleValueParser {

    private final String mPrefixes;

    public TurtleValueParser(final Iterable<Namespace> theNamespaces) {
        final StringBuilder aBuilder = new StringBuilder();
        for (Namespace aNamespace : theNamespaces) {
            // Namespaces are read once here, so ones added to the iterable later are not known to
            // parse.
            aBuilder.append("@prefix ").append(aNamespace.prefix()).append(": <").append(aNamespace.iri()).append("> .\n");
        }
        mPrefixes = aBuilder.toString();
    }

    /**
     * Parses the value.
     *
     * @throws InvalidRDF if the text is not a Turtle value
     */
    public Value parse(final String theValue) {
        // E.g. "ex:a" becomes "<urn:s> <urn:p> ex:a ." after the prefix lines.
        final String aDocument = mPrefixes + "<urn:s> <urn:p> " + theValue.trim() + " .\n";
        final List<Statement> aStatements = new ArrayList<>();
        try {
            new TurtleParser().parse(new ByteArrayInputStream(aDocument.getBytes(StandardCharsets.UTF_8)),
                                     new CollectingRDFHandler<>(aStatements), Options.empty());
        }
        catch (IOException e) {
            // Only the message of the IOException is kept; the cause is not attached.
            throw new InvalidRDF("Cannot parse value " + theValue + ": " + e.getMessage());
        }
        // Rejects text that yields anything but one triple, e.g. "1, 2" (two objects) or a
        // collection "(1)" (extra list triples).
        if (aStatements.size() != 1) {
            throw new InvalidRDF("Not a single value: " + theValue);
        }
        return aStatements.get(0).object();
    }
}
