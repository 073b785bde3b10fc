package com.drasator.stark.util;

import com.drasator.stark.IRI;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A utility class for generating and adding statements to an RDF graph
 */
public final class GraphBuilder {

    /**
     * Builders created by this class share this set, so statements they add land in this graph
     * directly.
     */
    private final Set<Statement> mGraph = new HashSet<>();

    public Set<Statement> graph() {
        // Returns a copy. Later additions are not seen by the caller, and edits to the returned
        // set do not reach the builder.
        return Sets.newHashSet(mGraph);
    }

    public void reset() {
        mGraph.clear();
    }

    /**
     * Creates a new {@code ResourceBuilder} for {@code URI} in the {@code GraphBuilder}'s {@code Graph}
     */
    @Nonnull
    public ResourceBuilder iri(@Nonnull final IRI theURI) {
        return new ResourceBuilder(mGraph, theURI);
    }

    /**
     * Creates and adds a new {@code IRI} to the {@code GraphBuilder}'s {@code Graph}
     */
    @Nonnull
    public ResourceBuilder iri(@Nonnull final String theURI) {
        // A null type means no rdf:type statement is added, so this only wraps the string as an
        // IRI.
        return instance(theURI, null);
    }

    /**
     * Creates and adds a type statement to the {@code GraphBuilder}'s {@code Graph} of with a type of
     * {@code theType} for a blank node
     */
    @Nonnull
    public ResourceBuilder instance(@Nonnull final IRI theType) {
        // Each call makes a fresh blank node, so two calls with the same type give two distinct
        // subjects.
        return instance(Values.bnode(), theType);
    }

    /**
     * Adds a resource, {@code theRes}, mapped to type {@code theType}
     */
    @Nonnull
    public ResourceBuilder instance(@Nonnull final Resource theRes, @Nonnull final IRI theType) {
        return new ResourceBuilder(mGraph, theRes).addType(theType);
    }

    /**
     * Creates a {@code ResourceBuilder} for the given {@code URI}. If {@code URI} is null the {@code ResourceBuilder}
     * will be for a blank node.
     * If {@code theType} is not null it will be added to the resource's RDF type.
     */
    @Nonnull
    public ResourceBuilder instance(@Nullable final String theURI, @Nullable final IRI theType) {
        final Resource aRes = (theURI == null) ? Values.bnode() : Values.iri(theURI);
        if (theType != null) {
            mGraph.add(Values.statement(aRes, RDF.TYPE, theType));
        }
        return new ResourceBuilder(mGraph, aRes);
    }

    /**
     * Generates a {@code ResourceBuilder} for a blank node
     */
    public ResourceBuilder bnode() {
        return new ResourceBuilder(mGraph, Values.bnode());
    }

    /**
     * Generates a {@code ResourceBuilder} for for the given {@code Resource}
     */
    @Nonnull
    public ResourceBuilder resource(@Nonnull final Resource theRes) {
        return new ResourceBuilder(mGraph, theRes);
    }

    /**
     * Given a {@code List} of values it maps them into an RDF list
     */
    @Nonnull
    public Resource list(@Nonnull final List<? extends Value> theList) {
        // The list statements are added to the shared graph; link to the returned resource to use
        // the list.
        return RDFLists.create(theList, mGraph);
    }

    public void add(final Statement theStatement) {
        // A duplicate statement is absorbed by the set.
        mGraph.add(theStatement);
    }

}
