/*
 * Applies update operations directly to a connection inside one transaction. start begins it, end
 * commits it, and each statement handled between startOperation and endOperation goes to the adder
 * or the remover, depending on the current operation's type. mOperation is the state these calls
 * share, so operations cannot nest. Connection errors are wrapped in RDFHandlerException.
 */
package com.selrobex.drasator.api.update;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Remover;
import com.drasator.stark.Statement;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An update handler that executes the operations on a connection.
 * 
 */
public class UpdateExecutor extends AbstractRDFHandler implements UpdateHandler {
	/**
	 * The database connection which we are going to execute the statements on.
	 */
	private final Connection mConnection;

	/**
	 * Obtained once in the constructor, before begin, and reused for every operation this executor
	 * handles.
	 */
	private final Adder mAdder;
	private final Remover mRemover;
	
	/**
	 * The type of the current operation
	 */
	protected UpdateOperation.Type mOperation = null;

	public UpdateExecutor(final Connection theConnection) throws DrasatorException {
		mConnection = theConnection;
		mAdder = theConnection.add();
		mRemover = theConnection.remove();
	}

	@Override
	public void start() {
		try {
			mConnection.begin();
		}
		catch (DrasatorException e) {
			// Wrapped so that the DrasatorException can pass through the RDF handler interface.
			throw new RDFHandlerException(e);
		}
	}
	
	@Override
	public void end() throws RDFHandlerException {
		try {
			mConnection.commit();
		}
		catch (DrasatorException e) {
			throw new RDFHandlerException(e);
		}
	}
	
	@Override
	public void handle(@Nonnull final Statement st) throws RDFHandlerException {
		try {
			switch (mOperation) {
				case ADD:
					mAdder.statement(st);
					break;
				case REMOVE:
					mRemover.statement(st);
					break;
				default:
					throw new IllegalArgumentException("Invalid action type.");
			}
		}
		catch (DrasatorException e) {
			throw new RDFHandlerException("There was a problem executing the operation", e);
		}
	}
	
	@Override
	public void startOperation(final UpdateOperation theOperation) {
		// A second start without a matching endOperation fails here, and so does any parameter
		// left unbound.
		Preconditions.checkState(mOperation == null, "%s have already been started", mOperation);
		Preconditions.checkArgument(theOperation.getUnboundParameters().isEmpty(), "Cannot execute an operation with unbound parameters %s", theOperation.getUnboundParameters());
		mOperation = theOperation.getType();
	}
	
	@Override
	public void endOperation(final UpdateOperation theOperation) {
		// The type must match the one started; resetting it to null lets the next operation start.
		Preconditions.checkState(mOperation == theOperation.getType() , "%s have not been started yet", theOperation);
		mOperation = null;
	}
}
