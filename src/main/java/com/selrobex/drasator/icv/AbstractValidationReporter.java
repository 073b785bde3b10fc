/*
 * Fluent base for validation reporters: each setter writes one entry into a single shared Options
 * instance and returns this, so calls can be chained before a report is produced. The no-argument
 * report(), results() and report(RDFHandler) all pass that same instance to the abstract
 * report(Options) or results(Options) that subclasses implement. As a result, any option set
 * earlier applies to every later run on this reporter.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFHandler;

import java.util.Collection;

public abstract class AbstractValidationReporter implements ValidationReporter {

	/**
	 * Shared, mutable state for every setter and every report call; the field is never replaced,
	 * only written into.
	 */
	private final Options options = Options.create();


	@Override
	public ValidationReporter countLimit(final int limit) {
		// Accepted values: 1 or more is stored as is, and -1 is stored as Integer.MAX_VALUE to
		// mean no limit. Zero or anything below -1 throws, so countLimit(0) fails while
		// countLimit(-1) stores 2147483647.
		if (limit >= 1) {
			options.set(ValidationOptions.COUNT_LIMIT, limit);
		}
		else if (limit == -1) {
			options.set(ValidationOptions.COUNT_LIMIT, Integer.MAX_VALUE);
		}
		else {
			throw new IllegalArgumentException("You must specify a limit greater than 0 or equal to -1 to return all violations");
		}

		return this;
	}

	@Override
    public ValidationReporter graphs(final Collection<IRI> namedGraphs) {
        options.set(ValidationOptions.GRAPHS, namedGraphs);

        return this;
    }

    @Override
    public ValidationReporter shapes(final Collection<IRI> shapes) {
        options.set(ValidationOptions.SHAPES, shapes);

        return this;
    }

    @Override
    public ValidationReporter shapeGraphs(final Collection<IRI> shapeGraphs) {
        options.set(ValidationOptions.SHAPE_GRAPHS, shapeGraphs);

        return this;
    }

    @Override
    public ValidationReporter constraints(final Collection<Constraint> constraints) {
        options.set(ValidationOptions.CONSTRAINTS, constraints);

        return this;
    }

    @Override
    public ValidationReporter nodes(final Collection<Value> nodes) {
        options.set(ValidationOptions.NODES, nodes);

        return this;
    }

	@Override
	public StatementIterator report() throws DrasatorException {
		return report(options);
	}

	@Override
	public <T> ValidationReporter option(final Option<T> theOption, T theValue) {
		options.set(theOption, theValue);
		return this;
	}

    @Override
    public ValidationReporter options(final Options options) {
        // Writes the given entries into the existing instance instead of swapping the field, so
        // the object returned by options() stays the same one.
        this.options.setAll(options);
        return this;
    }

    @Override
    public Options options() {
        return this.options;
    }

    @Override
    public CloseableIterator<ValidationResult> results() {
        return results(this.options);
    }

    @Override
	public void report(final RDFHandler theHandler) throws DrasatorException {
		report(options, theHandler);
	}

    protected void report(final Options theOptions, final RDFHandler theHandler) {
        // The iterator is closed by try-with-resources even if the handler throws; in that case
        // end() is not called.
        try (StatementIterator it = report(theOptions)) {
            theHandler.start();
            while (it.hasNext()) {
                theHandler.handle(it.next());
            }
            theHandler.end();
        }
    }

	/**
	 * Create a validation report using the given options
	 * @param theOpts      reporting options
	 * @return             the report
	 */
	protected abstract StatementIterator report(final Options theOpts);

    protected abstract CloseableIterator<ValidationResult> results(final Options theOpts);
}
