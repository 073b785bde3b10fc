package com.selrobex.common.rdf;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An {@link RDFStreamSupplier} whose RDF is in a file.
 */
public interface RDFFileSupplier extends RDFStreamSupplier {

    /**
     * Returns the file of the RDF (waiting for it if it is still being written).
     */
    Path get() throws IOException;
}
