package com.selrobex.common.rdf;

import java.io.IOException;
import java.io.InputStream;

import com.drasator.stark.io.RDFFormat;
import com.selrobex.common.base.Options;

/**
 * A source of serialized RDF: a stream of bytes in a format (possibly compressed), to be parsed with a configuration.
 */
public interface RDFStreamSupplier {

    /**
     * Opens a new stream over the serialized RDF.
     */
    InputStream openStream() throws IOException;

    /**
     * Returns the format of the serialized RDF.
     */
    RDFFormat format();

    /**
     * Returns the options of the parser for the RDF.
     */
    Options getParserConfig();
}
