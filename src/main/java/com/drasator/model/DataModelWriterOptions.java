/*
 * Holds two typed option keys, each created with a string key and the default value given in its
 * class comment.
 */
package com.drasator.model;

import com.selrobex.common.base.Option;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormats;

/**
 * Option keys for writing data models. Defaults are Turtle for the writers of RDF and the default namespaces.
 */
public class DataModelWriterOptions {

	/**
	 * The RDF format the OWL and SHACL writers write
	 */
	public static final Option<FileFormat> SERIALIZATION_FORMAT = Option.create("serialization.format", RDFFormats.TURTLE);

	/**
	 * The namespaces used to abbreviate the IRIs of the model
	 */
	public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("namespaces", Namespaces.DEFAULT);

	private DataModelWriterOptions() {
		// Throwing keeps even reflective calls from creating an instance.
		throw new AssertionError();
	}
}
