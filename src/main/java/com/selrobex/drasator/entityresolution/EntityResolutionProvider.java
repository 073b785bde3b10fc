package com.selrobex.drasator.entityresolution;

import com.selrobex.common.base.Options;

/**
 * Provides assertion of edges between pairs of entity IRI's
 */
public interface EntityResolutionProvider {
    /**
     * Works by side effect and returns nothing, so the only failure signal is the exception.
     */
    public void resolveEntities(final Options options) throws EntityResolutionException;
}
