/*
 * Keeps graph alias definitions as statements in a dedicated graph of the database. It reads them
 * back with SELECT queries and writes them out in finish(). Each operation takes a
 * DatabaseConnection from the supplier, so copies made with copyFor carry the alias state copied
 * by the superclass but use their own connection source. finish() rewrites the whole alias graph,
 * and only when the change flag is set.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.query.AbstractGraphAliases;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.GraphAliasesVocabulary;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.ForwardingSelectQueryResult;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class DatabaseGraphAliases
        extends AbstractGraphAliases
        implements CopyableGraphAliases {

    /**
     * Logs under the GraphAliases category rather than this class's own name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphAliases.class);

    private final Supplier<DatabaseConnection> mGetConn;

    DatabaseGraphAliases(Supplier<DatabaseConnection> theGetConn) {
        mGetConn = theGetConn;
    }

    private DatabaseGraphAliases(DatabaseGraphAliases ga, Supplier<DatabaseConnection> conn) {
        super(ga);
        mGetConn = conn;
    }

    @Override
    public synchronized DatabaseGraphAliases copyFor(Supplier<DatabaseConnection> conn) {
        return new DatabaseGraphAliases(this, conn);
    }

    @Override
    public void finish() {
        if (! mChanged) {
            return;
        }

        // The connection comes from the supplier and is closed when the block ends, whether or not
        // the write succeeds.
        try (DatabaseConnection conn = mGetConn.get()) {
            boolean inTx = conn.isTransactionActive();
            // A transaction is begun here only when none is active, and then this method also
            // commits or rolls it back; otherwise the caller's transaction decides the outcome.
            if (!inTx) {
                conn.begin(UUID.randomUUID(), true);
            }
            try {
                // Replaces rather than merges: the alias graph is dropped and rewritten from the
                // in-memory map. For example, an alias mapped to g1 and g2 yields two statements,
                // (alias, GA_PREDICATE, g1) and (alias, GA_PREDICATE, g2).
                conn.update("drop silent graph <" + GraphAliasesVocabulary.GA_GRAPH + ">",
                            "http://api.graphdb.example/")
                        .execute();
                final ImmutableList.Builder<Statement> statements = ImmutableList.builderWithExpectedSize(3 * mAliases.size());
                synchronized (mAliases) { // lock out concurrent alias changes during serialization
                    mAliases.forEach((alias, graphs) -> graphs.forEach(g -> statements.add(Values.statement(alias, GraphAliasesVocabulary.GA_PREDICATE, g))));
                    conn.add(new MemoryStatementSource(statements.build(), GraphAliasesVocabulary.GA_GRAPH));
                }
                if (!inTx) {
                    conn.commit();
                }
                // Cleared only after success, so a failed write is attempted again on the next
                // finish().
                mChanged = false;
            } catch (Throwable t) {
                LOGGER.error("Graph aliases update failed", t);
                if (!inTx) {
                    try {
                        conn.rollback();
                    } catch (Exception e) {
                        // A rollback failure is attached to the original error, and the original
                        // error is what gets rethrown.
                        t.addSuppressed(e);
                    }
                }
                throw t;
            }
        }
    }

    @Override
    protected SelectQueryResult select(String query) {
        // Each select opens its own connection from the supplier, and the returned result takes
        // ownership of it.
        final DatabaseConnection conn = mGetConn.get();
        final SelectQueryResult aliases = conn.select(query, "http://api.graphdb.example/")
                                                                    .dataset(Datasets.of(GraphAliasesVocabulary.GA_GRAPH))
                                                                    .execute();
        return new ForwardingSelectQueryResult(aliases) {
            @Override
            public void close() {
                // Closing the result also closes that connection, so every result must be closed
                // to release it.
                AutoCloser.close(() -> super.close(), conn);
            }
        };
    }
}
