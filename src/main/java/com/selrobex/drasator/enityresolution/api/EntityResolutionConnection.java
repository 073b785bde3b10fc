package com.selrobex.drasator.enityresolution.api;

import com.selrobex.drasator.api.Connection;

import java.util.Properties;

/**
 * A view of a connection that runs entity resolution on the server: the entities the query
 * selects are compared, and the matches found are written as edges into the target named graph.
 */
public interface EntityResolutionConnection extends Connection {

    /**
     * Resolves the entities that the query selects.
     *
     * @param targetNamedGraph the named graph the match edges are written to
     * @param query the SPARQL query selecting the entities and their attributes
     * @param iriFieldName the query variable holding each entity's IRI
     * @param computeName the external compute data source that runs the job, or its connection
     *                    properties (a value containing ';')
     * @param edgeLabel the IRI of the match edges
     * @param erType the kind of entity resolution
     * @param includeScore whether the match score is written with each match
     * @param entityResolutionProperties further settings of the resolution
     */
    void resolveEntities(String targetNamedGraph,
                         String query,
                         String iriFieldName,
                         String computeName,
                         String edgeLabel,
                         EntityResolutionType erType,
                         boolean includeScore,
                         Properties entityResolutionProperties);
}
