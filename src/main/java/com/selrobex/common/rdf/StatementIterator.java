package com.selrobex.common.rdf;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFHandler;

import java.util.Set;

/**
 * <p>An iterator over statements, which can be closed.
 * </p>
 *
 */
public interface StatementIterator extends CloseableIterator<Statement> {
    /**
     * Return the namespaces for statements provided by this iterator.  Iterators are not required to
     * provide these, or to provide complete results.
     *
     * @return The namespaces known about by this iterator.
     */
    default Namespaces namespaces() {
        return ImmutableNamespaces.empty();
    }

    /**
     * Collect all the statements provided by this iterator into a <code>Set</code> (so duplicate statements are removed).
     *
     * @return The set of unique statements.
     */
    default Set<Statement> toGraph() {
        // Consumes the iterator; duplicates collapse by Statement equality.
        return CloseableIterator.toSet(this);
    }

    /**
     * Process this iterator using the provided {@link RDFHandler}.  The iterator will be closed regardless of if simple iteration, or using the handler, is used.
     *
     * @param handler The <code>RDFHandler</code> to use to process statements with.
     */
    default void process(RDFHandler handler) {
        // Try-with-resources closes this iterator even if the handler throws; end() is then not
        // called.
        try (StatementIterator it = this) {
            handler.start();

            // Namespaces go to the handler before any statement.
            for (Namespace ns : namespaces()) {
                handler.namespace(ns.prefix(), ns.iri());
            }

            while (it.hasNext()) {
                Statement stmt = it.next();
                handler.handle(stmt);
            }

            handler.end();
        }
    }
}
