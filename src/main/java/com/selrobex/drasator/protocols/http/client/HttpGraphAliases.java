/*
 * Keeps graph aliases for a database reached over HTTP. Reads go through select against the alias
 * graph. Edits held by the base class are written back by replacing that graph's whole content.
 * finish pushes them at once in a transaction of its own when the connection has none open.
 * Otherwise they stay pending, and getChanges together with markUnchanged let the caller send them
 * and then clear the flag.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.query.AbstractGraphAliases;
import com.selrobex.drasator.query.GraphAliasesUpdater;
import com.selrobex.drasator.query.GraphAliasesVocabulary;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

class HttpGraphAliases extends AbstractGraphAliases implements GraphAliasesUpdater {

    private final HttpConnection mConnection;

    HttpGraphAliases(HttpConnection theConnection) {
        // The connection must be open and must have the alias option enabled, or construction
        // fails with IllegalArgumentException or IllegalStateException respectively.
        Preconditions.checkArgument(theConnection.isOpen(), "The connection is closed");

        // Assigned before initialize so that any call back into select already finds the
        // connection set.
        mConnection = theConnection;

        assertAliasesEnabled(theConnection);

        initialize();
    }

    private void assertAliasesEnabled(HttpConnection conn) {
        if (!conn.admin().get(conn.name(), DatabaseOptions.GRAPH_ALIASES)) {
            throw new IllegalStateException("graph.aliases database option is disabled for " + conn.name());
        }
    }

    @Override
    protected SelectQueryResult select(final String query) {
        return mConnection.select(query).dataset(Datasets.of(GraphAliasesVocabulary.GA_GRAPH)).execute();
    }

    @Override
    public void finish() {
        // push changes to aliases to the server
        pushChanges();
    }

    List<Change<ConnectionChangeType, Object>> getChanges() {
        if (!mChanged) {
            return Collections.emptyList();
        }
        // Each alias yields one statement per graph it maps to, all placed in the alias graph;
        // e.g. alias a mapped to g1 and g2 gives (a, predicate, g1) and (a, predicate, g2).
        final List<Statement> statements = mAliases.entrySet().stream()
                .flatMap(e -> e.getValue().stream()
                        .map(g -> Values.statement(e.getKey(), GraphAliasesVocabulary.GA_PREDICATE, g,
                                GraphAliasesVocabulary.GA_GRAPH)))
                .collect(Collectors.toList());
        // Removing the whole context before adding leaves the graph holding exactly the current
        // aliases, with no stale entries from earlier states.
        return ImmutableList.of(
            Change.of(ConnectionChangeType.RemoveContext, GraphAliasesVocabulary.GA_GRAPH),
            Change.of(ConnectionChangeType.Add, MemoryStatementSource.of(statements))
        );
    }

    void markUnchanged() {
        mChanged = false;
    }

    private void pushChanges() {
        // With a transaction already open on the connection nothing is sent and mChanged stays
        // true, so getChanges still returns the pending edits.
        if (mChanged && mConnection.getTxId() == null) {
            final HttpClient client = mConnection.getClient();
            final UUID tx = UUID.randomUUID();
            client.begin(tx, "default");
            getChanges().forEach(change -> client.applyChange(tx, change));
            client.commit(tx);
            mChanged = false;
        }
    }
}
