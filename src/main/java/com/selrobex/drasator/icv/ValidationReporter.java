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

/**
 * <p>Builds a SHACL validation of the data of a connection and returns its report, as a SHACL validation report
 * (RDF) or as {@link ValidationResult validation results}. The settings are {@link ValidationOptions}.</p>
 */
public interface ValidationReporter {

    /**
     * The largest number of results; -1 for all of them
     */
    ValidationReporter countLimit(final int limit);

    /**
     * The graphs whose data is validated
     */
    ValidationReporter graphs(final Collection<IRI> namedGraphs);

    /**
     * The shapes, by IRI, to validate
     */
    ValidationReporter shapes(final Collection<IRI> shapes);

    /**
     * The graphs whose shapes are validated
     */
    ValidationReporter shapeGraphs(final Collection<IRI> shapeGraphs);

    /**
     * Constraints to validate instead of the shapes of the database
     */
    ValidationReporter constraints(final Collection<Constraint> constraints);

    /**
     * The focus nodes to validate
     */
    ValidationReporter nodes(final Collection<Value> nodes);

    <T> ValidationReporter option(final Option<T> theOption, final T theValue);

    /**
     * Adds the given options to the options of the validation
     */
    ValidationReporter options(final Options options);

    /**
     * The options of the validation
     */
    Options options();

    /**
     * The SHACL validation report
     */
    StatementIterator report() throws DrasatorException;

    /**
     * Writes the SHACL validation report to the handler
     */
    void report(final RDFHandler theHandler) throws DrasatorException;

    /**
     * The results of the validation
     */
    CloseableIterator<ValidationResult> results();
}
