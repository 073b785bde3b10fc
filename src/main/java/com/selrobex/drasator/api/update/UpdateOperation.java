/*
 * Describes one update: its kind, its statements and its target graphs. Placeholders in the
 * statements are filled by parameter, which returns an UpdateOperation so bindings can chain, and
 * getUnboundParameters lists those not yet bound.
 */
package com.selrobex.drasator.api.update;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Set;

/**
 * An update operation: statements to add or remove, in the given named graphs or in the graphs the statements name.
 * Statements may contain parameters, which must be bound before the operation is executed.
 */
public interface UpdateOperation {

	/**
	 * The kinds of operation
	 */
	enum Type {
		/**
		 * The statements are inserted.
		 */
		ADD,
		/**
		 * The statements are deleted.
		 */
		REMOVE
	}

	/**
	 * Whether the statements are added or removed.
	 */
	Type getType();

	/**
	 * The statements, possibly still holding parameters.
	 */
	Iterable<Statement> getStatements();

	/**
	 * The graphs each statement goes to; empty for the graphs the statements name
	 */
	Set<IRI> getNamedGraphs();

	/**
	 * Whether the statements contain parameters
	 */
	boolean hasParameters();

	/**
	 * The parameters of the statements
	 */
	Set<Value> getParameters();

	/**
	 * The parameters that have no value yet
	 */
	Set<Value> getUnboundParameters();

	/**
	 * Bind a parameter to a value
	 */
	UpdateOperation parameter(Value theParameter, Value theValue);
}
