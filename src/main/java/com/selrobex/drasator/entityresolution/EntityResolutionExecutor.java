/*
 * Contract for running entity resolution over a given list of entities, configured by Options,
 * returning matched pairs grouped in ResolvedEntities or throwing EntityResolutionException.
 */
package com.selrobex.drasator.entityresolution;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.entityresolution.input.Entity;
import com.selrobex.drasator.entityresolution.output.ResolvedEntities;

import java.util.List;

public interface EntityResolutionExecutor {

    /**
     * Resolves the given entities using the given options.
     *
     */
    public ResolvedEntities resolveEntities(final Options options, final List<Entity> entities) throws EntityResolutionException;

}
