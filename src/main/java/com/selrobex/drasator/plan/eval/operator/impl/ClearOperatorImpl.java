/*
 * Clears graph data through the index connection and yields no solutions. computeNext gets the
 * connection and checks that the source graph exists, then picks one case. The all-or-local marker
 * clears everything. The named marker clears each named graph returned for write access. Any other
 * resource clears only that graph. Any exception from the clearing becomes an OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

/**
 * Operator that clears the source graph, all named graphs or all graphs.
 */
final class ClearOperatorImpl extends AbstractGraphUpdateOperator implements ClearOperator {

	/**
	 * Create a new {@link ClearOperatorImpl}
	 * @param theConn
	 * @param theSilent
	 * @param theSourceGraph
	 */
	public ClearOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph) {
		// There is no target graph for a clear, so the last argument is null.
		super(theConn, theSilent, theSourceGraph, null);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();

		assertSourceExists();

		try {
		if (Contexts.isAllOrLocal(getSourceGraph())) {
			aIdxConn.clearAll();
		}
		else {
			if (Contexts.NAMED.equals(getSourceGraph())) {
				// The try-with-resources closes the graph iterator even when a clearContext call
				// throws; graphs are cleared one by one as they are read.
				try (CloseableIterator<Resource> aIter = getNamedGraphs(ActionType.WRITE)) {
					while (aIter.hasNext()) {
						aIdxConn.clearContext(aIter.next());
					}
				}
			}
			else {
				aIdxConn.clearContext(getSourceGraph());
			}
		}
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}
		// All the work happens as a side effect of this one call, after which the operator reports
		// end of data without producing a solution.
		return endOfData();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return StringRenderer.toString(this);
	}
}
