/*
 * Lookups over an ordered, iterable group of namespaces, all built on iterator(). stream() wraps
 * the spliterator in a sequential stream; prefix and iri scan that stream in iteration order and
 * return the first match. contains, isEmpty and size are derived from those. Every lookup is a
 * linear scan, so its cost grows with the number of namespaces, and a binding that repeats a
 * prefix or IRI seen earlier in the order is never returned. DEFAULT and EXTENDED are shared,
 * prebuilt groups that callers read but do not build.
 */
package com.drasator.stark;

import com.drasator.stark.impl.ImmutableNamespaces;

import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * A collection of namespaces. A prefix or an IRI is bound by the first namespace that has it.
 */
public interface Namespaces extends Iterable<Namespace> {

    /**
     * The default namespaces: rdf, rdfs, xsd and owl.
     */
    Namespaces DEFAULT = new ImmutableNamespaces(Values.namespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
                                                Values.namespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#"),
                                                Values.namespace("xsd", "http://www.w3.org/2001/XMLSchema#"),
                                                Values.namespace("owl", "http://www.w3.org/2002/07/owl#"));

    /**
     * The default namespaces with the namespaces of the server's own vocabulary and a few common
     * vocabularies.
     */
    Namespaces EXTENDED = ImmutableNamespaces.of(DEFAULT,
                                                 new ImmutableNamespaces(Values.namespace("drasator", "tag:drasator:api:"),
                                                                        Values.namespace("fn", "http://www.w3.org/2005/xpath-functions#"),
                                                                        Values.namespace("sh", "http://www.w3.org/ns/shacl#"),
                                                                        Values.namespace("skos", "http://www.w3.org/2004/02/skos/core#"),
                                                                        Values.namespace("foaf", "http://xmlns.com/foaf/0.1/"),
                                                                        Values.namespace("dc", "http://purl.org/dc/elements/1.1/"),
                                                                        Values.namespace("dcterms", "http://purl.org/dc/terms/"),
                                                                        Values.namespace("prov", "http://www.w3.org/ns/prov#"),
                                                                        Values.namespace("so", "https://schema.org/")));

    /**
     * The prefix bound to the given namespace IRI.
     */
    @Nonnull
    default Optional<String> prefix(@Nonnull final String theIRI) {
        return stream().filter(theNamespace -> theNamespace.iri().equals(theIRI)).map(Namespace::prefix).findFirst();
    }

    /**
     * The namespace IRI bound to the given prefix.
     */
    @Nonnull
    default Optional<String> iri(@Nonnull final String thePrefix) {
        // Prefixes compare with case-sensitive equals, so "RDF" does not find the "rdf" binding.
        return stream().filter(theNamespace -> theNamespace.prefix().equals(thePrefix)).map(Namespace::iri).findFirst();
    }

    /**
     * Whether the prefix is bound.
     */
    default boolean contains(@Nonnull final String thePrefix) {
        // Goes through iri, so an unbound prefix costs a scan of every namespace.
        return iri(thePrefix).isPresent();
    }

    default boolean isEmpty() {
        // Looks at only the first element, so it is cheaper than comparing size() to zero.
        return !iterator().hasNext();
    }

    default int size() {
        // Iterables.size uses size() only when the object is itself a Collection; otherwise it
        // counts by walking every namespace.
        return Iterables.size(this);
    }

    @Nonnull
    default Stream<Namespace> stream() {
        // Sequential, so findFirst in the lookups above always gives the earliest binding in
        // iteration order.
        return StreamSupport.stream(spliterator(), false);
    }
}
