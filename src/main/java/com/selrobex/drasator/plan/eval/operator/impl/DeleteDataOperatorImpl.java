/*
 * Executes DELETE DATA. computeNext removes the operator's fixed statement set from the index once
 * for each graph in the dataset's default remove graphs, then ends without producing a solution.
 * An empty set of graphs removes nothing, and any exception on the way is wrapped in an
 * OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Set;

/**
 * Token iterator for a DELETE DATA operation.
 *
*/
final class DeleteDataOperatorImpl extends AbstractDataUpdateOperator implements DeleteDataOperator {

	public DeleteDataOperatorImpl(final ExecutionContext theConn, final Set<Statement> theGraph, UpdateQueryDataset theDataset) {
		super(theConn, theGraph, theDataset);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();
		try {
			// A single in-memory source over the statements is built once and reused for each
			// context in the loop.
			StatementSource aSource = new MemoryStatementSource(getGraph());
			Set<Resource> aContexts = getActiveGraph()
					                          .getDefaultRemoveGraphs();
			for (final Resource aContext : aContexts) {
				// For a named graph, the source is wrapped with withFallbackContext using that
				// graph; for the default graph, the statements are removed as given.
				if (!Values.isDefaultGraph(aContext)) {
					aIdxConn.remove(StatementSources.withFallbackContext(aSource, aContext));
				}
				else {
                    aIdxConn.remove(aSource);
				}
			}
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}
		return endOfData();
	}

	@Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
