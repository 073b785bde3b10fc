/*
 * Declares a generator by its source format and one method that adds to a builder passed in. The
 * one-argument generate runs that method on a new builder from DataModel.builder().
 */
package com.drasator.model;

import com.selrobex.common.base.Options;

/**
 * Generates a data model from a source (a schema, shapes, a virtual graph, a text).
 */
public interface DataModelGenerator {

	/**
	 * The format of the source of this generator
	 */
	DataModelFormat getFormat();

	/**
	 * Adds the types and properties of the source to the given model.
	 *
	 * @param model		the model to add to
	 * @param options	the {@link DataModelGeneratorOptions generation} (and {@link DataModelWriterOptions namespace}) options
	 * @return			the given model
	 */
	DataModelBuilder generate(DataModelBuilder model, Options options);

	/**
	 * Generates a new model of the source.
	 */
	default DataModelBuilder generate(Options options) {
		// Returns whatever the two-argument generate returns.
		return generate(DataModel.builder(), options);
	}
}
