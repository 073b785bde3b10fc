/*
 * Adapts DrasatorMappings.write to a stream. The whole SMS1 text is built in memory, then written
 * once as UTF-8.
 */
package com.selrobex.drasator.virtual.api;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import eu.optique.api.mapping.impl.InvalidR2RMLMappingException;

/**
 * Writes R2RML mappings to a stream in the SMS1 syntax (see {@link DrasatorMappings}), in UTF-8.
 */
public class DrasatorMappingSyntaxWriter {

    public void write(final Collection<Statement> theMappings, final Namespaces theNamespaces, final OutputStream theStream)
            throws IOException, InvalidR2RMLMappingException {
        // An invalid mapping throws before any byte reaches the stream.
        theStream.write(DrasatorMappings.write(theMappings, theNamespaces).getBytes(StandardCharsets.UTF_8));
        // Flushes but doesn't close; the caller owns the stream.
        theStream.flush();
    }
}
