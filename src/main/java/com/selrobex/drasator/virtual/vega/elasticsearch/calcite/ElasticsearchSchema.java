/*
 * Exposes a fixed set of Elasticsearch indexes as Calcite tables, one for each index name given to
 * the constructor. The constructor checks the client, mapper and index list, then builds every
 * table at once. Each table gets its own transport, which shares the client, mapper and a fixed
 * fetch size, plus any extra unique key sets registered under that index name. The resulting
 * immutable map is what Calcite sees through getTableMap.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class ElasticsearchSchema extends AbstractSchema {

    public static final String DEFAULT_SCHEMA = "_DEFAULT_";
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchSchema.class);
    private final RestClient client;
    private final ObjectMapper mapper;
    /**
     * Maps an index name to its extra unique key sets. The map may be null, and an index with no
     * entry gets no additions.
     */
    private final Map<String, Set<Set<String>>> uniqueKeySets;
    private final Map<String, Table> tableMap;
    private final int fetchSize;

    public ElasticsearchSchema(final RestClient theClient, final ObjectMapper theMapper, final Iterable<String> theIndexes, final Map<String, Set<Set<String>>> uniqueKeySets) {

        this.client = Objects.requireNonNull(theClient, "client");
        mapper = Objects.requireNonNull(theMapper, "mapper");
        Objects.requireNonNull(theIndexes, "indexes");
        // Fixed fetch size handed to every table's transport.
        fetchSize = 5_196;
        this.uniqueKeySets = uniqueKeySets;

        // Must come last, because createTables reads client, mapper, fetchSize and uniqueKeySets,
        // which all have to be assigned first.
        tableMap = createTables(theIndexes);
    }

    @Override
    protected Map<String, Table> getTableMap() {

        return tableMap;
    }

    private Map<String, Table> createTables(final Iterable<String> theIndexes) {

        // Guava's builder throws IllegalArgumentException on build() if the same index name
        // appears twice in the input.
        final ImmutableMap.Builder<String, Table> aBuilder = ImmutableMap.builder();

        for (final String index : theIndexes) {
            // Tables are built eagerly, and each constructor requests the index mapping and throws
            // on failure, so one missing or unreachable index makes the whole schema constructor
            // fail.
            aBuilder.put(index, new ElasticsearchTable(new ElasticsearchTransport(client, mapper, index, fetchSize), getUniqueKeySets(index)));
        }

        return aBuilder.build();
    }

    private Set<Set<String>> getUniqueKeySets(final String theIndex) {

        // Stays null when no map was given or the index has no entry; ElasticsearchTable reads
        // null as having no extra keys.
        Set<Set<String>> keySetsForTable = null;

        if (uniqueKeySets != null) {
            keySetsForTable = uniqueKeySets.get(theIndex);

            if (keySetsForTable == null) {
                LOGGER.debug("No unique key set additions for " + theIndex);
            }
            else {
                LOGGER.debug("Adding unique key sets for " + theIndex + ": " + keySetsForTable);
            }
        }

        return keySetsForTable;
    }
}
