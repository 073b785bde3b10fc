/*
 * Presents one Cassandra keyspace to Calcite as a schema. It makes a CassandraTable for each table
 * and each of its materialized views, and can attach extra unique key sets to any of them.
 * Keyspace metadata is captured once in the constructor, and getTableMap builds new table objects
 * from it on every call. Extra key sets are looked up by the bare table name first and then by the
 * keyspace-qualified name.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.MaterializedViewMetadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;

public class CassandraSchema extends AbstractSchema {

    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraSchema.class);

    private final Session mSession;

    private final String mKeyspaceName;

    private final KeyspaceMetadata mKeyspaceMetadata;

    /**
     * Maps a table name, bare or keyspace-qualified, to extra unique key sets. Null means none
     * were configured.
     */
    private final Map<String, Set<Set<String>>> mUniqueKeySets;

    /**
     * Mutable cache from table to scan. Nothing in this class reads or writes it.
     */
    Map<CassandraTable, TableScan> tableScanCache = new HashMap<>();

    CassandraSchema(Session theSession, String theKeyspaceName, Map<String, Set<Set<String>>> uniqueKeySets) {
        mSession = theSession;
        mKeyspaceName = theKeyspaceName;
        // An unknown keyspace throws NullPointerException with the keyspace name in the message.
        mKeyspaceMetadata = Preconditions.checkNotNull(mSession.getCluster().getMetadata().getKeyspace(theKeyspaceName), "Unknown keyspace: %s", theKeyspaceName);
        mUniqueKeySets = uniqueKeySets;
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so a view
        // named like another table or view makes this fail.
        ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
        for (TableMetadata table : mKeyspaceMetadata.getTables()) {
            String tableName = table.getName();
            builder.put(tableName, new CassandraTable(this, mSession, mKeyspaceMetadata, tableName, getUniqueKeySets(tableName)));
            for (MaterializedViewMetadata view : table.getViews()) {
                String viewName = view.getName();
                // The trailing true is passed only for materialized views.
                builder.put(viewName, new CassandraTable(this, mSession, mKeyspaceMetadata, viewName, getUniqueKeySets(viewName), true));
            }
        }
        return builder.build();
    }

    /**
     * For keyspace "ks" and table "users", "users" is tried first and then "ks.users". The result
     * is null when no map was supplied or neither name is present.
     */
    private Set<Set<String>> getUniqueKeySets(String tableName) {
        Set<Set<String>> keySetsForTable;
        if (mUniqueKeySets == null) {
            keySetsForTable = null;
        } else {
            String qualifiedName = mKeyspaceName + "." + tableName;

            keySetsForTable = mUniqueKeySets.get(tableName);
            if (keySetsForTable == null) {
                keySetsForTable = mUniqueKeySets.get(qualifiedName);
            }

            if (keySetsForTable == null) {
                LOGGER.debug("No unique key set additions for " + qualifiedName);
            } else {
                LOGGER.debug("Adding unique key sets for " + qualifiedName + ": " + keySetsForTable);
            }
        }
        return keySetsForTable;
    }

    @Override
    public String toString() {
        return "CassandraSchema {" + mKeyspaceMetadata + "}";
    }
}
