/*
 * Declares the database-level reasoning connection. It runs reasoning inside a transaction and
 * checks consistency over given graphs. It also exposes the explainer, the schema statements, the
 * underlying per-schema ReasonerConnection and the owning ConnectableReasoner.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;

public interface ConnectableReasonerConnection extends ConnectableConnection {

	void performReasoning() throws ReasoningException, HeuristicRollbackException, FatalException, ResourceTransactionException, DrasatorException, IllegalTransactionStateException;

	boolean isConsistent(Collection<IRI> theActiveGraphs) throws ReasoningException;

	ReasonerExplainer getExplainer();

	Iterable<Statement> getSchema();

	ReasonerConnection getReasonerConnection();

	ConnectableReasoner getReasoner();
}
