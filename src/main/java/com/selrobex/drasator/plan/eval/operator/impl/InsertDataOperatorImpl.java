/*
 * Runs an INSERT DATA update by writing the operator's statement set to the index connection in a
 * single add call. The first computeNext call does all the work and then ends the operator's
 * output, so the operator produces no solutions. A default insert graph other than the default
 * graph becomes the fallback context of the statement source.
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
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Set;

final class InsertDataOperatorImpl extends AbstractDataUpdateOperator implements InsertDataOperator {

	public InsertDataOperatorImpl(ExecutionContext theConn, Set<Statement> theGraph, UpdateQueryDataset theDataset) {
		super(theConn, theGraph, theDataset);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
        // Exceptions raised by the add call are rethrown as OperatorException.
        TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();
        try {
            StatementSource aSource = new MemoryStatementSource(getGraph());

            Resource aContext = getActiveGraph().getDefaultInsertGraph();
            // When the insert graph is the default graph, the source is added without a fallback
            // context.
            if (!Values.isDefaultGraph(aContext)) {
                aSource = StatementSources.withFallbackContext(aSource, aContext);
            }
            
            aIdxConn.add(aSource);
        }
        catch (Exception e) {
            throw new OperatorException(e);
        }
        // The operator ends its output right after the write.
        return endOfData();
    }

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}


}
