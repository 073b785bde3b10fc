package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Option;

/**
 * Options for configuring the SPARQL XML results parsers
 */
public final class SPARQLXMLParserOptions {

	/**
	 * Whether or not to fail when a SAX nonfatal error is produced when parsing.
	 */
	public static final Option<Boolean> FAIL_ON_SAX_NON_FATAL_ERRORS = Option.create("stark.io.sparqlxml.fail.saxnonfatalerrors", true);

	/**
	 * This class only holds constants. The constructor always throws, so it can never be
	 * instantiated.
	 */
	public SPARQLXMLParserOptions() {
		throw new AssertionError();
	}
}
