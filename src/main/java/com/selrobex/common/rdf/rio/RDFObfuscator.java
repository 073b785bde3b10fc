/*
 * Rewrites statements by replacing their data with keyed hashes: apply sends subject, predicate,
 * object and any named context through the per-value mapping, which calls apply again for embedded
 * triples. The HMAC key is the salt, so the same salt maps the same value to the same hash on
 * every run, while another salt gives unrelated hashes. namespaces() lists the prefixes to write
 * the result with.
 */
package com.selrobex.common.rdf.rio;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;

import shadow.com.google.common.google.common.hash.HashFunction;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * Hides the data of statements (e.g. to share a database for diagnosis) while keeping their shape: every IRI outside
 * the kept namespaces, every blank node and the text of every string literal is replaced by a salted hash, so equal
 * values stay equal; IRIs of the kept namespaces (by default RDF, RDFS, OWL and XSD), datatypes, language tags and
 * the values of the other literals (numbers, dates, booleans) are kept.
 */
public class RDFObfuscator implements Function<Statement, Statement> {

    /** the namespace of the obfuscated IRIs */
    public static final String NAMESPACE = "tag:drasator:obfuscated:";

    /**
     * HMAC-SHA256 keyed with the UTF-8 bytes of the salt; a null salt fails in the constructor.
     */
    private final HashFunction mHash;

    private final Namespaces mKeptNamespaces;

    public RDFObfuscator(final String theSalt) {
        this(theSalt, Namespaces.DEFAULT);
    }

    public RDFObfuscator(final String theSalt, final Iterable<Namespace> theKeptNamespaces) {
        mHash = Hashing.hmacSha256(theSalt.getBytes(StandardCharsets.UTF_8));
        mKeptNamespaces = ImmutableNamespaces.of(theKeptNamespaces);
    }

    private String hash(final String theText) {
        // Keeps the first 24 hex characters, 96 of the 256 bits, of the digest of the UTF-8 text.
        return mHash.hashString(theText, StandardCharsets.UTF_8).toString().substring(0, 24);
    }

    /**
     * Returns the namespaces of the obfuscated statements: the kept ones and {@code obf:} for the obfuscated IRIs.
     */
    public Namespaces namespaces() {
        return ImmutableNamespaces.of(mKeptNamespaces, new ImmutableNamespaces(Values.namespace("obf", NAMESPACE)));
    }

    @Override
    public Statement apply(final Statement theStatement) {
        // The default graph and a missing context are kept as they are, so statements stay in the
        // same kind of graph; any named context is hashed like a subject.
        final Resource aContext = theStatement.context();
        return Values.statement((Resource) obfuscate(theStatement.subject()), (IRI) obfuscate(theStatement.predicate()),
                                obfuscate(theStatement.object()),
                                aContext == null || Values.isDefaultGraph(aContext) ? aContext : (Resource) obfuscate(aContext));
    }

    /**
     * Returns the obfuscated form of the value.
     */
    public Value obfuscate(final Value theValue) {
        if (theValue instanceof IRI) {
            final IRI aIRI = (IRI) theValue;
            // The IRI is kept only if its whole namespace has a prefix among the kept namespaces;
            // otherwise the full IRI text is hashed, so ex:a and ex2:a give different hashes.
            return mKeptNamespaces.prefix(aIRI.namespace()).isPresent() ? aIRI : Values.iri(NAMESPACE + hash(aIRI.toString()));
        }
        else if (theValue instanceof BNode) {
            // The "o" in front makes the id start with a letter whatever hex digit the hash starts
            // with.
            return Values.bnode("o" + hash(((BNode) theValue).id()));
        }
        else if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            if (aLiteral.lang().isPresent()) {
                return Values.literal(hash(aLiteral.label()), aLiteral.lang().get());
            }
            if (aLiteral.datatype() == Datatype.STRING) {
                return Values.literal(hash(aLiteral.label()));
            }
            // Every other datatype, custom ones included, is returned with its label unchanged.
            return aLiteral;
        }
        else if (theValue instanceof Statement) {
            return apply((Statement) theValue);
        }
        return theValue;
    }
}
