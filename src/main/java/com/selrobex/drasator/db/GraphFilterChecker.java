/*
 * Checks read and write access to named graphs against one GraphFilter. isWritable lets an
 * allow-all filter through before asking the filter, and the assertWritable overloads turn a
 * refusal into DrasatorSecurityException. For a statement source, the check covers either its
 * single context or the context of every statement it yields.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

public final class GraphFilterChecker {
    private final GraphFilter filter;

    public GraphFilterChecker(GraphFilter filter) {
        this.filter = Preconditions.checkNotNull(filter);
    }

    public GraphFilter getFilter() {
        return filter;
    }

    public boolean isReadable(final Resource graph) {
      return filter.canAccess(ActionType.READ, graph);
    }

    /**
     * An allow-all filter grants write without consulting canAccess for WRITE; isReadable has no
     * such shortcut.
     */
    public boolean isWritable(final Resource graph) {
        return filter.isAllowAll() || filter.canAccess(ActionType.WRITE, graph);
    }

    public void assertWritable(Resource graph) throws DrasatorSecurityException {
        if (!isWritable(graph)) {
            // A null graph or the default graph is shown as DEFAULT in the message.
            String graphName = graph == null || Values.isDefaultGraph(graph) ? "DEFAULT" : graph.toString();
            throw new DrasatorSecurityException("User does not have permissions to update the named graph " + graphName);
        }
    }

    public void assertWritable(final StatementSource source) throws DrasatorSecurityException {
        // Write access to Contexts.LOCAL accepts the whole source without looking at its graphs.
        if (isWritable(Contexts.LOCAL)) {
            return;
        }
        // A source with a fixed context is checked once against that graph, without reading its
        // statements.
        if (source.getContext() != null) {
            assertWritable(source.getContext());
            return;
        }
        try (StatementIterator aIter = source.statements()) {
            // Otherwise every statement is read, and the first one in a graph that is not writable
            // ends the check with an exception.
            while (aIter.hasNext()) {
                Resource graph = aIter.next().context();
                assertWritable(graph);
            }
        }
        catch (Exception e) {
            // Permission errors pass through unchanged. Any other failure, including one from
            // reading or closing the iterator, is wrapped in a DrasatorSecurityException.
            Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
            throw new DrasatorSecurityException(e);
        }
    }
}
