/*
 * Reads namespaces and schema-to-graph settings from database metadata. Schemas come from two
 * options: the default schema uses SCHEMA_GRAPHS directly, while named schemas are SchemaGraph
 * entries in SCHEMAS, each pairing a schema name with one graph. The lookup methods combine both
 * under the name "default".
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetadataLookup;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Multimap;

/**
 * Utility methods that are used in the Reasoner implementations
 *
 */
public final class ReasonerUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReasonerUtils.class);

    /**
     * Return the namespaces for the given database options
     */
    public static Namespaces getNamespaces(final MetadataLookup theDbOptions) {
        Collection<Namespace> aNamespaces = theDbOptions.get(DatabaseOptions.NAMESPACES);

        // An empty collection is treated the same as an absent option, so both fall back to the
        // default namespaces.
        if (aNamespaces != null && !aNamespaces.isEmpty()) {

            return new NamespacesImpl(aNamespaces);
        }
        else {
            return Namespaces.DEFAULT;
        }
    }

    public static Collection<IRI> getSchemaGraphs(final MetadataLookup theDbOptions, final String theSchema) {
        final boolean isDefaultSchema = Schemas.isDefault(theSchema);
        // For a named schema, the SCHEMAS entries are filtered by name; for example, entries
        // (a,G1), (b,G2) and (a,G3) give {G1, G3} for schema "a".
        Collection<IRI> aGraphs = isDefaultSchema ? theDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS) : theDbOptions.get(ReasoningOptions.SCHEMAS).stream().filter(sg -> sg.getSchema().equals(theSchema)).map(SchemaGraph::getGraph).collect(Collectors.toSet());
        // Only a named schema with no graphs is rejected; the default schema may legitimately have
        // none.
        if (aGraphs.isEmpty() && !isDefaultSchema) {
            throw new DrasatorException("Unrecognized schema: " + theSchema);
        }
        return aGraphs;
    }

    public static Multimap<String, IRI> getSchemaGraphs(final MetadataLookup theDbOptions) {
        Multimap<String, IRI> schemaGraphs = HashMultimap.create();
        // Default-schema graphs are keyed under the literal "default", matching the name
        // getSchemas adds.
        schemaGraphs.putAll("default", theDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS));
        theDbOptions.get(ReasoningOptions.SCHEMAS).forEach(sg -> schemaGraphs.put(sg.getSchema(), sg.getGraph()));
        return schemaGraphs;
    }

    public static Set<String> getSchemas(final MetadataLookup theDbOptions) {
        Set<String> schemas = theDbOptions.get(ReasoningOptions.SCHEMAS).stream().map(SchemaGraph::getSchema).collect(Collectors.toSet());
        // "default" is always present, even when no named schemas are configured.
        schemas.add("default");
        return schemas;
    }
}
