/*
 * Builds the list of RDF streams to load from a map of option names to text values.
 */
package com.selrobex.common.rdf.rio;

import java.util.List;
import java.util.Map;

/**
 * Creates the {@link RDFStream streams} of a bulk load from options given as text (e.g. on the command line).
 */
public interface RDFStreamFactory {

    List<RDFStream> createStreams(Map<String, String> theOptions);
}
