/*
 * Empty marker type for entity resolution results, implemented by ResolvedEntities.
 */
package com.selrobex.drasator.entityresolution.output;

public interface EntityResolutionOutput {

}
