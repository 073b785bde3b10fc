/*
 * Extends a database connection with SHACL operations: reading the stored constraints, checking
 * validity, listing violations as bindings and producing validation reports. The graph-scoped
 * isValid is built on getViolationBindings, so implementations supply the queries and get that
 * check for free. reporter() gives a builder for the same validation with finer options.
 */
package com.selrobex.drasator.icv.api;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ValidationReporter;
import com.drasator.stark.IRI;
import com.drasator.stark.query.BindingSet;

import java.util.Collection;
import java.util.Set;

/**
 * <p>A connection with the integrity constraint validation (SHACL) API: the constraints of the database and the
 * validation of its data.</p>
 */
public interface ICVConnection extends Connection {

	/**
	 * The constraints (shapes) stored in the database
	 */
	Set<Constraint> getConstraints() throws DrasatorException;

	/**
	 * Whether the local data is valid with the given constraints (the constraints of the database if none are
	 * given)
	 */
	boolean isValid(final Constraint... theConstraints) throws DrasatorException;

	/**
	 * Whether the data of the given graphs is valid with the given constraints (the constraints of the
	 * database if none are given): there is no violation.
	 */
	default boolean isValid(final Collection<IRI> theActiveGraphs, final Constraint... theConstraints) throws DrasatorException {
		// The try-with-resources closes the violation iterator on every exit, including an
		// exception from hasNext, so the underlying query is released.
		try (CloseableIterator<BindingSet> aViolations = getViolationBindings(theActiveGraphs, theConstraints)) {
			// Only the first violation matters: one binding is enough to return false, and no
			// binding means the data conforms, so the rest is never read.
			return !aViolations.hasNext();
		}
	}

	/**
	 * The violations of the given constraints in the data of the given graphs, as the bindings of the validate
	 * service (severity, message, shape, constraint, component, focusNode, path, valueNode)
	 */
	CloseableIterator<BindingSet> getViolationBindings(final Collection<IRI> theActiveGraphs, final Constraint... theConstraints) throws DrasatorException;

	/**
	 * The SHACL validation report of the data of the given graphs
	 */
	StatementIterator getValidationReport(final Collection<IRI> theActiveGraphs, final Options theOptions, final Constraint... theConstraints) throws DrasatorException;

	/**
	 * A reporter to set up a validation and read its report
	 */
	ValidationReporter reporter();
}
