/*
 * Keeps an in-memory map from schema names to graph IRIs, loaded from the database's reasoning
 * options and written back through the admin connection on every change. The schema named
 * "default" is stored in the SCHEMA_GRAPHS option. Every other schema is stored as SchemaGraph
 * pairs in the SCHEMAS option, so each update rewrites whichever option holds the changed schema.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.SchemaGraph;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class DefaultSchemaManager implements SchemaManager {
    private final AdminConnection mAdminConnection;
    private final String mDb;
    /**
     * A HashMultimap drops a key once its last value is gone, so a schema with no graphs no longer
     * appears in getSchemas.
     */
    private final SetMultimap<String, IRI> mSchemas;

    /**
     * The "default" entry is replaced after copying SCHEMAS, so SCHEMA_GRAPHS wins over any
     * "default" pair stored there.
     */
    public DefaultSchemaManager(Connection theConnection) {
        mAdminConnection = theConnection.admin();
        mDb = theConnection.name();
        mSchemas = HashMultimap.create();
        // copy configured schemas
        mAdminConnection.get(mDb, ReasoningOptions.SCHEMAS).forEach(sg -> mSchemas.put(sg.getSchema(), sg.getGraph()));
        // set configured schema graphs for the "default" schema
        mSchemas.replaceValues("default", mAdminConnection.get(mDb, ReasoningOptions.SCHEMA_GRAPHS));
    }

    @Override
    public Set<String> getSchemas() {
        // This is a live view of the map, so later setSchemaGraphs or removeSchema calls show
        // through it.
        return mSchemas.keySet();
    }

    @Override
    public Set<IRI> getSchemaGraphs(String theSchema) {
        // An unknown schema yields an empty read-only set rather than null.
        return Collections.unmodifiableSet(mSchemas.get(theSchema));
    }

    @Override
    public void removeSchema(String theSchema) {
        // Replacing with an empty set removes the key from the map and persists the removal like
        // any other update.
        setSchemaGraphs(theSchema, Collections.emptySet());
    }

    @Override
    public void setSchemaGraphs(String theSchema, Set<IRI> theSchemaGraphs) {
        mSchemas.replaceValues(theSchema, theSchemaGraphs);
        if (Schemas.isDefault(theSchema)) {
            mAdminConnection.set(mDb, ReasoningOptions.SCHEMA_GRAPHS, theSchemaGraphs);
        }
        else {
            // The whole SCHEMAS option is rebuilt from every non-default entry, not only the
            // changed schema, because the option is overwritten as a whole; default entries are
            // filtered out since they live in SCHEMA_GRAPHS.
            Set<SchemaGraph> aSchemaGraphs = mSchemas.entries().stream()
                .filter(e -> !Schemas.isDefault(e.getKey()))
                .map(e -> new SchemaGraph(e.getKey(), e.getValue()))
                .collect(Collectors.toSet());
            mAdminConnection.set(mDb, ReasoningOptions.SCHEMAS, aSchemaGraphs);
        }
    }
}
