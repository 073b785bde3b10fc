package com.selrobex.drasator.virtual.rdfio;

import com.drasator.stark.IRI;

import java.util.Set;

/**
 * Rebuilds the entities of one type (data sources, virtual graphs of one kind) from the RDF the
 * persistent registry stored for them.
 */
public interface Loader {

    /**
     * @return the type (the object of the entity's type statement) this loader rebuilds
     */
    IRI loadsEntitiesOfType();

    /**
     * @param name the entity's name
     * @param statements the entity's stored statements
     * @param dependencies the entities it depends on, already loaded
     * @return the entity
     */
    ToRdf fromRdf(IRI name, StatementsIndex statements, Set<ToRdf> dependencies);
}
