/*
 * A factory for one kind of virtual graph source that also serves as a Loader. Callers use
 * canCreate, with options or with a data source, to pick the right factory and then call create.
 * The create forms differ in visibility and data source: one takes an owning database, one fixes
 * it to all databases, and one builds its own data source from the options.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.vega.DataSource;

import java.util.Properties;

/**
 * Makes the virtual graphs of one kind of data source (relational, MongoDB, Cassandra,
 * Elasticsearch, SPARQL), new ones and stored ones.
 */
public interface VirtualGraphFactory extends Loader {

    /**
     * @return the name of the kind of virtual graph, stored in the graph's metadata
     */
    String getTypeName();

    /**
     * @return whether the options describe a data source of this factory's kind
     */
    boolean canCreate(Properties options);

    /**
     * @return whether the data source is of this factory's kind
     */
    boolean canCreate(DataSource dataSource);

    /**
     * Makes a virtual graph.
     *
     * @param name the graph's name
     * @param dataSource the data source it reads
     * @param owningDatabase the database it is visible from, "*" for all
     * @param options the graph's options
     * @param mappingsString the mappings, in the syntax of the options; empty to generate them
     */
    ExtendedVirtualGraph create(String name, DataSource dataSource, String owningDatabase, Properties options, String mappingsString);

    /**
     * Makes a virtual graph over the data source visible from all databases.
     */
    default ExtendedVirtualGraph create(String name, DataSource dataSource, Properties options, String mappingsString) {
        // "*" is the owning-database value for all databases, so this form only fills in that
        // argument.
        return create(name, dataSource, "*", options, mappingsString);
    }

    /**
     * Makes a virtual graph visible from all databases, together with a data source of its own
     * made from the same options.
     */
    ExtendedVirtualGraph create(String name, Properties options, String mappingsString);
}
