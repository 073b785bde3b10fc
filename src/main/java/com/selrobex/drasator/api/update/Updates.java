package com.selrobex.drasator.api.update;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.update.impl.DefaultUpdateOperation;
import com.selrobex.drasator.api.update.impl.DefaultUpdateSequence;
import com.selrobex.drasator.api.update.io.UpdateSPARQLWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlerException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A factory for creating update operations and sequences as well useful functions
 * for handling updates. 
 * 
 */
public class Updates {
	/**
	 * The URI namespace that used for Variables in the system. E.g. when creating a 
	 * sequence and replacing "subject(s)" with something else.
	 */
	public static final String VARIABLE_NAMESPACE = "tag:drasator:api:variable:";

	/**
	 * Static factory only; this also blocks construction through reflection.
	 */
	private Updates() {
		throw new AssertionError();
	}

	public static UpdateSequence newSequence(final UpdateOperation... theOperations) {
		return new DefaultUpdateSequence(Arrays.asList(theOperations));
	}

	public static UpdateSequence sequence(final Collection<UpdateOperation> theOperations) {
		return new DefaultUpdateSequence(theOperations);
	}

	public static UpdateOperation add(final Statement... theStatements) {
		return add(Arrays.asList(theStatements));
	}

	/**
	 * Duplicate graphs collapse into a set. With no graphs, the statements are used with their own
	 * contexts.
	 */
	public static UpdateOperation add(final Iterable<Statement> theStatements, final IRI... theNamedGraphs) {
		return add(theStatements, Sets.newHashSet(theNamedGraphs));
	}

	public static UpdateOperation add(final Iterable<Statement> theStatements, final Set<IRI> theNamedGraphs) {
		return new DefaultUpdateOperation(UpdateOperation.Type.ADD, theStatements, theNamedGraphs);
	}

	public static UpdateOperation remove(final Statement... theStatements) {
		return remove(Arrays.asList(theStatements));
	}

	public static UpdateOperation remove(final Iterable<Statement> theStatements, final IRI... theNamedGraphs) {
		return new DefaultUpdateOperation(UpdateOperation.Type.REMOVE, theStatements, Sets.newHashSet(theNamedGraphs));
	}

	/**
	 * Namespaces are declared after start and before any operation. Handler errors are rethrown
	 * unchecked. The bytes are decoded with the platform default charset.
	 */
	public static String toSPARQL(final Iterable<UpdateOperation> theOperations, final Iterable<Namespace> theNamespaces) {
		try {
			ByteArrayOutputStream aWriter = new ByteArrayOutputStream();
			UpdateHandler aHandler = new UpdateSPARQLWriter(aWriter);
			aHandler.start();
			theNamespaces.forEach(ns -> aHandler.namespace(ns.prefix(), ns.iri()));
			handle(theOperations, aHandler);
			aHandler.end();
			return aWriter.toString();
    }
    catch (RDFHandlerException e) {
	    throw new RuntimeException(e);
    }
	}

	/**
	 * Create an update handler that executes its operations on the given connection.
	 * 
	 * @return An UpdateHandler implementation that will execute the operations it handles on the given connection. 
	 */
	public static UpdateHandler executor(final Connection theConnection) throws DrasatorException {
		return new UpdateExecutor(theConnection);
	}
	
	/**
	 * Execute the given operations on the provided connection.
	 */
	public static void execute(final Iterable<UpdateOperation> theOperations, final Connection theConnection) throws DrasatorException {
		// Every operation runs in one transaction. If a statement fails, end() is never reached,
		// so nothing is committed and the transaction is rolled back.
		final UpdateHandler aExecutor = new UpdateExecutor(theConnection);
		boolean aOpen = false;
		try {
			aExecutor.start();
			aOpen = true;
			handle(theOperations, aExecutor);
			aExecutor.end();
			aOpen = false;
		}
		catch (RDFHandlerException e) {
			// Handler failures surface to callers as DrasatorException.
			throw new DrasatorException(e);
		}
		finally {
			if (aOpen) {
				theConnection.rollback();
			}
		}
	}

	/**
	 * Send the operations to the provided handler.
	 */
	public static void handle(final Iterable<UpdateOperation> theOperations, final UpdateHandler theHandler) throws RDFHandlerException {
		for (final UpdateOperation aOp : theOperations) {
			handle(aOp, theHandler);
		}
	}

	/**
	 * Each statement is sent once per named graph, with its context replaced by that graph. For
	 * example, 3 statements and 2 graphs give 6 handle calls.
	 */
	public static void handle(final UpdateOperation aOp, final UpdateHandler theHandler) throws RDFHandlerException {
		theHandler.startOperation(aOp);
		for (final Statement aStmt : aOp.getStatements()) {
			if (aOp.getNamedGraphs().isEmpty()) {
				theHandler.handle(aStmt);
			}
			else {
				for (final IRI aContext : aOp.getNamedGraphs()) {
					theHandler.handle(Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), aContext));
				}
			}
		}
		theHandler.endOperation(aOp);
	}
}
