package com.drasator.model;

import com.selrobex.common.base.Option;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Option keys for data model generation. Defaults are OWL input, at most 100000 input statements,
 * the local graphs, reasoning on and provenance graphs excluded.
 */
public class DataModelGeneratorOptions {

	/**
	 * The input format
	 */
	public static final Option<DataModelFormat> INPUT_FORMAT = Option.create("input.format", DataModelFormat.OWL);

	/**
	 * Limit on the number of input statements to process
	 */
	public static final Option<Integer> INPUT_SIZE_LIMIT = Option.create("input.size.limit", 100000);

	/**
	 * The input graphs to use to build the data model
	 */
	public static final Option<Collection<IRI>> INPUT_GRAPHS = Option.create("input.graphs", (Collection<IRI>) ImmutableSet.<IRI> of(Values.LOCAL_GRAPHS));

	/**
	 * Whether or not to use reasoning to generate the model
	 */
	public static final Option<Boolean> USE_REASONING = Option.create("use.reasoning", true);

	/**
	 * Whether or not to include provenance graphs
	 */
	public static final Option<Boolean> INCLUDE_PROVENANCE_VIRTUAL = Option.create("include.provenance.virtual", false);

	/**
	 * Holds constants only; the throw stops even reflective instantiation.
	 */
	private DataModelGeneratorOptions() {
		throw new AssertionError();
	}
}
