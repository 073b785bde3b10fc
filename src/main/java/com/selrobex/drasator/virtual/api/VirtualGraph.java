package com.selrobex.drasator.virtual.api;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A virtual graph: a named view of a data source as RDF through mappings. Its IRI is its name
 * under {@link #ELEMENT_PREFIX} ({@code virtual://name}), which queries use as a graph name.
 */
public interface VirtualGraph {

    String ELEMENT_PREFIX = "virtual://";

    /**
     * @return the IRI of the virtual graph with the given name
     */
    static IRI term(String theName) {
        return Values.iri(ELEMENT_PREFIX + theName);
    }

    /**
     * @return the name of the virtual graph with the given IRI
     * @throws IllegalArgumentException if the IRI is not a virtual graph's
     */
    static String getLocalName(IRI theIRI) {
        Preconditions.checkArgument(theIRI.toString().startsWith(ELEMENT_PREFIX), "Not a virtual graph: %s", theIRI);
        return theIRI.toString().substring(ELEMENT_PREFIX.length());
    }

    String getName();

    /**
     * @return the IRI of the data source the graph reads
     */
    IRI getDataSourceName();

    /**
     * @return the database the graph is visible from; "*" (or null) for all databases
     */
    String getDatabase();

    /**
     * @return the graph's mappings as R2RML statements
     */
    Set<Statement> getMappings();

    Properties getOptions();

    /**
     * @return whether the data source can be reached
     */
    boolean isAvailable();
}
